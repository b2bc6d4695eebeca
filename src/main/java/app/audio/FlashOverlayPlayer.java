package app.audio;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.a0_2;
import com.google.android.exoplayer2.audio.a_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.z0_2;
import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Tag;

/**
 * An {@link OverlayPlayer} backed by a media player; reports ready, ended and failed to its
 * {@link OverlayPlayer.OverlayListener}.
 */
public class FlashOverlayPlayer implements OverlayPlayer, z0_2.d_2 {

  private final Context context;
  private final OverlayListener listener;

  private k_2 player;
  /**
   * prepared makes onReady fire once, even if the ready state is reported again later.
   */
  private boolean prepared;
  /**
   * ended is set by the first of end, failure or stop; after that the listener hears nothing more.
   */
  private boolean ended;

  public FlashOverlayPlayer(Context context, OverlayListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  public void prepare2(String url) {
    // A null or empty url fails before any player exists, so onFailed arrives inside this call.
    if (url == null || url.isEmpty()) {
      Log.w("FlashQueueOverlay", "prepare() called with empty url — failing");
      fail();
      return;
    }
    a_2 attributes = new a_2.e_2()
        .f(1)
        .c(1)
        .a();

    player = new k_2.b_2(context).h();
    player.w0(attributes, false);
    player.e0(0);
    player.S(this);
    Analytics.log(Tag.AUD, AnalyticsEvent.AUD_ROUTE, "ev", "overlay_play",
        "url", Analytics.fieldValue("url", url));
    player.n(a0_2.e(Uri.parse(url)));
    player.O(false);
    player.g();
  }

  @Override
  public void start() {
    if (player != null) {
      player.O(true);
    }
  }

  @Override
  public long getDurationMs() {
    k_2 p = player;
    if (p == null) {
      return 0L;
    }
    // Negative durations also report 0; callers read 0 as unknown.
    long duration = p.j0();
    // -9223372036854775807 marks an unknown duration
    return duration == -9223372036854775807L ? 0L : Math.max(0L, duration);
  }

  @Override
  public void f0(int playbackState) {
    if (ended) {
      return;
    }
    // 3 = ready, 4 = ended
    if (playbackState == 3 && !prepared) {
      prepared = true;
      listener.onReady(this);
    } else if (playbackState == 4) {
      Log.i("FlashQueueOverlay", "Overlay ENDED");
      ended = true;
      listener.onEnded(this);
    }
  }

  @Override
  public void T(PlaybackException error) {
    Log.w("FlashQueueOverlay", "Overlay error: " + error.e());
    // Goes through fail(), so an error after an end or a stop is not reported.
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
    ended = true;  // no further callbacks reach the listener
    if (player != null) {
      player.y(this);
      player.a();
      player = null;
    }
  }
}
