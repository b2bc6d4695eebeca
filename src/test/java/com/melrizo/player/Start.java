/*
 * Runs the whole player under Robolectric for a set span of simulated time, against a local
 * backend that serves a data folder, and prints the audio outputs and the app's log files. The
 * backend is started and its URL stored in the app settings, and the device and its request are
 * saved, all before the activity is built. The loop then advances the main looper in 100 ms steps
 * and, at one chosen step, delivers the device's flash asset as a music signal. The system
 * properties device, data, seconds and flashAt choose the inputs and the timing.
 */
package com.melrizo.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.audio.AudioRoute;

import backend.BackendServer;

import com.google.gson.Gson;
import com.melrizo.player.util.DateUtil;
import com.melrizo.player.util.MusicSignals;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.FeatureRest;

import hdmi.CecBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command, not part of the suite:
 * mvn -q test -Dtest=Start [-Ddevice=examples/device.json] [-Ddata=examples/data] [-Dseconds=40] [-DflashAt=15]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output from Robolectric to standard out, so the player's logging
        // appears in the console.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        App app = (App) RuntimeEnvironment.getApplication();
        // The backend serves this folder (default examples/data) and is started before its base
        // URL is handed to the settings.
        BackendServer backend = new BackendServer(new File(System.getProperty("data", "examples/data")), 0);
        backend.start();
        app.deviceSettings.setApiBaseUrl(backend.baseUrl());
        // Stored as the device sync would; the display is a TV on the HDMI-CEC bus.
        Gson gson = new Gson();
        File deviceFile = new File(System.getProperty("device", "examples/device.json"));
        Device device = gson.fromJson(new String(Files.readAllBytes(deviceFile.toPath()), StandardCharsets.UTF_8), Device.class);
        CecBus.attach(new CecBus(true, false));
        DeviceRequest request = new DeviceRequest();
        request.UUID = device._id;
        app.deviceStore.saveDeviceRequest(request);
        app.deviceStore.saveDevice(device);

        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the player is running before the loop begins.
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        // Each output entry is cast to AudioRoute, so any other element type would throw
        // ClassCastException here.
        for (Object output : app.playerController.getAudioOutput().getOutputList()) {
            System.out.println("audio output: " + ((AudioRoute) output).getRouteName());
        }
        System.out.println("current audio output: " + app.playerController.getAudioOutput().getCurrentOutputName());
        int seconds = Integer.getInteger("seconds", 40);
        int flashAt = Integer.getInteger("flashAt", 15);
        // Each pass advances the looper by 100 ms, so seconds * 10 passes cover the requested
        // span: the default of 40 gives 400 passes, which is 40 s of looper time and about 20 s of
        // real sleep.
        for (int i = 0; i < seconds * 10; i++) {
            // The default flashAt of 15 fires at pass 150, which is 15 s of looper time. A device
            // without a feature, an optisoundV2 block or a flashAsset gets no flash.
            if (i == flashAt * 10 && device.feature != null && device.feature.optisoundV2 != null
                    && device.feature.optisoundV2.flashAsset != null) {
                // The device's flash, pushed as the signal server does, queued just now.
                FeatureRest.FlashAssetRest flash = device.feature.optisoundV2.flashAsset;
                JSONObject signal = new JSONObject();
                signal.put("assetId", flash.assetId);
                signal.put("AWSS3ID", flash.AWSS3ID);
                signal.put("filename", flash.filename);
                // The queue time is the current wall clock, not the looper's simulated time.
                signal.put("queuedAt", DateUtil.formatIsoDate(System.currentTimeMillis()));
                MusicSignals.get().deliver(signal);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // In Robolectric, finish() only marks the activity as finishing, so the controller then
        // drives pause, stop and destroy itself.
        screen.get().finish();
        screen.pause().stop().destroy();
        backend.stop();
        // Prints every file in the app's logs folder, in whatever order listFiles returns them.
        for (File log : new File(app.getFilesDir(), "logs").listFiles()) {
            System.out.print(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
    }
}
