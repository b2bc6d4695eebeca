/*
 * Base for wired and USB outputs that sit on the router's default route. The id joins the route id
 * and the subclass's device type, so each kind is saved separately.
 */
package app.audio;

import android.media.AudioManager;
import android.text.TextUtils;

import androidx.mediarouter.media.MediaRouter;

abstract class DeviceAudioOutput extends AudioRoute {
    private boolean hdmiActive;
    private final String productName;

    protected DeviceAudioOutput(MediaRouter.RouteInfo route, String productName) {
        super(route);
        this.productName = productName;
    }

    public abstract int getDeviceType();

    @Override
    public String getRouteId() {
        return String.format("%s_%s", route.getId(), getDeviceType());
    }

    @Override
    public String getRouteName() {
        // The product name shows only while HDMI is also connected and the name is non-empty;
        // otherwise the route's own name is used.
        if (hdmiActive && !TextUtils.isEmpty(productName)) {
            return productName;
        }
        return route.getName();
    }

    @Override
    void applyTo(AudioManager audioManager) {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        route.select();
    }

    public void setHdmiActive(boolean hdmiActive) {
        this.hdmiActive = hdmiActive;
    }
}
