/*
 * Keeps an immutable copy of a device's background settings and turns it into checks and a
 * drawable for the view. fromDevice copies the four fields, and isTransparent and isImage classify
 * the type. getBackgroundColor falls back to transparent, and isDiffBackground applies the same
 * rule as Device.isDiffBackground.
 */
package com.melrizo.player.vo;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.melrizo.player.util.DeviceUtils;

import java.io.Serializable;

public class DeviceBackground implements Serializable {
    public final String backgroundType;
    public final String backgroundColor;
    public final String backgroundAWSS3ID;
    public final String backgroundBucket;

    public DeviceBackground(String backgroundType, String backgroundColor, String backgroundAWSS3ID, String backgroundBucket) {
        this.backgroundType = backgroundType;
        this.backgroundColor = backgroundColor;
        this.backgroundAWSS3ID = backgroundAWSS3ID;
        this.backgroundBucket = backgroundBucket;
    }

    public static DeviceBackground fromDevice(Device d) {
        return new DeviceBackground(d.backgroundType, d.backgroundColor, d.backgroundAWSS3ID, d.backgroundBucket);
    }

    /**
     * Transparent means the transparent type, or the color type with exactly "#00000000"; other
     * spellings of a zero-alpha color are not matched.
     */
    public boolean isTransparent() {
        return BackgroundType.TRANSPARENT.getName().equals(backgroundType)
                || (BackgroundType.COLOR.getName().equals(backgroundType)
                && "#00000000".equals(backgroundColor));
    }

    public boolean isImage() {
        // A non-null but empty id still counts as an image.
        return BackgroundType.IMAGE.getName().equals(backgroundType) && backgroundAWSS3ID != null;
    }

    public ColorDrawable getBackgroundColor() {
        ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
        if (BackgroundType.COLOR.getName().equals(backgroundType)) {
            try {
                // A null or malformed color throws here and the drawable stays transparent;
                // non-color types also get transparent.
                int color = Color.parseColor(backgroundColor);
                drawable = new ColorDrawable(color);
            } catch (Exception e) {
            }
        }
        return drawable;
    }

    @Override
    public String toString() {
        return "DeviceBackground{" +
                "backgroundType='" + backgroundType + '\'' +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", backgroundAWSS3ID='" + backgroundAWSS3ID + '\'' +
                ", backgroundBucket='" + backgroundBucket + '\'' +
                '}';
    }

    /**
     * The bucket is never compared, so a moved bucket with the same image id reports no
     * difference.
     */
    public boolean isDiffBackground(DeviceBackground other) {
        return DeviceUtils.isDifferent(backgroundType, other.backgroundType)
                || (BackgroundType.COLOR.getName().equals(backgroundType)
                && DeviceUtils.isDifferent(backgroundColor, other.backgroundColor))
                || (BackgroundType.IMAGE.getName().equals(backgroundType)
                && DeviceUtils.isDifferent(backgroundAWSS3ID, other.backgroundAWSS3ID));
    }
}
