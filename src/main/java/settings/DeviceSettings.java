/*
 * Reads and writes the local player settings in a private SharedPreferences file. The three flags
 * default to false and the selected output defaults to null. The API base URL falls back to the
 * api_base_url string resource until setApiBaseUrl stores one, and apiUrl builds addresses on top
 * of it.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrizo.player.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Local player settings, kept in SharedPreferences. */
@Singleton
public class DeviceSettings {
    private final Context context;
    private final SharedPreferences prefs;

    @Inject
    public DeviceSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("device_settings", Context.MODE_PRIVATE);
    }

    public boolean isWebDebuggingEnabled() {
        return prefs.getBoolean("web_debugging", false);
    }

    public boolean isCecToastEnabled() {
        return prefs.getBoolean("cec_toast", false);
    }

    public boolean isPriorityAudioEnabled() {
        return prefs.getBoolean("priority_audio", false);
    }

    public String getSelectedOutput() {
        return prefs.getString("selected_output", null);
    }

    public void setSelectedOutput(String id) {
        prefs.edit().putString("selected_output", id).apply();
    }

    public String getApiBaseUrl() {
        return prefs.getString("api_base_url", context.getString(R.string.api_base_url));
    }

    /** A path on the API host: the base URL with one slash before the path. */
    public String apiUrl(String path) {
        String base = getApiBaseUrl();
        // Adds a slash only when the base lacks one, so bases of "api" and "api/" both give
        // "api/update.json"; a path that starts with a slash still gets a second one.
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    public void setApiBaseUrl(String url) {
        prefs.edit().putString("api_base_url", url).apply();
    }
}
