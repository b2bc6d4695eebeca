// Stand-in for androidx.work.OneTimeWorkRequest (WorkManager) and its Builder.
package androidx.work;

import java.util.concurrent.TimeUnit;

/**
 * Carries only the worker class and delay; WorkManager's request also has an id, tags and
 * constraints.
 */
public final class OneTimeWorkRequest {
    public final Class<? extends ListenableWorker> workerClass;
    public final long delayMs;

    private OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass, long delayMs) {
        this.workerClass = workerClass;
        this.delayMs = delayMs;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private long delayMs;

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInitialDelay(long delay, TimeUnit unit) {
            delayMs = unit.toMillis(delay);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, delayMs);
        }
    }
}
