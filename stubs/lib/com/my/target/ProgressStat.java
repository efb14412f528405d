// Stand-in for the ad SDK's ProgressStat: a tracking url sent once playback reaches a value in seconds.
package com.my.target;

public class ProgressStat extends dh {
    private final float value;

    public ProgressStat(String url, float value) {
        super("progress", url);
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
