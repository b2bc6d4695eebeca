package network;

import javax.inject.Inject;

public class NetworkMonitor {
    @Inject
    public NetworkMonitor() {
    }
}
