package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.melrizo.player.App;

import java.util.function.Consumer;

import javax.inject.Inject;

/** Watches the default network and hands each change on: available true, lost false. */
public class NetworkMonitor {
    private final ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback callback;

    @Inject
    public NetworkMonitor(App app) {
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Hands the changes to the listener, on the main thread, until stop. */
    public void start(Consumer<Boolean> listener) {
        stop();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.accept(true);
            }

            @Override
            public void onLost(Network network) {
                listener.accept(false);
            }
        };
        connectivity.registerDefaultNetworkCallback(callback, App.mainHandler);
    }

    public void stop() {
        if (callback != null) {
            connectivity.unregisterNetworkCallback(callback);
            callback = null;
        }
    }
}
