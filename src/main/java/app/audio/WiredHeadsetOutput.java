/*
 * Output for a wired headset; the device type sets the id suffix, and the name follows
 * DeviceAudioOutput's HDMI rule.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import androidx.mediarouter.media.MediaRouter;

public class WiredHeadsetOutput extends DeviceAudioOutput {
    protected WiredHeadsetOutput(MediaRouter.RouteInfo route, String productName) {
        super(route, productName);
    }

    @Override
    public int getDeviceType() {
        return AudioDeviceInfo.TYPE_WIRED_HEADSET;
    }
}
