/*
 * An injectable class with no fields, whose constructor takes no dependencies.
 */
package com.melrizo.player.data;

import javax.inject.Inject;

public class RequestProxy {
    @Inject
    public RequestProxy() {
    }
}
