/*
 * Holds settings for one slot id and format string, and is created only through newConfig. Slot id
 * and format cannot change after creation. The tracking flags start true, video auto-load false,
 * video quality 360, the banner count 0 and the bid id null. Of these, only environment tracking
 * has a setter in this class.
 */
package com.my.target;

import com.my.target.common.CustomParams;

public final class a {

    /**
     * Created once per config; the getter returns this same instance, so callers add parameters to
     * it in place.
     */
    private final CustomParams customParams = new CustomParams();

    private final int slotId;
    private final String format;

    private boolean trackingLocationEnabled = true;
    private boolean trackingEnvironmentEnabled = true;

    private boolean autoLoadVideo = false;
    /**
     * Starts at 360 and nothing in this class changes it.
     */
    private int videoQuality = 360;

    /**
     * No initializer and no setter, so it reads 0.
     */
    private int bannersCount;

    private String bidId;

    public static a newConfig(int slotId, String format) {
        return new a(slotId, format);
    }

    private a(int slotId, String format) {
        this.slotId = slotId;
        this.format = format;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public String getFormat() {
        return format;
    }

    public int getSlotId() {
        return slotId;
    }

    public boolean isAutoLoadVideo() {
        return autoLoadVideo;
    }

    public boolean isTrackingEnvironmentEnabled() {
        return trackingEnvironmentEnabled;
    }

    public void setTrackingEnvironmentEnabled(boolean trackingEnvironmentEnabled) {
        this.trackingEnvironmentEnabled = trackingEnvironmentEnabled;
    }

    public boolean isTrackingLocationEnabled() {
        return trackingLocationEnabled;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public int getBannersCount() {
        return bannersCount;
    }

    public String getBidId() {
        return bidId;
    }
}
