/*
 * Tests the controller's static rules with no server: matchesRecurrence, activeScheduleItem,
 * firstFireTime, copyTracks and songsDiffer. It also covers the branches of
 * BackgroundMusicDevice.fromDevice and the interval counting of CampaignRunner. Recurrence cases
 * mostly go through at(), which checks 09:30 UTC on a given day against a 09:00 to 10:00 item that
 * starts on a Wednesday. Campaign timers run on a TestScheduler handed in through a
 * SchedulerProvider, so bed playing time is advanced by hand. Fixtures are single-quoted JSON
 * parsed with Gson, and the default zone is forced to UTC for each test.
 */
package app.audio;

import static app.audio.BackgroundMusicController.matchesRecurrence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.FeatureRest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.SchedulerProvider;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicRulesTest {
    private static final Gson GSON = new Gson();
    private static final long START = t("2024-05-01T09:00:00Z");   // a Wednesday
    private static final long END = t("2024-05-01T10:00:00Z");
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        // Weekdays, days of the month and times of day in the rules are then read in UTC on any
        // host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static long t(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    /** Whether rule matches at 09:30 UTC on the date (yyyy-MM-dd) for the 09:00-10:00 item. */
    private static boolean at(String rule, String date) {
        return matchesRecurrence(rule, START, END, t(date + "T09:30:00Z"));
    }

    private static <T> T json(String json, Class<T> type) {
        // Every apostrophe becomes a double quote before Gson parses the text.
        return GSON.fromJson(json.replace('\'', '"'), type);
    }

    @Test
    public void dailyWeeklyExdateAndOvernightRecurrence() {
        assertTrue(at("FREQ=DAILY", "2024-06-11"));
        // 10:30 falls outside the 09:00 to 10:00 window, even on a day the rule matches.
        assertFalse(matchesRecurrence("FREQ=DAILY", START, END, t("2024-06-11T10:30:00Z")));
        // With start and end both 0 the match succeeds at any time.
        assertTrue("no range matches always", matchesRecurrence("FREQ=WEEKLY", 0, 0, t("2024-06-11T10:30:00Z")));
        // The Monday is in BYDAY=MO,WE, and the following Tuesday is not.
        assertTrue(at("FREQ=WEEKLY;BYDAY=MO,WE", "2024-06-10"));
        assertFalse(at("FREQ=WEEKLY;BYDAY=MO,WE", "2024-06-11"));
        // Without BYDAY, the weekly rule falls back to the start's weekday, a Wednesday, so the
        // Wednesday matches and the Monday does not.
        assertTrue("the start's weekday", at("FREQ=WEEKLY", "2024-06-12"));
        assertFalse(at("FREQ=WEEKLY", "2024-06-10"));
        // The EXDATE list excludes the Monday by a full timestamp and the Wednesday by a bare
        // date; the Tuesday between them still matches.
        assertFalse(at("FREQ=DAILY\nEXDATE:20240610T090000Z,20240612", "2024-06-10"));
        assertTrue(at("FREQ=DAILY\nEXDATE:20240610T090000Z,20240612", "2024-06-11"));
        // Tuesday 00:30 lies inside the occurrence that began Monday 22:00, so BYDAY is tested
        // against the day the occurrence starts.
        long nightStart = t("2024-05-06T22:00:00Z");   // a Monday, 3 h
        long nightEnd = t("2024-05-07T01:00:00Z");
        long tuesdayHalfPastMidnight = t("2024-06-11T00:30:00Z");
        assertTrue(matchesRecurrence("FREQ=WEEKLY;BYDAY=MO", nightStart, nightEnd, tuesdayHalfPastMidnight));
        assertFalse(matchesRecurrence("FREQ=WEEKLY;BYDAY=TU", nightStart, nightEnd, tuesdayHalfPastMidnight));
    }

    @Test
    public void monthlyRules() {
        assertTrue(at("FREQ=MONTHLY;BYMONTHDAY=10", "2024-06-10"));
        assertFalse(at("FREQ=MONTHLY;BYMONTHDAY=10", "2024-06-11"));
        // June has 30 days, so -1 is the 30th.
        assertTrue("last day", at("FREQ=MONTHLY;BYMONTHDAY=-1", "2024-06-30"));
        // For June, the days -1, 1 and 15 sort to 1, 15, 30. Position 2 is the 15th, so the 1st
        // (position 1) fails.
        assertTrue(at("FREQ=MONTHLY;BYMONTHDAY=-1,1,15;BYSETPOS=2", "2024-06-15"));
        assertFalse(at("FREQ=MONTHLY;BYMONTHDAY=-1,1,15;BYSETPOS=2", "2024-06-01"));
        // The 10th is that month's second Monday but not its last; the 24th is the last.
        assertTrue("2nd Monday", at("FREQ=MONTHLY;BYDAY=2MO", "2024-06-10"));
        assertFalse(at("FREQ=MONTHLY;BYDAY=-1MO", "2024-06-10"));
        assertTrue("last Monday", at("FREQ=MONTHLY;BYDAY=-1MO", "2024-06-24"));
        // With INTERVAL=2 counted from a DTSTART on the 10th one month earlier, the next month's
        // 10th is off-cycle and the month after matches.
        assertFalse(at("DTSTART:20240510\nRRULE:FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=10", "2024-06-10"));
        assertTrue(at("DTSTART:20240510\nRRULE:FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=10", "2024-07-10"));
        // Without BYMONTHDAY the rule uses the start's day of month, the 1st.
        assertTrue("the start's day of month", at("FREQ=MONTHLY", "2024-06-01"));
        assertFalse(at("FREQ=MONTHLY", "2024-06-02"));
    }

    @Test
    public void activeItemSkipsOverlaysAndPrefersAOneOffOverARecurringItem() {
        // flash is a FLASH item, daily repeats 09:00 to 10:00, and once is a single item whose
        // range is 09:15 to 09:45 on one Monday.
        List<FeatureRest.ScheduleItemEmbed> items = GSON.fromJson(("["
                + "{'_id':'flash','playbackMode':'FLASH','startDate':'2024-06-10T00:00:00.000Z','endDate':'2024-06-11T00:00:00.000Z'},"
                + "{'_id':'daily','startDate':'2024-05-01T09:00:00.000Z','endDate':'2024-05-01T10:00:00.000Z','repeatObject':{'rrule':'FREQ=DAILY'}},"
                + "{'_id':'once','single':true,'range':{'startDate':'2024-06-10T09:15:00.000Z','endDate':'2024-06-10T09:45:00.000Z'},"
                + "'repeatObject':{'rrule':'FREQ=DAILY'}}]").replace('\'', '"'),
                new TypeToken<List<FeatureRest.ScheduleItemEmbed>>() {}.getType());
        // At 09:30 that Monday the flash item is skipped even though its window covers the time.
        // Both daily and once match, and once wins.
        assertEquals("once", BackgroundMusicController.activeScheduleItem(items, t("2024-06-10T09:30:00Z"))._id);
        // The next day, once's range has passed, so daily is chosen; at 11:00 nothing is active.
        assertEquals("daily", BackgroundMusicController.activeScheduleItem(items, t("2024-06-11T09:30:00Z"))._id);
        assertNull(BackgroundMusicController.activeScheduleItem(items, t("2024-06-11T11:00:00Z")));
    }

    private static long fire(String rule, String start, String now) {
        FeatureRest.ScheduleItemEmbed item = json("{'startDate':'" + start + "','repeatObject':{'rrule':'" + rule + "'}}",
                FeatureRest.ScheduleItemEmbed.class);
        // 0 stands for no fire within the next 24 hours.
        return BackgroundMusicController.firstFireTime(item, t(now));
    }

    @Test
    public void firstFireTimeWithinTheNext24Hours() {
        String nine = "2024-05-01T09:00:00.000Z";
        // At 08:00 the daily 09:00 occurrence is an hour ahead. At 09:30 it has passed, so the
        // next one is 23.5 h away.
        assertEquals(t("2024-06-10T09:00:00Z"), fire("FREQ=DAILY", nine, "2024-06-10T08:00:00Z"));
        assertEquals(t("2024-06-11T09:00:00Z"), fire("FREQ=DAILY", nine, "2024-06-10T09:30:00Z"));
        // Tuesday 09:00 is 23.5 h after Monday 09:30 and is returned. Wednesday 09:00, 47.5 h
        // away, gives 0.
        assertEquals(t("2024-06-11T09:00:00Z"), fire("FREQ=WEEKLY;BYDAY=TU", nine, "2024-06-10T09:30:00Z"));
        assertEquals(0, fire("FREQ=WEEKLY;BYDAY=WE", nine, "2024-06-10T09:30:00Z"));
        // The monthly rule repeats on the start's 1st, so from the 10th the next fire is weeks
        // away.
        assertEquals(0, fire("FREQ=MONTHLY", nine, "2024-06-10T08:00:00Z"));
        String once = "2024-06-10T12:00:00.000Z";
        // An empty rule or COUNT=1 makes a one-off that fires at its start. That start has passed
        // at 13:00, and is 25 h away at 11:00 the day before, so both cases give 0.
        assertEquals(t(once), fire("", once, "2024-06-10T08:00:00Z"));
        assertEquals(t(once), fire("FREQ=DAILY;COUNT=1", once, "2024-06-10T08:00:00Z"));
        assertEquals(0, fire("", once, "2024-06-10T13:00:00Z"));
        assertEquals(0, fire("", once, "2024-06-09T11:00:00Z"));
    }

    private static BackgroundMusicAsset asset(String... paths) {
        StringBuilder songs = new StringBuilder();
        // Each song's album is the first character of its path.
        for (String p : paths) songs.append(songs.length() > 0 ? "," : "").append("{'path':'").append(p)
                .append("','meta':{'album':'").append(p.charAt(0)).append("'}}");
        return json("{'songs':[" + songs + "]}", BackgroundMusicAsset.class);
    }

    @Test
    public void copyTracksShufflesOnlyLongListsAndSongsDifferIgnoresOrder() {
        List<BackgroundMusicAsset.Item> four = asset("a1", "a2", "b1", "c1").songs;
        // With shuffle off the result equals the input but is a new list.
        List<BackgroundMusicAsset.Item> copy = BackgroundMusicController.copyTracks(false, four);
        assertEquals(four, copy);
        assertNotSame(four, copy);
        List<BackgroundMusicAsset.Item> three = four.subList(0, 3);
        // A three-track list comes back in order even with shuffle on.
        assertEquals(three, BackgroundMusicController.copyTracks(true, three));
        List<BackgroundMusicAsset.Item> before = new ArrayList<>(four);
        // The shuffled four-track copy holds the same songs, and the source list is left
        // unchanged.
        assertEquals(new HashSet<>(four), new HashSet<>(BackgroundMusicController.copyTracks(true, four)));
        assertEquals(before, four);
        // Order is ignored; a different song or a different count counts as a difference.
        assertFalse(BackgroundMusicController.songsDiffer(asset("a", "b"), asset("b", "a")));
        assertTrue(BackgroundMusicController.songsDiffer(asset("a", "b"), asset("a", "c")));
        assertTrue(BackgroundMusicController.songsDiffer(asset("a", "b"), asset("a")));
    }

    private static BackgroundMusicDevice from(String feature, boolean gate) {
        return BackgroundMusicDevice.fromDevice(json("{'feature':" + feature + "}", Device.class), gate);
    }

    @Test
    public void fromDeviceBranches() {
        String v1 = "'backgroundMusic':true,'backgroundMusicAssetId':'a1','backgroundMusicCrossFade':true";
        // A false gate, isOnHold, or a missing asset id each give no station.
        assertNull(from("{" + v1 + "}", false));
        assertNull(from("{" + v1 + ",'isOnHold':true}", true));
        assertNull(from("{'backgroundMusic':true}", true));
        BackgroundMusicDevice station = from("{" + v1 + "}", true);
        assertEquals("a1", station.assetId);
        assertFalse(station.isV2);
        // The V1 crossfade flag gives 3000 ms.
        assertEquals(3000, station.getCrossFadeDuration());
        String v2 = "{" + v1 + ",'optisound_v2':{'enabled':true,'crossFadeSeconds':20,";
        BackgroundMusicDevice schedule = from(v2 + "'currentType':'schedule','scheduleId':'s1'}}", true);
        assertTrue(schedule.isScheduleMode());
        // In schedule mode, scheduleId becomes the asset id; without one there is no station.
        assertEquals("s1", schedule.assetId);
        assertNull(from(v2 + "'currentType':'schedule'}}", true));
        BackgroundMusicDevice playlist = from(v2 + "'currentType':'playlist','playlistId':'p1'}}", true);
        // crossFadeSeconds of 20 yields 12000 ms, so the V2 crossfade tops out at 12 s.
        assertEquals(Arrays.asList("p1", 12000L, true, false), Arrays.asList(playlist.assetId,
                playlist.getCrossFadeDuration(), playlist.isV2, playlist.isScheduleMode()));
        assertNull("V1 is not consulted once V2 is on", from(v2 + "'currentType':'video','playlistId':'p1'}}", true));
    }

    private static CampaignRunner campaignRunner(TestScheduler clock, CampaignRunner.FireListener listener) {
        // The first argument is null here; main() hands timers the test clock, so they move only
        // when the test advances it.
        return new CampaignRunner(null, new SchedulerProvider() {
            @Override
            public Scheduler main() {
                return clock;
            }
        }, listener);
    }

    @Test
    public void campaignCountsSongsOrBedPlayingTimeAndFiresWithItsKindAndPriority() {
        List<String> fired = new ArrayList<>();
        TestScheduler clock = new TestScheduler();
        CampaignRunner runner = campaignRunner(clock,
                (items, kind, priority) -> fired.add(kind + priority + items.get(0).has("queuedAt")));
        runner.start(json("{'intervalMode':'songs','intervalValue':2,'playbackMode':'QUEUE','items':[{'assetId':'m'}]}",
                FeatureRest.Campaign.class));
        // With an interval of 2, the first boundary only counts and the second fires. The fired
        // item has been stamped with queuedAt, and the runner is idle afterwards.
        runner.onTrackBoundary();
        assertTrue(runner.isBusy());
        runner.onTrackBoundary();
        assertEquals(Arrays.asList("QUEUEfalsetrue"), fired);
        assertFalse(runner.isBusy());
        runner.start(json("{'intervalMode':'seconds','intervalValue':1,'playbackMode':'FLASH','priority':true,"
                + "'items':[{'assetId':'m'}]}", FeatureRest.Campaign.class));
        // Only bed-playing time counts toward the 1 s interval. 300 ms playing, then 2000 ms
        // paused, leaves the count at 300; 699 ms more reaches 999, and the next millisecond
        // fires.
        runner.setBedPlaying(true);
        clock.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        runner.setBedPlaying(false);
        clock.advanceTimeBy(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, fired.size());
        runner.setBedPlaying(true);
        clock.advanceTimeBy(699, TimeUnit.MILLISECONDS);
        assertEquals(1, fired.size());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals("FLASHtruetrue", fired.get(1));
        runner.shutdown();
    }

    @Test
    public void campaignWithoutAnIntervalFiresNothing() {
        List<String> fired = new ArrayList<>();
        TestScheduler clock = new TestScheduler();
        CampaignRunner runner = campaignRunner(clock, (items, kind, priority) -> fired.add(kind));
        // No intervalValue, so even 10 s of bed playing fires nothing.
        runner.start(json("{'intervalMode':'minutes','playbackMode':'QUEUE','items':[{'assetId':'m'}]}",
                FeatureRest.Campaign.class));
        runner.setBedPlaying(true);
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        assertTrue(fired.isEmpty());
    }
}
