package com.melrizo.player.util;

import android.content.Context;
import android.content.Intent;

public final class AppUtils {
    public static final String EXTRA_LAUNCH_REASON = "launch_reason";

    private AppUtils() {
    }

    // Nothing to set up before App on this host.
    public static void init() {
    }

    /** Starts the player screen (the app's launcher activity) as a new task. */
    public static void launchPlayer(Context context, String reason) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LAUNCH_REASON, reason);
        context.startActivity(intent);
    }

    // A relaunch inherits nothing that needs clearing on this host.
    public static void prepareLaunch(Context context) {
    }
}
