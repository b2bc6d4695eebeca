/*
 * Robolectric tests of CecFeatureSync, which turns a server Device into display settings: window
 * brightness, music-stream volume and mute, scheduled power-off over a fake CEC bus, RS232
 * commands, and an optional MDM display service. sync() attaches the fake bus, caps the music
 * stream at 15 steps and builds the sync on a DisplayController, a SerialController with
 * "PON"/"POFF" and a shared ObservableFloat. tearDown detaches the bus and resets RxJava.
 * Assertions read the shared debug log through DisplayControllerTest's logs and count helpers, so
 * counts of one show that repeated applies of an unchanged setting sent nothing.
 */
package app.display;

import static app.display.DisplayControllerTest.count;
import static app.display.DisplayControllerTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import androidx.databinding.ObservableFloat;

import com.melrizo.player.util.SerialController;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.ScheduleFeature;
import com.melrizo.player.vo.ScheduleItem;

import hdmi.CecBus;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.time.Instant;
import java.util.List;

import mdm.MdmDisplayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs232.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class CecFeatureSyncTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final CecBus bus = new CecBus(true, false);
    private final SerialPort port = new SerialPort();
    private final ObservableFloat brightness = new ObservableFloat();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        CecBus.attach(null);
    }

    private CecFeatureSync sync(boolean primary, MdmDisplayService service) {
        // A fresh TestScheduler that nothing advances, so work the sync schedules on the io
        // scheduler stays queued.
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler());
        CecBus.attach(bus);
        // With 15 steps, 40 % maps to 6 (40 × 15 / 100).
        shadowOf(audio).setStreamMaxVolume(15);
        return new CecFeatureSync(new DisplayController(app), new SerialController(port, "PON", "POFF"),
            brightness, primary, service);
    }

    /**
     * volume and light are percentages; light 80 becomes brightness 0.8. Each cec item becomes a
     * scheduled entry.
     */
    private static Device device(int volume, int light, boolean muted, ScheduleItem... cec) {
        Device d = new Device();
        d.accountId = "acc";
        d.muted = muted;
        d.feature = new FeatureRest();
        d.feature.volume = volume;
        d.feature.brightness = light;
        d.feature.scheduleCEC = true;
        d.scheduleCEC = List.of(cec);
        return d;
    }

    /**
     * A schedule entry asking for power-off until ms from now, written as an ISO-8601 instant; COM
     * commands are enabled only when any are given.
     */
    private static ScheduleItem offFor(long ms, String... com) {
        ScheduleItem item = new ScheduleItem();
        item.feature = new ScheduleFeature();
        item.feature.isEnablePowerOff = item.feature.powerOff = true;
        item.feature.isEnableComCommands = com.length > 0;
        item.feature.comCommands = List.of(com);
        item.range = new ScheduleItem.Range();
        item.range.endDate = Instant.ofEpochMilli(System.currentTimeMillis() + ms).toString();
        return item;
    }

    @Test
    public void appliesBrightnessVolumeAndPowerOnlyWhenChanged() {
        CecFeatureSync sync = sync(true, null);
        sync.applyDevice(device(40, 80, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.8f, brightness.get(), 0f);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(bus.isTvOn());
        sync.applyDevice(device(40, 50, false));
        // The first of these two applies changes only brightness; the second adds mute and a
        // power-off with 90 s left, so the TV goes off.
        sync.applyDevice(device(40, 50, true, offFor(90_000)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, brightness.get(), 0f);
        assertFalse(bus.isTvOn());
        // Each count of one shows that the repeated applies of an unchanged value sent nothing.
        assertEquals(1, count("to=on via=otp\\+key src=feature"));
        assertEquals(1, count("AUD_VOL by=server mute=0"));
        assertEquals(1, count("AUD_VOL by=server mute=1"));
        assertEquals(1, count("to=off via=standby src=feature"));
        // reapply sends the last device's mute state again although it did not change, logged with
        // by=reapply.
        sync.reapply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("AUD_VOL by=reapply mute=1"));
    }

    @Test
    public void powerOffNeedsMoreThanAMinuteLeftAndNoFeatureWithoutPairing() {
        CecFeatureSync sync = sync(true, null);
        assertTrue(sync.buildFeature(device(1, 1, false, offFor(90_000))).powerOff);
        // 90 s left is more than a minute and powers off; 45 s is not.
        assertFalse(sync.buildFeature(device(1, 1, false, offFor(45_000))).powerOff);
        Device unpaired = device(1, 1, false);
        // Without an account id the device counts as unpaired and no feature is built.
        unpaired.accountId = null;
        assertNull(sync.buildFeature(unpaired));
    }

    @Test
    public void externalComSendsPowerAndCommandsOverRs232AndResendsOnSourceActiveUntilStopped() {
        CecFeatureSync sync = sync(true, null);
        Device d = device(40, 80, false, offFor(90_000, "INPUT HDMI1"));
        d.feature.externalCom = true;
        sync.applyDevice(d);
        // The second apply of the same device writes nothing; commands go out CR-terminated, with
        // the off command first.
        sync.applyDevice(d);
        assertEquals("POFF\rINPUT HDMI1\r", port.written());
        // Raising DSR makes the sync resend power and commands.
        port.setDsr(true);
        assertEquals("POFF\rINPUT HDMI1\rPOFF\rINPUT HDMI1\r", port.written());
        assertTrue(logs().contains("DISP_CMD to=off via=rs232 src=feature"));
        sync.stop();
        // After stop, a new DSR rise sends nothing more.
        port.setDsr(false);
        port.setDsr(true);
        assertEquals("POFF\rINPUT HDMI1\rPOFF\rINPUT HDMI1\r", port.written());
    }

    @Test
    public void mdmSyncsMuteAndReappliesPowerWhenTheServiceBecomesReady() {
        MdmDisplayService service = new MdmDisplayService();
        // Not primary, with an MDM service that is not yet ready.
        CecFeatureSync sync = sync(false, service);
        sync.applyDevice(device(40, 80, true, offFor(90_000)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("AUD_VOL by=server mute=1"));
        // Becoming ready makes the sync reapply: the service is muted and its display turned off.
        service.setReady(true);
        assertTrue(service.isMuted());
        assertFalse(service.isDisplayOn());
        assertTrue(logs().contains("CFG_APPLY src=cec ev=mdm_ready_reapply"));
        sync.applyDevice(device(60, 80, true, offFor(90_000)));
        // With the service ready, mute changes go through it, logged via=ema once for each state.
        sync.applyDevice(device(60, 80, false, offFor(90_000)));
        assertFalse(service.isMuted());
        assertEquals(1, count("AUD_VOL by=server via=ema mute=0"));
        assertEquals(1, count("AUD_VOL by=server via=ema mute=1"));
    }
}
