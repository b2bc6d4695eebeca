package media;

import android.content.Context;

import com.melrizo.player.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Holds the self-update configuration of this build. */
@Singleton
public class ImageLoader {
    private final Context context;

    @Inject
    public ImageLoader(Context context) {
        this.context = context;
    }

    public UpdateConfig getUpdateConfig() {
        return new UpdateConfig(context.getString(R.string.update_url),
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
