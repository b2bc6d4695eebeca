package com.melrizo.player.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The display settings a device's CEC feature and CEC schedule ask for. */
public class CecFeature {
    public boolean externalCom;
    public int volume;
    public int brightness;
    public boolean isMute;
    public boolean powerEnable;
    public boolean powerOff;
    /** How long the power-off lasts: the time left in its schedule range. */
    public long powerOffMs;
    public List<String> comCommands;

    public CecFeature(boolean externalCom, int volume, int brightness, boolean isMute) {
        this.externalCom = externalCom;
        this.volume = volume;
        this.brightness = brightness;
        this.isMute = isMute;
    }

    public void enablePowerOn() {
        powerEnable = true;
        powerOff = false;
    }

    public void enablePowerOff(long millisToEnd) {
        powerEnable = true;
        powerOff = true;
        powerOffMs = millisToEnd;
    }

    public void addComCommands(List<String> commands) {
        if (commands == null) {
            return;
        }
        if (comCommands == null) {
            comCommands = new ArrayList<>();
        }
        comCommands.addAll(commands);
    }

    /** The brightness percent as a window brightness from 0 to 1. */
    public float getBrightness() {
        return brightness / 100f;
    }

    public boolean isBrightnessChange(CecFeature previous) {
        return brightness != previous.brightness;
    }

    public boolean isVolumeChange(CecFeature previous) {
        return volume != previous.volume || isMute != previous.isMute;
    }

    /** The power-off length is left out: it shrinks with every apply. */
    public boolean isPowerChange(CecFeature previous) {
        return powerEnable != previous.powerEnable || powerOff != previous.powerOff;
    }

    public boolean isComCommandChange(CecFeature previous) {
        return !Objects.equals(comCommands, previous.comCommands);
    }
}
