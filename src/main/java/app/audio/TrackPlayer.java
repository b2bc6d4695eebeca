/*
 * Each TrackPlayer wraps one ExoPlayer that BackgroundMusicPlayer.createPlayer builds with this
 * object as its listener. The player's state callbacks become the ready, ended and failed flags
 * and the matching TrackListener calls. isReady, isPrepared and isPlaying combine these flags with
 * started, which stays set after startAtVolume, also across later setItem calls. After release the
 * player is null, and volume, duration and position calls become no-ops or return 0.
 */
package app.audio;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

/**
 * One player per track for {@link CrossfadePlayer}: setItem prepares without playing (the
 * preload), startAtVolume starts it.
 */
class TrackPlayer implements Player.Listener {

    interface TrackListener {
        void onTrackReady(TrackPlayer player);
        void onTrackCompleted(TrackPlayer player);
        void onTrackError(TrackPlayer player);
    }

    private final TrackListener listener;
    private ExoPlayer player;
    private BackgroundMusicPlaylist.Item item;
    private boolean ready;
    private boolean ended;
    private boolean failed;
    private boolean started;
    private long startWallMs;
    /** Set once the track is fading out, ending silently or handed over. */
    boolean transitioning;

    TrackPlayer(Context context, TrackListener listener) {
        this.listener = listener;
        player = BackgroundMusicPlayer.createPlayer(context, this);
    }

    void setItem(BackgroundMusicPlaylist.Item item) {
        this.item = item;
        // Only the per-item flags are cleared; started and transitioning keep their values.
        ready = ended = failed = false;
        player.setMediaItem(item.toMediaItem());
        // Preparing with playWhenReady false loads the track to READY without sound; onTrackReady
        // then reports that the preload is done.
        player.setPlayWhenReady(false);
        player.prepare();
    }

    BackgroundMusicPlaylist.Item getItem() {
        return item;
    }

    void startAtVolume(float volume) {
        setVolume(volume);
        started = true;
        // Wall-clock time, not player position.
        startWallMs = System.currentTimeMillis();
        if (player != null) player.setPlayWhenReady(true);
    }

    void setVolume(float volume) {
        if (player != null) player.setVolume(volume);
    }

    long duration() {
        long d = player != null ? player.getDuration() : C.TIME_UNSET;
        // An unknown duration (C.TIME_UNSET) or a negative one becomes 0, and isPrepared counts 0
        // as not prepared.
        return d == C.TIME_UNSET ? 0 : Math.max(0, d);
    }

    long position() {
        return player != null ? Math.max(0, player.getCurrentPosition()) : 0;
    }

    boolean isReady() {
        return ready && !failed;
    }

    boolean isPrepared() {
        return isReady() && duration() > 0;
    }

    boolean isPlaying() {
        return started && isReady() && !ended;
    }

    boolean wasStarted() {
        return started;
    }

    /** The wall-clock ms at which the track started; the play report's start time. */
    long getStartWallMs() {
        return startWallMs;
    }

    void release() {
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // Other states, such as buffering, leave the flags alone, so ready stays true while the
        // track buffers later on.
        if (playbackState == Player.STATE_READY) {
            ready = true;
            listener.onTrackReady(this);
        } else if (playbackState == Player.STATE_ENDED) {
            ended = true;
            listener.onTrackCompleted(this);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // failed stays set until the next setItem, and until then isReady is false.
        failed = true;
        listener.onTrackError(this);
    }
}
