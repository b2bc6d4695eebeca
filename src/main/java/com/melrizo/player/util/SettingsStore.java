/*
 * An injectable class with no state; its constructor does nothing.
 */
package com.melrizo.player.util;

import javax.inject.Inject;

public class SettingsStore {
    @Inject
    public SettingsStore() {
    }
}
