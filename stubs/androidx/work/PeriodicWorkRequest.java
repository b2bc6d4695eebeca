// Stand-in for androidx.work.PeriodicWorkRequest (WorkManager) and its Builder.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    public final Class<? extends ListenableWorker> workerClass;
    public final long intervalMs;
    public final long delayMs;

    private PeriodicWorkRequest(Class<? extends ListenableWorker> workerClass, long intervalMs, long delayMs) {
        this.workerClass = workerClass;
        this.intervalMs = intervalMs;
        this.delayMs = delayMs;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private final long intervalMs;
        private long delayMs;

        public Builder(Class<? extends ListenableWorker> workerClass, long interval, TimeUnit unit) {
            this.workerClass = workerClass;
            // Any interval is kept here, while WorkManager raises periodic intervals under 15
            // minutes to 15 minutes.
            this.intervalMs = unit.toMillis(interval);
        }

        public Builder setInitialDelay(long delay, TimeUnit unit) {
            delayMs = unit.toMillis(delay);
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, intervalMs, delayMs);
        }
    }
}
