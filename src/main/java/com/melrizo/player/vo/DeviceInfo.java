/*
 * Carries the device status report the player sends, in two forms: toJSONObject for org.json and
 * toMap for a key-value body. Both use the same dotted keys as the @SerializedName annotations,
 * and the boxed fields stay null when unknown. deviceTime comes from the clock given to bindClock
 * if one was bound before serializing, and from the plain field otherwise.
 */
package com.melrizo.player.vo;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import time.TrueTimeClock;

public class DeviceInfo {

    @SerializedName("localAppVersion")
    public String localAppVersion;

    @SerializedName("pollingInterval")
    public Integer pollingInterval;

    @SerializedName("heartbeatInterval")
    public Integer heartbeatInterval;

    @SerializedName("tz")
    public String timezone;

    @SerializedName("serialNo")
    public String serialNo;

    @SerializedName("feature.isVolumeFixed")
    public Boolean isVolumeFixed;

    @SerializedName("feature.isPowerDisable")
    public Boolean isPowerDisable;

    @SerializedName("feature.volume")
    public Integer volume;

    public Long usedStorage;

    public Long totalMem;

    public Long availableStorage;

    public String typeBuild;

    public String browser;

    public String browserVersion;

    public String deviceTime;

    public String macAddress;

    @SerializedName("mdmVendor")
    public String mdmVendor;

    @SerializedName("emaApiVersion")
    public String emaApiVersion;

    @SerializedName("emaCapabilities")
    public List<String> emaCapabilities;

    // The player clock that deviceTime is read from when a report is built; not part of the report.
    private transient TrueTimeClock clock;

    /**
     * Must be called before toJSONObject or toMap for the clock to take effect; binding null
     * reverts to the deviceTime field.
     */
    public void bindClock(TrueTimeClock clock) {
        this.clock = clock;
    }

    private String deviceTime() {
        // When a clock is bound, the deviceTime field is ignored and the clock's getOffset value
        // is formatted as an ISO-8601 instant, so 0 becomes "1970-01-01T00:00:00Z".
        return clock != null ? java.time.Instant.ofEpochMilli(clock.getOffset()).toString() : deviceTime;
    }

    public JSONObject toJSONObject() throws JSONException {
        // org.json removes a key whose value is null, so unknown fields are absent from this
        // object rather than sent as null.
        JSONObject json = new JSONObject();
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
        json.put("mdmVendor", mdmVendor);
        json.put("emaApiVersion", emaApiVersion);
        // The list is wrapped in a JSONArray so the value is a JSON array.
        json.put("emaCapabilities", emaCapabilities != null ? new JSONArray(emaCapabilities) : null);
        return json;
    }

    public Map<String, Object> toMap(){
        // Unlike toJSONObject, this map keeps null values under their keys, except for the three
        // optional fields below, which are left out when null.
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
