/*
 * A playlist as plain public fields: its id, name and assets, where each asset has a storage key,
 * file name, duration in seconds and nested track metadata.
 */
package com.melrizo.player.vo;

import java.util.List;

public class OptiSoundV2Playlist {
    public String _id;
    public String name;
    public List<PlaylistAsset> assets;

    public static class PlaylistAsset {
        public String _id;
        public String AWSS3ID;
        public String filename;
        /** Seconds. */
        public double duration;
        public AssetMeta meta;
    }

    public static class AssetMeta {
        /**
         * The field is a boxed Boolean, so besides true or false it can be null.
         */
        public Boolean explicit;
        public String album;
        public String artist;
        public String title;
        public String source;
        public String massiveMusicTrackId;
        public String massiveMusicReleaseId;
    }
}
