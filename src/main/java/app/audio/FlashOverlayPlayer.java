/*
 * Plays one overlay song with ExoPlayer. prepare() builds a new player for the URL and buffers it
 * paused, start() sets it playing, and stop() releases it. Player state changes become the
 * listener's onReady (first READY only), onEnded and onFailed callbacks. The ended flag lets at
 * most one of onEnded or onFailed through, and nothing after stop().
 */
package app.audio;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Tag;

/**
 * An {@link OverlayPlayer} backed by a media player; reports ready, ended and failed to its
 * {@link OverlayPlayer.OverlayListener}.
 */
public class FlashOverlayPlayer implements OverlayPlayer, Player.Listener {

  private final Context context;
  private final OverlayListener listener;

  private ExoPlayer player;
  private boolean prepared;
  private boolean ended;

  public FlashOverlayPlayer(Context context, OverlayListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  public void prepare(String url) {
    // A null or empty URL fails at once, so the listener hears onFailed before any player is
    // built.
    if (url == null || url.isEmpty()) {
      Log.w("FlashQueueOverlay", "prepare() called with empty url — failing");
      fail();
      return;
    }
    AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(1)
        .setContentType(1)
        .build();

    // A fresh player is built for each prepare(); false for handleAudioFocus means the player does
    // not manage audio focus itself.
    player = new ExoPlayer.Builder(context).build();
    player.setAudioAttributes(attributes, false);
    player.setRepeatMode(0);
    player.addListener(this);
    Analytics.log(Tag.AUD, AnalyticsEvent.AUD_ROUTE, "ev", "overlay_play",
        "url", Analytics.fieldValue("url", url));
    player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
    // Loads paused, so STATE_READY means buffered; playback begins only when start() sets
    // playWhenReady.
    player.setPlayWhenReady(false);
    player.prepare();
  }

  @Override
  public void start() {
    // Does nothing before prepare(), after a failed empty-URL prepare() or after stop(), since
    // player is null then.
    if (player != null) {
      player.setPlayWhenReady(true);
    }
  }

  @Override
  public long getDurationMs() {
    ExoPlayer p = player;
    if (p == null) {
      return 0L;
    }
    long duration = p.getDuration();
    // TIME_UNSET (length not known yet) and negative values become 0, so before READY this returns
    // 0 and callers treat the length as unknown.
    return duration == C.TIME_UNSET ? 0L : Math.max(0L, duration);
  }

  @Override
  public void onPlaybackStateChanged(int playbackState) {
    // Once ended, failed or stopped, later state changes are dropped.
    if (ended) {
      return;
    }
    // prepared limits onReady to the first READY; a later READY, for example after rebuffering,
    // does not notify again.
    if (playbackState == Player.STATE_READY && !prepared) {
      prepared = true;
      listener.onReady(this);
    } else if (playbackState == Player.STATE_ENDED) {
      Log.i("FlashQueueOverlay", "Overlay ENDED");
      ended = true;
      listener.onEnded(this);
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    Log.w("FlashQueueOverlay", "Overlay error: " + error.getErrorCodeName());
    fail();
  }

  private void fail() {
    if (ended) {
      return;
    }
    ended = true;
    listener.onFailed(this);
  }

  @Override
  public void stop() {
    // Set first, so fail() and onPlaybackStateChanged stay silent even if a callback is already on
    // its way.
    ended = true;  // no further callbacks reach the listener
    if (player != null) {
      player.removeListener(this);
      player.release();
      player = null;
    }
  }
}
