package com.melrizo.player.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import media.ImageLoader;

import rx.SchedulerProvider;

/**
 * Reads the update manifest ({"versionName": "x.y.z", "url": "..."}) at the configured address
 * and logs whether it offers a version newer than the installed one. Installing is the host's.
 */
@Singleton
public class UpdateChecker {
    private final Context context;
    private final ImageLoader imageLoader;
    private final SchedulerProvider schedulers;

    @Inject
    public UpdateChecker(Context context, ImageLoader imageLoader, SchedulerProvider schedulers) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.schedulers = schedulers;
    }

    /** Checks once now; UpdateAppWorker repeats the check every interval. */
    public void start() {
        schedulers.io().scheduleDirect(this::check);
    }

    /** The newer version offered by the manifest, or null when there is none or it can't be read. */
    public String check() {
        String url = imageLoader.getUpdateConfig().url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            JsonObject manifest;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                manifest = JsonParser.parseReader(reader).getAsJsonObject();
            } finally {
                connection.disconnect();
            }
            String offered = manifest.get("versionName").getAsString();
            String installed = installedVersion();
            boolean newer = compareVersions(offered, installed) > 0;
            Analytics.log(Tag.PROC, AnalyticsEvent.UPDATE_CHECK, Level.INFO, "installed", installed,
                    "offered", offered, "newer", newer);
            return newer ? offered : null;
        } catch (Exception e) {
            Analytics.log(Tag.PROC, AnalyticsEvent.UPDATE_CHECK, Level.WARN, "url", url,
                    "ec", e.getClass().getSimpleName());
            return null;
        }
    }

    private String installedVersion() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /** Compares dotted numeric versions part by part; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
                    i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
