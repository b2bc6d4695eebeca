/*
 * Checks the rules on Device and its parts against a sample device read from the /vo/device.json
 * resource. dev rebuilds a fresh Device for each call and applies JSON edits at dotted paths, so
 * one test's edits never reach another. Most tests compare two such devices through a change
 * check, or derive a DeviceBackground or ComConnection from one. The last test also fills the
 * app's cache folder and stored asset to see which files count as in use.
 */
package com.melrizo.player.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrizo.player.App;
import com.melrizo.player.util.PathUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final Gson GSON = new Gson();

    // The sample device with each dotted path set to the given JSON value.
    private static Device dev(String... changes) {
        // Scanner with the \A delimiter reads the whole stream as a single token.
        InputStream in = DeviceTest.class.getResourceAsStream("/vo/device.json");
        JsonObject root = JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getAsJsonObject();
        // Arguments come in path/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on changes[i + 1].
        for (int i = 0; i < changes.length; i += 2) {
            // Every segment but the last must already be a JSON object. A missing one gives null
            // and then a NullPointerException on the next step.
            String[] path = changes[i].split("\\.");
            JsonObject node = root;
            for (int p = 0; p < path.length - 1; p++) {
                node = node.getAsJsonObject(path[p]);
            }
            // The value is parsed as JSON, so strings need their quotes ("\"admin\"") and "null"
            // stores JsonNull. add replaces an existing key. For example,
            // "feature.backgroundMusicAssetId" with "\"\"" walks to feature and sets that key to
            // an empty string.
            node.add(path[path.length - 1], JsonParser.parseString(changes[i + 1]));
        }
        return GSON.fromJson(root, Device.class);
    }

    // One zone per item "fileType:width:height".
    private static Device zones(String... items) {
        // For example, zones("video:1920:1080", "image:1920:1080") builds
        // [{"items":[{"fileType":"video","width":1920,"height":1080}]},{"items":[{"fileType":"image",...}]}]
        // and stores it at currentSelection.zones.
        StringBuilder json = new StringBuilder("[");
        for (String item : items) {
            String[] f = item.split(":");
            // The builder holds only "[" before the first item, so a comma is written only ahead
            // of later items.
            json.append(json.length() > 1 ? "," : "").append("{\"items\":[{\"fileType\":\"").append(f[0])
                    .append("\",\"width\":").append(f[1]).append(",\"height\":").append(f[2]).append("}]}");
        }
        return dev("currentSelection.zones", json.append("]").toString());
    }

    @Test
    public void pairingPayloadHasTheAnnotatedKeysInMapAndJson() throws Exception {
        AutoPairData data = AutoPairData.generate("cpu-1", "4711");
        Map<String, Object> map = data.toMap();
        // The map has 18 keys, some of them dotted names such as feature.isVolumeFixed.
        assertEquals(18, map.size());
        assertEquals("cpu-1", map.get("cpuid"));
        assertEquals("4711", map.get("pairingCode"));
        assertEquals(java.util.TimeZone.getDefault().getID(), map.get("tz"));
        assertEquals(false, map.get("feature.isVolumeFixed"));
        org.json.JSONObject json = new org.json.JSONObject(new Gson().toJsonTree(data).toString());
        assertEquals("cpu-1", json.getString("cpuid"));
        assertEquals("4711", json.getString("pairingCode"));
        assertFalse(json.getBoolean("feature.isPowerDisable"));
        assertEquals("5.19.61", json.getString("localAppVersion"));
        // Every key in the Gson JSON must be in the map. The reverse is not checked.
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            assertTrue(map.containsKey(keys.next()));
        }
    }

    @Test
    public void deviceRulesFromServerJson() {
        Device d = dev();
        assertTrue(d.isValid() && d.isPaired() && d.isShowMelrizo());
        assertFalse(d.isAccountExpired() || d.isAdminMode());
        assertTrue(d.isDisableAutoUpdate() && d.hasBackgroundMusic() && d.priorityBackgroundMusic());
        assertTrue(d.offlineIndicator());
        assertNull(d.downloadingStatusDisabled());
        assertEquals("pl1", d.feature.optisoundV2.playlistId);
        // Setting accountId to "admin" alone turns on admin mode.
        assertTrue(dev("accountId", "\"admin\"").isAdminMode());
        assertFalse(dev("_id", "\"\"").isValid());
        // These getters return Boolean, so a null feature gives null rather than false.
        assertNull(dev("feature", "null").offlineIndicator());
        // The expiry check needs a paired device with an explicit false status.
        Device expired = dev("accountStatus", "false");
        assertTrue(expired.isAccountExpired());
        assertFalse(expired.isShowMelrizo());
        assertFalse(dev("accountStatus", "null").isAccountExpired());
        assertFalse(dev("accountStatus", "false", "accountId", "null").isAccountExpired());
        // "content" as the priority value does not count as priority background music.
        assertFalse(dev("feature.priorityAudioBackgroundMusic", "\"content\"").priorityBackgroundMusic());
        assertFalse(dev("feature.backgroundMusicAssetId", "\"\"").hasBackgroundMusic());
    }

    @Test
    public void mirrorOnlyChangeIgnoresOptisoundAndWriteStampsButNotContent() {
        Device d = dev();
        // The JSON key is optisound_v2, while the field read above is optisoundV2. A playlist
        // change there, plus a new selection date, still counts as mirror-only.
        assertTrue(d.isOnlyBackgroundMusicMirrorChange(dev(
                "feature.optisound_v2.playlistId", "\"pl2\"",
                "currentSelection.lastUpdatedDate", "\"2024-06-01T00:00:00Z\"")));
        // A heartbeat or serial setting change is not mirror-only, and a null device never is.
        assertFalse(d.isOnlyBackgroundMusicMirrorChange(dev("heartbeatInterval", "90")));
        assertFalse(d.isOnlyBackgroundMusicMirrorChange(dev("sensorComData.comConnection.parity", "\"odd\"")));
        assertFalse(d.isOnlyBackgroundMusicMirrorChange(null));
        // A tag rule edit only moves its date, which the signature strips.
        Device tagged = dev("featureData.contentTagRule.lastUpdatedDate", "\"2024-06-01T00:00:00Z\"");
        assertTrue(d.isContentTagChange(tagged));
        assertFalse(d.isOnlyBackgroundMusicMirrorChange(tagged));
        // A null featureData also counts as a tag change.
        assertTrue(d.isContentTagChange(dev("featureData", "null")));
    }

    @Test
    public void intervalAndPlayerChanges() {
        Device d = dev();
        assertFalse(d.isIntervalChange(dev()));
        // pollingInterval and wsDisabled both count as interval changes.
        assertTrue(d.isIntervalChange(dev("pollingInterval", "45")));
        assertTrue(d.isIntervalChange(dev("wsDisabled", "true")));
        // Emptying the zones is not a player change, but a new selection type, a null selection or
        // an expired account is.
        assertFalse(d.isPlayerChange(dev("currentSelection.zones", "[]")));
        assertTrue(d.isPlayerChange(dev("currentSelection.type", "\"playlist\"")));
        assertTrue(d.isPlayerChange(dev("currentSelection", "null")));
        assertTrue(d.isPlayerChange(dev("accountStatus", "false")));
    }

    @Test
    public void backgroundTypeCases() {
        Device color = dev();
        // In color mode only the color and the type matter: a new image key or bucket is ignored.
        assertTrue(color.isDiffBackground(dev("backgroundColor", "\"#FF000000\"")));
        assertFalse(color.isDiffBackground(dev("backgroundAWSS3ID", "\"acc1/other.png\"")));
        assertFalse(color.isDiffBackground(dev("backgroundBucket", "\"other\"")));
        assertTrue(color.isDiffBackground(dev("backgroundType", "\"image\"")));
        Device image = dev("backgroundType", "\"image\"");
        // In image mode the image key matters and the color does not.
        assertTrue(image.isDiffBackground(dev("backgroundType", "\"image\"", "backgroundAWSS3ID", "\"x.png\"")));
        assertFalse(image.isDiffBackground(dev("backgroundType", "\"image\"", "backgroundColor", "\"#FF000000\"")));

        DeviceBackground bg = DeviceBackground.fromDevice(color);
        // The sample's color yields ARGB 0xFF112233.
        assertEquals(0xFF112233, bg.getBackgroundColor().getColor());
        assertFalse(bg.isTransparent() || bg.isImage());
        assertTrue(bg.isDiffBackground(DeviceBackground.fromDevice(dev("backgroundColor", "\"#FF000000\""))));
        // Transparency needs the whole value to be 0. #00FFFFFF also has alpha 0, yet it is not
        // transparent.
        assertTrue(DeviceBackground.fromDevice(dev("backgroundColor", "\"#00000000\"")).isTransparent());
        assertFalse(DeviceBackground.fromDevice(dev("backgroundColor", "\"#00FFFFFF\"")).isTransparent());
        DeviceBackground transparent = DeviceBackground.fromDevice(dev("backgroundType", "\"transparent\""));
        assertTrue(transparent.isTransparent());
        // Type "transparent" yields Color.TRANSPARENT whatever the color field says.
        assertEquals(Color.TRANSPARENT, transparent.getBackgroundColor().getColor());
        assertTrue(DeviceBackground.fromDevice(image).isImage());
        // An image type with no key is not treated as an image.
        assertFalse(DeviceBackground.fromDevice(dev("backgroundType", "\"image\"", "backgroundAWSS3ID", "null")).isImage());
    }

    @Test
    public void heavyZoneCases() {
        assertTrue(dev().has4ZoneHeavy());
        // Four 1080p video zones are heavy, but three videos plus an image are not.
        assertTrue(zones("video:1920:1080", "video:1920:1080", "video:1920:1080", "video:1920:1080").has4ZoneHeavy());
        assertFalse(zones("video:1920:1080", "video:1920:1080", "video:1920:1080", "image:1920:1080").has4ZoneHeavy());
        // Orientation or zone count matters: a portrait 4K video beside an image zone is heavy,
        // yet a lone landscape 4K video is not, and neither are two 4K images.
        assertTrue(zones("image:1920:1080", "video:2160:3840").has4ZoneHeavy());
        assertFalse(zones("video:3840:2160").has4ZoneHeavy());
        assertFalse(zones("image:3840:2160", "image:3840:2160").has4ZoneHeavy());
    }

    @Test
    public void comConnectionFromDeviceJson() {
        ComConnection com = dev().sensorComData.comConnection;
        // The sample's parity converts to 2 and its port to 3.
        assertEquals(2, com.convertParity());
        assertEquals(3, com.getPort());
        // Naming this local dev does not hide the dev method, because Java keeps method and
        // variable names apart, so the calls below still build devices.
        ComConnection dev = dev("sensorComData.comConnection.path", "\"/dev/ttyS3\"",
                "sensorComData.comConnection.parity", "\"space\"").sensorComData.comConnection;
        // The path /dev/ttyS3 gives port 0, "space" parity gives 4 and a null parity gives 0.
        assertEquals(0, dev.getPort());
        assertEquals(4, dev.convertParity());
        assertEquals(0, dev("sensorComData.comConnection.parity", "null").sensorComData.comConnection.convertParity());
        // A different path and parity alone are not a change, but a new lastUpdatedDate or _id is.
        assertFalse(com.isChange(dev));
        assertTrue(com.isChange(dev("sensorComData.comConnection.lastUpdatedDate", "\"x\"").sensorComData.comConnection));
        assertTrue(com.isChange(dev("sensorComData.comConnection._id", "\"com2\"").sensorComData.comConnection));
    }

    @Test
    public void fileUsingListHoldsCachedContentBackgroundAndMatchingSongs() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Empty files named by cacheKey in the cache's tracks folder stand in for cached content.
        File dir = new File(app.getCacheDir(), "tracks");
        dir.mkdirs();
        for (String key : Arrays.asList("acc1/v1.mp4", "acc1/bg.png", "songs/a.mp3")) {
            new File(dir, PathUtil.cacheKey(key)).createNewFile();
        }
        // Song a is cached, b is not, and the third has an empty path, so only a can appear in the
        // lists below.
        BackgroundMusicAsset asset = GSON.fromJson("{\"assetId\":\"bgm1\",\"songs\":["
                + "{\"path\":\"songs/a.mp3\",\"metadata\":{\"length\":180.5}},{\"path\":\"songs/b.mp3\"},{\"path\":\"\"}]}",
                BackgroundMusicAsset.class);
        app.deviceStore.saveAsset(asset);

        String video = PathUtil.cacheKey("acc1/v1.mp4");
        String song = PathUtil.cacheKey("songs/a.mp3");
        // The sample gives the video, then song a. Image mode inserts the background image between
        // them.
        assertEquals(Arrays.asList(video, song), names(dev().getFileUsingList()));
        assertEquals(Arrays.asList(video, PathUtil.cacheKey("acc1/bg.png"), song),
                names(dev("backgroundType", "\"image\"").getFileUsingList()));
        // Another background music id does not match the stored asset bgm1, so no song is listed.
        assertEquals(Arrays.asList(video), names(dev("feature.backgroundMusicAssetId", "\"bgm2\"").getFileUsingList()));
    }

    /**
     * Reduces each path to its last name, which is the cache key, keeping the order.
     */
    private static List<String> names(List<FileUsing> list) {
        List<String> names = new ArrayList<>();
        for (FileUsing f : list) {
            names.add(new File(f.path).getName());
        }
        return names;
    }
}
