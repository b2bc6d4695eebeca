// Stand-in for RxJava 3's Single under its obfuscated name; hands every call on to io.reactivex.rxjava3.core.Single.
package Y5;

import b6.b_2;
import d6.f_2;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Supplier;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.reactivestreams.Publisher;

public class r_2<T> implements v_2<T> {
    final Single<T> single;

    r_2(Single<T> single) {
        this.single = single;
    }

    public static r_2<Long> O(long delay, TimeUnit unit) {
        return new r_2<>(Single.timer(delay, unit));
    }

    public static r_2<Long> P(long delay, TimeUnit unit, Scheduler scheduler) {
        return new r_2<>(Single.timer(delay, unit, scheduler));
    }

    public static <T> r_2<T> h(u_2<T> source) {
        return new r_2<>(Single.create(e -> source.a(new s_2<>(e))));
    }

    public static <T> r_2<T> i(Supplier<? extends v_2<? extends T>> supplier) {
        return new r_2<>(Single.defer(supplier));
    }

    public static <T> r_2<T> v(Callable<? extends T> callable) {
        return new r_2<>(Single.fromCallable(callable));
    }

    public r_2<T> g() {
        return new r_2<>(single.cache());
    }

    public r_2<T> m(Action action) {
        return new r_2<>(single.doFinally(action));
    }

    public r_2<T> u(f_2<? super T> consumer) {
        return new r_2<>(single.doOnSuccess(consumer));
    }

    public a_2 w() {
        return new a_2(single.ignoreElement());
    }

    public <R> r_2<R> y(Function<? super T, ? extends R> mapper) {
        return new r_2<>(single.map(mapper));
    }

    public r_2<T> A(Scheduler scheduler) {
        return new r_2<>(single.observeOn(scheduler));
    }

    public r_2<T> E(Function<? super g_2<Throwable>, ? extends Publisher<?>> handler) {
        return new r_2<>(single.retryWhen(errors -> g_2.real(handler.apply(new g_2<>(errors)))));
    }

    public b_2 H(f_2<? super T> onSuccess) {
        return new b_2(single.subscribe(onSuccess));
    }

    public b_2 I(f_2<? super T> onSuccess, f_2<? super Throwable> onError) {
        return new b_2(single.subscribe(onSuccess, onError));
    }

    public r_2<T> K(Scheduler scheduler) {
        return new r_2<>(single.subscribeOn(scheduler));
    }

    @Override
    public void subscribe(SingleObserver<? super T> observer) {
        single.subscribe(observer);
    }
}
