/*
 * Base for background-music players. Subclasses supply track loading, playback and the actual
 * volume change, while this class owns fading through a lazily made VolumeFader that calls back
 * into applyVolume. fadeOut silences the player at once and remembers a fade length; restoreVolume
 * later fades back to full over that length, and any direct volume call clears the remembered
 * length. Several getters return fixed defaults for subclasses to override.
 */
package app.audio;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.melrizo.player.util.backgroundmusic.analytics.OptiSoundAnalyticsService;

public abstract class BackgroundMusicPlayer {
  protected OptiSoundAnalyticsService analytics;
  protected final Context context;
  protected boolean ready;
  /**
   * Stays -1 until a subclass or caller sets an index.
   */
  protected int currentIndex = -1;
  private VolumeFader fader;
  private Scheduler faderScheduler;
  /**
   * Pending fade-in length saved by fadeOut; while it is positive, getTargetVolume reports full
   * volume and isSilent reports false.
   */
  private long fadeDuration;
  protected ReadyCheck listener;
  protected long startFadeInMs;

  public BackgroundMusicPlayer(Context context) {
    this.context = context;
  }

  public abstract void addTrack(BackgroundMusicPlaylist.Item item);

  public abstract void start();

  public abstract void skipToNext(long fadeInMs);

  public abstract void stop();

  protected abstract void applyVolume(float volume);

  /** Factory for creating configured ExoPlayer instances. */
  public static ExoPlayer createPlayer(
      Context context,
      Player.Listener listener
  ) {
    AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(1)
        .setContentType(2)
        .build();
    ExoPlayer playerRef = new ExoPlayer.Builder(context).build();
    // The second argument false means ExoPlayer does not manage audio focus for this player.
    playerRef.setAudioAttributes(audioAttributes, false);
    playerRef.addListener(listener);
    playerRef.setRepeatMode(0);
    return playerRef;
  }

  private VolumeFader getFader() {
    if (fader == null) {
      // Created lazily at full volume; the scheduler in place at this moment is kept for the
      // fader's lifetime.
      fader = new VolumeFader(getFaderScheduler(), this::applyVolume, 1.0f);
    }
    return fader;
  }

  public BackgroundMusicPlaylist.Item getCurrentItem() {
    return null;
  }

  protected void fadeOut(long delay) {
    // Example: fadeOut(3000) drops the volume to 0 now and saves 3000 for restoreVolume;
    // fadeOut(0) or a negative delay sets full volume and saves 0.
    getFader().setVolumeNow(delay > 0 ? 0f : 1f);
    fadeDuration = Math.max(0, delay);
  }

  protected void cancelFade() {
    fadeDuration = 0;
    if (fader != null) {
      fader.cancel();
    }
  }

  public int getTrackIndex() {
    return 0;
  }

  public long getDuration() {
    return 0;
  }

  public abstract long getPosition();

  public float getVolume() {
    return fader != null ? fader.getVolume() : 1;
  }

  public float getTargetVolume() {
    // A pending restore counts as heading to full volume; without a fader the target is full
    // volume.
    return fadeDuration > 0 ? 1 : fader != null ? fader.getTargetVolume() : 1;
  }

  public boolean isReady() {
    return ready;
  }

  protected boolean isSilent() {
    return fader != null && fadeDuration <= 0 && fader.getTargetVolume() <= 0f;
  }

  public void setCrossfadeMs(long position) {
  }

  public void release() {
    stop();
  }

  protected void restoreVolume() {
    // Runs once per fadeOut: the length is cleared before fading, so a second call does nothing.
    if (fadeDuration <= 0) return;
    long delay = fadeDuration;
    fadeDuration = 0;
    getFader().fadeTo(1f, 0, delay);
  }

  public void fadeTo(float target, long delay, long duration) {
    fadeDuration = 0;
    getFader().fadeTo(target, delay, duration);
  }

  public boolean skipIfInFadeWindow(long fadeInMs) {
    return false;
  }

  public void setAnalytics(OptiSoundAnalyticsService analytics) {
    this.analytics = analytics;
  }

  public void setVolume(float volume) {
    fadeDuration = 0;
    getFader().setVolumeNow(volume);
  }

  public void setListener(ReadyCheck listener) {
    this.listener = listener;
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public void setStartFadeIn(long startFadeInMs) {
    // Negative lengths are clamped to 0.
    this.startFadeInMs = Math.max(0, startFadeInMs);
  }

  void setFaderScheduler(Scheduler faderScheduler) {
    this.faderScheduler = faderScheduler;
  }

  protected Scheduler getFaderScheduler() {
    if (faderScheduler == null) {
      faderScheduler = new HandlerScheduler();
    }
    return faderScheduler;
  }
}
