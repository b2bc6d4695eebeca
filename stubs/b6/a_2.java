// Stand-in for RxJava 3's CompositeDisposable under its obfuscated name; hands on to io.reactivex.rxjava3.disposables.CompositeDisposable.
package b6;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class a_2 {
    private final CompositeDisposable composite = new CompositeDisposable();

    public boolean a(b_2 d) {
        return composite.add(d.disposable);
    }

    // delete: takes it out without disposing it
    public boolean b(b_2 d) {
        return composite.delete(d.disposable);
    }

    // clear: disposes the members and stays usable
    public void e() {
        composite.clear();
    }
}
