/*
 * Robolectric tests of DisplayController over a fake CEC bus: turning the TV on and off, which CEC
 * paths a turn-on reports, wake results, and music-volume changes with retries. One TestScheduler
 * stands in for both the RxJava io and computation schedulers, so advance() moves every delay
 * forward together and then drains the main looper for work posted back to it. logs() and count()
 * read the shared debug-tag log and are reused by CecFeatureSyncTest.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.melrizo.player.App;

import hdmi.CecBus;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisplayControllerTest {
    private final TestScheduler clock = new TestScheduler();
    private App app;
    private CecBus bus;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        RxJavaPlugins.setIoSchedulerHandler(s -> clock);
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        bus = new CecBus(true, false);
        CecBus.attach(bus);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        CecBus.attach(null);
    }

    static String logs() {
        // Joins the messages of every line logged under the debug tag, one per line.
        return ShadowLog.getLogsForTag("ACMESIGN-DEBUG").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    static int count(String regex) {
        // Splitting with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces even
        // when a match ends the text: "x y x".split("x", -1) has 3 pieces, count 2. The argument
        // is a regex, which is why callers escape + as \\+.
        return logs().split(regex, -1).length - 1;
    }

    private void advance(long ms) {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turnsTheDisplayOnAndOffOverCecAndMutesAfterOff() {
        DisplayController display = new DisplayController(app);
        List<Object> states = new ArrayList<>();
        display.getState().subscribe(states::add);
        // The first turn-on reports both acknowledged paths; the repeat below, with the TV already
        // on, adds no second NOTICE line for src=remote.
        assertEquals("otp+key", display.turnOnWithSource("remote"));
        display.turnOnWithSource("remote");
        assertTrue(bus.isTvOn() && bus.isActiveSource() && !bus.isTvMuted());
        display.turnOff("remote");
        assertFalse(bus.isTvOn());
        // 400 ms after standby the mute check runs and mutes the TV; the last state emitted is
        // false.
        advance(400);
        assertTrue(bus.isTvMuted());
        assertEquals(false, states.get(states.size() - 1));
        // A power-on within the 400 ms supersedes the mute check.
        display.turnOff("remote");
        display.turnOnDefault();
        advance(1000);
        assertFalse(bus.isTvMuted());
        // Only the first off produced a cec_mute log.
        assertEquals(1, count("DISP_STATE ev=cec_mute ok=1 src=remote"));
        assertEquals(1, count("NOTICE DISP DISP_CMD to=on via=otp\\+key src=remote hpd=1 tv=on"));
        assertTrue(logs().contains("DISP_CMD to=off via=standby src=remote hpd=1 tv=standby"));
    }

    @Test
    public void labelsCombineThePathsThatWereAcknowledged() {
        // With the key press refused, only one-touch play is acknowledged, giving "otp".
        bus.refuse(CecBus.USER_CONTROL_PRESSED);
        assertEquals("otp", new DisplayController(app).turnOnWithSource("a"));
        CecBus plain = new CecBus(false, false);
        CecBus.attach(plain);
        assertEquals("ivo+key", new DisplayController(app).turnOnWithSource("b"));
        // A TV in standby that refuses Image View On is woken by the key; one-touch play is added.
        CecBus stubborn = new CecBus(true, false);
        stubborn.refuse(CecBus.IMAGE_VIEW_ON);
        CecBus.attach(stubborn);
        assertEquals("otp+key", new DisplayController(app).turnOnWithSource("c"));
        stubborn.setTvPresent(false);
        DisplayController display = new DisplayController(app);
        // With no TV present nothing is acknowledged, and the turn-on is logged as a WARN with
        // tv=unknown.
        assertEquals("none", display.turnOnWithSource("d"));
        display.lockDisplay();
        assertEquals(1, count("WARN DISP DISP_CMD to=on via=none src=d hpd=1 tv=unknown"));
        assertEquals(1, count("DISP_CMD to=on via=otp src=lock"));
    }

    @Test
    public void wakeReportsOkOnlyAfterACecReportAndNotSupportedWithoutCec() {
        List<String> results = new ArrayList<>();
        DisplayController display = new DisplayController(app);
        display.wakeDisplay("remote", results::add);
        // The result is held for 3000 ms: nothing at 2999 ms, OK at 3000 ms.
        advance(2999);
        assertTrue(results.isEmpty());
        advance(1);
        display.turnOff("remote");
        bus.setTvPresent(false);
        // With the TV off and absent, the 3 s wait ends in NO_WAKE.
        display.wakeDisplay("remote", results::add);
        advance(3000);
        CecBus.attach(null);
        // With no bus attached the answer is NOT_SUPPORTED at once, with no time advanced.
        new DisplayController(app).wakeDisplay("remote", results::add);
        assertEquals(List.of("OK", "NO_WAKE", "NOT_SUPPORTED"), results);
        assertEquals(1, count("NOTICE DISP DISP_WAKE result=ok src=remote via=otp\\+key wait_ms=3000"));
        assertEquals(1, count("WARN DISP DISP_WAKE result=no_wake"));
    }

    @Test
    public void setVolumeSetsTheStreamPercentAndLogs() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // The stream starts at 10 of 15, logged as 67 %; 50 % of 15 is 7.5, which ends as 8.
        new DisplayController(app).setVolume(false, 50, "server");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(logs(), logs().contains("AUD_VOL by=server mute=0 from=67 to=50"));
    }

    @Test
    public void volumeRetriesTenTimesThreeSecondsApartThenLogsTheRealError() {
        // 200 % is out of range, so each attempt fails; ten retries 3 s apart span 30 s, so the
        // failure is logged only at 30,000 ms, with the exception class as ec.
        new DisplayController(app).setVolume(false, 200, "server");
        shadowOf(Looper.getMainLooper()).idle();
        advance(29_999);
        assertFalse(logs().contains("ok=0"));
        advance(1);
        assertTrue(logs(), logs().contains("AUD_VOL by=server ok=0 ec=Exception"));
    }
}
