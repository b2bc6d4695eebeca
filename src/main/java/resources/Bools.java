/*
 * Holds the resource id of the CEC-support boolean; the class cannot be instantiated.
 */
package resources;

import com.melrizo.player.R;

public final class Bools {
    public static final int cecSupported = R.bool.cec_supported;

    private Bools() {
    }
}
