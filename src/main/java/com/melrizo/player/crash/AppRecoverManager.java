/*
 * Runs a self-rescheduling watchdog on WorkManager that keeps relaunching the player. armRecover
 * clears the shared cancelled flag and queues AppRecoverWorkerV2 as a one-time job plus a periodic
 * backup, through DeviceUtils.EXECUTOR. Each worker run reschedules itself, so the chain lasts
 * until cancelRecover sets the flag and cancels both unique jobs. Relaunch attempts are
 * rate-limited by a count and a time window kept in the "AppRecoverWorker" shared preferences.
 */
package com.melrizo.player.crash;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.RebootHelper;
import com.melrizo.player.vo.LaunchReason;

import core.BuildFlags;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AppRecoverManager {
    // True once recovery has been cancelled; false while it is armed.
    private static final AtomicBoolean cancelled = new AtomicBoolean(false);

    public static class AppRecoverWorkerV2 extends Worker {
        private final SharedPreferences prefs;

        /**
         * Needs App.getInstance() to be set before WorkManager builds the worker, or the
         * preferences lookup fails.
         */
        public AppRecoverWorkerV2(Context context, WorkerParameters workerParameters) {
            super(context, workerParameters);
            this.prefs = App.getInstance().getSharedPreferences("AppRecoverWorker", Context.MODE_PRIVATE);
        }

        private void saveRecoverCount(int count) {
            this.prefs.edit().putInt("PREF_KEY_RECOVER_COUNT", count).apply();
        }

        /**
         * Uses commit rather than apply, so the exhausted flag is written to disk before the
         * reboot call that may follow it.
         */
        private void saveRecoverMax(boolean exhausted) {
            this.prefs.edit().putBoolean("PREF_KEY_RECOVER_MAX", exhausted).commit();
        }

        private void saveRecoverTime(long timeMs) {
            this.prefs.edit().putLong("PREF_KEY_RECOVER_TIME", timeMs).apply();
        }

        // Allows up to five relaunches within three minutes; after that asks for a reboot where possible.
        private boolean shouldRecover() {
            long recoverTime = loadRecoverTime();
            int recoverCount = loadRecoverCount();
            long currentTimeMillis = System.currentTimeMillis();
            boolean recoverMax = loadRecoverMax();
            int count;
            // A stored time of 0 (first run) or a set exhausted flag falls to the else branch and
            // opens a new window. For example, runs at 0 s, 20 s, 40 s, 60 s and 80 s save counts
            // 1 to 5, and a sixth run at 100 s sees count 5 and is refused.
            if (System.currentTimeMillis() - recoverTime <= 180000 && !recoverMax) {
                if (recoverCount >= 5) {
                    saveRecoverMax(true);
                    Context applicationContext = App.getInstance().getApplicationContext();
                    if (applicationContext.getResources().getBoolean(BuildFlags.privilegedDevice)) {
                        Analytics.warn(Tag.PROC, AnalyticsEvent.REBOOT_REQ, "cause", "app_recover_exhausted");
                        RebootHelper.reboot(applicationContext);
                    }
                    return false;
                }
                count = recoverCount + 1;
            } else {
                recoverTime = currentTimeMillis;
                count = 1;
            }
            saveRecoverTime(recoverTime);
            saveRecoverCount(count);
            // Clearing the exhausted flag here means the run after a refusal starts a fresh window
            // instead of staying blocked.
            saveRecoverMax(false);
            return true;
        }

        private int loadRecoverCount() {
            return this.prefs.getInt("PREF_KEY_RECOVER_COUNT", 0);
        }

        private boolean loadRecoverMax() {
            return this.prefs.getBoolean("PREF_KEY_RECOVER_MAX", false);
        }

        private long loadRecoverTime() {
            return this.prefs.getLong("PREF_KEY_RECOVER_TIME", 0L);
        }

        /**
         * The result is App's isDebugBuild, which returns the remote config's isActive flag, not a
         * build type.
         */
        private boolean isDebugApp(Context context) {
            if (context instanceof App) {
                return App.getInstance().isDebugBuild();
            }
            return false;
        }

        private void relaunchApp(Context context) {
            if (DeviceUtils.canRelaunch(context)) {
                Analytics.info(Tag.PROC, AnalyticsEvent.WD_FIRE, "who", "app_recover", "ev", "relaunch");
                AppUtils.prepareLaunch(context);
                App.getInstance().playerController.prepareRelaunch();
                // scheduleLaunch drops any pending launch and starts the player after one second,
                // and only if the remote config is still active.
                App.getInstance().scheduleLaunch(1, LaunchReason.RECOVERED.getValue());
            }
        }

        private void recoverApp() {
            try {
                Context context = getApplicationContext();
                // When inactive, the worker only keeps the 30 s chain alive and never counts or
                // relaunches. When active and refused, it backs off to 600 s.
                if (isDebugApp(context)) {
                    if (shouldRecover()) {
                        AppRecoverManager.scheduleRecover(context, 30);
                        relaunchApp(context);
                    } else {
                        AppRecoverManager.scheduleRecover(context, 600);
                    }
                } else {
                    AppRecoverManager.scheduleRecover(context, 30);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public ListenableWorker.Result doWork() {
            // Returning failure without calling recoverApp schedules nothing new, which ends the
            // chain for this run.
            if (isStopped() || AppRecoverManager.getCancelled().get()) {
                return ListenableWorker.Result.failure();
            }
            recoverApp();
            return ListenableWorker.Result.success();
        }
    }

    static AtomicBoolean getCancelled() {
        return cancelled;
    }

    static void scheduleRecover(Context context, int delaySeconds) {
        scheduleRecoverAsync(context, delaySeconds);
    }

    public static void cancelRecover(final Context context) {
        Analytics.log(Tag.PROC, AnalyticsEvent.WD_FIRE, Level.DEBUG, "who", "app_recover", "ev", "cancelled");
        // The flag is set on the calling thread before the asynchronous WorkManager cancel, so a
        // run that starts in between still exits early.
        cancelled.set(true);
        DeviceUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public final void run() {
                cancelRecoverWork(context);
            }
        });
    }

    private static void cancelRecoverWork(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelUniqueWork("RecoverAppWorker");
        workManager.cancelUniqueWork("BackupRecoverAppWorker");
    }

    private static void enqueueRecoverWork(int delaySeconds, Context context) {
        // REPLACE restarts the delay, so each call pushes the next run out by delaySeconds.
        OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(AppRecoverWorkerV2.class).setInitialDelay(delaySeconds, TimeUnit.SECONDS).build();
        // 900000 ms is 15 minutes, the shortest periodic interval WorkManager allows. The extra 60
        // s delay (90 s for a delay of 30 s) keeps this backup behind the one-time job.
        PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(AppRecoverWorkerV2.class, 900000L, TimeUnit.MILLISECONDS).setInitialDelay(delaySeconds + 60, TimeUnit.SECONDS).build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniqueWork("RecoverAppWorker", ExistingWorkPolicy.REPLACE, oneTimeRequest);
        // CANCEL_AND_REENQUEUE also restarts the backup's initial delay on each call, so while the
        // one-time job keeps rescheduling, the periodic backup is pushed back with it.
        workManager.enqueueUniquePeriodicWork("BackupRecoverAppWorker", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, periodicRequest);
    }

    /**
     * The enqueue runs on DeviceUtils.EXECUTOR, off the caller's thread, and its order against a
     * later cancelRecover depends on that executor.
     */
    private static void scheduleRecoverAsync(final Context context, final int delaySeconds) {
        DeviceUtils.EXECUTOR.execute(new Runnable() {
            @Override
            public final void run() {
                AppRecoverManager.enqueueRecoverWork(delaySeconds, context);
            }
        });
    }

    public static void armRecover(Context context) {
        Analytics.log(Tag.PROC, AnalyticsEvent.WD_FIRE, Level.DEBUG, "who", "app_recover", "ev", "armed");
        // Clearing the flag first lets workers that run after this call proceed again after an
        // earlier cancelRecover.
        cancelled.set(false);
        scheduleRecoverAsync(context, 30);
    }
}
