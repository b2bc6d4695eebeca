/*
 * An empty type that the injector builds through its no-argument constructor.
 */
package store;

import javax.inject.Inject;

public class DataStore {
    @Inject
    public DataStore() {
    }
}
