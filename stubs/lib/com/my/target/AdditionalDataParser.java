// Stand-in for the ad SDK's AdditionalDataParser: reads an "additionalData" entry into a Banner.
package com.my.target;

import android.content.Context;

import org.json.JSONObject;

public class AdditionalDataParser {

    public static AdditionalDataParser newParser(Banner wrapper, AdConfig adConfig, Context context) {
        return new AdditionalDataParser();
    }

    public Banner parse(JSONObject json) {
        Banner banner = new Banner();
        banner.read(json);
        return banner;
    }
}
