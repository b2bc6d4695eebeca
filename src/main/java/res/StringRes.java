/*
 * Holds the resource id of the build type string; the class cannot be instantiated.
 */
package res;

import com.melrizo.player.R;

public final class StringRes {
    public static final int TYPE_BUILD = R.string.type_build;

    private StringRes() {
    }
}
