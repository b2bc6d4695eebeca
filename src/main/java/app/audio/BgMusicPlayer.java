/*
 * Plays a list of background tracks in a row through one ExoPlayer, which is built on first use by
 * a factory and has this object as its listener, so state changes and errors drive playback.
 * start() may reshuffle the list, then either resumes after a stored index or plays track 0. A
 * track ending or failing goes through startPlayNext, which reports the play, may hand control to
 * the listener, and otherwise calls playNext; playNext wraps to the top and reshuffles there.
 * startTrack resets the flags that allow one play report and one start log per track. stop()
 * reports the current track before release() tears everything down.
 */
package app.audio;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.melrizo.optlog.Analytics;
import com.melrizo.player.App;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.SchedulerProvider;

public class BgMusicPlayer extends BackgroundMusicPlayer implements Player.Listener {

    private static final String TAG = "BGMusicPlayer";

    /** Creates the player that reports its events to the given listener. */
    interface ExoPlayerFactory {
        ExoPlayer create(@NonNull Context context,
                @NonNull Player.Listener listener);
    }

    private final boolean shuffle;
    private final boolean isV2;
    /**
     * Play order; index points into this list, and reshuffles and inserts reorder it while
     * playback continues.
     */
    private final List<BackgroundMusicPlaylist.Item> tracks;
    private final SchedulerProvider scheduler;
    private final ExoPlayerFactory playerFactory;


    /**
     * playNext increments this before use, so the value names the track now playing, not the next
     * one.
     */
    private int index = 0;
    private ExoPlayer exoPlayer;
    private long trackStartMs;   // System.currentTimeMillis() when the current track started
    private boolean reported;    // guard: report each play only once
    private boolean startReported; // guard: log "track start" once per track
    private Disposable errorTimer;
    /**
     * Created by the first shuffled addTrack call and dropped again by release().
     */
    private java.util.Random random;

    public BgMusicPlayer(@NonNull Context context,
                         @NonNull BackgroundMusicPlaylist bgMusicAsset) {
        this(context, bgMusicAsset, App.getInstance().schedulers,
             BackgroundMusicPlayer::createPlayer);
    }

    /**
     * Lets tests supply the scheduler and the player factory. If scheduler is null,
     * scheduleErrorTimer sets nothing, so a failed single track is never retried.
     */
    BgMusicPlayer(@NonNull Context context,
                  @NonNull BackgroundMusicPlaylist bgMusicAsset,
                  SchedulerProvider scheduler,
                  @NonNull ExoPlayerFactory playerFactory) {
        super(context);
        this.scheduler = scheduler;
        this.playerFactory = playerFactory;
        shuffle = bgMusicAsset.isShuffle;
        // Taken from the asset's isV2 flag. When true, start() skips the reshuffle.
        isV2 = bgMusicAsset.isV2;

        // Own copy, so adding tracks does not change the asset's list.
        tracks = new ArrayList<>(bgMusicAsset.items);
    }

    /**
     * Runs on the main scheduler four seconds after a single-track error. The null check drops the
     * retry if the player was released in the meantime.
     */
    private void onErrorTimeout(Long tick) {
        if (exoPlayer != null) {
            startPlayNext("error");
        }
    }

    /** Report the current track as played, at most once per track. Called on
     *  track-finish, error and stop paths. */
    private void logCurrentTrack(@NonNull String endReason) {
        BackgroundMusicPlaylist.Item track = getCurrentItem();
        // Read before any release, because once exoPlayer is null the played time counts as 0.
        long durationPlayedMs = exoPlayer != null ? Math.max(0, exoPlayer.getCurrentPosition()) : 0;
        Log.i(TAG, "logCurrentTrack: endReason=" + endReason
                + " analyticsService=" + (analytics != null ? "exists" : "null")
                + " item=" + (track != null ? track.album : "null")
                + " durationPlayedMs=" + durationPlayedMs);
        if (analytics == null) { Log.w(TAG, "logCurrentTrack BAILED: analyticsService is null"); return; }
        if (track == null) { Log.w(TAG, "logCurrentTrack BAILED: current item is null"); return; }
        if (reported) { Log.i(TAG, "logCurrentTrack: already reported, skipping"); return; }
        // Set before the 3-second check, so a short play still uses up this track's one report.
        // The retry after a single-track error therefore sends nothing more for that track.
        reported = true;

        // DMCA threshold: skip logging plays shorter than 3 seconds
        long DMCA_MIN_PLAY_MS = 3_000; // 3 seconds
        // Example: an error at 2,500 ms sets reported and returns without calling analytics.
        if (durationPlayedMs < DMCA_MIN_PLAY_MS) {
            Log.w(TAG, "logCurrentTrack BAILED: <3s played (DMCA threshold)");
            return;
        }

        Log.i(TAG, "logCurrentTrack: forwarding to analyticsService");
        // Local items count as offline plays, everything else as online.
        String source = track.isLocal ? "offline" : "online";
        analytics.reportPlay(
            track,
            trackStartMs,
            durationPlayedMs,
            endReason,
            source
        );
    }

    /**
     * Start playing a media item from its beginning.
     */
    private void startTrack(MediaItem mediaItem) {
        if (exoPlayer == null) {
            exoPlayer = playerFactory.create(context, this);
        }
        // Wall-clock start time, passed later to reportPlay as the play's start.
        trackStartMs = System.currentTimeMillis();
        reported = false;
        startReported = false; // new track — allow one "track start" log when STATE_READY fires
        // Stays false until startPlayNext sets it around the listener handoff or while it holds
        // after an error.
        ready = false;
        exoPlayer.setVolume(getVolume());
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.setPlayWhenReady(true);
        // With playWhenReady set, preparing starts playback on its own, and onPlaybackStateChanged
        // then receives STATE_READY.
        exoPlayer.prepare();
    }

    private void scheduleErrorTimer() {
        if (this.errorTimer != null) {
            // Disposing any pending timer leaves at most one retry waiting.
            this.errorTimer.dispose();
        }
        if (scheduler == null) {
            return;
        }
        // Retry after 4 seconds
        this.errorTimer = Single.timer(4, TimeUnit.SECONDS)
                .observeOn(scheduler.main())
                .subscribe(this::onErrorTimeout);
    }

    private void startPlayNext(String endReason) {
        // Log the just-finished track before advancing.
        logCurrentTrack(endReason);

        // On natural completion the listener may take over; otherwise play
        // the next track.
        if ("completed".equals(endReason) && listener != null) {
            // While onTrackEnd runs, ready is true. If the listener takes over, ready stays true
            // and no track is queued. Otherwise ready is cleared and the next track plays.
            ready = true;
            if (listener.onTrackEnd()) {
                return;
            }
            ready = false;
        } else if ("error".equals(endReason) && isSilent()) {
            // A track failed while silenced: hold instead of advancing.
            Log.i(TAG, "track failed while silenced — holding");
            // Nothing new is queued, so the failed track stays loaded until skipToNext or start is
            // called.
            ready = true;
            return;
        }

        playNext();
    }

    private void playNext() {
        // Example with 3 tracks: index 2 becomes 3, which is out of range, so it resets to 0, the
        // list is reshuffled if shuffle is on, and the first track plays. The list must not be
        // empty, or tracks.get(0) throws.
        index++;
        MediaItem mediaItem;
        if (index >= 0 && index < tracks.size()) {
            mediaItem = tracks.get(index).toMediaItem();
        } else {
            index = 0;
            if (shuffle) {
                reshuffleTracks();
            }
            mediaItem = tracks.get(0).toMediaItem();
        }
        startTrack(mediaItem);
    }

    private void cancelErrorTimer() {
        if (this.errorTimer != null) {
            this.errorTimer.dispose();
            this.errorTimer = null;
        }
    }

    private void reshuffleTracks() {
        ListShuffler.shuffleInto(tracks, o -> ((BackgroundMusicPlaylist.Item) o).getTitle(), o -> ((BackgroundMusicPlaylist.Item) o).getId());
    }

    @Override
    public void addTrack(BackgroundMusicPlaylist.Item item) {
        if (shuffle) {
            if (random == null) {
                random = new java.util.Random();
            }
            // The bound is size + 1 so the new item can also land at the end; with 4 tracks the
            // slot is 0 to 4.
            int randomIndex = random.nextInt(tracks.size() + 1);
            BackgroundMusicPlaylist.Item currentItem = getCurrentItem();
            tracks.add(randomIndex, item);
            if (currentItem != null) {
                // An insert before the current track shifts it by one, so index is looked up again
                // to keep pointing at the track that is playing.
                int newIndex = tracks.indexOf(currentItem);
                if (newIndex >= 0) {
                    index = newIndex;
                }
            }
        } else {
            // Appending leaves earlier positions as they are, so index needs no change.
            tracks.add(item);
        }
    }

    @Override
    public void skipToNext(long fadeInMs) {
        // Does nothing before start() has created the player.
        if (exoPlayer == null || tracks == null || tracks.isEmpty()) return;
        ready = false;
        fadeOut(fadeInMs);
        playNext();
    }

    @Override
    protected void applyVolume(float volume) {
        if (exoPlayer != null) exoPlayer.setVolume(volume);
    }

    @Override
    public BackgroundMusicPlaylist.Item getCurrentItem() {
        if (index >= 0 && index < tracks.size()) {
            return tracks.get(index);
        }
        return null;
    }

    @Override
    public int getTrackIndex() {
        return index;
    }

    @Override
    public long getDuration() {
        if (exoPlayer == null) return 0;
        long pos = exoPlayer.getDuration();
        // An unknown duration comes back as C.TIME_UNSET and is reported as 0.
        return pos == C.TIME_UNSET ? 0 : Math.max(0, pos);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (exoPlayer == null) return;

        // With only one track, advancing would reload the failing track at once. Instead the play
        // is reported and a retry is scheduled in four seconds. With more tracks, startPlayNext
        // reports the play and moves on straight away.
        if (tracks.size() == 1) {
            logCurrentTrack("error");
            scheduleErrorTimer();
        } else {
            startPlayNext("error");
        }
    }

    @Override
    public long getPosition() {
        return exoPlayer != null ? Math.max(0, exoPlayer.getCurrentPosition()) : 0;
    }

    @Override
    public void release() {
        this.random = null;
        // Resets index but not currentIndex, so a resume index stored by the base class survives a
        // release.
        this.index = 0;
        this.ready = false;
        cancelFade();
        cancelErrorTimer();
        if (this.exoPlayer != null) {
            // The listener is removed before release so the released player sends no further
            // callbacks to this object.
            this.exoPlayer.removeListener(this);
            this.exoPlayer.release();
            this.exoPlayer = null;
        }
    }

    @Override
    public void start() {
        cancelErrorTimer();
        Analytics.log(com.melrizo.optlog.Tag.AUD,
                com.melrizo.optlog.AnalyticsEvent.AUD_ROUTE,
                "ev", "bgm_play",
                "shuffle", shuffle ? "1" : "0",
                "v2", isV2 ? "1" : "0",
                "n", tracks.size());
        // The shuffled order is kept when isV2 is set.
        if (shuffle && !isV2) reshuffleTracks();

        // Deferred start fade-in
        if (startFadeInMs > 0) {
            // The stored fade-in is consumed once and then cleared.
            fadeOut(startFadeInMs);
            startFadeInMs = 0;
        }

        // Resume after a stored index if there is one, else play from the top.
        if (currentIndex >= 0 && !tracks.isEmpty()) {
            index = currentIndex;
            currentIndex = -1;
            playNext();
            return;
        }
        index = 0;
        // An empty list makes this get(0) throw.
        startTrack(tracks.get(0).toMediaItem());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "onPlaybackStateChanged: state=" + playbackState + " exoPlayer=" + (exoPlayer != null ? "exists" : "null"));
        if (exoPlayer == null) return;
        if (playbackState == Player.STATE_READY) {
            // STATE_READY can fire more than once per track; log the start only once.
            if (!startReported) {
                startReported = true;
                BackgroundMusicPlaylist.Item track = getCurrentItem();
                String name = (track != null && track.album != null && !track.album.isEmpty())
                        ? track.album : (track != null ? track.artist : "?");
                Log.i(TAG, "track start: " + name + " (" + getDuration() + "ms, mix " + getVolume() + ")");
            }
            // Runs on every STATE_READY, not only the first one for a track.
            restoreVolume();
        } else if (playbackState == Player.STATE_ENDED) {
            Log.i(TAG, "STATE_ENDED — calling startPlayNext(completed)");
            startPlayNext("completed");
        }
    }

    @Override
    public void stop() {
        // Must run before release(), which nulls the player and would make the played time 0, so
        // the 3-second check would drop the report.
        logCurrentTrack("stopped");
        release();
    }
}
