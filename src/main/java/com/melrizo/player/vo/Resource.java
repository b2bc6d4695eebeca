/*
 * Holds the current selection, a tree of zones and their items, and answers questions about it:
 * how many zones there are, how many of them decode video, whether any video is 4K, which player
 * data to build, and which cached files are in use. Every query walks the tree through zones(),
 * which treats a missing selection or zone list as empty, and skips zones whose items are null. Of
 * the abstract hooks that subclasses supply, only getDeviceData is called here.
 */
package com.melrizo.player.vo;

import com.melrizo.player.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

/** Something that plays content: the current selection, its zones and their items. */
public abstract class Resource {

    public Selection currentSelection;

    public static class Selection {
        public String _id;
        /** "playlist" or "layout" */
        public String type;
        public String lastUpdatedDate;
        public List<Zone> zones;
    }

    public static class Zone {
        public String _id;
        public String name;
        public List<Item> items;
    }

    public static class Item {
        public String _id;
        public String AWSS3ID;
        /** "video", "image", "audio" or "web" */
        public String fileType;
        public int width;
        public int height;

        /**
         * The comparison is case-sensitive and gives false for a null fileType, because equals is
         * called on the literal.
         */
        boolean isVideo() {
            return "video".equals(fileType);
        }
    }

    protected abstract Size getSize();

    protected abstract Size getPercentSize();

    protected abstract int getViewWidth();

    protected abstract int getViewHeight();

    protected abstract boolean getSupportAudio();

    protected abstract boolean isSupportBackgroundMusic();

    protected abstract DeviceData getDeviceData();

    /**
     * Returns a fresh empty list when there is no selection or no zone list, so callers can loop
     * without null checks.
     */
    private List<Zone> zones() {
        return currentSelection != null && currentSelection.zones != null
                ? currentSelection.zones : new ArrayList<>();
    }

    public int zoneCount() {
        return zones().size();
    }

    /** Zones that decode video. */
    public int zoneHeavyCount() {
        // Counts zones, not items: the break stops at the first video in a zone, so a zone with
        // three videos adds one.
        int count = 0;
        for (Zone zone : zones()) {
            if (zone.items != null) {
                for (Item item : zone.items) {
                    if (item.isVideo()) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    public boolean hasVideo4K() {
        for (Zone zone : zones()) {
            if (zone.items != null) {
                for (Item item : zone.items) {
                    // The shorter side must reach 2160, so a 2160x3840 portrait video counts as 4K
                    // while a 3840x2000 one does not.
                    if (item.isVideo() && Math.min(item.width, item.height) >= 2160) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Null when nothing, or an unknown type, is selected. */
    public PlayerData getPlayerData() {
        if (currentSelection == null) {
            return null;
        }
        if ("playlist".equals(currentSelection.type)) {
            return new PlayerData.Playlist(getDeviceData(), currentSelection);
        }
        if ("layout".equals(currentSelection.type)) {
            return new PlayerData.Layout(getDeviceData(), currentSelection);
        }
        return null;
    }

    /** The cached files of every item; a mutable list. */
    public List<FileUsing> getFileUsingList() {
        List<FileUsing> list = new ArrayList<>();
        for (Zone zone : zones()) {
            if (zone.items != null) {
                for (Item item : zone.items) {
                    // Items whose storage key resolves to no path are left out of the list.
                    String path = FileUtils.resolvePath(item.AWSS3ID);
                    if (path != null) {
                        list.add(new FileUsing(path));
                    }
                }
            }
        }
        return list;
    }
}
