// Stand-in for the ad SDK's SectionBannerParser: reads a section's entry into an audio banner.
package com.my.target;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class SectionBannerParser {
    private final Section section;

    private SectionBannerParser(Section section) {
        this.section = section;
    }

    public static SectionBannerParser newParser(Section section, Banner wrapper, AdConfig adConfig, Context context) {
        return new SectionBannerParser(section);
    }

    // False when the entry has no audio url.
    public boolean parse(JSONObject json, Ad ad) {
        ad.read(json);
        ad.setSectionName(section.getName());
        return !TextUtils.isEmpty(ad.url);
    }
}
