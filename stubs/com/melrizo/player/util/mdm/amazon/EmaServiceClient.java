// Stand-in for the Amazon EMA (device management) service client: no such service here, binding is recorded.
// Once bound it hands on the host's MDM display service: none unless a host or test provides one.
package com.melrizo.player.util.mdm.amazon;

import javax.inject.Inject;
import javax.inject.Singleton;

import mdm.MdmDisplayService;

@Singleton
public class EmaServiceClient {
    private boolean bound;
    private MdmDisplayService displayService;

    @Inject
    public EmaServiceClient() {
    }

    public void bind() {
        bound = true;
    }

    /** The host's MDM display service, as a device with EMA has it. */
    public void setDisplayService(MdmDisplayService displayService) {
        this.displayService = displayService;
    }

    /** The MDM display service, or null while unbound or on a device without EMA. */
    public MdmDisplayService getDisplayService() {
        return bound ? displayService : null;
    }
}
