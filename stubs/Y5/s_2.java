// Stand-in for RxJava 3's SingleEmitter under its obfuscated name; hands on to io.reactivex.rxjava3.core.SingleEmitter.
package Y5;

import io.reactivex.rxjava3.core.SingleEmitter;

public class s_2<T> {
    private final SingleEmitter<T> emitter;

    s_2(SingleEmitter<T> emitter) {
        this.emitter = emitter;
    }

    public void b(T value) {
        emitter.onSuccess(value);
    }

    public boolean d() {
        return emitter.isDisposed();
    }
}
