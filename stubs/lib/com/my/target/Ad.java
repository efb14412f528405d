// Stand-in for the ad SDK's Ad: an audio banner with its stats and its close button text.
package com.my.target;

public class Ad extends Banner {
    private final Settings2 statHolder = new Settings2();
    private String closeActionText;

    public static Ad newAudioBanner() {
        return new Ad();
    }

    public Settings2 getStatHolder() {
        return statHolder;
    }

    public void setCloseActionText(String closeActionText) {
        this.closeActionText = closeActionText;
    }
}
