package com.melrizo.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import n4.d_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command, not part of the suite:
 * mvn -q test -Dtest=Start [-Ddevice=examples/device.json] [-Ddata=examples/data] [-Dseconds=40]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(new File(System.getProperty("data", "examples/data")), 0);
        backend.start();
        app.featureFlags.setApiBaseUrl(backend.baseUrl());
        // Stored as the device sync would; a flash it delivers was queued just now.
        Gson gson = new GsonBuilder().setFieldNamingStrategy(d_2.NAMING).create();
        File deviceFile = new File(System.getProperty("device", "examples/device.json"));
        Device device = gson.fromJson(new String(Files.readAllBytes(deviceFile.toPath()), StandardCharsets.UTF_8), Device.class);
        if (device.feature != null && device.feature.optisoundV2 != null && device.feature.optisoundV2.flashAsset != null) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            device.feature.optisoundV2.flashAsset.queuedAt = iso.format(new Date());
        }
        DeviceRequest request = new DeviceRequest();
        request.UUID = device._id;
        app.deviceStore.saveDeviceRequest(request);
        app.deviceStore.saveDevice(device);

        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        int seconds = Integer.getInteger("seconds", 40);
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        screen.get().finish();
        screen.pause().stop().destroy();
        backend.stop();
        for (File log : new File(app.getFilesDir(), "logs").listFiles()) {
            System.out.print(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
    }
}
