/*
 * Tests AudioOutputManager under Robolectric against a shadow MediaRouter that holds the default
 * route and one added Bluetooth route. Each manager is built through started(), which registers a
 * listener that bumps a shared counter, so the counter shows how many change notifications the
 * manager sent. Delays run on a TestScheduler installed as the RxJava computation scheduler, and
 * main-looper work runs when the shadow looper is idled. This lets a test place a device change
 * just before and just after the two-second rebuild delay.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Looper;

import com.melrizo.player.App;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputManagerTest {
    private static final int AUDIO = MediaRouter.ROUTE_TYPE_LIVE_AUDIO;
    /**
     * Virtual clock: delayed work in the manager moves only when a test calls advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    private App app;
    private MediaRouter router;
    /**
     * Shared by every manager a test starts, because each call to started() adds another listener
     * that increments it.
     */
    private int changes;

    @Before
    public void setUp() {
        // Sends every computation-scheduler request to the test clock. tearDown resets the plugins
        // so later tests get real schedulers again.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        app = (App) RuntimeEnvironment.getApplication();
        router = (MediaRouter) app.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Without this route the router would hold only its default route, and the output list
        // would have a single entry.
        shadowOf(router).addBluetoothRoute();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * The listener is added before start(). The second test still sees zero changes right after
     * start, so starting alone sends no notification.
     */
    private AudioOutputManager started() {
        AudioOutputManager manager = new AudioOutputManager(app);
        manager.addListener(() -> changes++);
        manager.start();
        return manager;
    }

    private static List<String> ids(AudioOutputManager manager) {
        List<String> ids = new ArrayList<>();
        for (Object o : manager.getOutputList()) {
            ids.add(((AudioRoute) o).getRouteId());
        }
        return ids;
    }

    @Test
    public void listsTheDefaultThenTheRoutesAndSelectsAndKeepsTheChoice() {
        AudioOutputManager manager = started();
        // The default route comes first, then the added routes. Its id here is Phone_2, and it
        // changes after a device change (see the second test).
        assertEquals(List.of("Phone_2", "TestBluetoothDevice"), ids(manager));
        assertEquals("TestBluetoothDevice", manager.getCurrentOutput().getRouteId());
        // Choosing the first entry does three things: it saves the id in device settings, selects
        // the router's default route for live audio, and sends exactly one notification.
        manager.setOutput((AudioRoute) manager.getOutputList().get(0));
        assertEquals("Phone_2", app.deviceSettings.getSelectedOutput());
        assertSame(router.getDefaultRoute(), router.getSelectedRoute(AUDIO));
        assertEquals("Phone", manager.getCurrentOutputName());
        assertEquals(1, changes);
        // The system switches to Bluetooth; a new start puts the saved choice back.
        router.selectRoute(AUDIO, router.getRouteAt(router.getRouteCount() - 1));
        // A fresh manager re-selects the saved Phone_2 choice on start. The count stays at 1, so
        // restoring the choice sends no notification.
        started();
        assertSame(router.getDefaultRoute(), router.getSelectedRoute(AUDIO));
        assertEquals(1, changes);
    }

    /**
     * The first idle delivers the device callback, which schedules the rebuild on the test clock.
     * The second idle runs whatever the advanced clock posted back to the main looper.
     */
    private void plugIn(int type, long waitMs) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), true);
        shadowOf(Looper.getMainLooper()).idle();
        clock.advanceTimeBy(waitMs, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDeviceChangeRebuildsTheListAfterTwoSecondsUntilStopped() {
        AudioOutputManager manager = started();
        // 1999 ms is one short of the two-second delay, so nothing is rebuilt yet. The extra
        // millisecond below crosses it.
        plugIn(AudioDeviceInfo.TYPE_WIRED_HEADSET, 1999);
        assertEquals(0, changes);
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes);
        assertEquals(List.of("Phone_3", "TestBluetoothDevice"), ids(manager));
        // After stop, a second device plus 3000 ms, well past the delay, adds no notification.
        manager.stop();
        plugIn(AudioDeviceInfo.TYPE_USB_HEADSET, 3000);
        assertEquals(1, changes);
    }
}
