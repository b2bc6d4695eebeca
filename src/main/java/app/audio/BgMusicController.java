package app.audio;

import android.util.Log;

/**
 * Holds the background-music bed while queued messages, flash messages or videos play, and
 * brings it back afterwards. {@code queued == true} holds the bed for a message,
 * {@code flash == true} marks the current message as a flash.
 * <p>
 * The hold is {@code queued || videoHeld}.
 */
class BgMusicController {

  /** The bed and queue this controller drives. */
  interface BgMusicHost {
    BackgroundMusicPlayer getBed();

    /** Pops the next message song, null if none. */
    QueuedMessage pollQueued();

    /** Returns the next message song without removing it, null if none. */
    QueuedMessage peekQueued();

    /** Puts a cut message back into the queue. */
    void requeue(QueuedMessage message);

    boolean isQueueSendPending();

    OverlayPlayer openOverlay(OverlayPlayer.OverlayListener listener);

    /** Marks the bed held/released by the message queue. */
    void setQueueHold(boolean held);

    /** Fades the bed in over {@code ms}; false when it did not. */
    boolean switchBedIfNeeded(long ms);

    boolean startWaitingMusic(long ms);

    void setVideoHold(boolean held);
  }

  /** One queued message: its id, song URL and payload. */
  static final class QueuedMessage {
    final String url;
    final Object payload;
    /** The message's id — the prefetch comparisons key on it, never on the URL. */
    final String messageId;

    QueuedMessage(String messageId, String url, Object payload) {
      this.messageId = messageId;
      this.url = url;
      this.payload = payload;
    }
  }

  private static final long BUFFER_TIMEOUT_MS = 5_000;
  private static final long WATCHDOG_PADDING_MS = 10_000;
  private static final long WATCHDOG_FALLBACK_MS = 10 * 60_000L;
  private static final long GAP_MS = 1_000;           // between queued messages
  private static final long QUEUE_BED_FADE_MS = 800;   // bed fade-in after a message or video
  private static final long QUEUE_WAIT_MS = 5_000;     // wait for a queued message to arrive
  private static final long DUCK_FADE_MS = 450;        // fade the bed out before an overlay starts
  private static final long DUCK_START_BUFFER_MS = 250; // extra wait after that fade

  private final BgMusicHost host;
  private final Scheduler scheduler;
  private OverlayPlayer current;
  private boolean flash;
  private String label = "";
  private boolean queued;
  private boolean videoHeld;
  private boolean resumeAfterVideo;
  private boolean started;          // the current overlay has already been started
  private boolean waitingForQueue;

  /** The queued message now playing, re-queued if a video cuts it. */
  private QueuedMessage queuedMessage;
  /**
   * The next queued message, buffering while the current one plays; keyed by its messageId.
   */
  private OverlayPlayer prefetch;
  private String prefetchKey;
  private boolean prefetchBuffered;

  private long silenceUntil;          // when the bed fade-out ends; 0 = none pending

  /**
   * Each timer is one Runnable instance, so cancelTimers() removes exactly what was posted.
   */
  private final Runnable startRunnable = this::startOverlay;
  private final Runnable bufferTimeout = this::onBufferTimeout;
  private final Runnable watchdog = this::onWatchdog;
  private final Runnable advanceRunnable = this::onAdvance;
  private final Runnable queueWaitTimeout = this::onQueueWaitTimeout;

  BgMusicController(BgMusicHost host, Scheduler scheduler) {
    this.host = host;
    this.scheduler = scheduler;
  }

  /** Fades the bed down, then starts the overlay. */
  private void silenceBed() {
    // Runs at most once per overlay, so repeated ready reports do nothing.
    if (started) {
      return;
    }
    // The overlay is ready, so the buffer timeout no longer applies.
    scheduler.cancel(bufferTimeout);
    long now = scheduler.nowMillis();
    BackgroundMusicPlayer bed = host.getBed();
    if (bed != null && bed.getTargetVolume() > 0) {
      if (bed.isReady() || bed.getVolume() <= 0) {
        bed.setVolume(0);  // nothing to ramp
      } else {
        Log.i("BGMusicOverlay", "SILENCING" + describeBed());
        bed.fadeTo(0, 0, DUCK_FADE_MS);
        silenceUntil = now + DUCK_FADE_MS;  // the overlay starts after the fade
      }
    }
    // Example: at now 1000 a 450ms fade sets silenceUntil to 1450, and the overlay starts at 1700.
    long startAt = Math.max(now, silenceUntil > 0 ? silenceUntil + DUCK_START_BUFFER_MS : now);
    if (startAt > now) {
      scheduler.postDelayed(startRunnable, startAt - now);
    } else {
      startOverlay();
    }
  }

  /**
   * Starts a queued song: promotes the prefetched overlay if its key matches, otherwise buffers
   * it like a flash — silence on ready.
   */
  private void playQueued(QueuedMessage msg) {
    // Matched by messageId only; a message with the same URL but another id buffers afresh.
    if (prefetch != null && msg.messageId.equals(prefetchKey)) {
      OverlayPlayer pre = prefetch;
      boolean buffered = prefetchBuffered;
      // Cleared first so the promoted overlay is never both prefetch and current, where a later
      // clearPrefetch() would stop it.
      prefetch = null;
      prefetchKey = null;
      prefetchBuffered = false;
      switchTo(false, "queue item", msg);
      // Assigned after switchTo, which stops whatever was current before.
      current = pre;
      Log.i("BGMusicOverlay", "queued message " + msg.messageId
          + (buffered ? " already buffered" : " still buffering") + describeBed());
      if (buffered) {
        silenceBed();
      } else {
        // Not yet ready: onReady for this overlay, now current, silences the bed, and the timeout
        // covers one that never gets ready.
        scheduler.postDelayed(bufferTimeout, BUFFER_TIMEOUT_MS); // the bed fades when THIS message lands
      }
      return;
    }
    clearPrefetch();
    bufferMessage(msg.url, false, "queue item");
    // bufferMessage() clears queuedMessage — set it after.
    queuedMessage = msg;
  }

  /**
   * Buffers the next queued song in the background while the current one plays. Not while a
   * video holds the bed.
   */
  private void prefetchNext() {
    // A video start drops the prefetch, so none is opened while a video plays.
    if (videoHeld) {
      return;
    }
    QueuedMessage next = host.peekQueued();
    if (next == null) {
      return;
    }
    if (prefetch != null && next.messageId.equals(prefetchKey)) {
      return;  // already prefetched
    }
    clearPrefetch();  // a different next message
    prefetchKey = next.messageId;
    prefetchBuffered = false;
    prefetch = host.openOverlay(prefetchListener);
    Log.i("BGMusicOverlay", "prefetching next queued message " + next.messageId);
    prefetch.prepare(next.url);
  }

  /** Receives the callbacks of both the current and the prefetched overlay. */
  private final OverlayPlayer.OverlayListener prefetchListener = new OverlayPlayer.OverlayListener() {
    // Overlays are matched by identity. Promotion moves one overlay from prefetch to current, so
    // this one listener serves both roles.
    @Override
    public void onReady(OverlayPlayer overlay) {
      if (overlay == current) {
        silenceBed();
      } else if (overlay == prefetch) {
        prefetchBuffered = true;
      }
      // else: an overlay no longer tracked — ignore
    }

    @Override
    public void onEnded(OverlayPlayer overlay) {
      // An ended prefetch is ignored; only the current overlay moves the chain on, with no gap.
      if (overlay == current) {
        skip(false);
      }
    }

    @Override
    public void onFailed(OverlayPlayer overlay) {
      // A failed prefetch is only dropped; its message buffers normally when its turn comes.
      if (overlay == prefetch) {
        Log.w("BGMusicOverlay", "prefetch of the next queued message failed — it buffers when due");
        clearPrefetch();
      } else if (overlay == current) {
        Log.w("BGMusicOverlay", "message " + label + " failed");
        skip(true);
      }
    }
  };

  /** Brings the bed back after a message or video, unless something still holds it. */
  private void resumeBed(boolean fromVideo) {
    // Any remaining hold keeps the bed silent; only the last release restores it.
    if (queued || videoHeld) {
      return;
    }
    String source = fromVideo ? "video" : "message";
    if (host.startWaitingMusic(QUEUE_BED_FADE_MS)) {
      Log.i("BGMusicOverlay", "starting the music that waited for the " + source + ", "
          + QUEUE_BED_FADE_MS + "ms fade-in");
      return;
    }
    BackgroundMusicPlayer bed = host.getBed();
    if (bed == null) {
      return;
    }
    if (bed.isReady()) {
      Log.i("BGMusicOverlay", (fromVideo ? "VIDEO_HELD" : "HELD") + " → next song, "
          + QUEUE_BED_FADE_MS + "ms fade-in");
      if (!host.switchBedIfNeeded(QUEUE_BED_FADE_MS)) {
        bed.skipToNext(QUEUE_BED_FADE_MS);
      }
    } else if (bed.skipIfInFadeWindow(QUEUE_BED_FADE_MS)) {
      Log.i("BGMusicOverlay", "after the " + source + ": song inside its fade window → next song");
    } else {
      Log.i("BGMusicOverlay", "RESTORING same song after the " + source + describeBed());
      // After a video the bed fades up at once over 1.5s; after a message it waits 300ms, then
      // fades over 1.2s.
      if (fromVideo) {
        bed.fadeTo(1, 0, 1500);
      } else {
        bed.fadeTo(1, 300, 1200);
      }
    }
  }

  /** Starts the current overlay once, arms the watchdog and prefetches the next message. */
  private void startOverlay() {
    OverlayPlayer ov = current;
    if (ov == null || started) {
      return;
    }
    started = true;
    long dur = ov.getDurationMs();
    // Example: a 180000ms song arms the watchdog at 190000ms; a duration of 0 arms it at 10
    // minutes.
    scheduler.postDelayed(watchdog, dur > 0 ? dur + WATCHDOG_PADDING_MS : WATCHDOG_FALLBACK_MS);
    Log.i("BGMusicOverlay", "OVERLAY " + label + " (" + dur + "ms)" + describeBed());
    ov.start();
    prefetchNext();
  }

  /**
   * Moves on to the next queued message, waits briefly for one to arrive, or releases the hold.
   */
  private void advance(boolean withGap) {
    // Acts only while the queue holds the bed and no overlay is current.
    if (!queued || current != null) {
      return;
    }
    if (!videoHeld) {
      QueuedMessage next = host.pollQueued();
      if (next != null) {
        playQueued(next);
        return;
      }
    } else {
      // Nothing is polled during a video; the end of the video picks up the queue instead.
      resumeAfterVideo = true;
    }
    // The queue reports a message but none was polled, so the wait is armed once, for up to 5s.
    if (withGap && !videoHeld && host.isQueueSendPending()) {
      if (!waitingForQueue) {
        waitingForQueue = true;
        Log.i("BGMusicOverlay", "waiting for a message being added to the queue");
        scheduler.postDelayed(queueWaitTimeout, QUEUE_WAIT_MS);
      }
      return;
    }
    // No message and no reason to wait: the hold is released and the bed restored.
    reset();
  }

  private void stopCurrent() {
    OverlayPlayer ov = current;
    // Cleared before stop(), so any callback that stop() raises no longer matches current.
    current = null;
    started = false;
    if (ov != null) {
      ov.stop();
    }
  }

  /** Holds the bed while waiting for a queued message to arrive. */
  private void waitForQueue(String reason) {
    Log.i("BGMusicOverlay", reason + " — waiting for a message being added to the queue");
    queued = true;
    waitingForQueue = true;
    host.setQueueHold(true);
    scheduler.postDelayed(queueWaitTimeout, QUEUE_WAIT_MS);
  }

  /** Cuts the current message, if any, and takes the queue hold for the next one. */
  private void switchTo(boolean flash, String label, QueuedMessage queuedMessage) {
    if (current != null) {
      Log.i("BGMusicOverlay", "cutting message " + this.label + " for " + label);
      stopCurrent();
    }
    cancelTimers();
    waitingForQueue = false;
    // The host hold is taken once per queue session; later switches keep it.
    if (!queued) {
      queued = true;
      host.setQueueHold(true);
    }
    this.flash = flash;
    this.label = label;
    started = false;
    this.queuedMessage = queuedMessage;
  }

  private void cancelTimers() {
    scheduler.cancel(startRunnable);
    scheduler.cancel(bufferTimeout);
    scheduler.cancel(watchdog);
    scheduler.cancel(advanceRunnable);
    scheduler.cancel(queueWaitTimeout);
  }

  /** Stops and drops the prefetched overlay. */
  private void clearPrefetch() {
    OverlayPlayer pre = prefetch;
    prefetch = null;
    prefetchKey = null;
    prefetchBuffered = false;
    if (pre != null) {
      pre.stop();
    }
  }

  /** Frees the hold and restores the bed. */
  private void reset() {
    cancelTimers();
    clearPrefetch();
    queued = false;
    waitingForQueue = false;
    queuedMessage = null;
    silenceUntil = 0;
    host.setQueueHold(false);
    resumeBed(false);
  }

  /** Drops the current overlay and moves on, after a gap when {@code afterGap} is set. */
  private void skip(boolean afterGap) {
    cancelTimers();
    stopCurrent();
    // Failures and timeouts wait 1s before the next message; a normal end moves on at once.
    if (afterGap) {
      scheduler.postDelayed(advanceRunnable, GAP_MS);
    } else {
      advance(true);
    }
  }

  /** A message whose URL never plays must not leave the bed silent forever. */
  private void onBufferTimeout() {
    Log.w("BGMusicOverlay", "message did not buffer in " + BUFFER_TIMEOUT_MS + "ms — skipping it");
    skip(true);
  }

  /** An overlay that never ends must not hold the bed forever. */
  private void onWatchdog() {
    Log.w("BGMusicOverlay", "watchdog: message " + label + " still playing — advancing the chain");
    skip(true);
  }

  private void onAdvance() { advance(true); }

  private void onQueueWaitTimeout() {
    // Nothing arrived — stop waiting.
    Log.w("BGMusicOverlay", "queued message did not arrive in " + QUEUE_WAIT_MS + "ms — not waiting");
    waitingForQueue = false;
    // advance(false) polls once more, then releases the hold instead of arming another wait.
    advance(false);
  }

  private String describeBed() {
    BackgroundMusicPlayer bed = host.getBed();
    if (bed == null) {
      return " (no bed)";
    }
    return " (bed at " + bed.getPosition() + "/" + bed.getDuration() + "ms, mix "
        + bed.getVolume() + ")";
  }

  /** Marks that the bed moves on to the next song once the video ends. */
  void queueAppended() {
    // Only when no message is queued; cutting a queued message sets this flag itself.
    if (videoHeld && !queued) {
      resumeAfterVideo = true;
    }
  }

  /** Stops waiting for a queued message once the queue no longer reports one. */
  void checkQueueArrival() {
    if (!waitingForQueue || !queued || current != null) {
      return;
    }
    // When the queue reports nothing pending, the wait ends early and advance releases the hold.
    if (!host.isQueueSendPending()) {
      waitingForQueue = false;
      scheduler.cancel(queueWaitTimeout);
      advance(true);
    }
  }

  /**
   * Called when a video starts or stops: cuts or keeps the queued message, and silences or
   * restores the bed.
   */
  void setSilenced(boolean videoActive) {
    // Repeated reports of the same state are ignored.
    if (videoActive == videoHeld) {
      return;
    }
    videoHeld = videoActive;
    BackgroundMusicPlayer bed = host.getBed();
    if (videoActive) {
      host.setVideoHold(true);
      // A flash that is current keeps playing over the video; a queued message, or an empty wait,
      // is cut.
      if (queued && (current == null || !flash)) {
        // A queued message is cut by the video and put back into the queue.
        QueuedMessage msg = queuedMessage;
        Log.i("BGMusicOverlay", "video started — cutting queued message " + label
            + (msg != null ? ", re-queued" : ""));
        cancelTimers();
        stopCurrent();
        clearPrefetch();
        queued = false;
        waitingForQueue = false;
        queuedMessage = null;
        silenceUntil = 0;
        host.setQueueHold(false);
        if (msg != null) {
          host.requeue(msg);
        }
        resumeAfterVideo = true;
      } else if (queued) {
        clearPrefetch();
      }
      if (bed != null) {
        Log.i("BGMusicOverlay", "VIDEO_SILENT" + describeBed());
        // A ready bed goes silent at once; otherwise it fades out over 600ms.
        if (bed.isReady()) {
          bed.setVolume(0);
        } else {
          bed.fadeTo(0, 0, 600);
        }
      }
      return;
    }
    host.setVideoHold(false);
    // Read before the flag is cleared: the next song is due if a message was cut or the bed is
    // ready.
    boolean nextSong = resumeAfterVideo || (bed != null && bed.isReady());
    resumeAfterVideo = false;
    // A flash still playing keeps the hold, and its end restores the bed.
    if (queued) {
      return;
    }
    if (nextSong) {
      QueuedMessage next = host.pollQueued();
      if (next != null) {
        playQueued(next);
        return;
      }
      if (host.isQueueSendPending()) {
        waitForQueue("video ended");
        return;
      }
    }
    resumeBed(true);
  }

  /** Starts buffering a message; the bed is silenced once it is ready. */
  void bufferMessage(String url, boolean flash, String label) {
    // switchTo cuts any current message and takes the queue hold before the new overlay opens.
    switchTo(flash, label, null);
    current = host.openOverlay(prefetchListener);
    // An overlay not ready within 5s is skipped, so the bed does not stay silent.
    scheduler.postDelayed(bufferTimeout, BUFFER_TIMEOUT_MS);
    Log.i("BGMusicOverlay", "buffering " + (flash ? "flash " : "queued message ") + label + describeBed());
    current.prepare(url);
  }

  /**
   * Stops both overlays and clears every flag and timer, without calling the host or touching the
   * bed.
   */
  void stopAll() {
    cancelTimers();
    stopCurrent();
    clearPrefetch();
    queued = false;
    resumeAfterVideo = false;
    videoHeld = false;
    waitingForQueue = false;
    queuedMessage = null;
    silenceUntil = 0;
  }

  /** Plays the next queued message unless the bed is held. */
  void drainQueue() {
    if (isHoldingBed()) {
      return;
    }
    QueuedMessage next = host.pollQueued();
    if (next != null) {
      playQueued(next);
    }
  }

  boolean isHoldingBed() {
    return queued || videoHeld;
  }

  /** Whether the message queue holds the bed. */
  boolean isQueueHeld() {
    return queued;
  }

  /**
   * Called when a bed song ends. True = a message plays or is awaited, or the bed is held, so the
   * next bed song waits; false = nothing is queued.
   */
  boolean onSongEnded() {
    // While held, a finished bed song stays silent and the next one waits for the hold to end.
    if (isHoldingBed()) {
      Log.i("BGMusicOverlay", (queued ? "HELD" : "VIDEO_HELD") + ": the song ended silently; the next one waits");
      return true;
    }
    QueuedMessage next = host.pollQueued();
    if (next != null) {
      playQueued(next);
      return true;
    }
    if (host.isQueueSendPending()) {
      waitForQueue("song ended");
      return true;
    }
    return false;
  }
}
