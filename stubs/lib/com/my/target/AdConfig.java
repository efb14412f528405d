// Stand-in for the ad SDK's AdConfig: the request settings of an ad format.
package com.my.target;

public final class AdConfig {
    private final String format;

    public AdConfig(String format) {
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
