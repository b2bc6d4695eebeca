// Stand-in for androidx.work.ListenableWorker (WorkManager): context and stop flag of one run.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context context;
    private volatile boolean stopped;

    /**
     * The parameters are ignored; WorkManager's ListenableWorker keeps them for getId and
     * getInputData.
     */
    public ListenableWorker(Context context, WorkerParameters workerParameters) {
        this.context = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return context;
    }

    public final boolean isStopped() {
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

        public static Result failure() {
            return new Result(false);
        }

        public static Result success() {
            return new Result(true);
        }
    }
}
