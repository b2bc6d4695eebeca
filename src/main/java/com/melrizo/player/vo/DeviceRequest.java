package com.melrizo.player.vo;

/** The paired identity of this device (zone). */
public class DeviceRequest {
    public String UUID;
}
