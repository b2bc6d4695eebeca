/*
 * Holds the Snapshot type whose text FileSink appends to each record; the outer class only groups
 * it and cannot be built.
 */
package com.melrizo.optlog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LogContext {
    private LogContext() {
    }

    // An immutable set of key=values attached to each log record.
    public static final class Snapshot {
        private final Map<String, String> values;

        public Snapshot(Map<String, String> values) {
            // The copy keeps insertion order and hides later changes to the caller's map; {pkg=a,
            // pid=7} prints as "pkg=a pid=7".
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }
}
