// Stand-in for RxJava 3's SerialDisposable under its obfuscated name; hands on to io.reactivex.rxjava3.disposables.SerialDisposable.
package b6;

import io.reactivex.rxjava3.disposables.SerialDisposable;

public class c_2 extends b_2 {
    public c_2() {
        super(new SerialDisposable());
    }

    // set: disposes the previous one
    public boolean a(b_2 next) {
        return ((SerialDisposable) disposable).set(next.disposable);
    }
}
