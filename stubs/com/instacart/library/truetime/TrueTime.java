// Stand-in for TrueTime (com.instacart.library.truetime): no network, records the settings.
package com.instacart.library.truetime;

import android.content.Context;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();

    private volatile boolean loggingEnabled;
    private volatile Context cacheContext;

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        return this;
    }

    /**
     * Only the context is kept; TrueTime itself caches synced times in shared preferences.
     */
    public TrueTime withSharedPreferencesCache(Context context) {
        cacheContext = context.getApplicationContext();
        if (loggingEnabled) {
            android.util.Log.d("TrueTime", "cache in " + cacheContext.getPackageName());
        }
        return this;
    }
}
