// Stand-in for the device's reboot service (a privileged host call): records the request only.
package com.melrizo.player.util;

import android.content.Context;

public final class RebootHelper {
    public static volatile int requests;

    private RebootHelper() {
    }

    public static void reboot(Context context) {
        requests++;
    }
}
