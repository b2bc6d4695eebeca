/*
 * End-to-end Robolectric tests of PlayerActivity. Most start it the way a station does: a local
 * BackendServer serves examples/data, its address becomes the API base URL, the example device is
 * stored, and the screen is built up to resumed. Tests then wait on real time plus looper time
 * while background threads log, fetch and play. They check brightness, playback, play reports kept
 * offline and sent when a network returns, the RecoverAppWorker watchdog armed in the background
 * and cancelled in front, and how a CEC bus or an MDM display service is used. The @After method
 * detaches any fake TV.
 */
package com.melrizo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.WorkManager;

import backend.BackendServer;

import com.google.gson.Gson;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.ScheduleFeature;
import com.melrizo.player.vo.ScheduleItem;

import hdmi.CecBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mdm.MdmDisplayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static void drainExecutor() throws InterruptedException {
        // Queues a latch countdown on the shared executor and waits up to 5 s for it to run,
        // failing the test otherwise.
        CountDownLatch latch = new CountDownLatch(1);
        DeviceUtils.EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @After
    public void detachTheTv() {
        CecBus.attach(null);
    }

    private static int logged(String text) {
        // Counts debug-tag lines containing text as a plain substring, unlike the regex count in
        // DisplayControllerTest.
        return (int) ShadowLog.getLogsForTag("ACMESIGN-DEBUG").stream().filter(l -> l.msg.contains(text)).count();
    }

    /** Serves the example data, stores the example device and starts the player screen. */
    private static ActivityController<PlayerActivity> startExampleStation(BackendServer backend) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        backend.start();
        app.deviceSettings.setApiBaseUrl(backend.baseUrl());
        // Read relative to the working directory the tests run in.
        String json = new String(Files.readAllBytes(new File("examples/device.json").toPath()));
        app.deviceStore.saveDevice(new Gson().fromJson(json, Device.class));
        return Robolectric.buildActivity(PlayerActivity.class).setup();
    }

    /** Waits up to 5 s of real time, letting the main looper's clock run stepMs each round. */
    private static void await(long stepMs, BooleanSupplier condition) throws InterruptedException {
        // Real sleeps give background threads time; idling the looper for stepMs lets its timers
        // and posted work run.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean inLogFile(String text) {
        try {
            // The app's log file; if it does not exist yet the text counts as absent and polling
            // continues.
            File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs/optlog.log");
            return new String(Files.readAllBytes(log.toPath())).contains(text);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void launchingTheScreenBindsTheStoredDeviceWithNoWatchdogArmed() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(new File("examples/data"), 0);
        ActivityController<PlayerActivity> screen = startExampleStation(backend);
        drainExecutor();
        // In the foreground no recovery watchdog is scheduled.
        assertFalse(WorkManager.getInstance(app).isScheduled("RecoverAppWorker"));
        // The device's CEC feature: brightness 80 on the screen's window.
        assertEquals(0.8f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
        // The station's playlist is fetched, its first track downloaded and played.
        await(100, () -> inLogFile("ev=bgm_play"));

        screen.get().finish();
        // Finishing and destroying the screen still leaves the watchdog unscheduled.
        screen.pause().stop().destroy();
        drainExecutor();
        assertFalse(WorkManager.getInstance(app).isScheduled("RecoverAppWorker"));
        backend.stop();
    }

    @Test
    public void theNetworkComingBackSendsAPlayReportKeptWhileTheBackendWasAway() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        BackendServer away = new BackendServer(new File("examples/data"), 0);
        startExampleStation(away);
        await(100, () -> inLogFile("ev=bgm_play"));
        // The backend stops after the first play has started.
        away.stop();
        // The first track (6 s) ends; its play report fails and is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Step 0: only real time passes while the failed report is logged as kept.
        await(0, () -> ShadowLog.getLogsForTag("OptiSoundAnalytics").stream().anyMatch(l -> l.msg.contains("kept")));

        // Restarted on the same port, so the stored API address reaches it again.
        BackendServer back = new BackendServer(new File("examples/data"), URI.create(away.baseUrl()).getPort());
        back.start();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Calling every registered network callback stands in for the network coming back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        await(0, () -> {
            // Polls the server's plays list until a report with endReason completed arrives.
            try (InputStream in = new URL(back.baseUrl() + "plays").openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"endReason\":\"completed\"");
            } catch (IOException e) {
                return false;
            }
        });
        back.stop();
    }

    @Test
    public void aScreenLeftInTheBackgroundIsRelaunchedAndComingToTheFrontCancelsTheWatchdog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Overlay permission is granted for the relaunch path.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        screen.pause().stop();
        drainExecutor();
        // Pausing and stopping the screen arms the watchdog.
        assertTrue(WorkManager.getInstance(app).isScheduled("RecoverAppWorker"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 30 s of looper time the app relaunches the screen with reason recovered.
        Intent relaunch = AppTest.awaitLaunch(app);
        assertEquals("recovered", relaunch.getStringExtra(AppUtils.EXTRA_LAUNCH_REASON));
        assertEquals(PlayerActivity.class.getName(), relaunch.getComponent().getClassName());

        // Delivering the relaunch intent and bringing the screen back to the front cancels the
        // watchdog.
        screen.newIntent(relaunch).restart().start().resume();
        drainExecutor();
        assertFalse(WorkManager.getInstance(app).isScheduled("RecoverAppWorker"));
    }

    @Test
    public void aRestartedPlayerLogsATvPowerChangeOnce() {
        CecBus bus = new CecBus(true, true);
        CecBus.attach(bus);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        // A new intent reaches the running screen; the TV power press afterwards is still logged
        // only once.
        screen.newIntent(new Intent());
        bus.pressTvPower(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("DISP_STATE to=standby src=cec"));
    }

    @Test
    public void anMdmDisplayServiceFromTheHostTurnsTheDisplayOffOnceReadyAndNothingGoesOverCec() {
        App app = (App) RuntimeEnvironment.getApplication();
        CecBus bus = new CecBus(true, true);
        CecBus.attach(bus);
        MdmDisplayService service = new MdmDisplayService();
        // The MDM service comes from the host client rather than the bus.
        app.emaServiceClient.setDisplayService(service);
        Device device = new Device();
        device.accountId = "acc";
        device.feature = new FeatureRest();
        device.feature.scheduleCEC = true;
        ScheduleItem off = new ScheduleItem();
        off.feature = new ScheduleFeature();
        off.feature.isEnablePowerOff = off.feature.powerOff = true;
        off.range = new ScheduleItem.Range();
        // A scheduled power-off with 90 s left, more than the required minute.
        off.range.endDate = Instant.ofEpochMilli(System.currentTimeMillis() + 90_000).toString();
        device.scheduleCEC = List.of(off);
        app.deviceStore.saveDevice(device);

        Robolectric.buildActivity(PlayerActivity.class).setup();
        // Before the service is ready the display stays on.
        assertTrue(service.isDisplayOn());
        service.setReady(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isDisplayOn());
        // Once ready, the display goes off through the service; the CEC TV stays on and no display
        // command is logged.
        assertTrue(bus.isTvOn());
        assertEquals(0, logged("DISP_CMD"));
    }
}
