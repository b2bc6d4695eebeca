package com.melrizo.player.vo;

/** What a player needs to show the current selection; one subclass per player type. */
public abstract class PlayerData {
    public final DeviceData device;
    public final Resource.Selection selection;

    PlayerData(DeviceData device, Resource.Selection selection) {
        this.device = device;
        this.selection = selection;
    }

    /** A single full-screen playlist. */
    public static class Playlist extends PlayerData {
        Playlist(DeviceData device, Resource.Selection selection) {
            super(device, selection);
        }
    }

    /** A layout of several zones. */
    public static class Layout extends PlayerData {
        Layout(DeviceData device, Resource.Selection selection) {
            super(device, selection);
        }
    }
}
