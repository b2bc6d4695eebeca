/*
 * Tests the crash watchdog through WorkManager and SharedPreferences. Arming should schedule two
 * unique works, and 30 s of looper time should relaunch the player with the reason "recovered".
 * Cancelling should remove both works. The second test counts watchdog runs in the
 * "AppRecoverWorker" preferences: five runs fit in one window, the sixth sets the max flag, and a
 * window start older than 180 s opens a new window. Arm and cancel hand work to
 * DeviceUtils.EXECUTOR, so each step drains it before asserting.
 */
package com.melrizo.player.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkManager;

import com.melrizo.player.App;
import com.melrizo.player.AppTest;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.util.DeviceUtils;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppRecoverManagerTest {
    private App app;
    private WorkManager workManager;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        workManager = WorkManager.getInstance(app);
    }

    // Lets the single-threaded executor finish what arm/cancel/reschedule handed it.
    private static void drainExecutor() throws InterruptedException {
        // The latch task is queued behind everything already submitted, so it only counts down
        // once that work has run. If that takes more than 5 s, the assertTrue fails the test.
        CountDownLatch latch = new CountDownLatch(1);
        DeviceUtils.EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    /**
     * Advances the main looper by simulated seconds, then drains the executor so the work those
     * callbacks posted has finished before anything is asserted.
     */
    private void runFor(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        drainExecutor();
    }

    @Test
    public void armedWatchdogRelaunchesThePlayerAndCancelStopsTheChain() throws Exception {
        // Grants the draw-overlays permission in the shadow settings before arming. The second
        // test does not grant it.
        ShadowSettings.setCanDrawOverlays(true);

        AppRecoverManager.armRecover(app);
        drainExecutor();
        assertTrue(workManager.isScheduled("RecoverAppWorker"));
        assertTrue(workManager.isScheduled("BackupRecoverAppWorker"));

        // One 30 s step is enough for the relaunch to be observed.
        runFor(30);
        Intent started = AppTest.awaitLaunch(app);
        assertNotNull(started);
        assertEquals("recovered", started.getStringExtra(AppUtils.EXTRA_LAUNCH_REASON));

        AppRecoverManager.cancelRecover(app);
        drainExecutor();
        assertFalse(workManager.isScheduled("RecoverAppWorker"));
        assertFalse(workManager.isScheduled("BackupRecoverAppWorker"));
    }

    @Test
    public void fiveRunsInTheWindowExhaustRecoveryThenANewWindowOpens() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("AppRecoverWorker", 0);
        AppRecoverManager.armRecover(app);
        drainExecutor();
        // Five 30 s steps. After them the count is 5 and the max flag is still unset.
        for (int run = 1; run <= 5; run++) {
            runFor(30);
        }
        assertEquals(5, prefs.getInt("PREF_KEY_RECOVER_COUNT", 0));
        assertFalse(prefs.getBoolean("PREF_KEY_RECOVER_MAX", false));
        // The sixth step hits the limit and sets the max flag.
        runFor(30);
        assertTrue(prefs.getBoolean("PREF_KEY_RECOVER_MAX", false));
        // The wall clock is not the looper's: move the window start back past 180 s.
        long start = prefs.getLong("PREF_KEY_RECOVER_TIME", 0);
        // 181 000 ms is 181 s, one second past the 180 s window, so the stored window counts as
        // expired.
        prefs.edit().putLong("PREF_KEY_RECOVER_TIME", start - 181_000).commit();
        // After the window is pushed back, the flag clears and counting restarts at 1.
        runFor(600);
        assertFalse(prefs.getBoolean("PREF_KEY_RECOVER_MAX", false));
        assertEquals(1, prefs.getInt("PREF_KEY_RECOVER_COUNT", 0));
        // Cancels and drains, ending the chain that armRecover started.
        AppRecoverManager.cancelRecover(app);
        drainExecutor();
    }
}
