/*
 * Runs the update check in the background through WorkManager. schedule enqueues one unique
 * periodic request, and each run calls the app's shared update checker.
 */
package com.melrizo.player.data.updater;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrizo.player.App;

import java.util.concurrent.TimeUnit;

import media.ImageLoader;

/** The periodic self-update check. */
public class UpdateAppWorker extends Worker {
    public static final String WORK_NAME = "UpdateAppWorker";

    public UpdateAppWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public static void schedule(Context context, ImageLoader.UpdateConfig config) {
        // The first run waits one interval: UpdateChecker.start() checks at app start.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateAppWorker.class, config.intervalHours, TimeUnit.HOURS)
                .setInitialDelay(config.intervalHours, TimeUnit.HOURS).build();
        // KEEP leaves an already enqueued request of this name in place, so calling schedule again
        // does not restart its timer or pick up a changed interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        App.getInstance().updateChecker.check();
        // The run reports success on every outcome, since check catches its own errors and returns
        // null instead of throwing.
        return ListenableWorker.Result.success();
    }
}
