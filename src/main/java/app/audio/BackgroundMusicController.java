/*
 * Plays a device's background music "bed" and layers flash, queue, campaign and scheduled overlay
 * messages over it. bindDevice picks schedule mode, a single station or overlay-only mode;
 * applyStation or updateSchedulePlayback sets currentStation, and the station's asset arrives
 * through onAssetLoaded or the cache. loadTracks then builds a playlist on the io scheduler,
 * downloading tracks and optionally handing out a partial playlist early, and applyPlaylist
 * starts, defers or schedules a switch of the bed player. Overlays run through bgMusicController,
 * which calls back through OverlayHost to peek and pop the server queue polled every 15 s. Most
 * state changes happen on the main thread; the static helpers evaluate RRULE strings for schedule
 * items.
 */
package app.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import settings.CacheManager;

import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;
import com.melrizo.player.util.BaseMusicService;
import com.melrizo.player.util.DateUtil;
import com.melrizo.player.util.PathUtil;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.util.ThreadUtil;
import com.melrizo.player.util.UrlUtil;
import com.melrizo.player.util.backgroundmusic.analytics.OptiSoundAnalyticsService;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.OptiSoundQueueResponse;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import data.DeviceStore;

import download.DownloadResult;
import download.TrackDownload;
import download.UrlDownload;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.SerialDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides onAssetLoaded, fetchAsset, stopPolling and onFlashSignal of BaseMusicService; the rest
 * of the flow is driven by bindDevice and the Rx subscriptions held in the fields below.
 */
public class BackgroundMusicController extends BaseMusicService {
  private static final String TAG = "BGMusicCtrl";
  /**
   * Period of the server queue poll; startQueuePolling fetches once at start, then every 15
   * seconds.
   */
  private static final int QUEUE_POLL_SEC = 15;
  /** A flash whose queuedAt is older than this is treated as a stale replay. */
  private static final long FLASH_FRESHNESS_MS = 120_000L;

  // Recurrence matchers for the schedule evaluator:

  static boolean matchesRecurrence(
      String rr, long itemStartMs, long itemEndMs, long nowMs) {
    // Quick bounds check first
    if (itemStartMs <= 0 || itemEndMs <= 0 || itemEndMs <= itemStartMs) return true;
    // A missing or inverted range returned true just above, so only valid ranges reach here;
    // durationMs is the length of one occurrence, e.g. 22:00 to 02:00 the next day gives 4 h.
    long durationMs = itemEndMs - itemStartMs;

    // Two candidate occurrences can contain nowMs: one anchored on today's
    // date and one anchored on yesterday's date (still playing through
    // midnight). Check both so schedules that run past midnight match.
    long todayStart = atUtcTimeOfDay(itemStartMs, nowMs);
    // Example: an item running 22:00 to 02:00 checked at 01:00. Today's 22:00 is still ahead of
    // now, but yesterday's 22:00 plus 4 h ends at 02:00, so inYestOcc is true and the overnight
    // slot matches.
    long yesterdayStart = atUtcTimeOfDay(itemStartMs, nowMs - 86_400_000L);
    boolean inTodayOcc = todayStart <= nowMs && nowMs < todayStart + durationMs;
    boolean inYestOcc = yesterdayStart <= nowMs && nowMs < yesterdayStart + durationMs;
    // Outside both candidate windows the rule is irrelevant, so nothing later can turn this into a
    // match.
    if (!inTodayOcc && !inYestOcc) return false;
    // Today's anchor wins when both windows hold now. The chosen start day, not the current day,
    // is what EXDATE and the weekday checks judge, so an overnight slot belongs to the day it
    // began.
    long occDate = inTodayOcc ? todayStart : yesterdayStart;

    // EXDATE check
    if (isExcluded(rr, occDate)) return false;

    // A null rule becomes an empty string here, and a rule with no FREQ places no day restriction
    // on the item.
    String freq = null;
    Matcher m = Pattern.compile("FREQ=([A-Z]+)").matcher(rr != null ? rr : "");
    if (m.find()) freq = m.group(1);
    if (freq == null) return true;

    // Daily: always matches
    if ("DAILY".equals(freq)) return true;

    // Weekly: check BYDAY
    if ("WEEKLY".equals(freq)) {
      // The occurrence's weekday is read in the device's local zone; DAY_OF_WEEK runs 1..7 from
      // Sunday, so subtracting 1 indexes dayMap.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(occDate);
      String[] dayMap = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
      String today = dayMap[cal.get(Calendar.DAY_OF_WEEK) - 1];
      // With a BYDAY list such as MO,WE the occurrence matches only on Monday or Wednesday.
      Matcher byDay = Pattern.compile("BYDAY=([A-Z,]+)").matcher(rr);
      if (byDay.find()) {
        return Arrays.asList(byDay.group(1).split(",")).contains(today);
      }
      // Without BYDAY the item repeats on the weekday of its start, taken from the UTC fields of
      // itemStartMs and compared with the local weekday of the occurrence.
      Calendar itemCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      itemCal.setTimeInMillis(itemStartMs);
      String itemDay = dayMap[itemCal.get(Calendar.DAY_OF_WEEK) - 1];
      return itemDay.equals(today);
    }

    // Monthly: BYMONTHDAY or positional BYDAY.
    if ("MONTHLY".equals(freq)) {
      // Monthly rules need INTERVAL, BYMONTHDAY, BYSETPOS and positional BYDAY, so they are
      // handled separately.
      return matchesMonthlyRule(rr, occDate, itemStartMs);
    }

    // Other frequencies are not restricted.
    return true;
  }

  /** EXDATE detector — looks for an {@code EXDATE[...]:DATE_LIST} entry
   *  in the RRULE string and treats the (comma-separated) dates as
   *  exclusions. Returns true when the local date of {@code occDate}
   *  appears in the list. Only the {@code YYYYMMDD} prefix of each entry
   *  is compared. */
  private static boolean isExcluded(String rr, long occDate) {
    // No rule means no exclusions.
    if (rr == null) return false;
    // Only the first EXDATE entry in the rule is read; its value after the first colon may hold
    // several comma-separated stamps with times and zone suffixes.
    Matcher m = Pattern.compile("EXDATE[^:]*:([0-9T,Z:+-]+)").matcher(rr);
    if (!m.find()) return false;
    Calendar occCal = Calendar.getInstance();
    occCal.setTimeInMillis(occDate);
    // The occurrence date is formatted as YYYYMMDD in the local zone; MONTH is 0-based, hence the
    // +1, and twoDigits pads month and day.
    String occYmd = occCal.get(Calendar.YEAR)
        + twoDigits(occCal.get(Calendar.MONTH) + 1)
        + twoDigits(occCal.get(Calendar.DAY_OF_MONTH));
    for (String part : m.group(1).split(",")) {
      String trimmed = part.trim();
      // Entries shorter than eight characters are skipped, and any time part after the date is
      // ignored, so one excluded stamp removes every occurrence on that date.
      if (trimmed.length() >= 8 && trimmed.substring(0, 8).equals(occYmd)) return true;
    }
    return false;
  }

  private static String twoDigits(int n) {
    // Pads to two digits: 7 becomes "07", 12 stays "12".
    return (n < 10 ? "0" : "") + n;
  }

  /** MONTHLY RRULE evaluator. Handles:
   *  - {@code BYMONTHDAY=15} — monthly on the 15th
   *  - {@code BYMONTHDAY=-1} — last day of every month
   *  - {@code BYMONTHDAY=...;BYSETPOS=n} — nth entry of the resolved days
   *  - {@code BYDAY=1FR} / {@code BYDAY=-1FR} (positional weekday within month)
   *  - no BYMONTHDAY/BYDAY at all — the start day of month
   *  - INTERVAL=N — every Nth month
   *
   *  INTERVAL is anchored on the DTSTART date, or on {@code itemStartMs}
   *  when the RRULE has none. */
  private static boolean matchesMonthlyRule(String rr, long occDate, long itemStartMs) {
    // A null rule is treated as empty, which leaves INTERVAL at 1 and falls through to the
    // start-day check at the end.
    if (rr == null) rr = "";

    // Every field is taken in the local zone from the occurrence's start; daysInMonth is 28 to 31
    // depending on the month.
    Calendar occ = Calendar.getInstance();
    occ.setTimeInMillis(occDate);
    int occYear = occ.get(Calendar.YEAR);
    int occMonth = occ.get(Calendar.MONTH); // 0..11
    int occDayOfMonth = occ.get(Calendar.DAY_OF_MONTH); // 1..31
    int occDayOfWeek = occ.get(Calendar.DAY_OF_WEEK) - 1; // 0=SU .. 6=SA
    int daysInMonth = occ.getActualMaximum(Calendar.DAY_OF_MONTH);

    // INTERVAL gate: every Nth month from the anchor.
    int interval = 1;
    // INTERVAL=0 is raised to 1, and a number too large for an int keeps the default 1.
    Matcher intM = Pattern.compile("INTERVAL=(\\d+)").matcher(rr);
    if (intM.find()) {
      try {
        interval = Math.max(1, Integer.parseInt(intM.group(1)));
      } catch (NumberFormatException ignored) {
        // keep default
      }
    }
    // Example: anchor in month index 2 of year Y and occurrence in month 10 of Y gives monthDiff
    // 8; INTERVAL=2 passes (8 % 2 == 0) and INTERVAL=3 fails. Months before the anchor never
    // match.
    Calendar anchor = Calendar.getInstance();
    anchor.setTimeInMillis(dtStartOrDefault(rr, itemStartMs));
    int monthDiff = (occYear - anchor.get(Calendar.YEAR)) * 12
        + (occMonth - anchor.get(Calendar.MONTH));
    if (monthDiff < 0 || (monthDiff % interval) != 0) return false;

    String[] dayMap = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    // BYMONTHDAY: direct day-of-month matches (with -1 = last day).
    Matcher bmd = Pattern.compile("BYMONTHDAY=(-?\\d+(?:,-?\\d+)*)").matcher(rr);
    // BYMONTHDAY takes precedence; when present, any BYDAY in the rule is never consulted.
    if (bmd.find()) {
      // BYSETPOS is only read when BYMONTHDAY is present.
      Matcher bsp = Pattern.compile("BYSETPOS=(-?\\d+)").matcher(rr);
      Integer setPos = null;
      if (bsp.find()) setPos = Integer.parseInt(bsp.group(1));

      // Resolve every BYMONTHDAY token into an absolute day in THIS month.
      List<Integer> resolvedDays = new ArrayList<>();
      for (String raw : bmd.group(1).split(",")) {
        int token = Integer.parseInt(raw.trim());
        // Non-positive tokens count from the end: in a 30-day month -1 becomes 30, 0 becomes 31
        // and is dropped, and 31 is dropped as out of range.
        int resolved = token <= 0 ? (daysInMonth + token + 1) : token;
        if (resolved >= 1 && resolved <= daysInMonth) resolvedDays.add(resolved);
      }
      // Sorting orders the days for BYSETPOS; duplicates stay, e.g. 30 and -1 in a 30-day month
      // both resolve to 30.
      Collections.sort(resolvedDays);

      // BYSETPOS picks a specific entry from the resolved set.
      if (setPos != null) {
        // Example: resolved days [1, 15, 30]. BYSETPOS=2 gives index 1 (day 15), -1 gives index 2
        // (day 30), and 4 or 0 give an index out of range, so no day matches.
        int idx = setPos > 0 ? setPos - 1 : resolvedDays.size() + setPos;
        if (idx < 0 || idx >= resolvedDays.size()) return false;
        return resolvedDays.get(idx) == occDayOfMonth;
      }
      return resolvedDays.contains(occDayOfMonth);
    }

    // BYDAY: positional weekday (nth X / last X).
    Matcher bd = Pattern.compile("BYDAY=([+\\-0-9A-Z,]+)").matcher(rr);
    if (bd.find()) {
      for (String raw : bd.group(1).split(",")) {
        // Splits a token into an optional signed ordinal and a weekday code: "2TU" gives "2" and
        // "TU", "-1FR" gives "-1" and "FR", "MO" gives an empty ordinal; tokens of any other shape
        // are skipped.
        Matcher pos = Pattern.compile("^([+-]?\\d*)([A-Z]{2})$").matcher(raw.trim());
        if (!pos.find()) continue;
        String dayCode = pos.group(2);
        // Only tokens naming the occurrence's own weekday can match.
        if (!dayMap[occDayOfWeek].equals(dayCode)) continue;
        String prefix = pos.group(1);
        // An empty ordinal means every such weekday; Integer.parseInt accepts a leading plus, so
        // "+2" is 2.
        int n = prefix.isEmpty() ? 0 : Integer.parseInt(prefix);
        if (n == 0) return true; // every matching weekday
        if (n > 0) {
          // nth instance — which occurrence of this weekday is today?
          int occurrenceIndex = (int) Math.ceil(occDayOfMonth / 7.0);
          if (occurrenceIndex == n) return true;
        } else {
          // negative n: -1 = last instance, -2 = second-to-last, etc.
          int daysFromEndPlusOne = daysInMonth - occDayOfMonth + 1;
          // Example in a 31-day month: day 25 gives 31 - 25 + 1 = 7, so index 1 (last); day 24
          // gives 8, so index 2 (second to last).
          int occurrenceIndexFromEnd = (int) Math.ceil(daysFromEndPlusOne / 7.0);
          if (occurrenceIndexFromEnd == -n) return true;
        }
      }
      // A BYDAY list was present but no token named this weekday at the right position.
      return false;
    }

    // No day selector: default to the start day-of-month.
    return occDayOfMonth == anchor.get(Calendar.DAY_OF_MONTH);
  }

  /** Parse {@code DTSTART:YYYYMMDD} out of the RRULE block. Returns the
   *  epoch ms of local midnight on that date, or {@code fallbackMs}
   *  converted by {@link #toLocalDateMillis} when there is no DTSTART. */
  private static long dtStartOrDefault(String rr, long fallbackMs) {
    // Without a rule or a DTSTART, the anchor is the item start with its UTC wall-clock fields
    // read as local time.
    if (rr == null) return toLocalDateMillis(fallbackMs);
    // Parameters before the colon are allowed, and only the first eight digits (the date) are
    // taken; any time after them is ignored.
    Matcher m = Pattern.compile("DTSTART[^:]*:(\\d{8})").matcher(rr);
    if (!m.find()) return toLocalDateMillis(fallbackMs);
    String ymd = m.group(1);
    Calendar cal = Calendar.getInstance();
    // Clearing zeroes hour, minute, second and millisecond, so the result is local midnight of
    // that date.
    cal.clear();
    // Calendar months are 0-based, hence the -1 on the middle two digits.
    cal.set(Integer.parseInt(ymd.substring(0, 4)),
            Integer.parseInt(ymd.substring(4, 6)) - 1,
            Integer.parseInt(ymd.substring(6, 8)));
    return cal.getTimeInMillis();
  }

  /** Pick the schedule item active at {@code now}. Items with a playback
   *  mode are overlays and never pick the bed. A one-off item (no rrule, or
   *  marked {@code single}) whose range contains now wins at once; otherwise
   *  the first recurring item that matches now, or null. */
  static FeatureRest.ScheduleItemEmbed activeScheduleItem(
      List<FeatureRest.ScheduleItemEmbed> items, long now) {
    // Holds the first matching recurring item, which is returned only after the whole list is
    // scanned; an active one-off later in the list returns at once and so overrides it.
    FeatureRest.ScheduleItemEmbed recurring = null;
    for (FeatureRest.ScheduleItemEmbed item : items) {
      if (item == null) continue;
      String pmode = item.playbackMode;
      // Items with a playbackMode are overlays armed by armScheduledOverlays; they never pick the
      // bed.
      if (pmode != null && !pmode.isEmpty()) continue;
      // Dates inside range are preferred over the item's own startDate and endDate.
      long s = DateUtil.parseIsoDate(item.range != null
          ? item.range.startDate : item.startDate);
      long e = DateUtil.parseIsoDate(item.range != null
          ? item.range.endDate : item.endDate);
      boolean markedSingle = Boolean.TRUE.equals(item.single);
      // The single flag overrides any rrule, so such an item is judged by its date range alone.
      boolean isRecurring = !markedSingle
          && item.repeatObject != null
          && item.repeatObject.rrule != null
          && !item.repeatObject.rrule.isEmpty();
      // Once a recurring match is stored, later recurring items are skipped without evaluation.
      if (isRecurring) {
        // First matching recurrence wins.
        if (recurring == null
            && matchesRecurrence(item.repeatObject.rrule, s, e, now)) {
          recurring = item;
        }
        continue;
      }
      // One-off items need both dates to parse to positive values; otherwise they are ignored.
      if (s > 0 && e > 0) {
        // Both ends are converted from UTC wall-clock fields to the same local clock time; the
        // start is inclusive and the end exclusive.
        long localStart = toLocalDateMillis(s);
        long localEnd = toLocalDateMillis(e);
        if (localStart <= now && now < localEnd) {
          return item;
        }
      }
    }
    return recurring;
  }

  /** Reinterpret the UTC wall-clock fields (date, hour, minute, second) of
   *  {@code itemMs} as local wall-clock time and return that instant. */
  private static long toLocalDateMillis(long itemMs) {
    // Example: a value whose UTC fields read 09:30:00 becomes 09:30:00 on the device's local
    // clock, which is 07:30 UTC in a UTC+2 zone. Milliseconds are dropped because clear() zeroes
    // them.
    Calendar itemCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    itemCal.setTimeInMillis(itemMs);
    Calendar localCal = Calendar.getInstance();
    localCal.clear();
    localCal.set(Calendar.YEAR, itemCal.get(Calendar.YEAR));
    localCal.set(Calendar.MONTH, itemCal.get(Calendar.MONTH));
    localCal.set(Calendar.DAY_OF_MONTH, itemCal.get(Calendar.DAY_OF_MONTH));
    localCal.set(Calendar.HOUR_OF_DAY, itemCal.get(Calendar.HOUR_OF_DAY));
    localCal.set(Calendar.MINUTE, itemCal.get(Calendar.MINUTE));
    localCal.set(Calendar.SECOND, itemCal.get(Calendar.SECOND));
    return localCal.getTimeInMillis();
  }

  /** Copy the tracks of a list; with shuffle on and more than three tracks,
   *  reorder them spreading albums and artists. */
  static List<BackgroundMusicAsset.Item> copyTracks(
      boolean shuffle, List<BackgroundMusicAsset.Item> tracks) {
    // A null list gives an empty mutable list; otherwise a new list is made so reordering leaves
    // the caller's list untouched.
    if (tracks == null) return new ArrayList<>();
    List<BackgroundMusicAsset.Item> shuffledTracks = new ArrayList<>(tracks);
    // Lists of three tracks or fewer keep their order even with shuffle on; ListShuffler receives
    // album and artist key functions.
    if (shuffle && shuffledTracks.size() > 3) {
      ListShuffler.shuffleInto(shuffledTracks,
          o -> albumOf((BackgroundMusicAsset.Item) o), o -> artistOf((BackgroundMusicAsset.Item) o));
    }
    return shuffledTracks;
  }

  private static String albumOf(BackgroundMusicAsset.Item t) {
    // A track without meta yields a null album key.
    return t.meta != null ? t.meta.album : null;
  }

  private static String artistOf(BackgroundMusicAsset.Item t) {
    // A track without meta yields a null artist key.
    return t.meta != null ? t.meta.artist : null;
  }

  /** Epoch millis of the next occurrence of a schedule item within the next
   *  24 hours, or 0. */
  static long firstFireTime(FeatureRest.ScheduleItemEmbed item, long nowMs) {
    // An unparseable or missing start yields 0, which armScheduledOverlays treats as "do not arm".
    long itemStartMs = DateUtil.parseIsoDate(item.range != null ? item.range.startDate : item.startDate);
    if (itemStartMs <= 0) return 0;
    // A missing repeat object or rrule becomes an empty rule, which takes the one-off path below.
    String rr = item.repeatObject != null ? item.repeatObject.rrule : "";
    if (rr == null) rr = "";
    // A COUNT=1 rule is a one-off and uses its date.
    boolean isCountOne = Pattern.compile("COUNT=1(;|\\s|$)").matcher(rr).find();
    // One-off (within the 24h horizon); recurring below.
    if (Boolean.TRUE.equals(item.single) || rr.isEmpty() || isCountOne) {
      // One-offs use parseIsoInstant, the exact instant, rather than the wall-clock day mapping
      // used for recurrences. Example: a start one hour ahead is returned; one minute past or 25
      // hours ahead gives 0.
      long sMs = DateUtil.parseIsoInstant(item.range != null ? item.range.startDate : item.startDate);
      return (sMs > nowMs && sMs <= nowMs + 86_400_000L) ? sMs : 0;
    }
    Matcher fr = Pattern.compile("FREQ=([A-Z]+)").matcher(rr);
    if (!fr.find()) return 0;
    String freq = fr.group(1);
    // Only DAILY and WEEKLY items are ever armed; MONTHLY and other frequencies return 0.
    if (!"DAILY".equals(freq) && !"WEEKLY".equals(freq)) return 0;
    String[] dayMap = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    // Walks days forward, placing the item's time of day on each local date. Example: item at
    // 08:00, now 10:00. Day 0 (08:00 today) is past and skipped; day 1 is 22 h ahead, so DAILY
    // returns it, while WEEKLY on a non-listed day moves to day 2, which is beyond 24 h and
    // returns 0.
    for (int d = 0; d < 8; d++) {
      long occStart = atUtcTimeOfDay(itemStartMs, nowMs + d * 86_400_000L);
      if (occStart <= nowMs) continue;
      if (occStart > nowMs + 86_400_000L) return 0;
      if ("DAILY".equals(freq)) return occStart;
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(occStart);
      String today = dayMap[c.get(Calendar.DAY_OF_WEEK) - 1];
      // Weekday selection mirrors matchesRecurrence: an explicit BYDAY list, or else the UTC
      // weekday of the item start.
      Matcher bd = Pattern.compile("BYDAY=([A-Z,]+)").matcher(rr);
      List<String> dayList;
      if (bd.find()) {
        dayList = Arrays.asList(bd.group(1).split(","));
      } else {
        Calendar itemCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        itemCal.setTimeInMillis(itemStartMs);
        dayList = Collections.singletonList(dayMap[itemCal.get(Calendar.DAY_OF_WEEK) - 1]);
      }
      if (dayList.contains(today)) return occStart;
    }
    // Reached only if all eight candidates were in the past.
    return 0;
  }

  // The local day of refMs, at the UTC time of day of itemStartMs.
  private static long atUtcTimeOfDay(long itemStartMs, long refMs) {
    // The UTC hour, minute, second and millisecond of itemStartMs are copied onto the local date
    // of refMs. Example: a start whose UTC fields read 14:45 and any refMs on local day D give D
    // at 14:45 local time.
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    utc.setTimeInMillis(itemStartMs);
    Calendar loc = Calendar.getInstance();
    loc.setTimeInMillis(refMs);
    loc.set(Calendar.HOUR_OF_DAY, utc.get(Calendar.HOUR_OF_DAY));
    loc.set(Calendar.MINUTE, utc.get(Calendar.MINUTE));
    loc.set(Calendar.SECOND, utc.get(Calendar.SECOND));
    loc.set(Calendar.MILLISECOND, utc.get(Calendar.MILLISECOND));
    return loc.getTimeInMillis();
  }

  private final DeviceStore deviceStore;
  private final Context context;
  /**
   * App-wide file cache; hasUncachedSong looks up track cache keys here.
   */
  private final CacheManager fileCache;
  /**
   * Receives onCampaignFire as its callback and is told about track boundaries and whether the bed
   * is playing alone.
   */
  private final CampaignRunner campaignRunner;
  /**
   * Overlay state machine; it drives the bed and the queue through the OverlayHost callbacks at
   * the end of this class.
   */
  private final BgMusicController bgMusicController;
  /**
   * The running bed player, replaced by startPlayer and released by stopBed or switchBedPlayer;
   * null while no bed plays.
   */
  private BackgroundMusicPlayer player;
  /**
   * Null in schedule gaps and in overlay-only mode; async results compare their asset id with it
   * to drop stale work.
   */
  private BackgroundMusicDevice currentStation;
  /**
   * Track list loaded for currentStation; compared against new versions in onAssetChanged and
   * onPlaylistRefreshed.
   */
  private BackgroundMusicAsset asset;
  /**
   * Latest built playlist, possibly partial; its id is the build's start time, which appendTrack
   * and retryIncompleteTracks rely on.
   */
  private BackgroundMusicPlaylist currentPlaylist;
  /** Playlist that arrived while an overlay was playing; started once it ends. */
  private BackgroundMusicPlaylist deferredPlaylist;
  /** Ordered copy of the station's tracks, reused when an incomplete playlist is rebuilt. */
  private List<BackgroundMusicAsset.Item> tracks;
  /** The next built playlist comes from a settings or track update. */
  private boolean tracksChanged;
  /** A station/playlist update arrived mid-song; switch to it at the next track boundary. */
  private boolean pendingSwitch;
  /** {@code assetId} of the bed loaded into {@link #player}, or {@code null}
   *  when no bed player is running. */
  private String playingAssetId;
  /**
   * The in-flight playlist build; disposing it stops buildTracks at its next isDisposed check.
   */
  private Disposable loadSubscription;
  /**
   * Hourly v2 playlist refresh started by startRefresh.
   */
  private Disposable refreshSubscription;
  /**
   * Holds one-shot requests made through subscribeTracked; resetPlayback clears and disposes them
   * all.
   */
  private final CompositeDisposable subscriptions = new CompositeDisposable();

  /**
   * Feature block from the last bindDevice; supplies the enabled flag, flashAsset, campaign id and
   * lastUpdateDate.
   */
  private FeatureRest.OptiSoundV2 optiSound;
  private ToggleListener listener;
  private VideoSilenceSource silenceSource;

  // Queue poll state.
  private Disposable queuePollSubscription;
  /**
   * Replaced wholesale by onQueueResponse, which runs off the main thread, so readers copy the
   * reference into a local before using it.
   */
  private volatile List<FeatureRest.AssetQueueItemRest> queue = new ArrayList<>();
  /** Track index the next bed player starts at. -1 = play from the top. */
  private int resumePosition = -1;
  /**
   * "<assetId>_<queuedAt>" of the last flash played or deliberately skipped; handleFlash ignores a
   * signal with the same key.
   */
  private String lastFlashKey;
  /**
   * Keys of queue items already handed to an overlay, capped at 200 by rememberPlayedId, so a
   * server item whose pop never landed is not played twice.
   */
  private final List<String> playedQueueIds = new ArrayList<>();
  /**
   * Key of the item most recently popped by popQueue; requeueInterrupted compares against it to
   * know whether to wait for lastQueueSource.
   */
  private String lastQueueId;
  /** Completes when the server pop of {@link #lastQueueId} is done; a re-queue
   *  of that item waits for it. */
  private Completable lastQueueSource = Completable.complete();
  /** Self-queue requests sent but not yet answered. */
  private int pendingSends;
  /** True while an overlay is on screen; reported to {@link #listener}. */
  private volatile boolean overlayActive = false;
  /** The bed is silenced for a video station (set via {@link #setVideoSilenced}). */
  private boolean videoSilenced;
  /**
   * Posts work to the main thread so queue and schedule callbacks mutate state there.
   */
  private Executor executor = ThreadUtil::runOnMain;
  /**
   * Created for the first v2 station and released only in resetPlayback.
   */
  private OptiSoundAnalyticsService analytics;
  /**
   * The device bound in schedule mode; its settings form the station for each active item.
   */
  private BackgroundMusicDevice schedule;
  /**
   * Items fetched for schedule; null until the first successful fetch.
   */
  private List<FeatureRest.ScheduleItemEmbed> scheduleItems;
  private Disposable scheduleSubscription;
  /**
   * Id of the schedule item currently playing, so each 30 s tick can tell a continuing item from a
   * switch.
   */
  private String activeScheduleItemId;
  /**
   * Campaign id and lastUpdateDate last fetched; refreshCampaign re-fetches only when either
   * changes.
   */
  private String campaignId;
  private String campaignUpdateDate;
  private Disposable campaignSubscription;

  // Scheduled overlays armed locally, keyed by "<id>_<fireAt>".
  private final Map<String, Disposable> armedTimers = new HashMap<>();
  /**
   * Insertion-ordered keys of fired scheduled overlays, capped at 500 oldest-first, so a re-armed
   * occurrence never fires twice.
   */
  private final LinkedHashSet<String> firedKeys = new LinkedHashSet<>();

  public BackgroundMusicController(Context context, DeviceStore deviceStore) {
    this.context = context;
    this.deviceStore = deviceStore;
    // Taken from the application instance, so this controller shares the cache with the rest of
    // the app.
    fileCache = App.getInstance().cacheManager;
    campaignRunner = new CampaignRunner(context, schedulers, this::onCampaignFire);
    bgMusicController = new BgMusicController(new OverlayHost(), new HandlerScheduler());
  }

  private void startBed(BackgroundMusicPlaylist m) {
    // A fresh start uses no fade-in; fades are passed only by the overlay host and bed switches.
    startPlayer(m, 0L);
  }

  private BackgroundMusicAsset findCachedAsset(String assetId) {
    // Only the single asset kept by the store is checked, and it is returned only if its id
    // matches; assetId must be non-null.
    BackgroundMusicAsset cached = deviceStore.getCachedAsset();
    return (cached != null && assetId.equals(cached.assetId)) ? cached : null;
  }

  private void cancelRefresh() {
    if (refreshSubscription != null) {
      refreshSubscription.dispose();
      refreshSubscription = null;
    }
  }

  private void clearSchedule() {
    // Also disarms pending scheduled overlays; firedKeys is kept so occurrences that already fired
    // stay suppressed.
    if (scheduleSubscription != null) {
      scheduleSubscription.dispose();
      scheduleSubscription = null;
    }
    schedule = null;
    scheduleItems = null;
    activeScheduleItemId = null;
    clearArmedTimers();
  }

  private void switchBedPlayer(long fadeInMs) {
    // Nothing to switch without a player and a playlist to switch to.
    BackgroundMusicPlayer prev = player;
    if (prev == null || currentPlaylist == null) return;
    Log.i(TAG, pendingSwitch ? "Switching to the updated station settings/tracks at the track boundary"
        : "Crossfade " + (getCrossfadeMs() > 0 ? "on" : "off") + " — switching bed player at the track boundary");
    BackgroundMusicPlaylist.Item t = prev.getCurrentItem();
    // Finds the playing track in currentPlaylist, which may be a newly built playlist, first by
    // identity and then by track id.
    int idx = indexOfTrack(currentPlaylist, t);
    // Track not found in the new playlist → carry the outgoing player's index.
    resumePosition = (idx < 0 && !pendingSwitch) ? prev.getTrackIndex() : idx;
    pendingSwitch = false;
    // The old player is released and nulled before startPlayer, whose stopBed would otherwise
    // release the same player a second time.
    prev.release();
    player = null;
    startPlayer(currentPlaylist, fadeInMs);
  }

  private boolean hasUncachedSong(List<BackgroundMusicAsset.Item> items, int from) {
    // Scans from index from onward, skipping empty paths; returns at the first track whose cache
    // key has no cached file. Example: [a cached, b uncached] from 0 gives true.
    for (int i = from, n = items.size(); i < n; i++) {
      String path = items.get(i).path;
      if (TextUtils.isEmpty(path)) continue;
      String key = PathUtil.cacheKey(path);
      if (fileCache.get(key) == null) return true;
    }
    return false;
  }

  @Override
  protected void onAssetLoaded(Object assetData) {
    // The base class hands over an untyped object; it is always treated as a BackgroundMusicAsset.
    onAssetChanged((BackgroundMusicAsset) assetData);
  }

  protected void onAssetChanged(BackgroundMusicAsset a) {
    // Assets for another station, or arriving while no station is set, are ignored.
    if (currentStation == null || !currentStation.assetId.equals(a.assetId)) return;
    // Reload when there is no asset yet, the id differs or lastUpdated changed; TextUtils.equals
    // treats two nulls as equal.
    boolean tracksDirty = asset == null
        || !asset.assetId.equals(a.assetId)
        || !TextUtils.equals(asset.lastUpdated, a.lastUpdated);
    // For v2 stations, also reload when the song count changed.
    if (!tracksDirty && currentStation.isV2 && asset != null && a.songs != null) {
      int oldCount = asset.songs != null ? asset.songs.size() : 0;
      if (oldCount != a.songs.size()) tracksDirty = true;
    }
    // An unchanged asset keeps the current asset, playlist and player untouched.
    if (tracksDirty) {
      asset = a;
      loadTracks(currentStation, a);
    }
  }

  private void loadTracks(BackgroundMusicDevice station, BackgroundMusicAsset a) {
    // Only one build may emit; disposing the previous one stops its downloads at the next
    // isDisposed check.
    if (loadSubscription != null) loadSubscription.dispose();
    // Stations with shuffle on get the spread reorder; others keep server order.
    tracks = copyTracks(station.shuffle, a.songs);
    // The current time becomes the playlist id, and progressive mode lets a first partial playlist
    // play before all downloads finish.
    loadSubscription = buildPlaylist(station, a, tracks, System.currentTimeMillis(), true)
        .subscribeOn(schedulers.io())
        .observeOn(schedulers.main())
        .subscribe(m -> applyPlaylist(a, (BackgroundMusicPlaylist) m));
  }

  /** Rebuild an incomplete playlist with the same start time. */
  private void retryIncompleteTracks() {
    if (currentStation != null && asset != null && currentPlaylist != null && tracks != null) {
      Disposable sub = loadSubscription;
      // A build already running will deliver its own playlist, so no second one is started.
      if (sub != null && !sub.isDisposed()) return;
      BackgroundMusicAsset a = asset;
      // Reusing currentPlaylist.id keeps the playlist identity, so appendTrack and differsFrom
      // compare against the same build; non-progressive means only the finished playlist is
      // applied.
      loadSubscription = buildPlaylist(currentStation, a, tracks, currentPlaylist.id, false)
          .subscribeOn(schedulers.io())
          .observeOn(schedulers.main())
          .subscribe(m -> applyPlaylist(a, (BackgroundMusicPlaylist) m));
    }
  }

  static boolean songsDiffer(BackgroundMusicAsset a, BackgroundMusicAsset b) {
    // A null song list on either side, or a different count, counts as changed.
    if (a.songs == null || b.songs == null || a.songs.size() != b.songs.size()) return true;
    List<String> ids = new ArrayList<>(a.songs.size());
    // Compares sorted path lists, so order does not matter: [x, y] equals [y, x], but [x, x]
    // differs from [x, y]. A null path counts as an empty string.
    for (BackgroundMusicAsset.Item t : a.songs) ids.add(t.path != null ? t.path : "");
    List<String> other = new ArrayList<>(b.songs.size());
    for (BackgroundMusicAsset.Item t : b.songs) other.add(t.path != null ? t.path : "");
    Collections.sort(ids);
    Collections.sort(other);
    return !ids.equals(other);
  }

  static long itemDurationSeconds(BackgroundMusicAsset.Item item) {
    // The length is cast to long, truncating 200.9 to 200 seconds; missing or non-positive lengths
    // give 0.
    if (item.metadata != null && item.metadata.length > 0)
      return (long) item.metadata.length;
    return 0;
  }

  private Single buildPlaylist(BackgroundMusicDevice station, BackgroundMusicAsset asset,
      List<BackgroundMusicAsset.Item> ordered, long startMs, boolean progressive) {
    // The build runs only when subscribed, on the io scheduler chosen by the caller, and reports
    // its result through the emitter.
    return Single.create(s -> buildTracks(ordered, station, progressive, startMs, asset, s));
  }

  /** Download (with up to three attempts) one track. */
  private DownloadResult downloadTrack(String path, SingleEmitter emitter, String source) {
    // Up to three attempts: direct URLs use UrlDownload, other paths TrackDownload with the cache
    // and the track's source. The loop stops early when the build is disposed or the result says
    // no retry, and the last result is returned.
    int attempts = 0;
    DownloadResult result;
    do {
      attempts++;
      result = (UrlUtil.isDirect(path)
          ? new UrlDownload.Builder(path, emitter).build()
          : new TrackDownload.Builder(path, emitter).useCache(true).source(source).build()).execute();
    } while (!emitter.isDisposed() && result.shouldRetry() && attempts < 3);
    return result;
  }

  /** Build the playlist tracks, downloading where possible. When
   *  {@code progressive}, a first partial playlist is handed out after three
   *  tracks and later tracks are appended as they are ready. */
  private void buildTracks(List<BackgroundMusicAsset.Item> ordered, BackgroundMusicDevice station,
      boolean progressive, long startMs, BackgroundMusicAsset asset, SingleEmitter emitter) {
    List<BackgroundMusicPlaylist.Item> items = new ArrayList<>();
    long total = 0L;
    boolean hadError = false;
    // Computed at most once, when the third track is added, and reused for every later track.
    Boolean moreUncached = null;
    for (int i = 0, size = ordered.size(); i < size && !emitter.isDisposed(); i++) {
      BackgroundMusicAsset.Item item = ordered.get(i);
      String path = item.path;
      // Tracks without a path are left out of the playlist entirely.
      if (TextUtils.isEmpty(path)) continue;
      String source = item.meta != null ? item.meta.source : null;
      long duration = 0L;
      BackgroundMusicPlaylist.Item track = null;
      // A download is tried only when streaming is off and the track has a positive length;
      // otherwise the track is streamed.
      if (!station.enableStream && item.metadata != null && item.metadata.length > 0.0) {
        DownloadResult result = downloadTrack(path, emitter, source);
        // Records whether any download failed; the flag is passed to the final playlist's
        // constructor.
        if (!hadError && result.hasError()) hadError = true;
        File file = result.file;
        if (file != null) {
          // Time-synced stations measure the real file duration (0 if unreadable); others use the
          // metadata length, e.g. 183.0 s becomes 183000 ms.
          duration = station.syncPlay ? fileDurationMs(file) : itemDurationSeconds(item) * 1000L;
          track = new BackgroundMusicPlaylist.FileItem(duration, result.file);
        }
      }
      // A failed or skipped download falls back to streaming with the metadata duration: direct
      // URLs as plain items, others as signed items carrying the source.
      if (track == null) {
        duration = itemDurationSeconds(item) * 1000L;
        if (UrlUtil.isDirect(path)) {
          track = new BackgroundMusicPlaylist.PlainUrlItem(duration, path);
        } else {
          track = new BackgroundMusicPlaylist.SignedUrlItem(duration, path, source);
        }
      }
      OptiSoundV2Playlist.AssetMeta meta = item.meta;
      if (meta != null) {
        track.artist = meta.artist;
        track.album = meta.album;
        // The track signature is the meta source, the same value passed to signed URL items.
        track.signature = meta.source;
        track.title = meta.title;
        track.massiveMusicTrackId = meta.massiveMusicTrackId;
        track.massiveMusicReleaseId = meta.massiveMusicReleaseId;
      }
      track.id = item.trackAssetId;
      // Without a title from meta, the file name is shown.
      if (TextUtils.isEmpty(track.title)) {
        track.title = item.filename;
      }
      // Tracks with unknown duration add 0 to the total.
      total += duration;
      items.add(track);
      int count = items.size();
      // Example: 10 tracks with tracks 5 to 10 uncached. At the third track
      // hasUncachedSong(ordered, 3) is true, so a 3-track playlist is applied on the main thread
      // and each later track is appended, except on time-synced stations. If everything left is
      // cached, nothing is handed out early.
      if (progressive && count >= 3 && !emitter.isDisposed()) {
        if (moreUncached == null) {
          moreUncached = hasUncachedSong(ordered, i + 1);
        }
        if (moreUncached) {
          if (count == 3) {
            BackgroundMusicPlaylist partial = new BackgroundMusicPlaylist(station, startMs, items, total);
            ThreadUtil.runOnMain(() -> applyPlaylist(asset, partial));
          } else if (!station.syncPlay) {
            BackgroundMusicPlaylist.Item added = track;
            ThreadUtil.runOnMain(() -> appendTrack(asset, startMs, added));
          }
        }
      }
    }
    // The finished playlist is emitted unless disposed, even with no items, in which case
    // startPlayer starts nothing.
    if (!emitter.isDisposed()) {
      emitter.onSuccess(new BackgroundMusicPlaylist(station, startMs, items, total, hadError));
    }
  }

  private long fileDurationMs(File file) {
    // Any failure, including a missing duration that parseLong rejects, gives 0; the retriever is
    // released in every case.
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(context, Uri.fromFile(file));
        return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      } finally {
        retriever.release();
      }
    } catch (Exception e) {
      return 0L;
    }
  }

  private void applyPlaylist(BackgroundMusicAsset a, BackgroundMusicPlaylist playlist) {
    BackgroundMusicDevice station = currentStation;
    // Results built for a station that is no longer current are dropped.
    if (station == null || !station.assetId.equals(a.assetId)) return;
    BackgroundMusicPlaylist previous = currentPlaylist;
    // The change flag is consumed by this apply, whichever branch follows.
    boolean changed = tracksChanged;
    tracksChanged = false;
    // An equivalent playlist keeps the running one and only refreshes its failure flag, so the
    // player is not restarted.
    if (previous != null && !previous.differsFrom(playlist)) {
      currentPlaylist.hasDownloadFailed = playlist.hasDownloadFailed;
      return;
    }
    currentPlaylist = playlist;
    // A settings or track update while this station's bed is playing waits for the next track
    // boundary, where onTrackEnd or switchBedIfNeeded performs the switch.
    if (changed && player != null && TextUtils.equals(playingAssetId, a.assetId)) {
      pendingSwitch = true;
      Log.i(TAG, "Station settings or tracks updated — applies from the next song");
      return;
    }
    // Silencing is turned on before the bed starts when the silence source reports it and the
    // station has no music priority.
    if (shouldSilenceVideo() && !videoSilenced) {
      videoSilenced = true;
      bgMusicController.setSilenced(true);
    }
    // While an overlay holds the bed, the playlist waits in deferredPlaylist until
    // OverlayHost.startWaitingMusic starts it.
    if (bgMusicController.isHoldingBed()) {
      Log.i(TAG, "New music deferred until the "
          + (bgMusicController.isQueueHeld() ? "message chain" : "video") + " ends");
      deferredPlaylist = playlist;
      return;
    }
    deferredPlaylist = null;
    startBed(playlist);
  }

  private void appendTrack(BackgroundMusicAsset a, long startMs, BackgroundMusicPlaylist.Item track) {
    BackgroundMusicDevice station = currentStation;
    // Appends only to the playlist of the same station and build (playlist id equals the build's
    // start time); late tracks from a superseded build are dropped.
    if (station != null && station.assetId.equals(a.assetId)) {
      BackgroundMusicPlaylist playlist = currentPlaylist;
      if (playlist != null && playlist.id == startMs) {
        playlist.addItem(track);
        BackgroundMusicPlayer p = player;
        // During a pending switch the new player will be built from the playlist, so the old
        // player is not extended.
        if (p != null && !pendingSwitch) {
          p.addTrack(track);
        }
      }
    }
  }

  private void startPlayer(BackgroundMusicPlaylist playlist, long fadeInMs) {
    BackgroundMusicDevice station = currentStation;
    // Time-synced (syncPlay) stations get a TimeSyncedPlayer when the playlist has a positive
    // total duration.
    boolean videoMode = station != null && station.syncPlay;
    // Starting a player supersedes any playlist waiting behind an overlay.
    deferredPlaylist = null;
    stopBed();
    // The old bed is stopped even when the new playlist is empty, leaving no player.
    if (!playlist.hasItems()) return;
    if (videoMode && playlist.totalDuration > 0L) {
      player = new TimeSyncedPlayer(context, playlist);
    } else if (isCrossfadeEligible(playlist)) {
      // The crossfade player is given isIdle, so it only fades while no overlay, queue item, send
      // or campaign is pending.
      CrossfadePlayer crossfadePlayer = new CrossfadePlayer(context, playlist, getCrossfadeMs());
      crossfadePlayer.setReadyCheck(this::isIdle);
      player = crossfadePlayer;
    } else {
      player = new BgMusicPlayer(context, playlist);
    }
    BackgroundMusicDevice current = currentStation;
    playingAssetId = current != null ? current.assetId : null;
    OptiSoundAnalyticsService service = analytics;
    // Analytics is wired only for v2 playlists when a service exists.
    if (service != null && playlist.isV2) {
      if (current != null) {
        service.setDevice(current);
      }
      player.setAnalytics(analytics);
      if (asset != null) {
        analytics.setPlaylistName(asset.playlistName);
      }
    }
    // The resume index set by switchBedPlayer is used once and reset to -1, so later starts begin
    // at the top.
    player.setCurrentIndex(resumePosition);
    resumePosition = -1;
    player.setStartFadeIn(fadeInMs);
    player.setListener(this::onTrackEnd);
    player.start();
    // Tells the campaign runner that a bed is now playing, or not if an overlay holds it.
    syncOverlayLock();
  }

  private boolean onTrackEnd() {
    // The campaign runner is told of every boundary before anything else decides what plays next.
    campaignRunner.onTrackBoundary();
    // True means this controller took over the boundary; false lets the player continue to its
    // next track.
    if (bgMusicController.onSongEnded()) {
      return true;
    }
    // A bed switch is not started while a crossfade is in progress; it is posted to the main
    // thread instead of run inside the player callback.
    if (!isPlayingCrossfade() && needsBedSwitch()) {
      postBedSwitch();
      return true;
    }
    return false;
  }

  private void postBedSwitch() {
    BackgroundMusicPlayer p = player;
    // The player is captured so advanceBed can tell whether it was replaced before the posted run.
    ThreadUtil.runOnMain(() -> advanceBed(p));
  }

  private void advanceBed(BackgroundMusicPlayer p) {
    // Does nothing if the player changed meanwhile or an overlay now holds the bed.
    if (player == p && !bgMusicController.isHoldingBed()) {
      // If the switch is no longer needed, the same player simply moves to its next track.
      if (!needsBedSwitch()) {
        p.skipToNext(0L);
        return;
      }
      switchBedPlayer(0L);
    }
  }

  /** The running bed player must be replaced: a pending update, or the
   *  crossfade setting no longer fits the player type. */
  private boolean needsBedSwitch() {
    BackgroundMusicPlayer p = player;
    // Time-synced players are never switched at track boundaries.
    if (p == null || p instanceof TimeSyncedPlayer) return false;
    BackgroundMusicDevice station = currentStation;
    BackgroundMusicAsset a = asset;
    if (currentPlaylist == null || station == null || a == null) return false;
    String stationAssetId = station.assetId;
    // Example: crossfade turned on while a plain player plays a playlist of two or more tracks
    // gives true; a crossfade player whose playlist has fewer than two tracks also gives true.
    return stationAssetId != null && stationAssetId.equals(a.assetId)
        && (pendingSwitch || (p instanceof CrossfadePlayer) != isCrossfadeEligible(currentPlaylist));
  }

  private void stopBed() {
    BackgroundMusicPlayer p = player;
    if (p != null) {
      p.release();
      player = null;
    }
    // Cleared and re-synced even when no player existed, so the campaign runner sees the bed as
    // stopped.
    playingAssetId = null;
    syncOverlayLock();
  }

  private boolean isIdle() {
    List<FeatureRest.AssetQueueItemRest> q = queue;
    // Idle means no pending switch, overlay, video silencing, queued items, unanswered self-queue
    // sends or busy campaign; a null queue counts as empty.
    return !pendingSwitch && !bgMusicController.isHoldingBed() && !overlayActive && !videoSilenced
        && (q == null || q.isEmpty()) && pendingSends == 0 && !campaignRunner.isBusy();
  }

  private boolean isCrossfadeEligible(BackgroundMusicPlaylist m) {
    // Crossfade needs a crossfade time and at least two tracks.
    return getCrossfadeMs() > 0 && m != null && m.items.size() >= 2;
  }

  private long getCrossfadeMs() {
    BackgroundMusicDevice station = currentStation;
    // Without a station the crossfade time is 0, which disables crossfading.
    return station != null ? station.getCrossFadeDuration() : 0L;
  }

  private void applyCrossfade() {
    BackgroundMusicPlayer p = player;
    // Only a running crossfade player takes the new time directly; a player type change waits for
    // needsBedSwitch at a track boundary.
    if (p instanceof CrossfadePlayer) {
      p.setCrossfadeMs(getCrossfadeMs());
    }
  }

  private boolean isPlayingCrossfade() {
    BackgroundMusicPlayer p = player;
    return p instanceof CrossfadePlayer && ((CrossfadePlayer) p).isFading();
  }

  private static int indexOfTrack(BackgroundMusicPlaylist m, BackgroundMusicPlaylist.Item t) {
    // Identity is tried first; the id fallback covers playlists rebuilt with new item instances.
    if (t == null) return -1;
    int i = m.items.indexOf(t);
    // Fallback to the track asset id in case the item instances were rebuilt.
    if (i < 0 && t.id != null) {
      for (int k = 0; k < m.items.size(); k++)
        if (t.id.equals(((BackgroundMusicPlaylist.Item) m.items.get(k)).id)) return k;
      // A track with an id that is absent from the playlist gives -1 here.
      return -1;
    }
    return i;
  }

  private void onPriorityChanged() {
    // Recomputes silencing and acts only if the result differs from the current state.
    boolean silence = shouldSilenceVideo();
    BackgroundMusicDevice station = currentStation;
    Log.i(TAG, "Priority Audio changed — "
        + (station != null && station.priorityBackgroundMusic ? "music" : "playlist video")
        + " priority, video silencing=" + silence);
    if (silence != videoSilenced) {
      setVideoSilenced(silence);
    }
  }

  private boolean shouldSilenceVideo() {
    BackgroundMusicDevice station = currentStation;
    // With music priority the bed is never silenced for video.
    if (station != null && station.priorityBackgroundMusic) return false;
    VideoSilenceSource source = silenceSource;
    // No silence source means no silencing.
    return source != null && source.isSilenced();
  }

  public void setVideoSilenced(boolean silenced) {
    this.videoSilenced = silenced;
    bgMusicController.setSilenced(silenced);
    // After unsilencing with no overlay holding the bed, the current playlist restarts only if no
    // player exists and nothing is deferred; a deferred playlist is left for the overlay host.
    if (!silenced && !bgMusicController.isHoldingBed()) {
      BackgroundMusicPlaylist playlist = currentPlaylist;
      if (playlist != null && player == null && deferredPlaylist == null) {
        startBed(playlist);
      }
    }
  }

  private boolean isBedCurrent() {
    BackgroundMusicDevice station = currentStation;
    // True when no bed plays or the playing bed belongs to the current station; it gates analytics
    // device updates so a player of the previous station is not relabelled.
    return player == null || station != null && TextUtils.equals(station.assetId, playingAssetId);
  }

  private void applyStation(BackgroundMusicDevice station) {
    BackgroundMusicDevice current = currentStation;
    String currentId = current != null ? current.assetId : null;
    // Same station again: only settings, priority or a retry can change.
    if (currentId != null && currentId.equals(station.assetId)) {
      // A retry is due when the last build had a failed download.
      boolean retry = asset != null && currentPlaylist != null && currentPlaylist.hasDownloadFailed;
      boolean sameSettings = station.matchesPlayback(currentStation);
      boolean priorityChanged = currentStation != null && currentStation.priorityBackgroundMusic != station.priorityBackgroundMusic;
      // The new station is stored before applyCrossfade and onPriorityChanged so they read its
      // values.
      currentStation = station;
      applyCrossfade();
      if (priorityChanged) {
        onPriorityChanged();
      }
      // Time-synced stations stop the bed at once and rebuild, rather than waiting for a track
      // boundary.
      if (station.syncPlay) {
        stopBed();
        if (asset != null) {
          loadTracks(station, asset);
        }
      } else if (!sameSettings) {
        // Marks the next built playlist as an update, so applyPlaylist switches the playing bed at
        // the next boundary instead of cutting it.
        tracksChanged = true;
        if (asset != null) {
          loadTracks(station, asset);
        }
      } else if (retry) {
        retryIncompleteTracks();
      }
    } else {
      // A different station discards any switch still pending for the old one.
      tracksChanged = false;
      pendingSwitch = false;
      currentStation = station;
      // Asset polling is tied to an asset id, so it is stopped here and restarted below for the
      // new station.
      if (isPolling()) {
        stopPolling();
      }
      if (station.syncPlay) {
        stopBed();
      }
      // Non-v2 stations start from the stored asset if its id matches; nothing is loaded here for
      // v2 stations or a cache miss.
      if (!station.isV2) {
        BackgroundMusicAsset cached = findCachedAsset(station.assetId);
        if (cached != null) {
          asset = cached;
          loadTracks(station, cached);
        }
      }
    }
    // Polling uses the device config's intervals and the station's asset id.
    if (!isPolling()) {
      DeviceConfig config = deviceStore.getDeviceConfig();
      startPolling(new BaseMusicService.PollConfig(config.backgroundMusicAppPollingInterval,
          config.backgroundMusicAppEnsurePollingInterval, station.assetId));
    }
    Log.i(TAG, "loadAndPlay: isV2=" + station.isV2 + " accountId=" + station.accountId
        + " stationId=" + station.stationId + " massiveMusicUserId=" + station.massiveMusicUserId
        + " analyticsService=" + (analytics != null ? "exists" : "null"));
    boolean v2 = station.isV2;
    // The service is created on the first v2 station and afterwards only relabelled, and only when
    // the bed belongs to this station.
    if (v2 && analytics == null) {
      Log.i(TAG, "Creating new OptiSoundAnalyticsService");
      analytics = new OptiSoundAnalyticsService(context, station);
    } else if (v2 && analytics != null && isBedCurrent()) {
      Log.i(TAG, "Updating analyticsService device");
      analytics.setDevice(station);
    }
    // v2 stations get the hourly playlist refresh; non-v2 stations leave any running refresh
    // untouched.
    if (station.isV2) {
      startRefresh();
    }
  }

  private Completable popServerQueue(String assetId, String queuedAt) {
    // Without both identifiers there is nothing to pop, and callers get an already-completed
    // result.
    if (TextUtils.isEmpty(assetId) || TextUtils.isEmpty(queuedAt)) return Completable.complete();
    DeviceRequest device = deviceStore.getDeviceRequest();
    if (device == null || TextUtils.isEmpty(device.UUID)) {
      Log.w(TAG, "Queue: server pop skipped — no device UUID");
      return Completable.complete();
    }
    // The cached request is shared by the logging subscription and the
    // returned completable.
    Single pop = api.popQueueItem(device.UUID, assetId, queuedAt).subscribeOn(schedulers.io()).cache();
    subscribeTracked(pop,
       o -> logServerPopped(assetId, queuedAt, o),
       t -> logPopFailure(assetId, (Throwable) t));
    // Errors are swallowed, so a re-queue waiting on this pop proceeds even when the pop failed.
    return pop.ignoreElement().onErrorComplete();
  }

  private static void logServerPopped(String assetId, String queuedAt, Object o) {
    Log.i(TAG, "Queue: server-popped assetId=" + assetId + " queuedAt=" + queuedAt);
  }

  private static void logPopFailure(String assetId, Throwable e) {
    Log.w(TAG, "Queue: server pop failed for " + assetId + ": " + e);
  }

  private void onSelfQueued(String what, ResponseBody zone) {
    Log.i(TAG, what + " recorded on zone");
    // Re-poll so the local queue reflects the server state.
    fetchQueue(this::scheduleQueueDrained);
  }

  private void scheduleQueueDrained() {
    executor.execute(this::onQueueDrained);
  }

  private void onSelfQueueFailed(String what, Throwable e) {
    Log.w(TAG, what + " selfQueue failed: " + e.getClass().getSimpleName());
    // A failed send also ends in onQueueDrained, so pendingSends is decremented on either outcome.
    executor.execute(this::onQueueDrained);
  }

  /** Dispatch one campaign tick's items. A FLASH plays the first item at
   *  once when nothing is playing (the rest are queued); during a
   *  message/video it is appended to the queue instead. */
  private void onCampaignFire(List<JSONObject> items, String kind, boolean priority) {
    // Called by the campaign runner with the items of one tick; an empty tick does nothing.
    if (items == null || items.isEmpty()) return;
    DeviceRequest device = deviceStore.getDeviceRequest();
    String zoneUuid = (device != null) ? device.UUID : null;
    if ("FLASH".equals(kind)) {
      JSONObject first = items.get(0);
      // flashIfIdle returns false while an overlay holds the bed; then every item, the first
      // included, is queued without priority.
      if (!flashIfIdle(first)) {
        Log.i(TAG, "Campaign FLASH during a message/video — appending to the queue");
        sendQueue(zoneUuid, items, /*priority*/ false);
        bgMusicController.queueAppended();
        return;
      }
      // The played flash is recorded on the zone with skipEmission set; without a zone UUID it is
      // played but not recorded.
      if (!TextUtils.isEmpty(zoneUuid)) {
        subscribeTracked(api.selfFlash(zoneUuid, "{\"assets\":[" + first + "],\"skipEmission\":true}")
                .subscribeOn(schedulers.io()),
            g -> logCampaignFlashRecorded((ResponseBody) g),
            t -> logCampaignSelfFlashFailed((Throwable) t));
      }
      // Items after the first go to the queue with the tick's priority.
      if (items.size() > 1) {
        sendQueue(zoneUuid, items.subList(1, items.size()), priority);
      }
      return;
    }
    // Any kind other than FLASH queues every item.
    sendQueue(zoneUuid, items, priority);
  }

  private static void logCampaignFlashRecorded(ResponseBody g) {
    Log.i(TAG, "Campaign FLASH recorded on zone");
  }

  private static void logCampaignSelfFlashFailed(Throwable e) {
    Log.w(TAG, "Campaign selfFlash failed: " + e);
  }

  private void sendQueue(String zoneUuid, List<JSONObject> items, boolean priority) {
    // Without a zone UUID nothing is sent.
    if (TextUtils.isEmpty(zoneUuid) || items.isEmpty()) return;
    JSONArray arr = new JSONArray();
    for (JSONObject it : items) arr.put(it);
    // Example payload: {"assets":[{...},{...}],"priority":false}.
    String payload = "{\"assets\":" + arr + ",\"priority\":" + priority + "}";
    Log.i(TAG, "Campaign QUEUE firing " + items.size() + " message(s)");
    selfQueue(zoneUuid, payload, "Campaign QUEUE");
  }

  /**
   * Sets the id on the given object and returns that same object.
   */
  private static BackgroundMusicAsset withAssetId(String id, BackgroundMusicAsset a) { a.assetId = id; return a; }

  private void refreshPlaylist() {
    BackgroundMusicDevice station = currentStation;
    if (station == null || !station.isV2) return;
    // Periodic re-fetch of the v2 playlist; a changed song set is loaded
    // through the same path as onAssetChanged.
    boolean allowExplicit = station.allowExplicit;
    api.getOptiSoundV2Playlists(station.assetId)
        .map(list -> refreshedPlaylistAsset(allowExplicit, (List) list))
        .subscribeOn(schedulers.io()).observeOn(schedulers.main())
        .subscribe(a -> onPlaylistRefreshed((BackgroundMusicAsset) a),
            t -> logRefreshFailure((Throwable) t));
  }

  private static BackgroundMusicAsset refreshedPlaylistAsset(boolean allowExplicit, List playlists) {
    // An empty response becomes an error and is only logged by refreshPlaylist.
    if (playlists == null || playlists.isEmpty()) {
      throw new RuntimeException("Empty playlist response");
    }
    return PlaylistMapper.toAsset((OptiSoundV2Playlist) playlists.get(0), allowExplicit);
  }

  private void onPlaylistRefreshed(BackgroundMusicAsset a) {
    BackgroundMusicDevice station = currentStation;
    // Ignored when the station is gone, no longer v2, or no asset has loaded yet.
    if (station == null || !station.isV2) return;
    BackgroundMusicAsset old = asset;
    if (old == null) return;
    // The refreshed asset is stamped with the station's id so later id checks accept it.
    a.assetId = station.assetId;
    boolean dirty = songsDiffer(old, a);
    Log.i(TAG, "refreshV2Playlist: tracks=" + (a.songs != null ? a.songs.size() : 0)
        + (dirty ? " changed, reloading" : " unchanged"));
    if (dirty) {
      asset = a;
      // Marked as an update so a playing bed switches at the next track boundary.
      tracksChanged = true;
      loadTracks(currentStation, a);
    }
  }

  private static void logRefreshFailure(Throwable t) {
    Log.w(TAG, "refreshV2Playlist failed: " + t);
  }

  private void startRefresh() {
    cancelRefresh();
    // The first tick comes one hour after start, then every hour; restarting cancels the previous
    // interval.
    refreshSubscription = Observable.interval(1L, 1L, TimeUnit.HOURS)
        .subscribeOn(schedulers.io())
        .subscribe(t -> onRefreshTick((Long) t));
  }

  private void onRefreshTick(Long tick) {
    BackgroundMusicDevice station = currentStation;
    // The station may have changed since the interval began, so it is checked at each tick.
    if (station != null && station.isV2) {
      refreshPlaylist();
    }
  }

  private void startQueuePolling() {
    // Idempotent while running, so repeated bindDevice calls keep a single poll.
    if (queuePollSubscription != null) return;
    refreshQueue();
    queuePollSubscription = Observable.interval(QUEUE_POLL_SEC, QUEUE_POLL_SEC, TimeUnit.SECONDS)
        .subscribeOn(schedulers.io())
        .subscribe(t -> onQueueTick((Long) t), t -> logQueueError((Throwable) t));
  }

  private void stopQueuePolling() {
    Disposable sub = queuePollSubscription;
    if (sub != null) {
      sub.dispose();
      queuePollSubscription = null;
    }
    // Stopping also empties the local queue so peekQueue and popQueue find nothing.
    queue = new ArrayList<>();
  }

  private SingleSource queueRequest(String zoneUuid, String payload) {
    // Built lazily inside Single.defer, after any wait on a previous pop.
    return api.selfQueue(zoneUuid, payload);
  }

  private void onQueueTick(Long tick) { refreshQueue(); }

  private void refreshQueue() {
    fetchQueue(null);
  }

  private static void logQueueError(Throwable t) {
    Log.w(TAG, "Queue poll error: " + t);
  }

  private static void logCampaignFetchFailure(String id, Throwable t) {
    Log.w("BGMusicCampaign", "fetch campaign failed for " + id + ": " + t);
  }

  /** Fetch the server-side queue; {@code onDone} runs afterwards either way. */
  private void fetchQueue(Runnable onDone) {
    DeviceRequest device = deviceStore.getDeviceRequest();
    // Without a device UUID no fetch is made, but onDone still runs so pendingSends is
    // decremented.
    if (device == null || TextUtils.isEmpty(device.UUID)) {
      if (onDone != null) onDone.run();
      return;
    }
    subscribeTracked(api.getOptiSoundQueue(device.UUID).subscribeOn(schedulers.io()),
        r -> onQueueResponse(onDone, (OptiSoundQueueResponse) r),
        t -> onQueueFetchFailed(onDone, (Throwable) t));
  }

  private static void onQueueFetchFailed(Runnable onDone, Throwable t) {
    Log.w(TAG, "Queue poll fetch failed: " + t);
    // A failed fetch still runs onDone.
    if (onDone != null) onDone.run();
  }

  private void onQueueResponse(Runnable onDone, OptiSoundQueueResponse response) {
    // The whole list is replaced; a null response or queue becomes an empty list.
    queue = response != null && response.assetQueue != null
        ? response.assetQueue : new ArrayList<>();
    // In overlay-only mode (no station) a non-empty queue starts draining on the main thread.
    if (currentStation == null && !queue.isEmpty()) {
      executor.execute(bgMusicController::drainQueue);
    }
    if (onDone != null) onDone.run();
  }

  /** Subscribe and keep the subscription in {@link #subscriptions} until it ends. */
  private Disposable subscribeTracked(Single single, Consumer onSuccess, Consumer onError) {
    // The holder is added before subscribing so doFinally can remove it on success, error or
    // disposal; the caller may dispose the returned holder to cancel.
    SerialDisposable holder = new SerialDisposable();
    subscriptions.add(holder);
    holder.set(single.doFinally(() -> subscriptions.delete(holder)).subscribe(onSuccess, onError));
    return holder;
  }

  private void onScheduleTick(Long tick) {
    updateSchedulePlayback();
  }

  private void startScheduleTick() {
    if (scheduleSubscription != null) scheduleSubscription.dispose();
    // 30 s tick re-evaluates which schedule item is active.
    scheduleSubscription = Observable.interval(30, 30, TimeUnit.SECONDS)
        .observeOn(schedulers.main())
        .subscribe(t -> onScheduleTick((Long) t),
            t -> logScheduleTickError((Throwable) t));
  }

  private static void logScheduleTickError(Throwable e) {
    Log.w(TAG, "Schedule: tick error: " + e);
  }

  private void bindSchedule(BackgroundMusicDevice device) {
    BackgroundMusicDevice last = schedule;
    String id;
    // The same schedule means the same scheduleId and lastUpdateDate; then already fetched items
    // are reused without a request.
    boolean sameAsLast = last != null && (id = device.scheduleId) != null && id.equals(last.scheduleId)
        && TextUtils.equals(device.lastUpdateDate, schedule.lastUpdateDate);
    schedule = device;
    String scheduleId = device.scheduleId;
    Log.i(TAG, "Schedule: bind scheduleId=" + scheduleId + " sameAsLast=" + sameAsLast);
    if (sameAsLast && scheduleItems != null) {
      updateSchedulePlayback();
      startScheduleTick();
      return;
    }
    // Without a schedule id nothing is fetched and no tick is started.
    if (TextUtils.isEmpty(scheduleId)) return;
    subscribeTracked(api.getScheduleItems(scheduleId).subscribeOn(schedulers.io()).observeOn(schedulers.main()),
        list -> onScheduleItemsFetched(scheduleId, (List<FeatureRest.ScheduleItemEmbed>) list),
        t -> onScheduleItemsFailed(scheduleId, (Throwable) t));
  }

  private void onScheduleItemsFetched(String scheduleId, List<FeatureRest.ScheduleItemEmbed> items) {
    BackgroundMusicDevice sched = schedule;
    // A response for a schedule that is no longer bound is dropped.
    if (sched == null || !scheduleId.equals(sched.scheduleId)) return;
    scheduleItems = items;
    Log.i(TAG, "Schedule: fetched " + (items != null ? items.size() : 0)
        + " items for scheduleId=" + scheduleId);
    // Timers are rebuilt from the new items, so occurrences of removed or changed items are
    // disarmed.
    clearArmedTimers();
    armScheduledOverlays();
    updateSchedulePlayback();
    startScheduleTick();
  }

  private void onScheduleItemsFailed(String scheduleId, Throwable e) {
    Log.w(TAG, "Schedule: fetch items failed for " + scheduleId + ": " + e);
    // After a failed fetch, previously fetched items, if any, keep driving playback and the tick
    // still runs.
    updateSchedulePlayback();
    startScheduleTick();
  }

  private void updateSchedulePlayback() {
    BackgroundMusicDevice sched = schedule;
    List<FeatureRest.ScheduleItemEmbed> items = scheduleItems;
    if (sched == null || items == null) return;
    // Arming runs on each evaluation, so occurrences entering the 24 h window get timers.
    armScheduledOverlays();
    FeatureRest.ScheduleItemEmbed item = activeScheduleItem(items, System.currentTimeMillis());
    if (item == null) {
      // Stops playback only once: later ticks with no active item find nothing to stop.
      if (activeScheduleItemId != null || currentStation != null || isPolling()) {
        Log.i(TAG, "Schedule: no active item — stopping playback");
        activeScheduleItemId = null;
        stopBed();
        if (isPolling()) {
          stopPolling();
        }
        currentStation = null;
        asset = null;
        currentPlaylist = null;
      }
      return;
    }
    // playlistId is preferred, with assetId as fallback.
    String playlistId = !TextUtils.isEmpty(item.playlistId) ? item.playlistId : item.assetId;
    if (TextUtils.isEmpty(playlistId)) {
      Log.i(TAG, "Schedule: active item " + item._id + " has neither playlistId nor assetId, skipping");
      return;
    }
    String itemId = item._id;
    // The same item with the same playlist only updates crossfade, priority and the analytics
    // device.
    if (itemId != null && itemId.equals(activeScheduleItemId)) {
      BackgroundMusicDevice station = currentStation;
      if (station != null && playlistId.equals(station.assetId)) {
        // Same item still active: only pick up crossfade and priority changes.
        BackgroundMusicDevice updated = scheduledStation(sched, playlistId, item.playlist);
        if (analytics != null && isBedCurrent()) {
          analytics.setDevice(updated);
        }
        boolean crossfadeChanged = updated.getCrossFadeDuration() != currentStation.getCrossFadeDuration();
        boolean priorityChanged = updated.priorityBackgroundMusic != currentStation.priorityBackgroundMusic;
        if (crossfadeChanged || priorityChanged) {
          currentStation = updated;
          if (crossfadeChanged) {
            applyCrossfade();
          }
          if (priorityChanged) {
            onPriorityChanged();
          }
        }
        return;
      }
    }
    int embeddedTracks = item.playlist != null && item.playlist.assets != null
        ? item.playlist.assets.size() : 0;
    Log.i(TAG, "Schedule: switching to item " + item._id + " resolvedPlaylistId=" + playlistId
        + " embeddedTracks=" + embeddedTracks);
    // Any other item, or the same item with a different playlist, goes through applyStation as a
    // new station.
    activeScheduleItemId = item._id;
    applyStation(scheduledStation(sched, playlistId, item.playlist));
  }

  /** The schedule's settings as a v2 station playing {@code playlistId}. */
  private BackgroundMusicDevice scheduledStation(BackgroundMusicDevice base, String playlistId,
      OptiSoundV2Playlist playlist) {
    // A null enableStream counts as false.
    Boolean streamOnly = base.enableStream;
    return new BackgroundMusicDevice(base.priorityBackgroundMusic, playlistId, false, base.shuffle,
        base.crossFade, base.crossFadeDuration, streamOnly != null && streamOnly, true, "station",
        null, base.stationName, null, null, base.accountId, base.massiveMusicUserId,
        base.lastUpdateDate, base.allowExplicit, playlist, null, base.zoneId, base.locationId);
  }

  // ── Scheduled-overlay self-arm ────────────────────────────────────────────
  //
  // Schedule items with a playbackMode (FLASH or QUEUE) are armed locally:
  // a timer fires at the item's start and pushes it through the normal
  // self-flash / self-queue path. {@link #firedKeys} keeps a fired
  // occurrence from firing twice.

  /** Walk the current {@link #scheduleItems}, arming a timer for each
   *  playbackMode item whose next start lies within 24h. {@link #armedTimers}
   *  dedups by {@code (id, startMs)} so the same occurrence is not re-armed
   *  across ticks. */
  private void armScheduledOverlays() {
    // With no items all timers are cancelled.
    List<FeatureRest.ScheduleItemEmbed> items = scheduleItems;
    if (items == null) { clearArmedTimers(); return; }
    long now = System.currentTimeMillis();
    Log.i("BGMusicSched", "armScheduledOverlays: items=" + items.size() + " now=" + new Date(now));
    for (FeatureRest.ScheduleItemEmbed item : items) {
      if (item == null || TextUtils.isEmpty(item.playbackMode)) continue;
      // Items with no occurrence in the next 24 h, or only DAILY and WEEKLY ones beyond it, get 0
      // and are skipped.
      final long startMs = firstFireTime(item, now);
      Log.i("BGMusicSched", "  arm-eval name=" + item.name + " mode=" + item.playbackMode
          + " range=" + (item.range != null ? item.range.startDate : "null")
          + " rrule=" + (item.repeatObject != null ? item.repeatObject.rrule : "null")
          + " -> fireAt=" + startMs
          + (startMs > 0 ? " (" + new Date(startMs) + ")" : " (SKIP)"));
      if (startMs <= 0) continue;
      // Keys combine the item id and fire time, "?" standing in for a missing id, so each
      // occurrence gets its own timer.
      String key = (item._id != null ? item._id : "?") + "_" + startMs;
      if (firedKeys.contains(key) || armedTimers.containsKey(key)) continue;
      String modeU = item.playbackMode.toUpperCase(Locale.US);
      Analytics.log(Tag.SCHED, AnalyticsEvent.SCHED_TIMER, Level.NOTICE, "ev", "arm", "mode", modeU, "item",
          Analytics.fieldValue("asset", item._id), "fire_at", startMs);
      // Example: a fire time 90 s ahead gives a 90000 ms timer; a time already past fires at once.
      // The timer runs on the main scheduler.
      Disposable sub = Single.timer(Math.max(startMs - now, 0L), TimeUnit.MILLISECONDS, schedulers.main())
          .subscribe(t -> fireScheduledItem(item, modeU, key, startMs),
              g -> logMissedItem(item, (Throwable) g));
      armedTimers.put(key, sub);
    }
  }

  private static void logMissedItem(FeatureRest.ScheduleItemEmbed item, Throwable ig) {
    // Runs when the timer errors instead of firing; it only records the miss.
    Analytics.warn(Tag.SCHED, AnalyticsEvent.SCHED_TIMER, "ev", "missed", "item",
        Analytics.fieldValue("asset", item._id), "cause", ig.getClass().getSimpleName());
  }

  private void fireScheduledItem(FeatureRest.ScheduleItemEmbed item, String modeU, String key, long startMs) {
    // The fired timer is removed, and the fired key is remembered before any work so a second path
    // cannot fire it again.
    armedTimers.remove(key);
    Analytics.log(Tag.SCHED, AnalyticsEvent.SCHED_TIMER, Level.NOTICE, "ev", "fire", "item",
        Analytics.fieldValue("asset", item._id), "late_ms", System.currentTimeMillis() - startMs,
        "n_armed", armedTimers.size());
    if (firedKeys.contains(key)) return;
    rememberFiredKey(key);
    // Re-arm from the current items so the next occurrence gets a timer.
    executor.execute(this::armScheduledOverlays);

    FeatureRest.AssetEmbed asset = item.asset;
    DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    // queuedAt is the scheduled start in UTC ISO form, so handleFlash ages a flash from its
    // scheduled time: a timer 30 s late is fresh, one more than 120 s late is skipped as stale.
    String queuedAt = iso.format(new Date(startMs));
    JSONObject a = new JSONObject();
    try {
      // The embedded asset's id is preferred; the item's assetId is the fallback.
      a.put("assetId", asset != null && asset._id != null ? asset._id : item.assetId);
      a.put("AWSS3ID", asset != null ? asset.AWSS3ID : null);
      a.put("bucket", asset != null ? asset.bucket : null);
      // The file name falls back from originalFileName to the asset name, then to the item name
      // when no asset is embedded.
      a.put("filename", asset != null
          ? (asset.originalFileName != null ? asset.originalFileName : asset.name) : item.name);
      a.put("queuedAt", queuedAt);
      a.put("duration", asset != null && asset.duration != null ? asset.duration : 0.0);
      a.put("fileType", asset != null && asset.fileType != null ? asset.fileType : "audio");
    } catch (JSONException e) {
      Log.w(TAG, "Scheduled overlay payload build failed: " + e);
      return;
    }

    DeviceRequest device = deviceStore.getDeviceRequest();
    String zoneUuid = device != null ? device.UUID : null;
    // While an overlay holds the bed a scheduled FLASH joins the queue without priority instead of
    // interrupting.
    if ("FLASH".equals(modeU) && bgMusicController.isHoldingBed()) {
      // Scheduled FLASH during a message/video — append to the queue.
      Log.i(TAG, "Scheduled FLASH during a message/video — appending to the queue: " + a.optString("filename"));
      if (!TextUtils.isEmpty(zoneUuid)) {
        String payload = "{\"assets\":[" + a + "],\"priority\":false}";
        selfQueue(zoneUuid, payload, "Scheduled FLASH (queued)");
        bgMusicController.queueAppended();
      }
    } else if ("FLASH".equals(modeU)) {
      // Scheduled FLASH on an idle screen — play it and record it on the
      // zone with skipEmission.
      Log.i(TAG, "Scheduled FLASH firing " + a.optString("filename"));
      // Plays locally first, then records it on the zone with skipEmission.
      flashIfIdle(a);
      if (!TextUtils.isEmpty(zoneUuid)) {
        String payload = "{\"assets\":[" + a.toString() + "],\"skipEmission\":true}";
        subscribeTracked(api.selfFlash(zoneUuid, payload).subscribeOn(schedulers.io()),
            g -> logScheduledFlashRecorded((ResponseBody) g),
            t -> logSelfFlashFailed((Throwable) t));
      }
    } else {
      // Scheduled QUEUE — direct /queue.
      Log.i(TAG, "Scheduled QUEUE firing " + a.optString("filename"));
      // Queue items are only sent to the server; they play when the polled queue brings them back.
      if (!TextUtils.isEmpty(zoneUuid)) {
        String payload = "{\"assets\":[" + a.toString() + "],\"priority\":false}";
        selfQueue(zoneUuid, payload, "Scheduled QUEUE");
      }
    }
  }

  private static void logScheduledFlashRecorded(ResponseBody g) { Log.i(TAG, "Scheduled FLASH recorded on zone"); }

  private static void logSelfFlashFailed(Throwable e) { Log.w(TAG, "selfFlash failed: " + e); }

  private void selfQueue(String zoneUuid, String payload, String label) {
    // No earlier request to wait for.
    selfQueueAfter(zoneUuid, payload, label, Completable.complete());
  }

  /** Send a self-queue request once {@code after} completes. */
  private void selfQueueAfter(String zoneUuid, String payload, String label, Completable after) {
    // Incremented before subscribing so isIdle and isQueueSendPending see the send at once;
    // onSelfQueued or onSelfQueueFailed ends in onQueueDrained, which decrements it.
    pendingSends++;
    subscribeTracked(after.andThen(Single.defer(() -> queueRequest(zoneUuid, payload))).subscribeOn(schedulers.io()),
        g -> onSelfQueued(label, (ResponseBody) g),
        t -> onSelfQueueFailed(label, (Throwable) t));
  }

  private void onQueueDrained() {
    // The floor at 0 keeps resetPlayback's reset from being driven negative by late callbacks.
    if (pendingSends > 0) {
      pendingSends--;
    }
    // Lets the overlay controller react to queue items that the re-fetch brought in.
    bgMusicController.checkQueueArrival();
  }

  private void rememberFiredKey(String key) {
    firedKeys.add(key);
    // Drop the oldest entries past 500.
    while (firedKeys.size() > 500) {
      String first = firedKeys.iterator().next();
      firedKeys.remove(first);
    }
  }

  private void rememberPlayedId(String id) {
    playedQueueIds.add(id);
    // Example: at 205 entries the first 5 are removed, keeping the newest 200.
    if (playedQueueIds.size() > 200) playedQueueIds.subList(0, playedQueueIds.size() - 200).clear();
  }

  private void clearArmedTimers() {
    for (Disposable sub : armedTimers.values()) sub.dispose();
    armedTimers.clear();
  }

  /** Next queued item not yet played, without removing it. */
  private BgMusicController.QueuedMessage peekQueue() {
    List<FeatureRest.AssetQueueItemRest> q = queue;
    // While the bed is silenced for video, no queued item is offered.
    if (q == null || q.isEmpty() || videoSilenced) return null;
    // Iterates a copy, skipping played items and items without a URL; nothing is removed or popped
    // on the server.
    for (FeatureRest.AssetQueueItemRest rest : new ArrayList<>(q)) {
      if (rest == null) continue;
      // The same "<assetId>_<queuedAt>" key is used by popQueue and rememberPlayedId.
      String key = (rest.assetId != null ? rest.assetId : "?") + "_"
          + (rest.queuedAt != null ? rest.queuedAt : "?");
      if (playedQueueIds.contains(key)) continue;
      String url = resolveOverlayUrl(rest.AWSS3ID, rest.bucket);
      if (url == null) continue;
      return new BgMusicController.QueuedMessage(key, url, rest);
    }
    return null;
  }

  /** Remove and return the next playable queued item, popping it on the server. */
  private BgMusicController.QueuedMessage popQueue() {
    List<FeatureRest.AssetQueueItemRest> q = queue;
    if (q == null || q.isEmpty()) return null;
    if (videoSilenced) return null;
    while (!q.isEmpty()) {
      // Unlike peekQueue, items are removed from the live list as they are examined.
      FeatureRest.AssetQueueItemRest rest = q.remove(0);
      if (rest == null) continue;
      String url = resolveOverlayUrl(rest.AWSS3ID, rest.bucket);
      if (url == null) {
        Log.w(TAG, "Queue: head item " + rest.filename + " has no AWSS3ID — popping");
        // Items with no URL can never play, so they are popped on the server and dropped.
        popServerQueue(rest.assetId, rest.queuedAt);
        continue;
      }
      String key = (rest.assetId != null ? rest.assetId : "?") + "_"
          + (rest.queuedAt != null ? rest.queuedAt : "?");
      if (playedQueueIds.contains(key)) {
        Log.i(TAG, "Queue: item already played (" + key + ") — re-popping, its earlier pop never landed");
        popServerQueue(rest.assetId, rest.queuedAt);
        continue;
      }
      Log.i(TAG, "Queue: draining item assetId=" + rest.assetId + " name=" + rest.filename
          + " remaining=" + q.size());
      // The item is marked played before playing, and its pop is remembered so a re-queue can wait
      // for it.
      rememberPlayedId(key);
      lastQueueId = key;
      lastQueueSource = popServerQueue(rest.assetId, rest.queuedAt);
      return new BgMusicController.QueuedMessage(key, url, rest);
    }
    return null;
  }

  /** Put a queue item that a priority video cut off back at the head of the
   *  queue, locally and on the server. */
  private void requeueInterrupted(BgMusicController.QueuedMessage item) {
    Object payload = item.payload;
    // Only items that came from the server queue can be re-queued.
    if (!(payload instanceof FeatureRest.AssetQueueItemRest)) return;
    FeatureRest.AssetQueueItemRest rest = (FeatureRest.AssetQueueItemRest) payload;
    // Removing the key lets popQueue hand out the item again.
    playedQueueIds.remove(item.messageId);
    // A new list with the item first replaces the shared list reference.
    List<FeatureRest.AssetQueueItemRest> requeued = new ArrayList<>();
    requeued.add(rest);
    if (queue != null) {
      requeued.addAll(queue);
    }
    queue = requeued;
    DeviceRequest device = deviceStore.getDeviceRequest();
    // Without a device UUID the item is put back only locally.
    if (device == null || TextUtils.isEmpty(device.UUID)) return;
    JSONObject json = new JSONObject();
    try {
      json.put("assetId", rest.assetId);
      json.put("queuedAt", rest.queuedAt);
      json.put("filename", rest.filename);
      json.put("commonType", rest.commonType);
      json.put("duration", rest.duration);
      json.put("AWSS3ID", rest.AWSS3ID);
      json.put("bucket", rest.bucket);
      json.put("fileType", rest.fileType);
    } catch (JSONException e) {
      Log.w(TAG, "Re-queue payload build failed: " + e.getClass().getSimpleName());
      return;
    }
    // Wait for the pending server pop of the same item before re-queueing it.
    Completable after = item.messageId.equals(lastQueueId) ? lastQueueSource : Completable.complete();
    Log.i(TAG, "Queue: re-queueing " + rest.filename + " cut by a priority video");
    // Sent with priority true, with the original queuedAt and file fields.
    selfQueueAfter(device.UUID, "{\"assets\":[" + json + "],\"priority\":true}", "Re-queue (video cut)", after);
  }

  @Override
  protected void stopPolling() {
    super.stopPolling();
    // Re-evaluated after the base class stops polling, so signal registration matches the new
    // state.
    syncOptiSoundMode();
  }

  private void syncOptiSoundMode() {
    FeatureRest.OptiSoundV2 v2 = optiSound;
    // Registered for signals while v2 is enabled; unregistered only when v2 is off and no polling
    // runs.
    if (v2 != null && v2.enabled) {
      signals.register(this);
    } else if (!isPolling()) {
      signals.unregister(this);
    }
  }

  private void setOverlayActive(boolean active) {
    // Only real changes notify; the listener runs on the main thread with the captured value.
    if (overlayActive == active) return;
    overlayActive = active;
    ToggleListener l = listener;
    if (l != null) {
      ThreadUtil.runOnMain(() -> l.onToggle(active));
    }
  }

  /** Tell the campaign runner whether the bed is playing without an overlay. */
  private void syncOverlayLock() {
    // The runner sees the bed as playing only when a player exists and no overlay holds it.
    campaignRunner.setBedPlaying(player != null && !bgMusicController.isHoldingBed());
  }

  public void setListener(ToggleListener listener) {
    this.listener = listener;
  }

  public void setSilenceSource(VideoSilenceSource silenceSource) {
    this.silenceSource = silenceSource;
  }

  /**
   * Restarts from the same asset by rebuilding the playlist; without a station it does nothing.
   */
  public void reload() {
    if (currentStation != null) {
      stopBed();
      if (asset != null) {
        loadTracks(currentStation, asset);
      }
    }
  }

  public boolean hasCurrentStation() { return currentStation != null; }

  public boolean isOverlayActive() { return overlayActive; }

  public void onNetworkChanged(boolean available) {
    if (available && currentStation != null && asset != null) {
      BackgroundMusicPlaylist playlist = currentPlaylist;
      // Only a playlist with a failed download is rebuilt when the network returns.
      if (playlist != null && playlist.hasDownloadFailed) {
        retryIncompleteTracks();
      }
    }
    if (available) {
      OptiSoundAnalyticsService service = analytics;
      if (service != null) {
        service.onNetworkAvailable();
      }
    }
  }

  @Override
  protected Single fetchAsset(String assetId) {
    // For v2 stations, build the asset from the playlist embedded in the
    // station when present; otherwise fetch it over REST.
    BackgroundMusicDevice station = currentStation;
    // v2 stations prefer the playlist embedded in the station, avoiding a request; an empty
    // embedded list uses REST.
    if (station != null && station.isV2) {
      final boolean allowExplicit = station.allowExplicit;
      OptiSoundV2Playlist embedded = station.playlist;
      if (embedded != null && embedded.assets != null && !embedded.assets.isEmpty()) {
        Log.i(TAG, "fetchAsset: using embedded mirror playlist (id=" + embedded._id
            + ", tracks=" + embedded.assets.size() + ")");
        // Every path saves the resulting asset in the device store before it is emitted.
        return Single.fromCallable(() -> assetFromPlaylist(embedded, allowExplicit, assetId))
            .doOnSuccess(a -> deviceStore.saveAsset((BackgroundMusicAsset) a));
      }
      Log.i(TAG, "fetchAsset: embedded playlist missing, falling back to REST for " + assetId);
      return api.getOptiSoundV2Playlists(assetId)
          .map(playlists -> firstPlaylistAsset(allowExplicit, (List) playlists))
          .map(a -> withAssetId(assetId, (BackgroundMusicAsset) a))
          .doOnSuccess(a -> deviceStore.saveAsset((BackgroundMusicAsset) a));
    }
    // Non-v2 stations fetch their asset directly and stamp it with the requested id.
    return api.getBackgroundMusicAsset(assetId)
        .map(a -> withAssetId(assetId, (BackgroundMusicAsset) a))
        .doOnSuccess(a -> deviceStore.saveAsset((BackgroundMusicAsset) a));
  }

  /** Build a {@link BackgroundMusicAsset} from an embedded playlist and
   *  stamp it with {@code assetId}. */
  private static BackgroundMusicAsset assetFromPlaylist(
      OptiSoundV2Playlist playlist, boolean allowExplicit, String assetId) {
    // The mapper result is stamped with the requested id so station id checks accept it.
    BackgroundMusicAsset a = PlaylistMapper.toAsset(playlist, allowExplicit);
    a.assetId = assetId;
    return a;
  }

  private static BackgroundMusicAsset firstPlaylistAsset(boolean allowExplicit, List playlists) {
    if (playlists == null || playlists.isEmpty()) {
      // An empty response becomes an error for the subscriber.
      throw new RuntimeException("Empty OptiSound v2 playlist response");
    }
    return PlaylistMapper.toAsset((OptiSoundV2Playlist) playlists.get(0), allowExplicit);
  }

  public void bindDevice(Device device, boolean musicEnabled) {
    // The old feature block is kept for checkFlashChange; the new one is set first so signal
    // registration and the campaign refresh see it.
    FeatureRest.OptiSoundV2 oldV2 = optiSound;
    optiSound = (device != null && device.feature != null) ? device.feature.optisoundV2 : null;
    syncOptiSoundMode();
    refreshCampaign();
    // Null when no bed is assigned to this device.
    BackgroundMusicDevice bmDevice = BackgroundMusicDevice.fromDevice(device, musicEnabled);
    Log.i("BGMusicSched", "bindData: opsScheduleOn=" + musicEnabled
        + " v2.currentType=" + (optiSound != null ? optiSound.currentType : "null")
        + " v2.scheduleId=" + (optiSound != null ? optiSound.scheduleId : "null")
        + " v2.enabled=" + (optiSound != null ? optiSound.enabled : "null")
        + " isOnHold=" + (device != null && device.feature != null ? device.feature.isOnHold : "null")
        + " -> bmDevice=" + (bmDevice != null
            ? (bmDevice.isScheduleMode() ? "SCHEDULE" : "station:" + bmDevice.assetId) : "null"));
    if (bmDevice != null) {
      if (bmDevice.isScheduleMode()) {
        bindSchedule(bmDevice);
      } else {
        // Switching from schedule mode to a fixed station drops the schedule and its armed timers.
        if (schedule != null) clearSchedule();
        applyStation(bmDevice);
      }
      checkFlashChange(oldV2);
      // Queue polling starts on the first call and is a no-op afterwards.
      startQueuePolling();
      return;
    }
    // No bed assigned: with v2 enabled, run overlays only; otherwise stop everything.
    if (optiSound != null && optiSound.enabled) {
      Log.i(TAG, "bindData: no bed assigned, v2 enabled — running standalone overlay mode"
          + " (flash count=" + (optiSound.flashAsset != null ? 1 : 0)
          + ", queue=" + (optiSound.assetQueue != null ? optiSound.assetQueue.size() : 0) + ")");
      // Overlay-only mode: the bed is torn down but campaigns, queue polling and flash handling
      // keep running.
      resetStandalone();
      checkFlashChange(oldV2);
      drainIfIdle();
      startQueuePolling();
      // Since polling may already run, the queue is fetched again when the device's v2 data
      // changed.
      if (oldV2 == null || !TextUtils.equals(oldV2.lastUpdateDate, optiSound.lastUpdateDate)) {
        refreshQueue();
      }
    } else {
      // Neither a bed nor v2 enabled: everything stops.
      resetPlayback();
    }
  }

  private void resetStandalone() {
    // Drops only bed state; queue, campaign runner, analytics and played ids are kept.
    currentStation = null;
    deferredPlaylist = null;
    asset = null;
    currentPlaylist = null;
    Disposable sub = loadSubscription;
    if (sub != null) {
      sub.dispose();
      loadSubscription = null;
    }
    cancelRefresh();
    clearSchedule();
    if (isPolling()) {
      stopPolling();
    }
    stopBed();
  }

  private void drainIfIdle() {
    // Draining is only started here in overlay-only mode.
    if (currentStation != null) return;
    bgMusicController.drainQueue();
  }

  public void resetPlayback() {
    campaignRunner.shutdown();
    campaignId = null;
    campaignUpdateDate = null;
    // The campaign fetch was made through subscribeTracked, so subscriptions.clear() below
    // disposes it.
    campaignSubscription = null;
    currentStation = null;
    asset = null;
    currentPlaylist = null;
    videoSilenced = false;
    deferredPlaylist = null;
    tracksChanged = false;
    pendingSwitch = false;
    // Counters and flags return to their initial values so the next bind starts clean.
    pendingSends = 0;
    Disposable sub = loadSubscription;
    if (sub != null) {
      sub.dispose();
      loadSubscription = null;
    }
    cancelRefresh();
    clearSchedule();
    stopQueuePolling();
    subscriptions.clear();
    if (isPolling()) {
      stopPolling();
    }
    bgMusicController.stopAll();
    stopBed();
    setOverlayActive(false);
    optiSound = null;
    // Unregistered unconditionally, unlike syncOptiSoundMode.
    signals.unregister(this);
    lastFlashKey = null;
    playedQueueIds.clear();
    firedKeys.clear();
    OptiSoundAnalyticsService service = analytics;
    if (service != null) {
      service.stop();
      analytics.release();
      analytics = null;
    }
  }

  /** Fetch the current campaign when its id or lastUpdateDate changed and
   *  hand it to the campaign runner; no campaign clears the runner. */
  private void refreshCampaign() {
    String cid = (optiSound != null) ? optiSound.currentCampaignId : null;
    // No campaign id clears the runner and cancels any fetch.
    if (TextUtils.isEmpty(cid)) {
      if (campaignId != null) {
        Log.i("BGMusicCampaign", "campaign removed (was " + campaignId + ")");
      }
      campaignId = null;
      campaignUpdateDate = null;
      Disposable sub = campaignSubscription;
      if (sub != null) { sub.dispose(); campaignSubscription = null; }
      campaignRunner.clear();
      return;
    }
    // Re-fetch only when the campaignId OR its lastUpdateDate changes.
    if (cid.equals(campaignId) && TextUtils.equals(optiSound.lastUpdateDate, campaignUpdateDate))
      return;
    campaignId = cid;
    campaignUpdateDate = optiSound.lastUpdateDate;
    Disposable sub = campaignSubscription;
    // A fetch still running for an older version is cancelled.
    if (sub != null) sub.dispose();
    campaignSubscription = subscribeTracked(api.getCampaign(cid).subscribeOn(schedulers.io()).observeOn(schedulers.main()),
        campaign -> onCampaignFetched(cid, (FeatureRest.Campaign) campaign),
        t -> logCampaignFetchFailure(cid, (Throwable) t));
  }

  private void onCampaignFetched(String cid, FeatureRest.Campaign campaign) {
    // Drop a response for a campaign that is no longer current.
    if (optiSound == null || !cid.equals(optiSound.currentCampaignId)) return;
    if (campaign == null) {
      Log.w("BGMusicCampaign", "fetch campaign " + cid + " returned null — clearing");
      campaignRunner.clear();
      return;
    }
    Log.i("BGMusicCampaign", "fetched campaign " + cid + " mode=" + campaign.intervalMode
        + " value=" + campaign.intervalValue + " items="
        + (campaign.items != null ? campaign.items.size() : 0));
    campaignRunner.start(campaign);
  }

  @Override
  public void onFlashSignal(JSONObject payload) {
    // Signals from the base class count as user flashes.
    handleFlash(payload, true);
  }

  /**
   * Play a flash overlay. Duplicate detection keys on
   * {@code "<assetId>_<queuedAt>"}; only flashes queued within
   * {@link #FLASH_FRESHNESS_MS} are played.
   *
   * <p>Without an {@code AWSS3ID} in the payload, the cached
   * {@link #optiSound}{@code .flashAsset} is used.
   */
  private void handleFlash(JSONObject payload, boolean userFlash) {
    String assetId = (payload != null) ? payload.optString("assetId", null) : null;
    String awsS3Id = (payload != null) ? payload.optString("AWSS3ID", null) : null;
    String bucket = (payload != null) ? payload.optString("bucket", null) : null;
    String name = (payload != null) ? payload.optString("filename", null) : null;
    String queuedAt = (payload != null) ? payload.optString("queuedAt", null) : null;

    // A payload without AWSS3ID, including the empty object from checkFlashChange, takes all
    // fields from the cached flashAsset.
    if (TextUtils.isEmpty(awsS3Id)) {
      FeatureRest.OptiSoundV2 v2 = optiSound;
      FeatureRest.FlashAssetRest flashAsset = (v2 != null) ? v2.flashAsset : null;
      if (flashAsset == null) {
        Log.i(TAG, "Flash: signal received but no flashAsset payload and no cached state — ignoring");
        return;
      }
      assetId = flashAsset.assetId;
      awsS3Id = flashAsset.AWSS3ID;
      bucket = flashAsset.bucket;
      name = flashAsset.filename;
      queuedAt = flashAsset.queuedAt;
    }

    // Missing parts become "?", so two flashes both lacking queuedAt share a key for the same
    // asset.
    String key = (assetId != null ? assetId : "?") + "_" + (queuedAt != null ? queuedAt : "?");
    if (key.equals(lastFlashKey)) {
      Log.i(TAG, "Flash: duplicate signal for " + key + " — ignoring");
      return;
    }

    long flashMs = (queuedAt != null) ? DateUtil.parseIsoDate(queuedAt) : 0;
    // Example: queuedAt 90 s ago is fresh; 150 s ago, or no parseable queuedAt, is not.
    boolean fresh = flashMs > 0 && (System.currentTimeMillis() - flashMs) <= FLASH_FRESHNESS_MS;
    if (!fresh) {
      // Without a queuedAt the flash can't be aged; never auto-play it.
      if (flashMs <= 0) {
        Log.w(TAG, "Flash: un-ageable flash (" + key + ", missing/unparseable queuedAt) — ignoring; a writer is not stamping queuedAt");
      } else {
        Log.i(TAG, "Flash: signal for stale flash (" + key + ", age=" + ((System.currentTimeMillis() - flashMs) / 1000) + "s) — ignoring");
      }
      // Stale flashes are remembered, so repeated signals for them stop at the duplicate check.
      lastFlashKey = key;
      return;
    }

    String url = resolveOverlayUrl(awsS3Id, bucket);
    // No URL returns without recording the key, so a later signal for the same flash is evaluated
    // again.
    if (url == null) {
      Log.w(TAG, "Flash: " + name + " has no AWSS3ID; nothing to play");
      return;
    }
    String src = (payload != null && payload.length() > 0) ? "signal-payload" : "cached-state";
    Log.i(TAG, "Flash: playing overlay assetId=" + assetId + " name=" + name
        + " (source=" + src + ", " + (userFlash ? "user" : "system") + ")");
    lastFlashKey = key;
    // The name gets a " (system)" suffix for flashes not from a signal.
    bgMusicController.bufferMessage(url, true, name + (userFlash ? "" : " (system)"));
  }

  private void checkFlashChange(FeatureRest.OptiSoundV2 previous) {
    // Nothing to do without a current flash asset.
    if (optiSound == null || optiSound.flashAsset == null) return;
    FeatureRest.FlashAssetRest flashAsset = optiSound.flashAsset;
    String old = (previous != null && previous.flashAsset != null)
        ? (previous.flashAsset.assetId != null ? previous.flashAsset.assetId : "?") + "_"
            + (previous.flashAsset.queuedAt != null ? previous.flashAsset.queuedAt : "?")
        : null;
    String cur = (flashAsset.assetId != null ? flashAsset.assetId : "?") + "_"
        + (flashAsset.queuedAt != null ? flashAsset.queuedAt : "?");
    // Same flash as on the previous device data: not replayed.
    if (cur.equals(old)) return;
    long flashMs = (flashAsset.queuedAt != null) ? DateUtil.parseIsoDate(flashAsset.queuedAt) : 0;
    if (flashMs > 0 && System.currentTimeMillis() - flashMs <= FLASH_FRESHNESS_MS) {
      Log.i(TAG, "Flash auto-detect (deviceChange): new flashAsset " + cur + " (prev=" + old
          + ") — playing overlay");
      // An empty payload makes handleFlash read the cached flashAsset.
      onFlashSignal(new JSONObject());
      return;
    }
    Log.i(TAG, "Flash auto-detect: flashAsset stale (" + cur + ", age="
        + (flashMs > 0 ? (System.currentTimeMillis() - flashMs) / 1000 + "s" : "unknown")
        + ") — ignoring boot replay");
    // A stale flash seen at bind is recorded so a later signal for it is ignored as a duplicate.
    lastFlashKey = cur;
  }

  /** Play a flash now unless an overlay is already playing. */
  private boolean flashIfIdle(JSONObject payload) {
    // False only when an overlay holds the bed; true even if handleFlash then skips the flash as
    // duplicate or stale.
    if (bgMusicController.isHoldingBed()) {
      return false;
    }
    handleFlash(payload, false);
    return true;
  }

  /** Signed URL for an overlay's {@code AWSS3ID}, or null. */
  String resolveOverlayUrl(String compositeId, String bucket) {
    // No id means no URL; any signing failure is logged and returns null.
    if (TextUtils.isEmpty(compositeId)) return null;
    try {
      return SignatureUtil.sign(compositeId, false, false, null);
    } catch (Exception e) {
      Log.w(TAG, "resolveOverlayUrl failed for " + compositeId + ": " + e);
      return null;
    }
  }

  /**
   * Callbacks through which bgMusicController starts, switches and reads the bed and pulls queue
   * items.
   */
  private class OverlayHost implements BgMusicController.BgMusicHost {
    @Override
    public boolean startWaitingMusic(long fadeInMs) {
      // A deferred playlist is started first and consumed in either case.
      BackgroundMusicPlaylist deferred = deferredPlaylist;
      deferredPlaylist = null;
      if (deferred != null && currentStation != null) {
        startPlayer(deferred, fadeInMs);
        return true;
      }
      // Otherwise the current playlist restarts only if no bed player exists; false means nothing
      // was started.
      if (player == null && currentPlaylist != null && currentStation != null) {
        startPlayer(currentPlaylist, fadeInMs);
        return true;
      }
      return false;
    }

    @Override
    public boolean isQueueSendPending() {
      // True while self-queue sends are still unanswered.
      return pendingSends > 0;
    }

    @Override
    public BgMusicController.QueuedMessage peekQueued() {
      return peekQueue();
    }

    @Override
    public void setQueueHold(boolean active) {
      // Overlay state reaches both the toggle listener and the campaign runner.
      setOverlayActive(active);
      syncOverlayLock();
    }

    @Override
    public void requeue(BgMusicController.QueuedMessage item) {
      // Puts an interrupted queue item back on the queue.
      requeueInterrupted(item);
    }

    @Override
    public OverlayPlayer openOverlay(OverlayPlayer.OverlayListener overlayListener) {
      return new FlashOverlayPlayer(context, overlayListener);
    }

    @Override
    public boolean switchBedIfNeeded(long fadeInMs) {
      // Uses the same test as onTrackEnd, passing the overlay's fade-in to the new player.
      if (!needsBedSwitch()) {
        return false;
      }
      switchBedPlayer(fadeInMs);
      return true;
    }

    @Override
    public void setVideoHold(boolean playing) {
      // The video state itself is not stored; only the campaign runner's bed flag is refreshed.
      syncOverlayLock();
    }

    @Override
    public BackgroundMusicPlayer getBed() {
      return player;
    }

    @Override
    public BgMusicController.QueuedMessage pollQueued() {
      // Removes the item and pops it on the server.
      return popQueue();
    }
  }

  /**
   * Consulted by shouldSilenceVideo unless the station has music priority.
   */
  public interface VideoSilenceSource {
    boolean isSilenced();
  }
}
