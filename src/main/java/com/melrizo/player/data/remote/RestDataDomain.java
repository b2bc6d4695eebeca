/*
 * Each public call URL-encodes its id into a path and goes through get, which parses the reply
 * with Gson into the given type, or post, which returns the raw body. Both use request, which
 * makes one blocking HttpURLConnection exchange with JSON bodies in UTF-8. A status of 300 or
 * above becomes an IOException, which fromCallable passes on as the Single's error; no retry is
 * made here. No scheduler is set, so the blocking I/O runs on whatever thread subscribes.
 */
package com.melrizo.player.data.remote;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrizo.player.vo.BackgroundMusicAsset;
import com.melrizo.player.vo.FeatureRest;
import com.melrizo.player.vo.OptiSoundQueueResponse;
import com.melrizo.player.vo.OptiSoundV2Playlist;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

import settings.DeviceSettings;

/** The REST client of the music backend; each call runs when subscribed. */
@Singleton
public class RestDataDomain {
    private final DeviceSettings settings;
    private final Gson gson = new Gson();

    @Inject
    public RestDataDomain(DeviceSettings settings) {
        this.settings = settings;
    }

    public Single<List<OptiSoundV2Playlist>> getOptiSoundV2Playlists(String assetId) {
        // The anonymous TypeToken keeps the generic element type, so Gson builds
        // OptiSoundV2Playlist objects instead of maps.
        return get("optisound/v2/playlists/" + Uri.encode(assetId), new TypeToken<List<OptiSoundV2Playlist>>() {}.getType());
    }

    public Single<BackgroundMusicAsset> getBackgroundMusicAsset(String assetId) {
        return get("background-music/assets/" + Uri.encode(assetId), BackgroundMusicAsset.class);
    }

    public Single<List<FeatureRest.ScheduleItemEmbed>> getScheduleItems(String scheduleId) {
        return get("schedules/" + Uri.encode(scheduleId) + "/items",
                new TypeToken<List<FeatureRest.ScheduleItemEmbed>>() {}.getType());
    }

    public Single<FeatureRest.Campaign> getCampaign(String id) {
        return get("campaigns/" + Uri.encode(id), FeatureRest.Campaign.class);
    }

    public Single<OptiSoundQueueResponse> getOptiSoundQueue(String uuid) {
        return get("zones/" + Uri.encode(uuid) + "/queue", OptiSoundQueueResponse.class);
    }

    /** Removes the queue item with this assetId and queuedAt. */
    public Single<ResponseBody> popQueueItem(String uuid, String assetId, String queuedAt) {
        return post("zones/" + Uri.encode(uuid) + "/queue/pop",
                "{\"assetId\":" + gson.toJson(assetId) + ",\"queuedAt\":" + gson.toJson(queuedAt) + "}");
    }

    /** Adds {"assets":[...],"priority":bool} to the zone's queue; priority items go to its head. */
    public SingleSource<ResponseBody> selfQueue(String zoneUuid, String jsonBody) {
        return post("zones/" + Uri.encode(zoneUuid) + "/queue", jsonBody);
    }

    /** Records {"assets":[...],"skipEmission":bool} as the zone's flash. */
    public Single<ResponseBody> selfFlash(String zoneUuid, String jsonBody) {
        return post("zones/" + Uri.encode(zoneUuid) + "/flash", jsonBody);
    }

    /** Sends {"plays":[...]}, the music play reports. */
    public Single<ResponseBody> reportPlays(String jsonBody) {
        return post("plays", jsonBody);
    }

    private <T> Single<T> get(String path, Type type) {
        return Single.fromCallable(() -> gson.fromJson(request("GET", path, null), type));
    }

    private Single<ResponseBody> post(String path, String body) {
        // The reply text is wrapped without a media type.
        return Single.fromCallable(() -> ResponseBody.create(request("POST", path, body), null));
    }

    private String request(String method, String path, String body) throws IOException {
        URL url = new URL(settings.apiUrl(path));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting may take 15 s and each read 30 s before an exception ends the call.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body stream is closed before getResponseCode, which then sends the request
                // and reads the status.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Example: a 404 fails as "HTTP 404 for GET <url>", and the error body is never read.
            if (code >= 300) throw new IOException("HTTP " + code + " for " + method + " " + url);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on failure alike, so no connection stays open after a call.
            connection.disconnect();
        }
    }
}
