// Stand-in for the Amazon EMA (device management) service client: no such service here, binding is recorded.
package com.melrizo.player.util.mdm.amazon;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EmaServiceClient {
    private boolean bound;

    @Inject
    public EmaServiceClient() {
    }

    public void bind() {
        bound = true;
    }
}
