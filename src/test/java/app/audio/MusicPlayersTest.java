/*
 * Robolectric tests that drive three music players (BgMusicPlayer, TimeSyncedPlayer and
 * CrossfadePlayer) over playlists of generated WAV files in a temporary folder. Playback time
 * moves forward by idling the main looper for a given span. The analytics service is subclassed so
 * every play report becomes a string "title reason playedMs src" in reports, which tests compare
 * against expected lists. Retry delays run on an RxJava computation scheduler that the retry tests
 * swap for a TestScheduler, and tearDown resets the plugins so that swap never leaks into another
 * test. Crossfade tests wrap each TrackPlayer to count creations and record the last volume set
 * per title.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrizo.player.App;
import com.melrizo.player.util.backgroundmusic.analytics.OptiSoundAnalyticsService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Station shared by every playlist built here; the no-shuffle device in the reshuffle test
     * differs from it only in the fourth argument, and with that change the play order becomes
     * strictly alphabetical.
     */
    private final BackgroundMusicDevice station = new BackgroundMusicDevice(false, "a1", false, true, false, 0, false);
    private final List<String> reports = new ArrayList<>();
    /**
     * Replaces reporting with a local record, so assertions see exactly which plays were reported
     * and with what reason, played time and source.
     */
    private final OptiSoundAnalyticsService analytics = new OptiSoundAnalyticsService(app, station) {
        @Override
        public void reportPlay(BackgroundMusicPlaylist.Item item, long startMs, long playedMs, String reason, String src) {
            reports.add(item.title + " " + reason + " " + playedMs + " " + src);
        }
    };

    @After
    public void tearDown() {
        // Undoes the computation-scheduler handler that the retry tests install; without it later
        // tests would time their retries on a TestScheduler that nothing advances.
        RxJavaPlugins.reset();
    }

    /** A WAV file of 1000 bytes a second (8-bit mono at 1 kHz) lasting ms. */
    static File wav(File dir, String name, int ms) throws IOException {
        // A 44-byte header followed by ms data bytes; at 1000 bytes a second, ms bytes last ms
        // milliseconds, so wav(dir, "a", 3000) writes 3044 bytes. Little-endian order matches the
        // WAV format's multi-byte fields.
        ByteBuffer b = ByteBuffer.allocate(44 + ms).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46464952).putInt(36 + ms).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(1000).putInt(1000)
                .putShort((short) 1).putShort((short) 8).putInt(0x61746164).putInt(ms);
        File f = new File(dir, name + ".wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }
        return f;
    }

    private BackgroundMusicPlaylist.Item item(String name, int ms) throws IOException {
        // A non-positive ms writes no file, leaving the item pointing at a missing path so the
        // player cannot load it; asset(0) and asset(40000, 0) use this to make failing tracks.
        File f = ms > 0 ? wav(tmp.getRoot(), name, ms) : new File(tmp.getRoot(), name + ".wav");
        BackgroundMusicPlaylist.Item item = new BackgroundMusicPlaylist.FileItem(ms, f);
        item.title = name;
        return item;
    }

    private BackgroundMusicPlaylist asset(int... ms) throws IOException {
        List<BackgroundMusicPlaylist.Item> items = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < ms.length; i++) {
            // Titles run a, b, c and so on by position, and the playlist total is the sum of the
            // durations, e.g. asset(2000, 4000) gives a and b with total 6000.
            items.add(item(String.valueOf((char) ('a' + i)), ms[i]));
            total += ms[i];
        }
        return new BackgroundMusicPlaylist(station, 1, items, total);
    }

    static void run(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span;
        // this is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String title(BackgroundMusicPlayer p) {
        return p.getCurrentItem().title;
    }

    @Test
    public void simplePlayerPlaysInOrderAddsTracksAndReportsPlaysOf3sOrMore() throws Exception {
        BgMusicPlayer p = new BgMusicPlayer(app, asset(2000, 4000));
        p.setAnalytics(analytics);
        p.start();
        run(1000);
        assertEquals("a", title(p));
        // At 3 s, a (2 s long) has ended and b plays from 2 s to 6 s; c, added now, follows b from
        // 6 s to 11 s, then the playlist wraps to a (11 to 13 s) and b starts again at 13 s.
        run(2000);
        assertEquals("b", title(p));
        p.addTrack(item("c", 5000));
        run(4000);
        assertEquals("c", title(p));
        run(5000);
        assertEquals("a", title(p));
        run(4500);
        assertEquals("b", title(p));
        p.stop();
        // The 2000 ms plays of a never appear because they are under 3 s; the second b is stopped
        // at 16.5 s, 3.5 s after it began at 13 s.
        assertEquals(Arrays.asList("b completed 4000 offline", "c completed 5000 offline", "b stopped 3500 offline"),
                reports);
    }

    @Test
    public void simplePlayerReshufflesAtEachWrapOnlyWithShuffleOn() throws Exception {
        BackgroundMusicPlaylist a = asset(1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000);
        // Eight one-second tracks sampled sixteen times: each half holding eight distinct titles
        // shows every track played once per pass, even with shuffling.
        List<String> order = playOrder(new BgMusicPlayer(app, a), 16);
        assertEquals(8, new HashSet<>(order.subList(0, 8)).size());
        assertEquals(8, new HashSet<>(order.subList(8, 16)).size());
        BackgroundMusicDevice noShuffle = new BackgroundMusicDevice(false, "a1", false, false, false, 0, false);
        // Same items and total with shuffle off: the order repeats a to h unchanged across the
        // wrap.
        order = playOrder(new BgMusicPlayer(app, new BackgroundMusicPlaylist(noShuffle, 1, a.items, 8000)), 16);
        assertEquals("abcdefghabcdefgh", String.join("", order));
    }

    private static List<String> playOrder(BackgroundMusicPlayer p, int tracks) {
        p.start();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            // The first sample is taken at 500 ms and the rest 1000 ms apart, so every sample
            // lands mid-track (0.5 s, 1.5 s and so on) rather than on a switch between tracks.
            run(i == 0 ? 500 : 1000);
            order.add(title(p));
        }
        p.stop();
        return order;
    }

    @Test
    public void simplePlayerRetriesAFailingSingleTrackAfter4s() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Retry delays now run on this clock, which moves only when advanced and separately from
        // the looper's clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        BgMusicPlayer p = new BgMusicPlayer(app, asset(0));
        p.start();
        // The missing file fails to load; the file is only written afterwards, so a load can
        // succeed only through a retry.
        run(10);
        wav(tmp.getRoot(), "a", 3000);
        clock.advanceTimeBy(3900, TimeUnit.MILLISECONDS);
        run(10);
        // At 3900 ms on the retry clock nothing has reloaded; at 4000 ms the retry loads the 3000
        // ms file.
        assertEquals(0, p.getDuration());
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        run(10);
        assertEquals(3000, p.getDuration());
    }

    @Test
    public void simplePlayerSkipsAStreamWhoseHostCannotBeReached() throws Exception {
        int port;
        // Opening and closing a server socket on port 0 yields a local port with nothing
        // listening, so connecting to the stream fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        BackgroundMusicPlaylist.Item stream = new BackgroundMusicPlaylist.PlainUrlItem(2000, "http://127.0.0.1:" + port + "/a.wav");
        stream.title = "a";
        BgMusicPlayer p = new BgMusicPlayer(app, new BackgroundMusicPlaylist(station, 1,
                new ArrayList<>(Arrays.asList(stream, item("b", 2000))), 4000));
        p.start();
        // Within 100 ms the unreachable stream is skipped and b becomes the current item.
        run(100);
        assertEquals("b", title(p));
    }

    @Test
    public void timeSyncedPlayerStartsAtTheTrackAndOffsetOfTheClock() throws Exception {
        app.timeSource = () -> 1_000_000L;
        TimeSyncedPlayer p = new TimeSyncedPlayer(app, asset(60000, 90000, 30000));
        p.start();
        run(0);
        // 1,000,000 % 180,000 = 100,000: 40 s into the second track
        assertEquals(40000, p.getPosition());
        // 40 s plus 50 s is 90 s, the end of the 90 s second track, so the third track starts at
        // position 0.
        run(50000);
        assertEquals(0, p.getPosition());
    }

    @Test
    public void timeSyncedPlayerRetriesAFailingTrackAfter4sAtTheClockPosition() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // 10,000 ms on the clock falls 10 s into the 60 s first track.
        app.timeSource = () -> 10_000L;
        BackgroundMusicPlaylist a = asset(60000, 30000);
        // The first track's file is removed so its load fails.
        new File(tmp.getRoot(), "a.wav").delete();
        TimeSyncedPlayer p = new TimeSyncedPlayer(app, a);
        p.start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most five tasks without advancing looper time, then requires the looper to be
        // idle: a failed load must wait for the retry instead of reposting at once.
        for (int i = 0; i < 5 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        wav(tmp.getRoot(), "a", 60000);
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        run(0);
        // After the 4 s retry the track starts at the clock's position, still 10,000 ms because
        // the time source is fixed.
        assertEquals(10000, p.getPosition());
    }

    /**
     * Last volume set per track title, and the number of track players the factory has built.
     */
    private final Map<String, Float> vol = new HashMap<>();
    private int created;

    private CrossfadePlayer crossfade(BackgroundMusicPlaylist a) {
        // The test timings match a fade over the last 5000 ms of each 40 s track, from 35 s to 40
        // s.
        CrossfadePlayer p = new CrossfadePlayer(app, a, 5000, new HandlerScheduler(), (c, l) -> {
            created++;
            return new TrackPlayer(c, l) {
                @Override
                void setVolume(float v) {
                    vol.put(getItem().title, v);
                    super.setVolume(v);
                }
            };
        });
        p.setAnalytics(analytics);
        p.start();
        return p;
    }

    @Test
    public void crossfadePlayerPreloadsAndCrossfadesAtTheFadePoint() throws Exception {
        CrossfadePlayer p = crossfade(asset(40000, 40000));
        // At 4.9 s only the current track's player exists; by 5.9 s the next one has been
        // preloaded.
        run(4900);
        assertEquals(1, created);
        run(1000);
        assertEquals(2, created);
        run(29000);
        // At 34.9 s, before the fade point, b has had no volume set yet.
        assertEquals("a", title(p));
        assertFalse(vol.containsKey("b"));
        run(2600);
        assertEquals("b", title(p));
        assertTrue(p.isFading());
        // At 37.5 s, midway through the fade, both gains are near the square root of 0.5 (about
        // 0.707), so their squares sum to 1.
        assertEquals(0.707f, vol.get("a"), 0.02f);
        assertEquals(0.707f, vol.get("b"), 0.02f);
        run(2600);
        assertEquals(0f, vol.get("a"), 0.01f);
        assertEquals(1f, vol.get("b"), 0f);
        // Only a has finished; b is still playing and unreported.
        assertEquals(Arrays.asList("a completed 40000 offline"), reports);
    }

    @Test
    public void crossfadePlayerHardCutsWhenTheNextTrackIsNotReady() throws Exception {
        CrossfadePlayer p = crossfade(asset(40000, 0));
        run(37500);
        // The missing b is not ready, so a stays at full volume and no fade starts.
        assertEquals(1f, vol.get("a"), 0f);
        assertFalse(p.isFading());
        run(2600);
        assertEquals(Arrays.asList("a completed 40000 offline"), reports);
        // After a ends at 40 s it is reported, and a remains the current item instead of the
        // missing b.
        assertEquals("a", title(p));
    }

    @Test
    public void crossfadePlayerEndsASilentTailAndFadesTheNextInInDb() throws Exception {
        CrossfadePlayer p = crossfade(asset(40000, 40000));
        // With the ready check answering false, a is still at full volume at 36 s, inside the fade
        // window.
        p.setReadyCheck(() -> false);
        run(36000);
        assertEquals(1f, vol.get("a"), 0f);
        // At 36 s skipIfInFadeWindow returns true, cuts a to 0 and switches straight to b.
        assertTrue(p.skipIfInFadeWindow(800));
        assertEquals(0f, vol.get("a"), 0f);
        assertEquals("b", title(p));
        // the fade-in lasts the 4 s left of the silent track, linear in dB from -60 dB
        run(2000);
        // 2 s into the 4 s fade is halfway from -60 dB to 0 dB, i.e. -30 dB, and 10^(-30/20) is
        // about 0.0316.
        assertEquals(0.0316f, vol.get("b"), 0.002f);
        run(2100);
        assertEquals(1f, vol.get("b"), 0f);
        // a is reported as completed with its full 40000 ms although it was cut at 36 s.
        assertEquals(Arrays.asList("a completed 40000 offline"), reports);
    }
}
