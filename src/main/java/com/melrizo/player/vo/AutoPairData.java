/*
 * Builds the pairing request a player sends to link itself to an account. The constructor fills
 * fixed platform labels and values read from android.os.Build. generate then adds the caller's id
 * and code, the timezone, the serial number, the feature flags and the build type. toMap emits the
 * same fields under the keys their @SerializedName annotations use, so the map form and the Gson
 * form agree.
 */
package com.melrizo.player.vo;

import res.StringRes;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.melrizo.player.App;
import com.melrizo.player.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class AutoPairData {

    /**
     * Written only through setPairCode, which generate calls; an instance made with the bare
     * constructor keeps it null until set.
     */
    @SerializedName("pairingCode")
    private String mPairCode;

    @SerializedName("cpuid")
    private String mUUID;

    public String os;

    public String browser;

    public String browserVersion;

    public String osVersion;

    public String device;

    public String model;

    public String platform;

    public String manufacturer;

    public boolean isVirtual;

    public boolean isWebViewer;

    public String localAppVersion;

    @SerializedName("tz")
    public String timezone;

    @SerializedName("serialNo")
    public String serialNo;

    @SerializedName("feature.isVolumeFixed")
    public boolean isVolumeFixed;

    @SerializedName("feature.isPowerDisable")
    public boolean isPowerDisable;

    public String typeBuild;

    public void setPairCode(String pairCode) {
        this.mPairCode = pairCode;
    }

    public void setUUID(String uuid) {
        this.mUUID = uuid;
    }

    /**
     * device and manufacturer both take Build.MANUFACTURER, and platform takes the board name
     * rather than an OS label.
     */
    public AutoPairData() {
        this.os = "android";
        this.browser = "Webview";
        this.browserVersion = "56.0.2924.87";
        this.osVersion = Build.VERSION.RELEASE;
        this.device = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.platform = Build.BOARD;
        this.manufacturer = Build.MANUFACTURER;
        this.isVirtual = false;
        this.isWebViewer = false;
        this.localAppVersion = "5.19.61";
    }

    /**
     * Needs App.getInstance() to be ready, because the build type is read from its string
     * resources.
     */
    public static AutoPairData generate(String uuid, String pairCode) {
        AutoPairData data = new AutoPairData();
        data.setUUID(uuid);
        data.setPairCode(pairCode);
        data.timezone = DeviceUtils.getTimezone();
        String serialNo = DeviceUtils.getSerialNo();
        // An empty or null serial number leaves serialNo null, and toMap then stores a null value
        // under "serialNo" rather than dropping the key.
        if (!TextUtils.isEmpty(serialNo)) {
            data.serialNo = serialNo;
        }
        data.isVolumeFixed = false;
        data.isPowerDisable = false;
        data.typeBuild = App.getInstance().getString(StringRes.TYPE_BUILD);
        return data;
    }


    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("pairingCode", mPairCode);
        map.put("cpuid", mUUID);
        map.put("os", os);
        map.put("browser", browser);
        map.put("browserVersion", browserVersion);
        map.put("osVersion", osVersion);
        map.put("device", device);
        map.put("model", model);
        map.put("platform", platform);
        map.put("manufacturer", manufacturer);
        map.put("isVirtual", isVirtual);
        map.put("isWebViewer", isWebViewer);
        map.put("localAppVersion", localAppVersion);
        map.put("tz", timezone);
        map.put("serialNo", serialNo);
        map.put("feature.isVolumeFixed", isVolumeFixed);
        map.put("feature.isPowerDisable", isPowerDisable);
        map.put("typeBuild", typeBuild);
        return map;
    }

}
