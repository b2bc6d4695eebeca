package app.audio;

import android.content.Context;
import android.util.Log;

import app.audio.BackgroundMusicPlaylist.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Background music player that crossfades consecutive tracks with two
 * TrackPlayer instances: near the end of the current track the next one is
 * preloaded and, at the fade point, faded in while the current one fades out.
 *
 * When the rest of a track is silent it ends quietly and the next track fades
 * in; if the next track could not be preloaded, the boundary is a hard cut.
 */
public class CrossfadePlayer extends BackgroundMusicPlayer
                                            implements TrackPlayer.TrackListener {

    private static final String TAG = "BGMusicCrossFade";

    private final Scheduler      scheduler;
    private final TrackPlayerFactory      trackFactory;
    /** Crossfade length in ms; set by the constructor and setCrossfadeMs(). */
    private long             fadeMs;
    /** Decides whether a crossfade may start at the fade point; null allows it. */
    private ReadyCheck readyCheck;
    private final boolean           shuffle;
    private final boolean           isV2;
    private final float             maxVolume = 1.0f;
    private final List<BackgroundMusicPlaylist.Item> queue;
    private Random             random;
    private List<BackgroundMusicPlaylist.Item> shuffledOrder;

    // Active players
    private TrackPlayer currentTrack;
    private TrackPlayer fadingOutTrack;
    private TrackPlayer silentTrack;

    // Index of the current track in the queue
    private int                     queueIndex = 0;

    // Preloading
    private TrackPlayer            preloadedTrack;
    private boolean                preloadFailed = false;
    // While set, the tick and the stall watch leave the current track alone.
    private boolean                silenceHold = false;

    // Stall detection for the silently ending track (see checkStall)
    private long                   lastStallPosition;
    private long                   lastStallCheckTime;
    private final Runnable   stallWatchTask;

    // Runs tick() on the scheduler
    private final Runnable           tickTask;

    /** Asked at the fade point whether the crossfade may start. */
    public interface ReadyCheck { boolean isReady(); }

    // Track that reached its fade point without a crossfade; it plays to its end.
    private TrackPlayer                 pendingHardCut;

    /** Crossfade window: position where the fade starts and its length. */
    private long                        fadeStartMs;
    private long                        fadeDurationMs;
    public boolean                     isFading() {
        return fadingOutTrack != null || silentTrack != null;
    }

    /** Fade-in length waiting on the silent song ending; see skipToNext(). */
    private long                        nextFadeInMs;

    // ── Constructor ───────────────────────────────────────────────────────────

    public CrossfadePlayer(Context context, BackgroundMusicPlaylist asset, long fadeMs) {
        this(context, asset, fadeMs, new HandlerScheduler(), TrackPlayer::new);
    }

    // Package-private test seams: fake scheduler and track factory.
    CrossfadePlayer(Context context, BackgroundMusicPlaylist asset, long fadeMs, Scheduler scheduler, TrackPlayerFactory factory) {
        super(context);
        // Kept as fields so scheduler.cancel() can remove the same Runnable instance that was
        // posted.
        tickTask = () -> tick();
        stallWatchTask = () -> checkStall();
        this.scheduler = scheduler;
        setFaderScheduler(scheduler);
        this.trackFactory = factory;
        this.shuffle          = asset.isShuffle;
        this.isV2             = asset.isV2;
        this.fadeMs           = fadeMs;
        // A copy, so addTrack() and the reshuffles never change asset.items.
        this.queue            = new ArrayList<>(asset.items);
    }

    interface TrackPlayerFactory { TrackPlayer create(Context context, TrackPlayer.TrackListener listener); }

    // ── Queue ─────────────────────────────────────────────────────────────────

    private void reshuffleQueue() {
        ListShuffler.shuffleInto(queue, o -> ((Item) o).getTitle(), o -> ((Item) o).getId());
    }

    @Override
    public void addTrack(BackgroundMusicPlaylist.Item item) {
        if (shuffle) {
            if (random == null) random = new Random();
            int last = queue.size();
            // place runs from 0 to size inclusive. At size the item is appended.
            int place = random.nextInt(last + 1);
            queue.add(place, item);
            syncQueueIndex();
            // The upcoming order is decided already: place the item anywhere
            // but first.
            List<BackgroundMusicPlaylist.Item> order = shuffledOrder;
            if (order != null) {
                // pos runs from 1 to size inclusive, so the item is never placed first and may be
                // appended.
                int pos = 1 + random.nextInt(order.size());
                order.add(pos, item);
            }
        } else {
            queue.add(item);
        }
    }

    // ── BackgroundMusicPlayer overrides ───────────────────────────────────────

    @Override
    protected void applyVolume(float vol) {
        if (fadingOutTrack != null) {
            updateCrossfadeVolumes();
        } else if (currentTrack != null && currentTrack != silentTrack) {
            currentTrack.setVolume(vol * maxVolume);
        }
        // If silentTrack == currentTrack the track ends silently and keeps volume 0.
    }

    @Override public BackgroundMusicPlaylist.Item getCurrentItem() { return currentTrack != null ? currentTrack.getItem() : null; }
    @Override public int    getTrackIndex() { syncQueueIndex(); return queueIndex; }
    @Override public long   getDuration() { return currentTrack != null ? currentTrack.duration() : 0; }

    public void setReadyCheck(ReadyCheck readyCheck) {
        this.readyCheck = readyCheck;
    }

    @Override public long   getPosition()         { return currentTrack != null ? currentTrack.position() : 0; }

    @Override
    public void release() {
        // finishCrossfade() reports the outgoing track and onSilentTrackCompleted() the silent one before
        // reset() releases the rest.
        finishCrossfade();
        onSilentTrackCompleted();
        reset();
    }

    @Override
    public void stop() {
        finishCrossfade();
        // A current track that is ending silently is reported once, by onSilentTrackCompleted().
        boolean endingSilently = currentTrack == silentTrack;
        onSilentTrackCompleted();
        if (currentTrack != null && !endingSilently) reportPlayback(currentTrack, "stopped");
        reset();
    }

    @Override
    public void start() {
        reset();

        if (shuffle && !isV2) reshuffleQueue();

        if (queue.isEmpty()) return;

        // The start fade applies once and is then cleared.
        if (startFadeInMs > 0) {
            fadeOut(startFadeInMs);
            startFadeInMs = 0;
        }

        // A currentIndex of -1 means there is no saved position, so playback starts from the first
        // item.
        if (currentIndex >= 0) {
            queueIndex = currentIndex;
            currentIndex = -1;
            switchToPreloaded();
            return;
        }

        queueIndex = 0;
        startTrack(queue.get(0), null);
    }

    /** Sets the crossfade length; negative values count as zero. */
    @Override
    public void setCrossfadeMs(long progressMs) {
        fadeMs = Math.max(0, progressMs);
    }

    @Override
    public void skipToNext(long fadeInMs) {
        if (queue.isEmpty()) return;

        // silentTrack == currentTrack marks a track that is ending silently at volume 0.
        if (silentTrack != null && silentTrack == currentTrack) {
            // The silently ending track is still current: the new song waits
            // for its end.
            ready = false;
            nextFadeInMs = fadeInMs;
            fadeOut(fadeInMs);
            long left = Math.max(0, silentTrack.duration() - silentTrack.position());
            Log.i(TAG, "next song waits " + left + "ms for the silent one to end");
        } else {
            startNextTrack(fadeInMs);
        }
    }

    @Override
    public boolean skipIfInFadeWindow(long fadeInMs) {
        // The current track is already ending silently: fade the next one in
        // now if it is buffered, otherwise when the silent one ends.
        if (currentTrack != null && currentTrack == silentTrack && !ready) {
            nextFadeInMs = fadeInMs;
            if (preloadedTrack != null && preloadedTrack.isReady()) {
                scheduleNextFadeIn();
                return true;
            }
            fadeOut(fadeInMs);
            return true;
        }
        if (currentTrack == null || fadingOutTrack != null || silentTrack != null
                || ready || silenceHold
                || currentTrack.transitioning || !currentTrack.isPrepared()) return false;

        long fade = fadeMs;
        long duration = currentTrack.duration();
        if (!FadeCurves.isLongEnough(duration, fade)) return false;

        long audible = duration - currentTrack.position();
        // A silent ending starts only when less than one fade length is left in the track.
        if (audible >= fade) return false;
        Log.i(TAG, "silence ended " + audible + "ms before the end of " + trackLabel(currentTrack)
                + " — it ends silently and the next song fades in");
        // Volume 0 with silentTrack == currentTrack makes applyVolume() and onTrackReady() leave it
        // silent.
        currentTrack.setVolume(0);
        silentTrack = currentTrack;
        armStallWatch(currentTrack);
        currentTrack.transitioning = true;
        ready = true;
        // When the gate is open, ready stays true and the next song is not started here.
        if (notifyTrackEnd()) return true;

        ready = false;
        nextFadeInMs = fadeInMs;
        if (preloadedTrack != null && preloadedTrack.isReady()) {
            scheduleNextFadeIn();
        } else {
            // The fade-in starts when the silent song ends.
            Log.i(TAG, "next song not buffered — it starts when the silent song ends");
            // A new preload is made only when none exists. preloadFailed is cleared so a failed
            // preload gets another try.
            if (preloadedTrack == null) {
                preloadFailed = false;
                preloadNext();
            }
            fadeOut(fadeInMs);
        }
        return true;
    }

    // ── Internal playback ─────────────────────────────────────────────────────

    private void reset() {
        // Both tasks are cancelled before any player is released, so no callback acts on a
        // released player.
        scheduler.cancel(tickTask);
        scheduler.cancel(stallWatchTask);
        random = null;
        shuffledOrder = null;
        queueIndex = 0;
        silenceHold = false;

        ready = false;
        cancelFade();
        preloadFailed = false;
        pendingHardCut = null;

        if (fadingOutTrack != null) { fadingOutTrack.release(); fadingOutTrack = null; }
        if (silentTrack != null) {
            // silentTrack may be the same object as currentTrack while a track ends silently.
            // Releasing it here only when it differs keeps that player from being released twice,
            // since the currentTrack line below releases it.
            if (silentTrack != currentTrack) silentTrack.release();
            silentTrack = null;
        }
        if (currentTrack != null)      { currentTrack.release(); currentTrack = null; }
        if (preloadedTrack != null)    { preloadedTrack.release(); preloadedTrack = null; }
    }

    private void scheduleTick(long delay) {
        scheduler.cancel(tickTask);
        // Delays under 25ms, including zero or negative ones, are raised to 25ms. Cancelling first
        // keeps only one tick pending.
        scheduler.postDelayed(tickTask, Math.max(25, delay));
    }

    // ── Transitions ───────────────────────────────────────────────────────────

    private void startNextTrack(long fadeIn) {
        ready = false;
        // fadeOut() acts on the current player, so it runs before switching.
        finishCrossfade();
        fadeOut(fadeIn);
        switchToPreloaded();
        // A track that is not ready yet gets its volume in onTrackReady() instead.
        if (currentTrack != null && currentTrack.isReady()) restoreVolume();
    }

    private void switchToPreloaded() {
        TrackPlayer next = preloadedTrack;
        // Cleared before startTrack() so the player is never owned by two fields.
        preloadedTrack = null;

        Item item;
        if (next != null && next.getItem() != null) {
            item = next.getItem();
        } else {
            // No usable preload: drop it and start the next queue item fresh.
            if (next != null) next.release();
            next = null;
            item = nextQueueItem();
        }
        // An empty queue leaves the current track untouched.
        if (item == null) return;
        startTrack(item, next);
    }

    private void startTrack(BackgroundMusicPlaylist.Item item, TrackPlayer next) {
        // A current track that is also silentTrack is ending silently and is still watched.
        // finishSilentTrack() or reset() releases it, not this line.
        if (currentTrack != null && currentTrack != silentTrack) currentTrack.release();

        if (next != null) {
            // Reuse the preloaded player.
            currentTrack = next;
        } else {
            currentTrack = trackFactory.create(context, this);
            currentTrack.setItem(item);
        }
        commitShuffledQueue();
        pendingHardCut = null;
        preloadFailed = false;
        silenceHold = false;
        ready = false;

        syncQueueIndex();
        // The new track starts at the player's current volume.
        currentTrack.startAtVolume(getVolume());
        scheduleTick(500);
    }

    private void syncQueueIndex() {
        Item item = currentTrack != null ? currentTrack.getItem() : null;
        if (item == null) return;
        int i = queue.indexOf(item);
        // Items missing from the queue leave queueIndex unchanged.
        if (i >= 0) queueIndex = i;
    }

    private void finishCrossfade() {
        if (fadingOutTrack == null) return;

        TrackPlayer done = fadingOutTrack;
        fadingOutTrack = null;

        Log.i(TAG, "crossfade end: outgoing at " + done.position() + "/" + done.duration()
                + "ms, " + (fadeStartMs + fadeDurationMs - done.position()) + "ms of fade left");
        reportPlayback(done, "completed");
        done.release();

        // Current player should be at full volume now
        if (currentTrack != null) {
            currentTrack.setVolume(getVolume() * maxVolume);
        }
    }

    private void onSilentTrackCompleted() {
        finishSilentTrack("completed");
    }

    /** Reports a track that was played for at least three seconds. */
    private void reportPlayback(TrackPlayer track, String outcome) {
        if (analytics == null) return;
        Item item = track.getItem();
        if (item != null && track.isPrepared() && track.wasStarted()) {
            long played = track.position();
            // Tracks played for under 3000ms are not reported.
            if (played < 3000) return;
            analytics.reportPlay(item, track.getStartWallMs(), played, outcome,
                    item.isLocal ? "offline" : "online");
        }
    }

    // ── TrackListener ─────────────────────────────────────────────────────────

    private boolean notifyTrackEnd() {
        return listener != null && listener.onTrackEnd();
    }

    /** Fades the next song in, no sooner than the silent one has ended. */
    private void scheduleNextFadeIn() {
        long left = silentTrack != null
                ? Math.max(0, silentTrack.duration() - silentTrack.position()) : 0;
        // The fade-in never ends before the silent track does. For example, 4000ms left and 2500ms
        // requested gives a 4000ms fade-in.
        long fadeIn = Math.max(left, nextFadeInMs);
        Log.i(TAG, "next song fades in over " + fadeIn + "ms (" + left
                + "ms of the old one left)");
        startNextTrack(fadeIn);
    }

    static String trackLabel(TrackPlayer t) {
        Item i = t.getItem();
        if (i == null) return "?";
        // Falls back from album to artist, then to "?".
        if (i.album != null && !i.album.isEmpty()) return i.album;
        if (i.artist != null && !i.artist.isEmpty()) return i.artist;
        return "?";
    }

    @Override
    public void onTrackCompleted(TrackPlayer player) {
        if (player == silentTrack) {
            // Read before onSilentTrackCompleted() clears silentTrack. True only when the silently ending
            // track was still current with no handoff pending, so the waiting next song has to be
            // started here.
            boolean mustAdvance = player == currentTrack && !ready;
            onSilentTrackCompleted();
            if (mustAdvance) advanceAfterEnd();
        } else if (player == fadingOutTrack) {
            finishCrossfade();
        } else if (player == currentTrack) {
            // Current ended before a crossfade started.
            finishCrossfade();
            reportPlayback(player, "completed");
            // The first completion of a track not yet in transition offers the gate a chance to
            // hold playback (ready true). Any later completion switches to the next track.
            if (!player.transitioning) {
                player.transitioning = true;
                ready = true;
                if (notifyTrackEnd()) return;
                ready = false;
            }
            switchToPreloaded();
        }
    }

    private void tick() {
        if (fadingOutTrack != null) {
            updateCrossfadeVolumes();
            // updateCrossfadeVolumes() may finish the crossfade and clear fadingOutTrack. In that
            // case the normal tick below runs at once.
            if (fadingOutTrack != null) { scheduleTick(25); return; }
        }

        TrackPlayer cur = currentTrack;
        if (cur == null || !cur.isPrepared() || cur.transitioning
                || cur == pendingHardCut || silenceHold) {
            scheduleTick(500); // nothing to compute: just keep the loop alive
            return;
        }

        long fade = fadeMs;
        long curDuration = cur.duration();

        if (!FadeCurves.isLongEnough(curDuration, fade)) {
            scheduleTick(500);
            return;
        }

        long curPosition = cur.position();
        long fadePoint = FadeCurves.fadePoint(curDuration, fade);

        // Preload the next track 30s before the fade point.
        long preloadAt = fadePoint - 30000;
        if (preloadedTrack == null && !preloadFailed
                && curPosition >= preloadAt) {
            Log.i(TAG, "preloading next track, fade point in "
                    + (fadePoint - curPosition) + "ms");
            preloadNext();
        }

        // Reached (or passed) the fade point.
        if (curPosition >= fadePoint) {
            // startCrossfade() either sets fadingOutTrack, or sets pendingHardCut so later ticks
            // skip this track until it ends.
            startCrossfade(cur, fadePoint, fade);
            scheduleTick(25);
            return;
        }

        // Sleep until the preload point or the fade point, at most 500ms.
        boolean chasing = preloadedTrack == null && !preloadFailed
                && curPosition < preloadAt;
        // For example, at 149800ms with a preload due at 150000ms the next tick is in 200ms. While
        // the track is further off, ticks stay 500ms apart.
        scheduleTick(Math.min(500, chasing ? preloadAt - curPosition : fadePoint - curPosition));
    }

    /**
     * At the fade point: crossfade into the preloaded track if it is ready and
     * the ready check allows it, otherwise let the current track play to its
     * end for a hard cut.
     */
    private void startCrossfade(TrackPlayer outgoing, long fadePoint, long fade) {
        TrackPlayer incoming = preloadedTrack;
        ReadyCheck check = readyCheck;
        boolean allowed = check == null || check.isReady();
        if (incoming != null && incoming.isReady() && allowed) {
            Log.i(TAG, "crossfade " + fade + "ms: " + trackLabel(outgoing) + " -> " + trackLabel(incoming)
                    + " (outgoing at " + outgoing.position() + "/" + outgoing.duration() + "ms)");
            fadingOutTrack = outgoing;
            currentTrack = incoming;
            preloadedTrack = null;
            preloadFailed = false;
            fadeStartMs = fadePoint;
            fadeDurationMs = fade;
            commitShuffledQueue();
            syncQueueIndex();
            currentTrack.startAtVolume(0f);
            updateCrossfadeVolumes();
            outgoing.transitioning = true;
            notifyTrackEnd();
            return;
        }
        Log.i(TAG, "fade point: "
                + (incoming != null && incoming.isReady() ? "audio message due" : "next track not buffered")
                + " — hard cut at end");
        pendingHardCut = outgoing;
    }

    private void preloadNext() {
        Item item = nextQueueItem();
        if (item == null) return;
        preloadedTrack = trackFactory.create(context, this);
        preloadedTrack.setItem(item);
    }

    private void commitShuffledQueue() {
        List<BackgroundMusicPlaylist.Item> order = shuffledOrder;
        if (order == null) return;
        shuffledOrder = null;
        // The new order becomes the queue once its first song is playing.
        Item now = currentTrack != null ? currentTrack.getItem() : null;
        // Items are compared by identity. An order whose first item is not the one now playing is
        // dropped and the queue is left as it was.
        if (now == null || order.isEmpty() || order.get(0) != now) return;
        queue.clear();
        queue.addAll(order);
    }

    private BackgroundMusicPlaylist.Item nextQueueItem() {
        if (queue.isEmpty()) return null;
        syncQueueIndex();
        int next = queueIndex + 1;
        if (next < queue.size()) return queue.get(next);
        // Without shuffle the queue wraps to its first item.
        if (!shuffle) return queue.get(0);
        // After the last item with shuffle on, a reshuffled order is built once. Its first item is
        // returned as the next track, and the order replaces the queue only when that item starts.
        if (shuffledOrder == null) {
            shuffledOrder = new ArrayList<>(queue);
            ListShuffler.shuffleInto(shuffledOrder, o -> ((Item) o).getTitle(), o -> ((Item) o).getId());
        }
        return shuffledOrder.get(0);
    }

    /**
     * Sets both players' volumes from the crossfade progress and finishes the
     * crossfade once it is complete.
     */
    private void updateCrossfadeVolumes() {
        TrackPlayer out = fadingOutTrack;
        TrackPlayer in  = currentTrack;
        if (out == null || in == null) return;

        // Progress follows the outgoing track's playback position, so a stalled outgoing track
        // also holds the fade.
        float p = FadeCurves.progress(out.position(), fadeStartMs, fadeDurationMs);
        float v = getVolume();

        out.setVolume(FadeCurves.outgoingGain(p, maxVolume) * v);
        in.setVolume(FadeCurves.incomingGain(p, maxVolume) * v);

        if (p >= 1f) {
            finishCrossfade();
        }
    }

    // ── Stall watch ──────────────────────────────────────────────────────────

    private void armStallWatch(TrackPlayer target) {
        lastStallPosition = target.position();
        lastStallCheckTime = scheduler.nowMillis();
        // Cancel first so only one stall watch is pending.
        scheduler.cancel(stallWatchTask);
        scheduler.postDelayed(stallWatchTask, 1000);
    }

    /** Ends the silently ending track when it is playing but its position has
     *  not moved for fifteen seconds. */
    private void checkStall() {
        TrackPlayer silent = silentTrack;
        if (silent == null) return;
        long now = scheduler.nowMillis();
        long position = silent.position();
        // The 15s count only runs while the track is playing, not held, and its position has not
        // moved. Anything else restarts it from now.
        if (silenceHold || !silent.isPlaying() || position != lastStallPosition) {
            lastStallPosition = position;
            lastStallCheckTime = now;
        } else if (now - lastStallCheckTime >= 15000) {
            Log.w(TAG, "silent song " + trackLabel(silent) + " stalled at " + position
                    + "ms for " + (now - lastStallCheckTime) + "ms — ending it");
            // Read before finishSilentTrack() clears silentTrack, for the same reason as in
            // onTrackCompleted().
            boolean parked = silent == currentTrack && !ready;
            finishSilentTrack("error");
            if (parked) advanceAfterEnd();
            return;
        }
        // Checks again every second until the silent track ends or stalls.
        scheduler.postDelayed(stallWatchTask, 1000);
    }

    // ── Silent track ───────────────────────────────────────────────────────

    /** After the silently ending track is gone: start the next track with the
     *  pending fade-in, unless playback is silenced. */
    private void advanceAfterEnd() {
        // While silenced, ready is set and the next song is not started.
        if (isSilent()) {
            ready = true;
            return;
        }
        skipToNext(nextFadeInMs);
    }

    private void finishSilentTrack(String outcome) {
        TrackPlayer silent = silentTrack;
        if (silent == null) return;
        silentTrack = null;
        scheduler.cancel(stallWatchTask);
        reportPlayback(silent, outcome);
        // The current track is released by whatever replaces it.
        if (silent != currentTrack) silent.release();
    }

    @Override
    public void onTrackReady(TrackPlayer player) {
        // A silently ending track keeps volume 0.
        if (player == currentTrack && player != silentTrack) {
            restoreVolume();
        }
    }

    @Override
    public void onTrackError(TrackPlayer player) {
        if (player == silentTrack) {
            boolean mustAdvance = player == currentTrack && !ready;
            silentTrack = null;
            scheduler.cancel(stallWatchTask);
            reportPlayback(player, "error");
            if (player != currentTrack) player.release();
            if (mustAdvance) advanceAfterEnd();
        } else if (player == preloadedTrack) {
            Log.w(TAG, "preload failed — next boundary is a hard cut");
            preloadedTrack.release();
            preloadedTrack = null;
            // preloadFailed stops the tick from preloading again until the next track starts, so
            // this boundary is a hard cut.
            preloadFailed = true;
        } else if (player == fadingOutTrack) {
            reportPlayback(player, "error");
            fadingOutTrack = null;
            player.release();
            // The crossfade is over, so the incoming track goes straight to full volume.
            if (currentTrack != null) currentTrack.setVolume(getVolume() * maxVolume);
        } else if (player == currentTrack) {
            finishCrossfade();
            reportPlayback(player, "error");
            // While silenced, the failed track stays current and ready is set instead of
            // switching.
            if (isSilent()) {
                Log.i(TAG, "track failed while silenced — holding");
                ready = true;
                return;
            }
            switchToPreloaded();
        }
    }
}
