/*
 * Holds the device's feature block as the server sends it, filled by Gson. Boxed Boolean, Integer
 * and Double fields stay null when a key is absent, while primitives default to false or 0. The
 * nested classes mirror the V2 station: schedule items with their playlist or asset, the flash
 * asset, the asset queue and campaign settings.
 */
package com.melrizo.player.vo;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;

/** The device's feature block as the server sends it. */
public class FeatureRest {
    /**
     * A boxed flag, like offlineIndicator and isOnHold: null when the server leaves it out, so
     * readers can tell absence from false.
     */
    public Boolean downloadingStatusDisabled;
    public Boolean offlineIndicator;
    public boolean isDisableAutoUpdate;
    /** "backgroundMusic" gives the music priority over content audio. */
    public String priorityAudioBackgroundMusic;
    public Boolean isOnHold;

    public boolean backgroundMusic;
    public String backgroundMusicAssetId;
    public boolean backgroundMusicShuffle;
    public boolean backgroundMusicCrossFade;
    public boolean backgroundMusicEnableStream;

    /**
     * SerializedName maps the JSON key optisound_v2 onto this camel-case field; without the
     * annotation, Gson would look for a key named optisoundV2.
     */
    @SerializedName("optisound_v2")
    public OptiSoundV2 optisoundV2;

    public boolean externalCom;
    public int volume;
    public int brightness;
    /** Operating hours govern the device. */
    public boolean scheduleOps;
    /** The display is powered by its CEC schedule. */
    public boolean scheduleCEC;

    public boolean isScheduleOps(List<ScheduleItem> items) {
        // Operating hours apply only when the flag is set and at least one schedule item exists; a
        // null or empty list gives false even with scheduleOps true.
        return scheduleOps && items != null && !items.isEmpty();
    }

    public boolean isScheduleCec() {
        return scheduleCEC;
    }

    public static class OptiSoundV2 {
        public boolean enabled;
        public Integer crossFadeSeconds;
        /** "schedule", "playlist", "asset" or empty */
        public String currentType;
        public String scheduleId;
        public String scheduleName;
        public String playlistId;
        public String stationId;
        public String stationName;
        public String accountId;
        public String massiveMusicUserId;
        public String lastUpdateDate;
        public String zoneId;
        public String locationId;
        public boolean shuffle;
        public boolean allowExplicit;
        public Schedule schedule;
        public OptiSoundV2Playlist playlist;
        public String currentCampaignId;
        public FlashAssetRest flashAsset;
        public List<AssetQueueItemRest> assetQueue;
    }

    public static class Schedule {
        public List<ScheduleItemEmbed> scheduleItems;
    }

    public static class ScheduleItemEmbed {
        /**
         * Names such as _id and AWSS3ID are spelled as the JSON keys, since Gson matches field
         * names as written unless annotated.
         */
        public String _id;
        public String name;
        /** "FLASH" or "QUEUE" for a message item; empty for a bed item */
        public String playbackMode;
        public String startDate;
        public String endDate;
        public String playlistId;
        public String assetId;
        /**
         * Boxed, so a missing single reads as null rather than false.
         */
        public Boolean single;
        public ScheduleItem.Range range;
        public Repeat repeatObject;
        public OptiSoundV2Playlist playlist;
        public AssetEmbed asset;
    }

    public static class Repeat {
        public String rrule;
    }

    public static class AssetEmbed {
        public String _id;
        public String AWSS3ID;
        public String bucket;
        public String originalFileName;
        public String name;
        public String fileType;
        /** Seconds. */
        public Double duration;
    }

    public static class AssetQueueItemRest {
        public String assetId;
        public String queuedAt;
        public String AWSS3ID;
        public String bucket;
        public String filename;
        public String commonType;
        public String fileType;
        public Double duration;
    }

    public static class FlashAssetRest {
        public String assetId;
        public String AWSS3ID;
        public String bucket;
        public String filename;
        public String queuedAt;
    }

    /** Messages fired every intervalValue units of intervalMode (time or songs). */
    public static class Campaign {
        public String _id;
        public String name;
        public String intervalMode;
        public double intervalValue;
        /** "FLASH" or "QUEUE" */
        public String playbackMode;
        public boolean priority;
        /** Asset payloads as sent to the queue: assetId, AWSS3ID, bucket, filename, duration, fileType. */
        public List<Map<String, Object>> items;
        public String lastUpdateDate;
    }
}
