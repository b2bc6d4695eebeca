// Stand-in for RxJava 3's Completable under its obfuscated name; hands every call on to io.reactivex.rxjava3.core.Completable.
package Y5;

import io.reactivex.rxjava3.core.Completable;

public class a_2 {
    private final Completable completable;

    a_2(Completable completable) {
        this.completable = completable;
    }

    public static a_2 e() {
        return new a_2(Completable.complete());
    }

    public <T> r_2<T> d(v_2<T> next) {
        return new r_2<>(completable.andThen(next));
    }

    public a_2 p() {
        return new a_2(completable.onErrorComplete());
    }
}
