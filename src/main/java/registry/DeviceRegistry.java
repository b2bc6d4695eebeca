/*
 * An injectable class with an empty constructor and no other members.
 */
package registry;

import javax.inject.Inject;

public class DeviceRegistry {
    @Inject
    public DeviceRegistry() {
    }
}
