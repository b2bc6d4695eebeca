/*
 * Tests RestDataDomain end to end against a BackendServer that serves JSON fixtures from a
 * temporary folder. setUp writes the fixtures, starts the server and points the app's API base URL
 * at it. The tests then read playlists, assets, schedules and campaigns, exercise the queue
 * operations and download a track through the cache. Each Rx call is blocked on through get, so
 * errors surface as thrown exceptions. The server is stopped after each test.
 */
package com.melrizo.player.data.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melrizo.player.App;
import com.melrizo.player.util.DateUtil;
import com.melrizo.player.util.PathUtil;
import com.melrizo.player.util.SignatureUtil;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.OptiSoundQueueResponse;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import download.DownloadResult;
import download.TrackDownload;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestDataDomainTest {
    /**
     * The queuedAt of q1 in the fixture queue. Popping or requeueing q1 passes this value along
     * with the id.
     */
    private static final String Q1 = "2024-01-01T10:00:00.000Z";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private App app;
    private BackendServer server;
    private RestDataDomain api;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.getRoot();
        // Fixtures sit under folder and file names that match the call and the id the tests use:
        // p1, a1, s1, c1 and z1.
        write(dir, "playlists/p1.json", "[{'_id':'p1','name':'Morning','assets':[{'_id':'t1','AWSS3ID':'music/t1.mp3',"
                + "'filename':'t1.mp3','duration':181.5,'meta':{'explicit':true,'artist':'Ar','source':'lib'}}]}]");
        write(dir, "assets/a1.json", "{'assetId':'a1','playlistName':'Lobby','songs':[{'path':'music/t1.mp3',"
                + "'trackAssetId':'t1','metadata':{'length':181.5}}]}");
        write(dir, "schedules/s1.json", "[{'_id':'i1','startDate':'2024-05-01T09:00:00.000Z',"
                + "'repeatObject':{'rrule':'FREQ=DAILY'},'asset':{'_id':'m1','AWSS3ID':'msg/m1.mp3','duration':12.0}}]");
        write(dir, "campaigns/c1.json", "{'intervalMode':'songs','intervalValue':3,'items':[{'assetId':'m1'}]}");
        write(dir, "queues/z1.json", "[{'assetId':'q1','queuedAt':'" + Q1 + "','AWSS3ID':'msg/q1.mp3'},"
                + "{'assetId':'q2','queuedAt':'2024-01-01T10:01:00.000Z'}]");
        // music/t1.mp3 is the only media file. The download test expects exactly these bytes, and
        // every other path is missing.
        write(dir, "media/music/t1.mp3", "RIFF-track-bytes");
        server = new BackendServer(dir, 0);
        server.start();
        app = (App) RuntimeEnvironment.getApplication();
        // The base URL is set before app.restDataDomain is read.
        app.deviceSettings.setApiBaseUrl(server.baseUrl());
        api = app.restDataDomain;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesStationScheduleAndCampaign() {
        OptiSoundV2Playlist playlist = get(api.getOptiSoundV2Playlists("p1")).get(0);
        assertEquals("Morning", playlist.name);
        assertEquals("music/t1.mp3", playlist.assets.get(0).AWSS3ID);
        assertEquals(181.5, playlist.assets.get(0).duration, 0);
        assertEquals(Boolean.TRUE, playlist.assets.get(0).meta.explicit);
        BackgroundMusicAsset asset = get(api.getBackgroundMusicAsset("a1"));
        assertEquals("Lobby", asset.playlistName);
        assertEquals(181.5, asset.songs.get(0).metadata.length, 0);
        FeatureRest.ScheduleItemEmbed item = get(api.getScheduleItems("s1")).get(0);
        assertEquals("FREQ=DAILY", item.repeatObject.rrule);
        assertEquals("msg/m1.mp3", item.asset.AWSS3ID);
        FeatureRest.Campaign campaign = get(api.getCampaign("c1"));
        assertEquals("songs", campaign.intervalMode);
        assertEquals(1, campaign.items.size());
        // A campaign id with no fixture must fail. blockingGet rethrows the error as a
        // RuntimeException, which the catch expects.
        try {
            get(api.getCampaign("missing"));
            fail();
        } catch (RuntimeException expected) {
            // 404
        }
    }

    @Test
    public void queueAppendsPopsAndRequeuesAtTheHead() throws Exception {
        // The queue starts in fixture order.
        assertEquals(List.of("q1", "q2"), ids(get(api.getOptiSoundQueue("z1"))));
        // With priority false, q3 is appended at the tail. It was sent without a queuedAt, and the
        // parsed time being above 0 shows the stamp is in the strict UTC millisecond format,
        // because parseIsoDate gives 0 for anything else.
        JsonArray after = queueOf(get(api.selfQueue("z1", "{'assets':[{'assetId':'q3'}],'priority':false}")));
        assertEquals(3, after.size());
        assertTrue(DateUtil.parseIsoDate(after.get(2).getAsJsonObject().get("queuedAt").getAsString()) > 0);
        get(api.popQueueItem("z1", "q1", Q1));
        // Popping q1 with its matching queuedAt Q1 leaves q2 then q3.
        assertEquals(List.of("q2", "q3"), ids(get(api.getOptiSoundQueue("z1"))));
        get(api.selfQueue("z1", "{'assets':[{'assetId':'q1','queuedAt':'" + Q1 + "'}],'priority':true}"));
        // With priority true, q1 goes back in at the head and keeps the queuedAt it was sent,
        // which is checked two lines below.
        OptiSoundQueueResponse queue = get(api.getOptiSoundQueue("z1"));
        assertEquals(List.of("q1", "q2", "q3"), ids(queue));
        assertEquals(Q1, queue.assetQueue.get(0).queuedAt);
        // q2 was queued at 10:01, so popping it with Q1 (10:00) must fail.
        try {
            get(api.popQueueItem("z1", "q2", Q1));
            fail();
        } catch (RuntimeException expected) {
            // wrong queuedAt: nothing popped
        }
        // A flash with skipEmission still echoes f1 in the response, but the queue stays at three
        // items.
        ResponseBody flash = get(api.selfFlash("z1", "{'assets':[{'assetId':'f1'}],'skipEmission':true}"));
        // string() consumes the response body, so it can be read only once.
        assertTrue(flash.string().contains("f1"));
        assertEquals(3, get(api.getOptiSoundQueue("z1")).assetQueue.size());
    }

    @Test
    public void trackDownloadsIntoTheCacheAndIsServedFromIt() throws Exception {
        // With both flags false, the signed URL is base URL + "media/" + the path with its space
        // percent-encoded, plus the source as the signature.
        assertEquals(server.baseUrl() + "media/music/a%20b.mp3?signature=lib",
                SignatureUtil.sign("music/a b.mp3", false, false, "lib"));
        // The first download fetches from the server and stores the file in the cache under
        // PathUtil.cacheKey of the path.
        DownloadResult first = download("music/t1.mp3");
        assertFalse(first.hasError());
        assertEquals(app.cacheManager.get(PathUtil.cacheKey("music/t1.mp3")), first.file);
        assertArrayEquals("RIFF-track-bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(first.file.toPath()));
        // A missing remote file is an error that is not retried.
        DownloadResult missing = download("music/none.mp3");
        assertTrue(missing.hasError());
        assertFalse(missing.shouldRetry());
        // With the server down, the cached t1 is still returned, which shows it is served from the
        // cache.
        server.stop();
        assertEquals(first.file, download("music/t1.mp3").file);
        // An uncached path while offline gives no file and is marked retryable.
        DownloadResult offline = download("music/other.mp3");
        assertNull(offline.file);
        assertTrue(offline.shouldRetry());
    }

    /**
     * Wraps one TrackDownload in a Single: the emitter goes to the builder, and execute()'s result
     * is emitted with onSuccess. The cache is on and the source is "lib", the same source the
     * signature test expects.
     */
    private static DownloadResult download(String path) {
        return get(Single.<DownloadResult>create(e -> e.onSuccess(new TrackDownload.Builder(path, e).useCache(true).source("lib")
                .build().execute())));
    }

    /**
     * Single.wrap adapts any SingleSource. blockingGet blocks the calling thread and then returns
     * the value or throws the error.
     */
    private static <T> T get(SingleSource<T> source) {
        return Single.wrap(source).blockingGet();
    }

    /**
     * Asset ids in queue order. toList gives an unmodifiable list.
     */
    private static List<String> ids(OptiSoundQueueResponse queue) {
        return queue.assetQueue.stream().map(q -> q.assetId).toList();
    }

    /**
     * Reads assetQueue straight from the raw body JSON rather than from a mapped response.
     */
    private static JsonArray queueOf(ResponseBody response) throws Exception {
        return JsonParser.parseString(response.string()).getAsJsonObject().getAsJsonArray("assetQueue");
    }

    /**
     * Creates the parent folders and turns every single quote into a double quote, so a fixture
     * cannot contain a literal apostrophe.
     */
    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }
}
