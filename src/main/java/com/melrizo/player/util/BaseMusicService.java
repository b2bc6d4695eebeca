/*
 * Gives music services shared dependencies and a polling loop for one asset. startPolling arms a
 * zero-second timer, each fetch runs on io with its result on main, and every outcome re-arms the
 * timer inside the same SerialDisposable. Subclasses supply fetchAsset and may override
 * onAssetLoaded and onFlashSignal.
 */
package com.melrizo.player.util;

import com.melrizo.player.App;
import com.melrizo.player.data.remote.RestDataDomain;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.SerialDisposable;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.SchedulerProvider;

/**
 * Base of the music services: the API, the schedulers, the signal hub, and the polling of the
 * service's asset (fetched at once, then every polling interval; after a failure, again after
 * the ensure interval; results on the main thread).
 */
public abstract class BaseMusicService {
    protected final RestDataDomain api = App.getInstance().restDataDomain;
    protected final SchedulerProvider schedulers = App.getInstance().schedulers;
    protected final MusicSignals signals = MusicSignals.get();
    /**
     * The holder of the running loop; it is null while not polling, and each new timer or fetch
     * set into it disposes the previous one.
     */
    private SerialDisposable poll;

    public void onFlashSignal(JSONObject payload) {
    }

    protected abstract Single fetchAsset(String assetId);

    protected void onAssetLoaded(Object assetData) {
    }

    protected void startPolling(PollConfig config) {
        // A fresh holder per start lets a callback from an earlier loop see, by comparing its
        // holder with poll, that it is stale.
        poll = new SerialDisposable();
        pollAfter(poll, config, 0);
    }

    protected void stopPolling() {
        if (poll != null) {
            poll.dispose();
            poll = null;
        }
    }

    protected boolean isPolling() {
        return poll != null;
    }

    private void pollAfter(SerialDisposable holder, PollConfig config, long seconds) {
        holder.set(Single.timer(seconds, TimeUnit.SECONDS, schedulers.main()).subscribe(t -> fetch(holder, config)));
    }

    private void fetch(SerialDisposable holder, PollConfig config) {
        holder.set(fetchAsset(config.assetId).subscribeOn(schedulers.io()).observeOn(schedulers.main()).subscribe(asset -> {
            if (holder != poll) return;
            onAssetLoaded(asset);
            // This is checked again because onAssetLoaded may stop or restart polling. With
            // intervals 300 and 60, a success fetches again after 300 s and a failure after 60 s.
            if (holder == poll) pollAfter(holder, config, config.pollingInterval);
        }, e -> {
            if (holder == poll) pollAfter(holder, config, config.ensurePollingInterval);
        }));
    }

    public static class PollConfig {
        final long pollingInterval;
        final long ensurePollingInterval;
        final String assetId;

        public PollConfig(long pollingInterval, long ensurePollingInterval, String assetId) {
            this.pollingInterval = pollingInterval;
            this.ensurePollingInterval = ensurePollingInterval;
            this.assetId = assetId;
        }
    }
}
