// Stand-in for the ad SDK's obfuscated type dh: a tracking url of one stat type.
package com.my.target;

public class dh {
    private final String type;
    private final String url;

    public dh(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
