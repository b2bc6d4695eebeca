/*
 * Output for a USB headset; its device type makes the saved id end in the USB headset constant.
 */
package app.audio;

import android.media.AudioDeviceInfo;

import androidx.mediarouter.media.MediaRouter;

public class UsbHeadsetOutput extends DeviceAudioOutput {
    protected UsbHeadsetOutput(MediaRouter.RouteInfo route, String productName) {
        super(route, productName);
    }

    @Override
    public int getDeviceType() {
        return AudioDeviceInfo.TYPE_USB_HEADSET;
    }
}
