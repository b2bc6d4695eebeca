// Stand-in for RxJava 3's Disposable under its obfuscated name; hands on to io.reactivex.rxjava3.disposables.Disposable.
package b6;

import io.reactivex.rxjava3.disposables.Disposable;

public class b_2 {
    final Disposable disposable;

    public b_2(Disposable disposable) {
        this.disposable = disposable;
    }

    public void h() {
        disposable.dispose();
    }

    public boolean d() {
        return disposable.isDisposed();
    }
}
