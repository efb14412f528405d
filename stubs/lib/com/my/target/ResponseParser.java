// Stand-in for the ad SDK's ResponseParser: base of the parsers of an ad server's answer.
package com.my.target;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseParser {

    public abstract BannerContainer parse(String data, Banner banner, BannerContainer bannerContainer,
            AdConfig adConfig, Context context);

    protected boolean isVast(String data) {
        return data.trim().startsWith("<");
    }

    protected JSONObject parseJson(String data, Context context) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            Log2.log("Invalid json: " + e.getMessage());
            return null;
        }
    }
}
