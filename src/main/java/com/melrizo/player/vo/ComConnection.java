/*
 * Holds a serial port configuration, turns its parity name and port path into numbers, and detects
 * a replaced configuration by id and update date.
 */
package com.melrizo.player.vo;

import com.melrizo.player.util.DeviceUtils;

public class ComConnection {

    public String _id;

    public int baudRate;

    public int dataBits;

    public int stopBits;

    public String parity;

    public boolean rtscts;

    public boolean xon;

    public boolean xoff;

    public String encoding;

    public String eol;

    public String path;

    public String lastUpdatedDate;

    /**
     * Maps "odd", "even", "mark" and "space" to 1 to 4; null or any other name, such as "none",
     * gives 0.
     */
    public int convertParity() {
        int result = 0;
        if ("odd".equals(parity)) result = 1;
        else if ("even".equals(parity)) result = 2;
        else if ("mark".equals(parity)) result = 3;
        else if ("space".equals(parity)) result = 4;
        return result;
    }

    public int getPort() {
        try {
            // A null or non-numeric path throws inside parseInt and yields port 0.
            return Integer.parseInt(path);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Edits to other fields count only if lastUpdatedDate also moves; right must not be null.
     */
    public boolean isChange(ComConnection right) {
        return DeviceUtils.isDifferent(_id, right._id)
                || DeviceUtils.isDifferent(lastUpdatedDate, right.lastUpdatedDate);
    }

}
