package com.melrizo.player.vo;

import java.util.List;

/** A background-music asset: the songs of a V1 asset or of a mapped V2 playlist. */
public class BackgroundMusicAsset {
    public String assetId;
    public String playlistName;
    public String lastUpdated;
    public List<Item> songs;

    public static class Item {
        /** The song's storage key or URL. */
        public String path;
        public String trackAssetId;
        public String filename;
        public OptiSoundV2Playlist.AssetMeta meta;
        public ItemMeta metadata;
    }

    public static class ItemMeta {
        /** Seconds. */
        public double length;
    }
}
