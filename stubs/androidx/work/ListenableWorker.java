// Stand-in for androidx.work.ListenableWorker (WorkManager): context and stop flag of one run.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;
    private volatile boolean stopped;

    public ListenableWorker(Context context, WorkerParameters workerParameters) {
        this.context = context.getApplicationContext();
    }

    // getApplicationContext
    public final Context a() {
        return context;
    }

    // isStopped
    public final boolean i() {
        return stopped;
    }

    void stop() {
        stopped = true;
    }

    public static final class Result {
        final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        // failure
        public static Result a() {
            return new Result(false);
        }

        // success
        public static Result c() {
            return new Result(true);
        }
    }
}
