/*
 * Runs BackgroundMusicController end to end against a BackendServer that serves JSON fixtures and
 * WAV files from a temporary folder. Each test writes fixtures, binds a device configuration built
 * from single-quoted JSON, and then waits for state to settle. It checks the bed player, the
 * overlay toggles reported to the listener, and the server's queue, flash and plays endpoints.
 * Private fields player, tracks and campaignRunner are read by reflection. run(ms) moves
 * main-looper time, and await polls in real time, because downloads and HTTP calls finish off the
 * main thread. The default time zone is forced to UTC for each test and restored afterwards.
 */
package app.audio;

import static app.audio.MusicPlayersTest.run;
import static app.audio.MusicPlayersTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import backend.BackendServer;

import com.google.gson.Gson;
import com.melrizo.player.App;
import com.melrizo.player.util.MusicSignals;
import com.melrizo.player.util.PathUtil;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicControllerTest {
    private static final Gson GSON = new Gson();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Every boolean the controller's listener reports. The tests read true as an overlay starting
     * and false as it ending.
     */
    private final List<Boolean> toggles = new ArrayList<>();
    /**
     * The host's default zone, saved before setUp overwrites it so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private BackendServer server;
    private BackgroundMusicController c;

    @Before
    public void setUp() throws Exception {
        // UTC makes the fixtures' ISO timestamps, and the schedule times derived from them,
        // independent of the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        File media = new File(tmp.getRoot(), "media/m");
        media.mkdirs();
        // The lengths match what the fixtures declare for PLAYLIST: t1 2 s, t2 3 s, and the
        // message q1 1 s.
        wav(media, "t1", 2000);
        wav(media, "t2", 3000);
        wav(media, "q1", 1000);
        // Created with port 0; every URL is then built from baseUrl() rather than from a fixed
        // port.
        server = new BackendServer(tmp.getRoot(), 0);
        server.start();
        app.deviceSettings.setApiBaseUrl(server.baseUrl());
        // This local shadows the zone field. The saved request gives the controller zone id z1,
        // which the zones/z1 and queues/z1 paths below rely on.
        DeviceRequest zone = new DeviceRequest();
        zone.UUID = "z1";
        app.deviceStore.saveDeviceRequest(zone);
        c = new BackgroundMusicController(app, app.deviceStore);
        c.setListener(toggles::add);
    }

    @After
    public void tearDown() {
        // Playback is reset before the server stops, and the time zone is restored last.
        c.resetPlayback();
        server.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Every apostrophe becomes a double quote, so fixture values themselves must not contain one.
     */
    private void write(String path, String json) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private void bind(String device) {
        // Braces are added around the given fields before Gson parses them into a Device.
        c.bindDevice(GSON.fromJson(("{" + device + "}").replace('\'', '"'), Device.class), true);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // A step of 0 runs due main-looper work without moving its clock, so only real time passes
        // between checks.
        await(0, condition);
    }

    /** Waits up to 5 s of real time, letting the main looper's clock run stepMs each round. */
    private static void await(long stepMs, BooleanSupplier condition) throws Exception {
        // 500 rounds of 10 ms sleep give a budget of about 5 s of wall time; each round can also
        // move the looper clock by stepMs.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run(stepMs);
            Thread.sleep(10);
        }
        // Checking again here turns a timeout into a test failure instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }

    private BackgroundMusicPlayer bed() {
        return (BackgroundMusicPlayer) field("player");
    }

    /**
     * Wraps reflection errors in AssertionError so a renamed field shows up as a test failure.
     */
    private Object field(String name) {
        try {
            Field f = BackgroundMusicController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(c);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String playing() {
        BackgroundMusicPlayer p = bed();
        // Null both when there is no player and when the player has no current item.
        return p != null && p.getCurrentItem() != null ? p.getCurrentItem().title : null;
    }

    private String http(String path) {
        // A plain GET whose whole body is read as UTF-8; any I/O error fails the test.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean queued(String assetId) {
        // A substring check on the raw JSON of zone z1's queue, not a parse.
        return http("zones/z1/queue").contains("\"assetId\":\"" + assetId + "\"");
    }

    private long overlays() {
        // Counts only true entries, so each overlay start is counted once, whatever ends it.
        return toggles.stream().filter(b -> b).count();
    }

    private static String iso(long ms) {
        // A new formatter on every call, producing the millisecond UTC form the fixtures use.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * A V1 song list. t2 declares length 2 here, but its file is 3 s long.
     */
    private static final String SONGS = "[{'path':'m/t1.wav','filename':'t1','metadata':{'length':2}},"
            + "{'path':'m/t2.wav','filename':'t2','metadata':{'length':2}}]";
    private static final String PLAYLIST = "{'_id':'p1','name':'Morning','assets':["
            + "{'_id':'t1','AWSS3ID':'m/t1.wav','filename':'t1','duration':2},"
            + "{'_id':'t2','AWSS3ID':'m/t2.wav','filename':'t2','duration':3}]}";
    /**
     * Fields of the one-second q1 message, spliced into queue, flash and campaign items.
     */
    private static final String MESSAGE = "'AWSS3ID':'m/q1.wav','filename':'q1','duration':1";

    @Test
    public void v1StationDownloadsPlaysSilencesForVideoSwitchesToTimeSyncAndResets() throws Exception {
        write("assets/a1.json", "{'assetId':'a1','songs':" + SONGS + "}");
        bind("'feature':{'backgroundMusic':true,'backgroundMusicAssetId':'a1'}");
        // A long wait, because the asset JSON and both songs must first be fetched from the
        // server.
        await(() -> "t1".equals(playing()));
        assertTrue(bed() instanceof BgMusicPlayer);
        // t1 lasts 2000 ms, so 2100 ms later the bed has moved on to t2.
        run(2100);
        assertEquals("t2", playing());
        // Video silencing fades the bed to 0 within 700 ms, and unsilencing brings it back to full
        // volume within 1500 ms.
        c.setVideoSilenced(true);
        run(700);
        assertEquals(0f, bed().getVolume(), 0);
        c.setVideoSilenced(false);
        run(1500);
        assertEquals(1f, bed().getVolume(), 0);
        // Registers a 2000 ms duration for each cached copy, keyed the way the cache manager
        // stores it, so that MediaMetadataRetriever can report it under Robolectric before
        // syncPlay is bound.
        for (String t : new String[] {"m/t1.wav", "m/t2.wav"}) {
            File cached = app.cacheManager.get(PathUtil.cacheKey(t));
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(cached)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        }
        // The same asset with syncPlay on replaces the bed with a TimeSyncedPlayer.
        bind("'syncPlay':true,'feature':{'backgroundMusic':true,'backgroundMusicAssetId':'a1'}");
        await(() -> bed() instanceof TimeSyncedPlayer);
        c.resetPlayback();
        assertNull(bed());
        assertFalse(c.hasCurrentStation());
    }

    @Test
    public void v2PlaylistStreamsWithCrossfadeAndSwitchesPlayerAtTheTrackBoundary() throws Exception {
        write("playlists/p1.json", "[" + PLAYLIST + "]");
        String v2 = "'optisound_v2':{'enabled':true,'currentType':'playlist','playlistId':'p1','allowExplicit':true,";
        // A nonzero crossfade on a streamed V2 playlist gives a CrossfadePlayer playing signed-URL
        // items.
        bind("'feature':{'backgroundMusicEnableStream':true," + v2 + "'crossFadeSeconds':1}}");
        await(() -> "t1".equals(playing()));
        assertTrue(bed() instanceof CrossfadePlayer);
        assertTrue(bed().getCurrentItem() instanceof BackgroundMusicPlaylist.SignedUrlItem);
        // With crossfade set to 0 the player is not swapped mid-track. The swap to BgMusicPlayer
        // happens only once t1 ends, within the 2100 ms that follow.
        bind("'feature':{'backgroundMusicEnableStream':true," + v2 + "'crossFadeSeconds':0}}");
        assertTrue(bed() instanceof CrossfadePlayer);
        run(2100);
        assertTrue(bed() instanceof BgMusicPlayer);
        // The server's plays log must record t2, so the track played after the swap is reported.
        await(100, () -> http("plays").contains("\"title\":\"t2\""));
    }

    @Test
    public void v2PlaylistWithShuffleOffKeepsTheServerOrder() throws Exception {
        StringBuilder assets = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            // The files alternate: for i = 1, 1 % 2 + 1 = 2 gives m/t2.wav, and i = 2 gives
            // m/t1.wav. The playlist is embedded in the device, so no playlists file is written.
            assets.append(i > 1 ? "," : "").append("{'_id':'s").append(i).append("','AWSS3ID':'m/t")
                    .append(i % 2 + 1).append(".wav','filename':'s").append(i).append("','duration':2}");
        }
        bind("'feature':{'backgroundMusicEnableStream':true,'optisound_v2':{'enabled':true,'currentType':'playlist',"
                + "'playlistId':'p8','shuffle':false,'playlist':{'_id':'p8','assets':[" + assets + "]}}}");
        await(() -> bed() != null);
        List<String> order = new ArrayList<>();
        // Eight tracks, where four were enough in BackgroundMusicRulesTest to be shuffled; with
        // shuffle false the private track list keeps the s1..s8 order.
        for (Object t : (List<?>) field("tracks")) order.add(((BackgroundMusicAsset.Item) t).trackAssetId);
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8"), order);
    }

    @Test
    public void scheduleplaysTheActiveItemAndFiresItsFlashItem() throws Exception {
        long now = System.currentTimeMillis();
        // i1 spans one hour either side of now and repeats daily, so it is active at once. f1 is a
        // single FLASH item that starts 3 s later, on the wall clock.
        write("schedules/s1.json", "[{'_id':'i1','startDate':'" + iso(now - 3_600_000) + "','endDate':'"
                + iso(now + 3_600_000) + "','repeatObject':{'rrule':'FREQ=DAILY'},'playlistId':'p1','playlist':"
                + PLAYLIST + "},{'_id':'f1','playbackMode':'FLASH','single':true,'startDate':'" + iso(now + 3000)
                + "','asset':{'_id':'q1'," + MESSAGE + "}}]");
        bind("'feature':{'optisound_v2':{'enabled':true,'currentType':'schedule','scheduleId':'s1'}}");
        await(() -> "t1".equals(playing()));
        // The 3 s flash delay is wall-clock time, which fits inside await's 5 s real-time budget.
        await(() -> toggles.contains(true));
        // The server's flash endpoint must then list q1, so the fired item is reported back.
        await(() -> http("zones/z1/flash").contains("q1"));
    }

    private static String flash(String id, long queuedAt) {
        return "{'assetId':'" + id + "'," + MESSAGE + ",'queuedAt':'" + iso(queuedAt) + "'}";
    }

    @Test
    public void flashPlaysOnceWhileFreshAndIgnoresDuplicatesAndStaleOnes() throws Exception {
        long now = System.currentTimeMillis();
        // f1 was queued 5 s ago, which still counts as fresh.
        String device = "'feature':{'optisound_v2':{'enabled':true,'flashAsset':" + flash("f1", now - 5000) + "}}";
        bind(device);
        await(() -> overlays() == 1);
        // The message is 1 s long, so after 1500 ms the overlay has ended.
        run(1500);
        assertFalse(c.isOverlayActive());
        // Rebinding the same device, re-sending f1 by signal, sending f2 queued 121 s ago and
        // sending f4 without queuedAt all leave the overlay count at 1.
        bind(device);
        MusicSignals.get().deliver(new JSONObject(flash("f1", now - 5000).replace('\'', '"')));
        MusicSignals.get().deliver(new JSONObject(flash("f2", now - 121_000).replace('\'', '"')));
        MusicSignals.get().deliver(new JSONObject("{\"assetId\":\"f4\",\"AWSS3ID\":\"m/q1.wav\"}"));
        run(100);
        assertEquals(1, overlays());
        // f3, stamped now, is both new and fresh, so it starts a second overlay.
        MusicSignals.get().deliver(new JSONObject(flash("f3", now).replace('\'', '"')));
        await(() -> overlays() == 2);
    }

    @Test
    public void queueDrainsInOrderPopsOnTheServerAndRequeuesAMessageCutByVideo() throws Exception {
        // q1 and q2 are queued one minute apart, so q1 drains first.
        write("queues/z1.json", "[{'assetId':'q1','queuedAt':'2024-01-01T10:00:00.000Z'," + MESSAGE
                + "},{'assetId':'q2','queuedAt':'2024-01-01T10:01:00.000Z'," + MESSAGE + "}]");
        // V2 is on with no currentType, so only queued messages play.
        bind("'feature':{'optisound_v2':{'enabled':true}}");
        await(() -> c.isOverlayActive());
        // The server pops q1 once it starts playing.
        await(() -> !queued("q1"));
        // Silencing for video stops the message at once and puts q1 back on the server's queue.
        c.setVideoSilenced(true);
        assertFalse(c.isOverlayActive());
        await(() -> queued("q1"));
        c.setVideoSilenced(false);
        await(100, () -> http("zones/z1/queue").contains("[]") && !c.isOverlayActive());
        // One start for q1, one end when video cuts it, one start for the replay, and one end
        // after q2. The chained q2 adds no toggle of its own.
        assertEquals(Arrays.asList(true, false, true, false), toggles);
    }

    @Test
    public void campaignQueuesItsMessageAtTheBedTrackBoundary() throws Exception {
        // A songs interval of 1 queues the campaign message at every bed track boundary.
        write("campaigns/c1.json", "{'_id':'c1','intervalMode':'songs','intervalValue':1,'playbackMode':'QUEUE',"
                + "'items':[{'assetId':'m1'," + MESSAGE + "}]}");
        bind("'feature':{'optisound_v2':{'enabled':true,'currentType':'playlist','playlistId':'p1',"
                + "'currentCampaignId':'c1','playlist':" + PLAYLIST + "}}");
        // Waits until t1 plays and the runner is counting songs, so the boundary below is counted.
        await(() -> "t1".equals(playing()) && ((CampaignRunner) field("campaignRunner")).isBusy());
        run(2100);
        await(() -> c.isOverlayActive());
        // The message plays while the bed still reports t1. The bed moves to t2 only after the
        // overlay ends, and the server's queue is then empty.
        assertEquals("t1", playing());
        await(100, () -> "t2".equals(playing()) && !c.isOverlayActive());
        assertTrue(http("zones/z1/queue").contains("[]"));
    }
}
