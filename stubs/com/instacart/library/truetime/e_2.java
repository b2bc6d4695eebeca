// Stand-in for the TrueTime builder (com.instacart.library.truetime, R8 name e_2): no network, records the settings.
package com.instacart.library.truetime;

import android.content.Context;

public class e_2 {
    private static final e_2 INSTANCE = new e_2();

    private volatile boolean loggingEnabled;
    private volatile Context cacheContext;

    // build
    public static e_2 c() {
        return INSTANCE;
    }

    // withLoggingEnabled
    public e_2 j(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    // withSharedPreferencesCache
    public e_2 k(Context context) {
        cacheContext = context.getApplicationContext();
        if (loggingEnabled) {
            android.util.Log.d("TrueTime", "cache in " + cacheContext.getPackageName());
        }
        return this;
    }
}
