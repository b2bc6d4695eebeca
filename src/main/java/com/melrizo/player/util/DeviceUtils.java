package com.melrizo.player.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.melrizo.player.App;

import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class DeviceUtils {
    // Single-threaded so that arming and cancelling keep their call order.
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private DeviceUtils() {
    }

    /** Privileged builds may start activities from the background. */
    public static void setup(App app) {
        Settings.Global.putInt(app.getContentResolver(), "background_activity_starts_enabled", 1);
    }

    /** Whether the app may bring itself to the front: below Android 10, or on a privileged build. */
    public static boolean canRelaunch(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || Settings.Global.getInt(context.getContentResolver(), "background_activity_starts_enabled", 0) == 1
                || Settings.canDrawOverlays(context);
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getSerialNo() {
        String serial = Build.SERIAL;
        return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
    }

    /** Null-safe inequality: two nulls are equal. */
    public static boolean isDifferent(String a, String b) {
        return a == null ? b != null : !a.equals(b);
    }

    public static com.melrizo.player.vo.Size getScreenSize() {
        return new com.melrizo.player.vo.Size(getScreenWidth(), getScreenHeight());
    }

    public static int getScreenWidth() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
