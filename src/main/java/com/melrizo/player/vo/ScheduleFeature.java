package com.melrizo.player.vo;

import java.util.List;

/** The display settings a schedule item applies; each value counts only when enabled. */
public class ScheduleFeature {
    public boolean isEnableVolume;
    public int volume;
    public boolean isEnableBrightness;
    public int brightness;
    public boolean isEnableMute;
    public boolean isMute;
    public boolean isEnablePowerOff;
    public boolean powerOff;
    public boolean isEnableComCommands;
    public List<String> comCommands;
}
