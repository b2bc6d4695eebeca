package com.melrizo.player.vo;

/** The device values that the content inside it is laid out and played with. */
public class DeviceData {
    public Size size;
    public Size percentSize;
    public int viewWidth;
    public int viewHeight;
    public boolean supportAudio;
    public boolean supportBackgroundMusic;

    public static DeviceData fromDevice(Device device) {
        DeviceData data = new DeviceData();
        data.size = device.getSize();
        data.percentSize = device.getPercentSize();
        data.viewWidth = device.getViewWidth();
        data.viewHeight = device.getViewHeight();
        data.supportAudio = device.getSupportAudio();
        data.supportBackgroundMusic = device.isSupportBackgroundMusic();
        return data;
    }
}
