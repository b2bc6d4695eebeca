package com.melrizo.player.vo;

import d8.a_2;
import d8.b_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o4.c_2;

import org.json.JSONException;

import time.TrueTimeClock;

/**
 * Status report of the player. Its keys appear in the annotations, toJSONObject and toMap, and
 * must stay identical across all three.
 */
public class DeviceInfo {

    @c_2("localAppVersion")
    public String localAppVersion;

    @c_2("pollingInterval")
    public Integer pollingInterval;

    @c_2("heartbeatInterval")
    public Integer heartbeatInterval;

    @c_2("tz")
    public String timezone;

    @c_2("serialNo")
    public String serialNo;

    @c_2("feature.isVolumeFixed")
    public Boolean isVolumeFixed;

    @c_2("feature.isPowerDisable")
    public Boolean isPowerDisable;

    @c_2("feature.volume")
    public Integer volume;

    /**
     * Boxed types let any of these values be left null.
     */
    public Long usedStorage;

    public Long totalMem;

    public Long availableStorage;

    public String typeBuild;

    public String browser;

    public String browserVersion;

    public String deviceTime;

    public String macAddress;

    @c_2("mdmVendor")
    public String mdmVendor;

    @c_2("emaApiVersion")
    public String emaApiVersion;

    @c_2("emaCapabilities")
    public List<String> emaCapabilities;

    // The player clock that deviceTime is read from when a report is built; not part of the report.
    private transient TrueTimeClock clock;

    public void bindClock(TrueTimeClock clock) {
        this.clock = clock;
    }

    private String deviceTime() {
        return clock != null ? java.time.Instant.ofEpochMilli(clock.getOffset()).toString() : deviceTime;
    }

    /**
     * Dotted keys such as feature.volume are added as flat names, not nested objects.
     */
    public b_2 toJSONObject() throws JSONException {
        b_2 json = new b_2();
        json.B("localAppVersion", localAppVersion);
        json.B("pollingInterval", pollingInterval);
        json.B("heartbeatInterval", heartbeatInterval);
        json.B("tz", timezone);

        json.B("serialNo", serialNo);
        json.B("feature.isVolumeFixed", isVolumeFixed);
        json.B("feature.isPowerDisable", isPowerDisable);
        json.B("feature.volume", volume);

        json.B("usedStorage", usedStorage);
        json.B("totalMem", totalMem);
        json.B("availableStorage", availableStorage);

        json.B("typeBuild", typeBuild);
        json.B("browser", browser);
        json.B("browserVersion", browserVersion);
        json.B("deviceTime", deviceTime());
        json.B("macAddress", macAddress);
        json.B("mdmVendor", mdmVendor);
        json.B("emaApiVersion", emaApiVersion);
        // The capability list is wrapped before being added, and a null list stays null.
        json.B("emaCapabilities", emaCapabilities != null ? new a_2(emaCapabilities) : null);
        return json;
    }

    /**
     * Keys up to macAddress are always present, with null values kept. The three EMA-related keys
     * appear only when set.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> json = new HashMap<>();
        json.put("localAppVersion", localAppVersion);
        json.put("pollingInterval", pollingInterval);
        json.put("heartbeatInterval", heartbeatInterval);
        json.put("tz", timezone);

        json.put("serialNo", serialNo);
        json.put("feature.isVolumeFixed", isVolumeFixed);
        json.put("feature.isPowerDisable", isPowerDisable);
        json.put("feature.volume", volume);

        json.put("usedStorage", usedStorage);
        json.put("totalMem", totalMem);
        json.put("availableStorage", availableStorage);

        json.put("typeBuild", typeBuild);
        json.put("browser", browser);
        json.put("browserVersion", browserVersion);
        json.put("deviceTime", deviceTime());
        json.put("macAddress", macAddress);
        if (mdmVendor != null) {
            json.put("mdmVendor", mdmVendor);
        }
        if (emaApiVersion != null) {
            json.put("emaApiVersion", emaApiVersion);
        }
        if (emaCapabilities != null) {
            json.put("emaCapabilities", emaCapabilities);
        }
        return json;
    }
}
