// Stand-in for androidx.work.Worker (WorkManager): a worker whose doWork the WorkManager stand-in calls.
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public abstract ListenableWorker.Result doWork();
}
