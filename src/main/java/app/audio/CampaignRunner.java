/*
 * start reads the campaign's mode into either a count of track boundaries or a time in
 * milliseconds, and makes that the interval. onTrackBoundary counts boundaries toward the
 * interval. In time mode, arm and pause start and stop a one-shot timer on the main scheduler, and
 * remainingMs keeps the unspent time across pauses. fire turns every item into JSON and hands the
 * batch to the listener. start runs clear first and then sets remainingMs to the full interval, so
 * each new campaign begins with a full interval and a boundary count of zero.
 */
package app.audio;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.melrizo.player.util.DateUtil;
import com.melrizo.player.vo.FeatureRest;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.SchedulerProvider;

/**
 * Runs a campaign: every interval its items fire as FLASH or QUEUE with the campaign's priority.
 * The interval counts bed track boundaries ("tracks"/"songs") or time (seconds, minutes or
 * hours; minutes when the mode names no unit); time runs only while the bed plays.
 */
class CampaignRunner {
  interface FireListener {
    void onFire(List<JSONObject> items, String kind, boolean priority);
  }

  private static final String TAG = "BGMusicCampaign";
  private final SchedulerProvider schedulers;
  private final FireListener listener;
  /**
   * Null when no campaign is running; onTrackBoundary, isBusy and arm check this first.
   */
  private FeatureRest.Campaign campaign;
  private boolean byTracks;
  /**
   * A boundary count in track mode and milliseconds in time mode, never below 1.
   */
  private long interval;
  private int boundaries;
  /**
   * Time still left in the current interval; each pause takes off the time played since armedAt.
   */
  private long remainingMs;
  private long armedAt;
  private Disposable timer;
  private boolean bedPlaying;

  CampaignRunner(Context context, SchedulerProvider schedulers, FireListener listener) {
    this.schedulers = schedulers;
    this.listener = listener;
  }

  void start(FeatureRest.Campaign c) {
    clear();
    // With zero or a negative value the runner stays cleared, so nothing fires.
    if (c.intervalValue <= 0) {
      Log.w(TAG, "campaign " + c._id + " has no interval; it does not fire");
      return;
    }
    String mode = c.intervalMode != null ? c.intervalMode.toLowerCase(Locale.US) : "";
    byTracks = mode.startsWith("track") || mode.startsWith("song");
    // Example: mode "Hours" with value 2 is lowercased and gives 2 × 3,600,000 = 7,200,000 ms; a
    // null mode or "daily" falls through to 60,000 ms per unit.
    long unitMs = mode.startsWith("second") ? 1_000L : mode.startsWith("hour") ? 3_600_000L : 60_000L;
    interval = Math.max(1L, (long) (byTracks ? c.intervalValue : c.intervalValue * unitMs));
    remainingMs = interval;
    campaign = c;
    arm();
  }

  void onTrackBoundary() {
    // Time-mode campaigns ignore boundaries. Example: with interval 3 the third boundary makes the
    // count 3, which fires and resets the count to 0.
    if (campaign != null && byTracks && ++boundaries >= interval) {
      boundaries = 0;
      fire();
    }
  }

  void setBedPlaying(boolean playing) {
    bedPlaying = playing;
    if (playing) {
      arm();
    } else {
      pause();
    }
  }

  /** True while the next bed track boundary fires the campaign. */
  boolean isBusy() {
    // One more boundary would reach the interval, as in onTrackBoundary.
    return campaign != null && byTracks && boundaries + 1 >= interval;
  }

  void clear() {
    pause();
    campaign = null;
    boundaries = 0;
  }

  void shutdown() {
    clear();
    bedPlaying = false;
  }

  private void arm() {
    // If a timer is already running this returns, so repeated setBedPlaying(true) calls neither
    // add a timer nor reset armedAt.
    if (campaign == null || byTracks || !bedPlaying || timer != null) return;
    armedAt = schedulers.main().now(TimeUnit.MILLISECONDS);
    // A remainder that has gone negative is clamped to 0, so the campaign fires at once.
    timer = Single.timer(Math.max(0L, remainingMs), TimeUnit.MILLISECONDS, schedulers.main())
        .subscribe(t -> onTimer());
  }

  private void pause() {
    if (timer != null) {
      timer.dispose();
      timer = null;
      // Example: with 60,000 ms left, armed at 10,000 and paused at 25,000, 45,000 ms stay for the
      // next arm.
      remainingMs -= schedulers.main().now(TimeUnit.MILLISECONDS) - armedAt;
    }
  }

  private void onTimer() {
    // timer must be null before arm runs, or arm's guard would skip the next interval; the
    // interval restarts whether or not fire sends anything.
    timer = null;
    remainingMs = interval;
    fire();
    arm();
  }

  private void fire() {
    FeatureRest.Campaign c = campaign;
    if (c.items == null || c.items.isEmpty()) return;
    // Each firing is a fresh message, stamped now so it is played and not taken for a replay.
    String queuedAt = DateUtil.formatIsoDate(System.currentTimeMillis());
    Gson gson = new Gson();
    List<JSONObject> items = new ArrayList<>();
    try {
      for (Object item : c.items) {
        JSONObject json = new JSONObject(gson.toJson(item));
        json.put("queuedAt", queuedAt);
        items.add(json);
      }
    } catch (Exception e) {
      Log.w(TAG, "campaign item payload failed: " + e);
      return;
    }
    // Any other playbackMode, null included, is sent as QUEUE.
    String kind = "FLASH".equalsIgnoreCase(c.playbackMode) ? "FLASH" : "QUEUE";
    Log.i(TAG, "campaign " + c._id + " firing " + items.size() + " item(s) as " + kind);
    listener.onFire(items, kind, c.priority);
  }
}
