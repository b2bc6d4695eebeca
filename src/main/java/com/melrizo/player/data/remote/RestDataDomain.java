package com.melrizo.player.data.remote;

import javax.inject.Inject;

public class RestDataDomain {
    @Inject
    public RestDataDomain() {
    }
}
