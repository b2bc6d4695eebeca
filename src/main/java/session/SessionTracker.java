/*
 * An injectable class with an empty constructor and no other members.
 */
package session;

import javax.inject.Inject;

public class SessionTracker {
    @Inject
    public SessionTracker() {
    }
}
