package data;

import javax.inject.Inject;

public class DeviceStore {
    @Inject
    public DeviceStore() {
    }
}
