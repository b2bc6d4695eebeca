// Stand-in for androidx.work.WorkManager: keeps unique work and runs each worker on the main looper's clock.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context context;
    private final int minLoggingLevel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Job> jobs = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
        Configuration config = context instanceof Configuration.Provider
                ? ((Configuration.Provider) context).getWorkManagerConfiguration()
                : new Configuration.Builder().build();
        this.minLoggingLevel = config.minLoggingLevel;
    }

    // One instance per application (a test's new Application gets a fresh one).
    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.handler.removeCallbacksAndMessages(null);
            }
            instance = new WorkManager(app);
        }
        return instance;
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        Job job = jobs.remove(uniqueWorkName);
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * Returns nothing, where WorkManager's enqueue methods return an Operation.
     */
    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        enqueue(uniqueWorkName, policy == ExistingWorkPolicy.KEEP, request.workerClass, request.delayMs, 0);
    }

    public void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        enqueue(uniqueWorkName, policy == ExistingPeriodicWorkPolicy.KEEP, request.workerClass, request.delayMs,
                request.intervalMs);
    }

    // True while work under the name is waiting or running.
    public synchronized boolean isScheduled(String uniqueWorkName) {
        // Not a WorkManager method; the library reports state through getWorkInfosForUniqueWork
        // instead.
        return jobs.containsKey(uniqueWorkName);
    }

    private synchronized void enqueue(String name, boolean keep, Class<? extends ListenableWorker> workerClass,
                                      long delayMs, long intervalMs) {
        Job old = jobs.get(name);
        if (old != null) {
            if (keep) {
                return;
            }
            old.cancel();
        }
        Job job = new Job(name, workerClass, intervalMs);
        jobs.put(name, job);
        handler.postDelayed(job, delayMs);
    }

    private synchronized boolean isCurrent(Job job) {
        return jobs.get(job.name) == job;
    }

    private final class Job implements Runnable {
        final String name;
        final Class<? extends ListenableWorker> workerClass;
        final long intervalMs;
        volatile ListenableWorker worker;

        Job(String name, Class<? extends ListenableWorker> workerClass, long intervalMs) {
            this.name = name;
            this.workerClass = workerClass;
            this.intervalMs = intervalMs;
        }

        void cancel() {
            handler.removeCallbacks(this);
            ListenableWorker w = worker;
            if (w != null) {
                w.stop();
            }
        }

        @Override
        public void run() {
            if (!isCurrent(this)) {
                return;
            }
            if (Log.DEBUG >= minLoggingLevel) {
                Log.d(TAG, "run " + name);
            }
            try {
                // doWork runs on the main looper thread and its Result is dropped; WorkManager
                // runs a Worker on a background executor and acts on the Result it returns.
                worker = workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters());
                ((Worker) worker).doWork();
            } catch (Exception e) {
                if (Log.ERROR >= minLoggingLevel) {
                    Log.e(TAG, "work " + name + " failed", e);
                }
            }
            worker = null;
            synchronized (WorkManager.this) {
                if (!isCurrent(this)) {
                    return;
                }
                if (intervalMs > 0) {
                    handler.postDelayed(this, intervalMs);
                } else {
                    jobs.remove(name);
                }
            }
        }
    }
}
