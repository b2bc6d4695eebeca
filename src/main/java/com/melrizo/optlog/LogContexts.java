/*
 * Builds the snapshot appended to log records: the package name, the process id and, once
 * remoteConfig exists, its state.
 */
package com.melrizo.optlog;

import com.melrizo.player.App;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LogContexts {
    private LogContexts() {
    }

    // Runs before DI, so every App field may still be null.
    public static LogContext.Snapshot snapshot(App app) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("pkg", app.getPackageName());
        values.put("pid", String.valueOf(android.os.Process.myPid()));
        // cfg is left out while remoteConfig is null.
        if (app.remoteConfig != null) {
            values.put("cfg", app.remoteConfig.isActive() ? "active" : "idle");
        }
        return new LogContext.Snapshot(values);
    }
}
