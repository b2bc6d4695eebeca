/*
 * Persists the pairing request, the device, the device config and the cached music asset as JSON
 * strings in one private SharedPreferences file. Each getter parses its key with Gson through
 * read, and each setter serialises through write. A missing key reads as null, except for the
 * config, which falls back to a new default.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceConfig;
import com.melrizo.player.vo.DeviceRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The paired identity, the current device, its config and the cached music asset. */
@Singleton
public class DeviceStore {
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    @Inject
    public DeviceStore(Context context) {
        prefs = context.getSharedPreferences("device_store", Context.MODE_PRIVATE);
    }

    public DeviceRequest getDeviceRequest() {
        return read("device_request", DeviceRequest.class);
    }

    public void saveDeviceRequest(DeviceRequest request) {
        write("device_request", request);
    }

    public Device getDevice() {
        return read("device", Device.class);
    }

    public void saveDevice(Device device) {
        write("device", device);
    }

    /** A default config while the server has sent none. */
    public DeviceConfig getDeviceConfig() {
        DeviceConfig config = read("device_config", DeviceConfig.class);
        return config != null ? config : new DeviceConfig();
    }

    public void saveDeviceConfig(DeviceConfig config) {
        write("device_config", config);
    }

    public BackgroundMusicAsset getCachedAsset() {
        return read("music_asset", BackgroundMusicAsset.class);
    }

    public void saveAsset(BackgroundMusicAsset asset) {
        write("music_asset", asset);
    }

    private <T> T read(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        return json != null ? gson.fromJson(json, type) : null;
    }

    private void write(String key, Object value) {
        // A null value stores a null string, which SharedPreferences treats as removing the key,
        // so the next read returns null; apply writes the change asynchronously.
        prefs.edit().putString(key, value != null ? gson.toJson(value) : null).apply();
    }
}
