/*
 * Models the device record received from the server as a full-screen Resource, and answers the
 * questions the player asks when one record is compared with another. isIntervalChange,
 * isContentTagChange, isPlayerChange and isDiffBackground each compare one part of the record, so
 * a caller can react to just that part. isOnlyBackgroundMusicMirrorChange compares the rest
 * through a Gson tree with volatile keys stripped. Pairing and account state come from accountId
 * and accountStatus. getFileUsingList adds the background image and the cached background music
 * files to the list the base class reports.
 */
package com.melrizo.player.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.FileUtils;
import com.melrizo.player.util.AdminConfig;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Device extends Resource {

    public FeatureRest feature;
    public FeatureData featureData;
    public Playlists preloadPlaylist;

    @SerializedName("flag")
    public boolean flag;

    @SerializedName("_id")
    public String _id;

    public String utilsVersion;

    public String sensorAssetId;

    public String sensorAssetLastUpdateDate;

    public ComData sensorComData;

    public ComData externalComData;

    public String aiAssetId;

    public boolean aiSendData;

    public boolean externalStorage;

    @SerializedName("serialNo")
    public String serialNo;

    public boolean powerbyMelriZo;

    public boolean muted;

    public String creationDate;

    @SerializedName("accountId")
    public String accountId;

    @SerializedName("accountStatus")
    public Boolean accountStatus;

    @SerializedName("secret")
    public String secret;

    @SerializedName("pairingCode")
    public String pairingCode;

    @SerializedName("heartbeatInterval")
    public int heartbeatInterval;

    public String orientation;

    @SerializedName("syncPlay")
    public boolean syncPlay;

    @SerializedName("pollingInterval")
    public int pollingInterval;

    @SerializedName("localAppVersion")
    public String localAppVersion;

    @SerializedName("tz")
    public String timezone;

    @SerializedName("currentSelectionDate")
    public CurrentSelectionDate currentSelectionDate;

    //General background config
    @SerializedName("backgroundType")
    public String backgroundType;
    @SerializedName("backgroundColor")
    public String backgroundColor;
    @SerializedName("backgroundAWSS3ID")
    public String backgroundAWSS3ID;
    @SerializedName("backgroundBucket")
    public String backgroundBucket;
    /**
     * Operation schedules
     */
    public List<ScheduleItem> scheduleOps;

    /**
     * CEC schedules
     */
    public List<ScheduleItem> scheduleCEC;

    public String manufacturer;

    public String model;

    public String osVersion;

    public String deviceName;

    public boolean isAdminMode() {
        return accountId != null && AdminConfig.adminAccountIds.contains(accountId);
    }


    /**
     * Size, width and height all come from the screen, and the percent size is fixed at 100 by
     * 100, so this resource covers the whole display.
     */
    @Override
    protected Size getSize() {
        return DeviceUtils.getScreenSize();
    }

    @Override
    protected Size getPercentSize() {
        return new Size(100.0F, 100.0F);
    }

    @Override
    protected int getViewWidth() {
        return DeviceUtils.getScreenWidth();
    }

    @Override
    protected int getViewHeight() {
        return DeviceUtils.getScreenHeight();
    }

    /**
     * Returns null rather than false when no feature block was received, keeping "unset" distinct
     * from "off".
     */
    public Boolean downloadingStatusDisabled() {
        return feature != null ? feature.downloadingStatusDisabled : null;
    }

    public Boolean offlineIndicator() {
        return feature != null ? feature.offlineIndicator : null;
    }

    public long currentSelectionTS = 0;

    public String scheduleOpsNextTS;

    public String scheduleCECNextTS;

    public List<String> tags;

    /**
     * accountStatus must be exactly TRUE here and exactly FALSE in isAccountExpired, so a null
     * status is neither shown as active nor treated as expired.
     */
    public boolean isShowMelrizo() {
        return powerbyMelriZo && isPaired() && Boolean.TRUE.equals(accountStatus);
    }

    public boolean isAccountExpired() {
        return isPaired() && Boolean.FALSE.equals(accountStatus);
    }

    public Boolean wsEnabled, wsDisabled;

    public boolean isIntervalChange(Device other) {
        return other.heartbeatInterval != this.heartbeatInterval
                || other.pollingInterval != this.pollingInterval
                || other.wsEnabled != this.wsEnabled
                || other.wsDisabled != this.wsDisabled;
    }

    /**
     * The type is always compared; the color matters only when this record's type is color, and
     * the image id only when it is image. Example: two "image" records with different colors and
     * the same image id are not different.
     */
    public boolean isDiffBackground(Device other) {
        return DeviceUtils.isDifferent(backgroundType, other.backgroundType)
                || (BackgroundType.COLOR.getName().equals(backgroundType)
                && DeviceUtils.isDifferent(backgroundColor, other.backgroundColor))
                || (BackgroundType.IMAGE.getName().equals(backgroundType)
                && DeviceUtils.isDifferent(backgroundAWSS3ID, other.backgroundAWSS3ID));
    }

    /**
     * Compares only the content tag rule's lastUpdatedDate; a missing featureData or rule counts
     * as null on that side.
     */
    public boolean isContentTagChange(Device other) {
        String ta = null;
        String tb = null;
        if (featureData != null && featureData.contentTagRule != null) {
            ta = featureData.contentTagRule.lastUpdatedDate;
        }
        if (other.featureData != null && other.featureData.contentTagRule != null) {
            tb = other.featureData.contentTagRule.lastUpdatedDate;
        }
        return DeviceUtils.isDifferent(ta, tb);
    }

    /**
     * A change in accountStatus, including null to TRUE, is checked first. After that only the
     * runtime class of the player data matters, with null meaning no player, so two players of the
     * same class with different settings report no change.
     */
    public boolean isPlayerChange(Device other) {
        if (!Objects.equals(accountStatus, other.accountStatus)) {
            return true;
        }
        PlayerData d1 = getPlayerData();
        PlayerData d2 = other.getPlayerData();
        String pClassA = d1 != null ? d1.getClass().getName() : null;
        String pClassB = d2 != null ? d2.getClass().getName() : null;
        return DeviceUtils.isDifferent(pClassA, pClassB);
    }

    /**
     * A null other, or a moved content tag rule date, returns false. The tag check must come first
     * because the signature below removes every lastUpdatedDate, including that rule's. If both
     * signatures are null, the result is also false.
     */
    public boolean isOnlyBackgroundMusicMirrorChange(Device other) {
        if (other == null) {
            return false;
        }
        if (isContentTagChange(other)) {
            return false;
        }

        String thisSignature = displayContentSignature(this);
        String otherSignature = displayContentSignature(other);
        return thisSignature != null && thisSignature.equals(otherSignature);
    }

    // Serialized device without the optisound_v2 feature and write timestamps
    private static String displayContentSignature(Device device) {
        // Any failure while converting returns null, which makes isOnlyBackgroundMusicMirrorChange
        // return false.
        try {
            Gson converter = new Gson();
            JsonElement node = converter.toJsonTree(device);
            if (node != null && node.isJsonObject()) {
                // Only the top-level feature object loses optisound_v2; the same key deeper in the
                // tree is kept.
                JsonElement feature = node.getAsJsonObject().get("feature");
                if (feature != null && feature.isJsonObject()) {
                    feature.getAsJsonObject().remove("optisound_v2");
                }
            }
            stripWriteStamps(node);
            return node != null ? node.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Recursively removes the lastUpdatedDate and lastUpdated keys from every object at any depth,
     * including objects inside arrays; primitives and JSON nulls are left as they are.
     */
    private static void stripWriteStamps(JsonElement node) {
        if (node == null) {
            return;
        }
        if (node.isJsonObject()) {
            JsonObject objectNode = node.getAsJsonObject();
            objectNode.remove("lastUpdatedDate");
            objectNode.remove("lastUpdated");
            // Both keys are removed before this loop, so the entry set being walked is not
            // modified during iteration.
            for (Map.Entry<String, JsonElement> entry : objectNode.entrySet()) {
                stripWriteStamps(entry.getValue());
            }
        } else if (node.isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray()) {
                stripWriteStamps(child);
            }
        }
    }

    /**
     * isValid checks only that an _id was received and isPaired checks only accountId, so a valid
     * device can still be unpaired.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(_id);
    }

    public boolean isPaired() {
        return !TextUtils.isEmpty(accountId);
    }

    public boolean isDisableAutoUpdate() {
        return feature != null && feature.isDisableAutoUpdate;
    }

    /**
     * A non-empty server setting wins, with "backgroundMusic" giving true and any other value
     * false; only when that setting is absent does the local deviceSettings choice apply.
     */
    public boolean priorityBackgroundMusic() {
        if (feature != null && !TextUtils.isEmpty(feature.priorityAudioBackgroundMusic)) {
            return "backgroundMusic".equals(feature.priorityAudioBackgroundMusic);
        }
        return App.getInstance().deviceSettings.isPriorityAudioEnabled();
    }

    /**
     * Needs the feature flag on and a non-empty asset id; whether that asset is cached is not
     * checked here.
     */
    public boolean hasBackgroundMusic() {
        return feature != null && feature.backgroundMusic && !TextUtils.isEmpty(feature.backgroundMusicAssetId);
    }

    /**
     * Four or more heavy zones is enough on its own. Otherwise the layout needs more than one zone
     * plus a 4K video, and a single zone with fewer than four heavy zones returns false.
     */
    public boolean has4ZoneHeavy() {
        if (zoneHeavyCount() >= 4) {
            return true;
        }
        if (zoneCount() > 1) {
            // If there are more than 1 zones, check whether there has 4k-video
            return hasVideo4K();
        }
        return false;
    }

    @Override
    protected boolean getSupportAudio() {
        return true;
    }

    /**
     * Reports support only while the device itself has no background music configured.
     */
    @Override
    protected boolean isSupportBackgroundMusic() {
        return !hasBackgroundMusic();
    }

    @Override
    public List<FileUsing> getFileUsingList() {
        List<FileUsing> list = super.getFileUsingList();

        // Background
        if (BackgroundType.IMAGE.getName().equals(backgroundType)
                && !TextUtils.isEmpty(backgroundAWSS3ID)) {
            String path = FileUtils.resolvePath(backgroundAWSS3ID);
            if (path != null) {
                list.add(new FileUsing(path));
            }
        }

        if (hasBackgroundMusic()) {
            BackgroundMusicAsset asset = App.getInstance().deviceStore.getCachedAsset();
            // Songs are added only when the cached asset is the one the feature names; a different
            // or missing cached asset adds nothing, and songs whose paths are empty or do not
            // resolve are skipped.
            if (asset != null && asset.assetId.equals(feature.backgroundMusicAssetId)) {
                List<BackgroundMusicAsset.Item> items = asset.songs;
                if (items != null && !items.isEmpty()) {
                    for (BackgroundMusicAsset.Item item : asset.songs) {
                        String path = item.path;
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }
                        path = FileUtils.resolvePath(path);
                        if (path != null) {
                            list.add(new FileUsing(path));
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected DeviceData getDeviceData() {
        return DeviceData.fromDevice(this);
    }
}
