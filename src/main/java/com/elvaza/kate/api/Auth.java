/*
 * Builds the authorization page address and pulls tokens out of the address the login flow ends
 * on; param does the matching for both the user parser and the group parser.
 */
package com.elvaza.kate.api;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The OAuth page; its final redirect to redirect_url carries the token in the fragment. */
public class Auth {
    public static String redirect_url = "https://oauth.example/blank.html";

    public static String getSettings() {
        // The scopes are joined with commas; getUrl URL-encodes them, so each comma travels as
        // %2C.
        return "notify,friends,photos,audio,video,docs,status,notes,pages,wall,groups,messages,notifications,stats,market,offline";
    }

    public static String getUrl(String api_id, String settings) {
        return "https://oauth.example/authorize?client_id=" + api_id + "&display=mobile&scope=" + URLEncoder.encode(settings)
                + "&redirect_uri=" + URLEncoder.encode(redirect_url) + "&response_type=token&v=5.131";
    }

    /** {access_token, user_id}. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        String access_token = param(url, "access_token"), user_id = param(url, "user_id");
        if (access_token == null || user_id == null)
            throw new Exception("Failed to parse redirect url " + url);
        return new String[]{access_token, user_id};
    }

    public static String parseGroupRedirectUrl(String url, long group_id) throws Exception {
        // For group 10 the key looked up is access_token_10.
        String access_token = param(url, "access_token_" + group_id);
        if (access_token == null)
            throw new Exception("Failed to parse redirect url " + url);
        return access_token;
    }

    private static String param(String url, String name) {
        // The key must follow #, ? or & and be followed directly by =, so "access_token" does not
        // match "access_token_10="; the value runs to the next & and is returned undecoded, so
        // "#access_token=ab&user_id=7" gives "ab" and "7".
        Matcher m = Pattern.compile("[#?&]" + name + "=([^&]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }
}
