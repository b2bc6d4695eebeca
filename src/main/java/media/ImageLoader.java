package media;

import android.content.Context;

import com.melrizo.player.R;

import javax.inject.Inject;
import javax.inject.Singleton;

import settings.DeviceSettings;

/** Holds the self-update configuration of this build. */
@Singleton
public class ImageLoader {
    private final Context context;
    private final DeviceSettings settings;

    @Inject
    public ImageLoader(Context context, DeviceSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /** The update manifest is served beside the API, at the configured API address. */
    public UpdateConfig getUpdateConfig() {
        return new UpdateConfig(settings.apiUrl("update.json"),
                context.getResources().getInteger(R.integer.update_interval_hours));
    }

    public static class UpdateConfig {
        public final String url;
        public final int intervalHours;

        public UpdateConfig(String url, int intervalHours) {
            this.url = url;
            this.intervalHours = intervalHours;
        }
    }
}
