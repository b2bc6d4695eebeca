// Stand-in for androidx.work.PeriodicWorkRequest (WorkManager, R8 name x0.z_2) and its Builder.
package x0;

import androidx.work.ListenableWorker;

import java.util.concurrent.TimeUnit;

public final class z_2 {
    public final Class<? extends ListenableWorker> workerClass;
    public final long intervalMs;
    public final long delayMs;

    private z_2(Class<? extends ListenableWorker> workerClass, long intervalMs, long delayMs) {
        this.workerClass = workerClass;
        this.intervalMs = intervalMs;
        this.delayMs = delayMs;
    }

    public static final class a_2 {
        private final Class<? extends ListenableWorker> workerClass;
        private final long intervalMs;
        private long delayMs;

        public a_2(Class<? extends ListenableWorker> workerClass, long interval, TimeUnit unit) {
            this.workerClass = workerClass;
            this.intervalMs = unit.toMillis(interval);
        }

        // setInitialDelay
        public a_2 j(long delay, TimeUnit unit) {
            delayMs = unit.toMillis(delay);
            return this;
        }

        // build
        public z_2 a() {
            return new z_2(workerClass, intervalMs, delayMs);
        }
    }
}
