/*
 * Robolectric tests of App. They cover what onCreate has set up before a test starts, the
 * debounced scheduleLaunch that starts the player screen, launches suppressed while remote config
 * is stopped, DeviceInfo's JSON and map forms agreeing on keys, and the update check against a
 * local BackendServer. Robolectric builds the application before each test, so setUp only fetches
 * it.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import backend.BackendServer;

import com.melrizo.player.util.AppUtils;
import com.melrizo.player.vo.DeviceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void onCreateLogsInjectsAndStartsServices() throws Exception {
        // onCreate has already run: the singleton, main handler, remote config, update worker and
        // a log file are all in place.
        assertSame(app, App.getInstance());
        assertNotNull(App.mainHandler);
        assertTrue(app.remoteConfig.isActive());
        assertTrue(WorkManager.getInstance(app).isScheduled("UpdateAppWorker"));
        File[] logs = new File(app.getFilesDir(), "logs").listFiles();
        assertNotNull(logs);
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        // The log text must contain the app version 5.19.61.
        assertTrue(text, text.contains("5.19.61"));
    }

    @Test
    public void scheduleLaunchStartsThePlayerOnceWithTheLatestReason() throws Exception {
        app.scheduleLaunch(1, "first");
        // Two requests within the delay give one launch carrying the later reason.
        app.scheduleLaunch(1, "second");
        Intent started = awaitLaunch(app);
        assertEquals("second", started.getStringExtra(AppUtils.EXTRA_LAUNCH_REASON));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No second activity start is queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Waits up to 5 s for the delayed launch (a 1 s timer) to reach the main looper.
    public static Intent awaitLaunch(App app) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Real sleeps let the timer fire; idling the looper then runs what it posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
        }
        // null after 50 rounds of 100 ms.
        return null;
    }

    @Test
    public void noLaunchWhileRemoteConfigIsStopped() throws Exception {
        app.remoteConfig.stop();
        // Neither an immediate nor a 1 s delayed launch starts anything, even after 1.5 s.
        app.scheduleLaunch(0, "now");
        assertNull(shadowOf(app).getNextStartedActivity());
        app.scheduleLaunch(1, "delayed");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusReportHasTheSameKeysInJsonAndMap() throws Exception {
        DeviceInfo info = app.deviceInfo;
        info.localAppVersion = "5.19.61";
        info.volume = 40;
        info.emaCapabilities = Arrays.asList("power", "volume");
        JSONObject json = info.toJSONObject();
        Map<String, Object> map = info.toMap();
        // JSON uses a flattened dotted key for the feature volume.
        assertEquals(40, json.getInt("feature.volume"));
        assertEquals("volume", json.getJSONArray("emaCapabilities").getString(1));
        assertTrue(map.containsKey("macAddress"));
        // mdmVendor is absent from the map, yet every JSON key must still appear in it.
        assertFalse(map.containsKey("mdmVendor"));
        assertTrue(map.containsKey("emaCapabilities"));
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            assertTrue(map.containsKey(keys.next()));
        }
        // deviceTime is read from the bound clock each time a report is built.
        Thread.sleep(5);
        assertNotEquals(json.getString("deviceTime"), info.toMap().get("deviceTime"));
    }

    @Test
    public void updateCheckAtTheApiAddressReturnsOnlyANewerVersion() throws Exception {
        File data = Files.createTempDirectory("update").toFile();
        File manifest = new File(data, "update.json");
        // Port 0 is passed; the address actually used is read back through baseUrl().
        BackendServer backend = new BackendServer(data, 0);
        backend.start();
        app.deviceSettings.setApiBaseUrl(backend.baseUrl());
        Files.write(manifest.toPath(), "{\"versionName\": \"5.20.0\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("5.20.0", app.updateChecker.check());
        Files.write(manifest.toPath(), "{\"versionName\": \"5.19.9\"}".getBytes(StandardCharsets.UTF_8));
        // Versions compare by number: 5.19.9 is older than 5.19.61 since 9 < 61, though it sorts
        // later as text, so no update is returned.
        assertNull(app.updateChecker.check());
        backend.stop();
    }
}
