// Stand-in for RxJava 3's Flowable under its obfuscated name; hands every call on to io.reactivex.rxjava3.core.Flowable.
package Y5;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Function;
import java.util.concurrent.TimeUnit;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

public class g_2<T> implements e8.a_2<T> {
    private final Flowable<T> flowable;

    g_2(Flowable<T> flowable) {
        this.flowable = flowable;
    }

    // A wrapper handed back to RxJava is replaced by the Flowable it holds.
    static <R> Publisher<? extends R> real(Publisher<? extends R> p) {
        return p instanceof g_2 ? ((g_2<? extends R>) p).flowable : p;
    }

    public static g_2<Integer> C(int start, int count) {
        return new g_2<>(Flowable.range(start, count));
    }

    public static g_2<Long> M(long delay, TimeUnit unit) {
        return new g_2<>(Flowable.timer(delay, unit));
    }

    public <U, R> g_2<R> R(Publisher<? extends U> other, BiFunction<? super T, ? super U, ? extends R> zipper) {
        return new g_2<>(flowable.zipWith(real(other), zipper));
    }

    public <R> g_2<R> n(Function<? super T, ? extends Publisher<? extends R>> mapper) {
        return new g_2<>(flowable.flatMap(t -> real(mapper.apply(t))));
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        flowable.subscribe(subscriber);
    }
}
