package app.audio;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.melrizo.player.App;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.SchedulerProvider;

/**
 * Time-synced background music player.
 * The current time modulo the total playlist length gives a position in the cycle;
 * the tracks array is walked to find which track to play and at what offset.
 */
public class TimeSyncedPlayer extends BackgroundMusicPlayer implements Player.Listener {

    private final long cycleLengthMs;
    private final List<BackgroundMusicPlaylist.Item> tracks;
    private final SchedulerProvider scheduler;

    private int index = 0;
    private ExoPlayer exoPlayer;
    private Disposable errorTimer;

    public TimeSyncedPlayer(@NonNull Context context,
                            @NonNull BackgroundMusicPlaylist bgMusicAsset) {
        super(context);
        this.scheduler = App.getInstance().schedulers;
        this.cycleLengthMs = bgMusicAsset.totalDuration;
        // Shares the asset's list. This class never adds to it or reorders it.
        this.tracks = bgMusicAsset.items;
    }

    /**
     * Play the track and offset that match the current position in the cycle.
     * If no track covers that position, the first track plays from the start.
     */
    private void seekToCyclePosition() {
        // Needs cycleLengthMs to be non-zero, or the remainder throws ArithmeticException. A
        // negative offset gives a negative cyclePositionMs, which the clamp below turns into the
        // first track at 0.
        long cyclePositionMs = App.getInstance().getTimeOffset() % cycleLengthMs;

        int count = tracks.size();
        int computedIndex = 0;
        long offset = 0;
        long cumulative = 0;

        // Example: with durations of 60,000, 90,000 and 30,000 ms and an offset of 1,000,000 ms,
        // cyclePositionMs is 100,000. The first track ends at 60,000, so track 1 plays from 40,000.
        for (int i = 0; i < count; i++) {
            long trackDuration = tracks.get(i).duration;
            long intoTrack = cyclePositionMs - cumulative;
            if (intoTrack < 0) intoTrack = 0;

            if (intoTrack < trackDuration) {
                // This track covers our cyclePosition
                computedIndex = i;
                offset = intoTrack;
                break;
            }
            cumulative += trackDuration;
        }

        index = computedIndex;
        // Needs at least one track.
        startTrack(tracks.get(computedIndex).toMediaItem(), offset);
    }

    private void scheduleErrorTimer() {
        if (this.errorTimer != null) {
            this.errorTimer.dispose();
        }
        this.errorTimer = Single.timer(4, TimeUnit.SECONDS)
                .observeOn(scheduler.main())
                .subscribe(this::onErrorTimeout);
    }

    /**
     * After a track fails to play, retry the cycle position once the delay has passed.
     */
    private void onErrorTimeout(Long tick) {
        if (exoPlayer != null) {
            // Re-reads the clock, so the time spent waiting is skipped rather than replayed.
            seekToCyclePosition();
        }
    }

    private void playNext() {
        index++;
        MediaItem mediaItem;
        if (index >= 0 && index < tracks.size()) {
            mediaItem = tracks.get(index).toMediaItem();
        } else {
            index = 0;
            mediaItem = tracks.get(index).toMediaItem();
        }
        // Later tracks start at 0. The clock is not consulted again until a skip, an error or a
        // start.
        startTrack(mediaItem, 0);
    }

    private void cancelErrorTimer() {
        if (this.errorTimer != null) {
            this.errorTimer.dispose();
            this.errorTimer = null;
        }
    }

    private void startTrack(MediaItem mediaItem, long startOffsetMs) {
        if (exoPlayer == null) {
            exoPlayer = BackgroundMusicPlayer.createPlayer(context, this);
        }

        exoPlayer.setVolume(getVolume());
        exoPlayer.setMediaItem(mediaItem, startOffsetMs);
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    @Override
    public void addTrack(BackgroundMusicPlaylist.Item item) {
        // Tracks are not added to a time-synced playlist
    }

    @Override
    public void skipToNext(long fadeInMs) {
        if (tracks == null || tracks.isEmpty()) return;
        ready = false;
        // fadeInMs is not used. The clock alone picks the track and the offset.
        fadeOut(0);
        seekToCyclePosition();
    }

    @Override
    protected void applyVolume(float volume) {
        if (exoPlayer != null) exoPlayer.setVolume(volume);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (exoPlayer == null) return;

        // With one track or several, the re-sync waits for the delay: at once, the clock would
        // choose the same failing track again.
        scheduleErrorTimer();
    }

    @Override
    public long getPosition() {
        return exoPlayer != null ? Math.max(0, exoPlayer.getCurrentPosition()) : 0;
    }

    @Override
    public void start() {
        cancelErrorTimer();
        seekToCyclePosition();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (exoPlayer == null) return;
        // Other states are ignored. The volume is set only when a track starts.
        if (playbackState == Player.STATE_ENDED) {
            // Track ended: the listener may take over, otherwise play the next one
            ready = true;
            if (listener != null && listener.onTrackEnd()) {
                return;
            }
            ready = false;
            playNext();
        }
    }

    @Override
    public void stop() {
        // Nothing is reported to analytics on stop in this class.
        index = 0;
        ready = false;
        cancelFade();
        cancelErrorTimer();
        if (this.exoPlayer != null) {
            this.exoPlayer.removeListener(this);
            this.exoPlayer.release();
            this.exoPlayer = null;
        }
    }
}
