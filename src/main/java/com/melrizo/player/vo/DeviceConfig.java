package com.melrizo.player.vo;

/** Server settings for the app itself; intervals in seconds. */
public class DeviceConfig {
    public long backgroundMusicAppPollingInterval = 300;
    public long backgroundMusicAppEnsurePollingInterval = 60;
}
