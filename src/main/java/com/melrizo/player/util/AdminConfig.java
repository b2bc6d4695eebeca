package com.melrizo.player.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** The accounts whose devices run in admin mode. */
public final class AdminConfig {
    public static final Collection<String> adminAccountIds =
            Collections.unmodifiableList(Arrays.asList("admin"));

    private AdminConfig() {
    }
}
