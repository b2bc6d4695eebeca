/*
 * Supplies RxJava schedulers: the shared io pool, and one main scheduler that runs work by posting
 * it to a main-looper Handler.
 */
package rx;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SchedulerProvider {
    private final Scheduler main;

    @Inject
    public SchedulerProvider() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Schedulers.from takes an Executor, so handler::post serves as one.
        main = Schedulers.from(handler::post);
    }

    public Scheduler io() {
        return Schedulers.io();
    }

    public Scheduler main() {
        return main;
    }
}
