package com.melrizo.player.data.updater;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrizo.player.App;

import java.util.concurrent.TimeUnit;

import media.ImageLoader;

import x0.z_2;

/** The periodic self-update check. */
public class UpdateAppWorker extends Worker {
    public static final String WORK_NAME = "UpdateAppWorker";

    public UpdateAppWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    public static void schedule(Context context, ImageLoader.UpdateConfig config) {
        // The first run waits one interval: UpdateChecker.start() checks at app start.
        z_2 request = (z_2) new z_2.a_2(UpdateAppWorker.class, config.intervalHours, TimeUnit.HOURS)
                .j(config.intervalHours, TimeUnit.HOURS).a();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public ListenableWorker.Result doWork() {
        App.getInstance().updateChecker.check();
        return ListenableWorker.Result.c();
    }
}
