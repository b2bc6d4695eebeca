/*
 * Holds the resource ids of boolean build flags as constants; the private constructor stops the
 * class from being instantiated.
 */
package core;

import com.melrizo.player.R;

/** Build-variant switches, read with getResources().getBoolean(..). */
public final class BuildFlags {
    public static final int privilegedDevice = R.bool.privileged_device;
    public static final int autoUpdate = R.bool.auto_update;

    private BuildFlags() {
    }
}
