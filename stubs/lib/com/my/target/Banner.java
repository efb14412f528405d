// Stand-in for the ad SDK's Banner: a banner's url, placement and allow flags, as read from a response.
package com.my.target;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class Banner {
    private static final String[] FLAGS = {"allowClose", "allowPause", "allowSeek", "allowSkip",
            "allowTrackChange", "directLink", "openInBrowser"};

    private final HashMap<String, Boolean> flags = new HashMap<>();
    private final ArrayList<Banner> nestedBanners = new ArrayList<>();
    private int id = -1;
    private int wrappedBannerId = -1;
    private int position = -1;
    private float point = -1f;
    private float pointP = -1f;
    private float allowCloseDelay = -1f;
    private String type;
    private String sectionName;
    String url;

    void read(JSONObject json) {
        id = json.optInt("id", id);
        wrappedBannerId = json.optInt("wrappedBannerId", wrappedBannerId);
        position = json.optInt("position", position);
        point = (float) json.optDouble("point", point);
        pointP = (float) json.optDouble("pointP", pointP);
        allowCloseDelay = (float) json.optDouble("allowCloseDelay", allowCloseDelay);
        type = json.optString("type", type);
        url = json.optString("url", url);
        for (String flag : FLAGS) {
            if (json.has(flag)) {
                flags.put(flag, json.optBoolean(flag));
            }
        }
    }

    // The wrapper's set values replace this banner's own.
    public void mergeWrapper(Banner wrapper) {
        flags.putAll(wrapper.flags);
        if (wrapper.allowCloseDelay > 0) {
            allowCloseDelay = wrapper.allowCloseDelay;
        }
        if (wrapper.hasPoint()) {
            point = wrapper.point;
            pointP = wrapper.pointP;
        }
        if (wrapper.hasPosition()) {
            position = wrapper.position;
        }
    }

    public void addNestedBanner(Banner banner) {
        nestedBanners.add(banner);
    }

    public int getId() {
        return id;
    }

    public int getWrappedBannerId() {
        return wrappedBannerId;
    }

    public String getType() {
        return type;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasPosition() {
        return position >= 0;
    }

    public float getPoint() {
        return point;
    }

    public void setPoint(float point) {
        this.point = point;
    }

    public float getPointP() {
        return pointP;
    }

    public void setPointP(float pointP) {
        this.pointP = pointP;
    }

    public boolean hasPoint() {
        return point >= 0 || pointP >= 0;
    }

    public float getAllowCloseDelay() {
        return allowCloseDelay;
    }

    public void setAllowCloseDelay(float allowCloseDelay) {
        this.allowCloseDelay = allowCloseDelay;
    }

    public Boolean getAllowClose() {
        return flags.get("allowClose");
    }

    public void setAllowClose(Boolean value) {
        flags.put("allowClose", value);
    }

    public Boolean getAllowPause() {
        return flags.get("allowPause");
    }

    public void setAllowPause(Boolean value) {
        flags.put("allowPause", value);
    }

    public Boolean getAllowSeek() {
        return flags.get("allowSeek");
    }

    public void setAllowSeek(Boolean value) {
        flags.put("allowSeek", value);
    }

    public Boolean getAllowSkip() {
        return flags.get("allowSkip");
    }

    public void setAllowSkip(Boolean value) {
        flags.put("allowSkip", value);
    }

    public Boolean getAllowTrackChange() {
        return flags.get("allowTrackChange");
    }

    public void setAllowTrackChange(Boolean value) {
        flags.put("allowTrackChange", value);
    }

    public Boolean getDirectLink() {
        return flags.get("directLink");
    }

    public void setDirectLink(Boolean value) {
        flags.put("directLink", value);
    }

    public Boolean getOpenInBrowser() {
        return flags.get("openInBrowser");
    }

    public void setOpenInBrowser(Boolean value) {
        flags.put("openInBrowser", value);
    }
}
