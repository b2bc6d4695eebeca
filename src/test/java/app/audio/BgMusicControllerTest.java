/*
 * Tests BgMusicController with the test class itself as its BgMusicHost. The host supplies a real
 * BgMusicPlayer bed over a 300 s file and an in-memory deque as the message queue, and it records
 * every setQueueHold call. The fake field picks the overlay players it opens: the real
 * FlashOverlayPlayer, one that never becomes ready, or one that is ready but never ends. Bed
 * switching and waiting music are refused, so the controller always returns to the same bed. Time
 * moves only through run(ms), which makes the timeline of ducking, prefetch, chaining, holds and
 * timeouts exact to the millisecond.
 */
package app.audio;

import static app.audio.MusicPlayersTest.run;
import static app.audio.MusicPlayersTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrizo.player.App;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgMusicControllerTest implements BgMusicController.BgMusicHost {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * requeue pushes to the front, so a requeued message plays next.
     */
    private final Deque<BgMusicController.QueuedMessage> queue = new ArrayDeque<>();
    private final List<Boolean> holds = new ArrayList<>();
    /**
     * The value isQueueSendPending reports; the first test sets it to make the chain wait.
     */
    private boolean sending;
    /**
     * Counts overlays opened, which tells a reused prefetched player apart from a new one.
     */
    private int opened;
    private int fake;   // 0: the real overlay player; 1: never gets ready; 2: ready, never ends
    private BgMusicPlayer bed;
    private BgMusicController bmc;

    @Before
    public void setUp() throws IOException {
        BackgroundMusicDevice station = new BackgroundMusicDevice(false, "a1", false, false, false, 0, false);
        // A 300 s bed, so it never ends within a test.
        bed = new BgMusicPlayer(app, new BackgroundMusicPlaylist(station, 1,
                Collections.singletonList(new BackgroundMusicPlaylist.FileItem(300000, wav(tmp.getRoot(), "bed", 300000))), 300000));
        bed.start();
        run(0);
        bmc = new BgMusicController(this, new HandlerScheduler());
    }

    private BgMusicController.QueuedMessage msg(String id, int ms) throws IOException {
        return new BgMusicController.QueuedMessage(id, wav(tmp.getRoot(), id, ms).getPath(), null);
    }

    @Override public BackgroundMusicPlayer getBed() { return bed; }
    @Override public BgMusicController.QueuedMessage pollQueued() { return queue.poll(); }
    @Override public BgMusicController.QueuedMessage peekQueued() { return queue.peek(); }
    @Override public void requeue(BgMusicController.QueuedMessage m) { queue.addFirst(m); }
    @Override public boolean isQueueSendPending() { return sending; }
    @Override public void setQueueHold(boolean held) { holds.add(held); }
    /**
     * Returning false keeps the controller on the same bed, with no switch and no waiting music.
     */
    @Override public boolean switchBedIfNeeded(long ms) { return false; }
    @Override public boolean startWaitingMusic(long ms) { return false; }
    @Override public void setVideoHold(boolean held) { }

    @Override
    public OverlayPlayer openOverlay(OverlayPlayer.OverlayListener l) {
        opened++;
        if (fake == 0) return new FlashOverlayPlayer(app, l);
        return new OverlayPlayer() {
            // Mode 2 reports ready as soon as it is prepared, mode 1 never does, and neither mode
            // ever reports an end.
            public void prepare(String url) { if (fake == 2) l.onReady(this); }
            public void start() { }
            public void stop() { }
            public long getDurationMs() { return 2000; }
        };
    }

    @Test
    public void flashDucksTheBedThenQueuedMessagesPlayWithPrefetchAndTheBedComesBack() throws Exception {
        bmc.bufferMessage(msg("flash", 3000).url, true, "flash");
        queue.add(msg("m1", 2000));
        run(1000);
        // ducked over 450 ms, the flash started at 700 ms and the next message is prefetched
        assertEquals(0f, bed.getVolume(), 0f);
        // Two overlays are open, the flash and m1, yet m1 is still in the queue: it is prefetched
        // by peeking and polled only when it starts.
        assertEquals(2, opened);
        assertEquals(1, queue.size());
        // The flash runs from 0.7 s to 3.7 s, then m1 starts on the prefetched player, so the open
        // count stays at 2.
        run(3000);
        assertTrue(queue.isEmpty());
        assertEquals(2, opened);
        sending = true;
        run(2000);
        // m1 ended at 5.7 s while a message is being queued: the chain waits for it
        assertEquals(Arrays.asList(true), holds);
        queue.add(msg("m2", 2000));
        sending = false;
        // m2 starts at about 6 s and ends at about 8 s. The bed is still held at 7.9 s and
        // released by 8.1 s, and its volume is back to 1 within the next 1.6 s.
        bmc.checkQueueArrival();
        run(1900);
        assertTrue(bmc.isHoldingBed());
        run(200);
        assertEquals(Arrays.asList(true, false), holds);
        assertFalse(bmc.isHoldingBed());
        run(1600);
        assertEquals(1f, bed.getVolume(), 0f);
    }

    @Test
    public void failedUnbufferedAndEndlessMessagesReleaseTheBed() throws Exception {
        // A missing file takes the hold between 0 and 0.9 s and releases it between 0.9 and 1.1 s.
        bmc.bufferMessage(new File(tmp.getRoot(), "missing.wav").getPath(), true, "f");
        run(900);
        assertEquals(Arrays.asList(true), holds);
        run(200);
        assertEquals(Arrays.asList(true, false), holds);
        fake = 1;
        bmc.bufferMessage("x", true, "f");
        // A player that is never ready is given up between 5.9 s and 6.1 s, which adds the fourth
        // hold entry.
        run(5900);
        assertEquals(3, holds.size());
        run(200);
        assertEquals(4, holds.size());
        fake = 2;
        bmc.bufferMessage("x", true, "f");
        // A player that never ends is released between 13.6 s and 13.8 s. Each failed message adds
        // exactly one hold and one release.
        run(13600);
        assertEquals(5, holds.size());
        run(200);
        assertEquals(6, holds.size());
    }
}
