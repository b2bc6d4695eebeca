package com.melrizo.optlog;

import android.util.Log;

// Syslog-like order; each level maps to the logcat priority of the debug mirror.
public enum Level {
    DEBUG(Log.DEBUG), INFO(Log.INFO), NOTICE(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

    final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
