package com.elvaza.utils;

/**
 * Masks access tokens in text that goes to logs and error reports.
 */
public abstract class TokenHider {
    public static String hideAccessToken(String url) {
        if (url == null)
            return null;
        return url.replaceAll("access_token=[^&#\\s]+", "access_token=***");
    }

    public static String hideAccessTokenInJson(String json) {
        if (json == null)
            return null;
        return json.replaceAll("(\"access_token\"\\s*:\\s*\")[^\"]*", "$1***");
    }
}
