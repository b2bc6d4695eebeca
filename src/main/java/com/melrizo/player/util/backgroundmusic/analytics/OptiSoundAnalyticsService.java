/*
 * Batches play reports and sends them one request at a time. reportPlay queues a JSON object per
 * play, and flush sends a snapshot of the queue as {"plays": [...]}. On success, the sent count is
 * removed from the head and flush runs again. On failure, the queue stays for the next report or
 * onNetworkAvailable. The queue and the flags are guarded by the instance lock.
 */
package com.melrizo.player.util.backgroundmusic.analytics;

import android.content.Context;
import android.util.Log;

import app.audio.BackgroundMusicPlaylist;
import app.audio.BackgroundMusicDevice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrizo.player.App;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/** Queues the music play reports of a V2 station and sends them to the backend. */
public class OptiSoundAnalyticsService {
    private static final String TAG = "OptiSoundAnalytics";

    private final RestDataDomain api;
    private final List<JsonObject> pending = new ArrayList<>();
    private BackgroundMusicDevice device;
    private String playlistName;
    /**
     * True while one request is in flight; flush does nothing until sent or failed clears it, so
     * at most one batch is outstanding.
     */
    private boolean sending;
    /**
     * Set by stop and release. It makes reportPlay drop new plays but does not stop flushes of
     * what is queued.
     */
    private boolean stopped;

    public OptiSoundAnalyticsService(Context context, BackgroundMusicDevice device) {
        this.api = ((App) context.getApplicationContext()).restDataDomain;
        this.device = device;
    }

    public synchronized void setDevice(BackgroundMusicDevice device) {
        this.device = device;
    }

    public synchronized void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /** Queues one play and sends the queue. */
    public synchronized void reportPlay(BackgroundMusicPlaylist.Item item, long startWallMs, long playedMs,
            String endReason, String source) {
        if (stopped) return;
        JsonObject play = new JsonObject();
        play.addProperty("trackId", item.id);
        play.addProperty("title", item.title);
        play.addProperty("artist", item.artist);
        play.addProperty("album", item.album);
        play.addProperty("massiveMusicTrackId", item.massiveMusicTrackId);
        play.addProperty("massiveMusicReleaseId", item.massiveMusicReleaseId);
        play.addProperty("startedAt", DateUtil.formatIsoDate(startWallMs));
        play.addProperty("playedMs", playedMs);
        play.addProperty("endReason", endReason);
        play.addProperty("source", source);
        play.addProperty("playlistName", playlistName);
        // Without a device, the play carries only the track, timing, reason, source and playlist
        // fields.
        if (device != null) {
            play.addProperty("accountId", device.accountId);
            play.addProperty("stationId", device.stationId);
            play.addProperty("stationName", device.stationName);
            play.addProperty("scheduleId", device.scheduleId);
            play.addProperty("zoneId", device.zoneId);
            play.addProperty("locationId", device.locationId);
            play.addProperty("massiveMusicUserId", device.massiveMusicUserId);
        }
        pending.add(play);
        flush();
    }

    /** Sends the plays queued while offline. */
    public void onNetworkAvailable() {
        // flush is synchronized, so this entry point still takes the lock.
        flush();
    }

    /** Takes no more plays; those still queued are sent once more. */
    public synchronized void stop() {
        stopped = true;
        flush();
    }

    public synchronized void release() {
        stopped = true;
        // Unsent plays are dropped. A request already in flight still calls sent, which then
        // removes nothing from the empty queue.
        pending.clear();
    }

    private synchronized void flush() {
        if (sending || pending.isEmpty()) return;
        // A copy, so plays queued while this request is in flight are not part of it.
        List<JsonObject> batch = new ArrayList<>(pending);
        JsonArray plays = new JsonArray();
        batch.forEach(plays::add);
        JsonObject body = new JsonObject();
        body.add("plays", plays);
        sending = true;
        api.reportPlays(body.toString()).subscribeOn(App.getInstance().schedulers.io()).subscribe(r -> sent(batch), this::failed);
    }

    private synchronized void sent(List<JsonObject> batch) {
        sending = false;
        // Removes only as many head entries as were sent: with 3 sent and 2 queued since, 5 become
        // 2, and flush sends those. The min covers a queue that shrank meanwhile, as after
        // release.
        pending.subList(0, Math.min(batch.size(), pending.size())).clear();
        flush();
    }

    private synchronized void failed(Throwable t) {
        // Kept for the next report or onNetworkAvailable.
        sending = false;
        Log.w(TAG, "play report failed, " + pending.size() + " kept: " + t);
    }
}
