// Stand-in for androidx.work.OneTimeWorkRequest (WorkManager, R8 name x0.t_2) and its Builder.
package x0;

import androidx.work.ListenableWorker;

import java.util.concurrent.TimeUnit;

public final class t_2 {
    public final Class<? extends ListenableWorker> workerClass;
    public final long delayMs;

    private t_2(Class<? extends ListenableWorker> workerClass, long delayMs) {
        this.workerClass = workerClass;
        this.delayMs = delayMs;
    }

    public static final class a_2 {
        private final Class<? extends ListenableWorker> workerClass;
        private long delayMs;

        public a_2(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        // setInitialDelay
        public a_2 j(long delay, TimeUnit unit) {
            delayMs = unit.toMillis(delay);
            return this;
        }

        // build
        public t_2 a() {
            return new t_2(workerClass, delayMs);
        }
    }
}
