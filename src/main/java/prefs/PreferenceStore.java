/*
 * An injectable class with an empty constructor and no other members.
 */
package prefs;

import javax.inject.Inject;

public class PreferenceStore {
    @Inject
    public PreferenceStore() {
    }
}
