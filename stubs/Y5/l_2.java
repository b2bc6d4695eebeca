// Stand-in for RxJava 3's Observable under its obfuscated name; hands every call on to io.reactivex.rxjava3.core.Observable.
package Y5;

import b6.b_2;
import d6.f_2;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.BiFunction;
import java.util.concurrent.TimeUnit;

public class l_2<T> {
    private final Observable<T> observable;

    protected l_2(Observable<T> observable) {
        this.observable = observable;
    }

    public static l_2<Long> Y(long initialDelay, long period, TimeUnit unit) {
        return new l_2<>(Observable.interval(initialDelay, period, unit));
    }

    public static <A, B, R> l_2<R> i(l_2<? extends A> first, l_2<? extends B> second,
                                     BiFunction<? super A, ? super B, ? extends R> combiner) {
        return new l_2<>(Observable.combineLatest(first.observable, second.observable, combiner));
    }

    public l_2<T> q(long timeout, TimeUnit unit) {
        return new l_2<>(observable.debounce(timeout, unit));
    }

    public l_2<T> g0(Scheduler scheduler) {
        return new l_2<>(observable.observeOn(scheduler));
    }

    public l_2<T> v0(Scheduler scheduler) {
        return new l_2<>(observable.subscribeOn(scheduler));
    }

    public b_2 q0(f_2<? super T> onNext) {
        return new b_2(observable.subscribe(onNext));
    }

    public b_2 r0(f_2<? super T> onNext, f_2<? super Throwable> onError) {
        return new b_2(observable.subscribe(onNext, onError));
    }
}
