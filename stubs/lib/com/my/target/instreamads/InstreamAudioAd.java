// Stand-in for the ad SDK's InstreamAudioAd: no ad server is reached, so every load ends in onNoAd.
package com.my.target.instreamads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.CustomParams;

public final class InstreamAudioAd {
    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private InstreamAudioAdPlayer player;
    private InstreamAudioAdListener listener;
    private int loadingTimeout;

    public InstreamAudioAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public void setPlayer(InstreamAudioAdPlayer player) {
        this.player = player;
    }

    public void setListener(InstreamAudioAdListener listener) {
        this.listener = listener;
    }

    public void setLoadingTimeout(int seconds) {
        this.loadingTimeout = seconds;
    }

    // Reported on the main thread after load returns, as an answer from the network would be.
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onNoAd("No ad for slot " + slotId, this);
            }
        });
    }

    // With no banner loaded the preroll is complete at once.
    public void startPreroll() {
        if (listener != null) {
            listener.onComplete("preroll", this);
        }
    }

    public interface InstreamAudioAdListener {
        void onLoad(InstreamAudioAd ad);

        void onNoAd(String reason, InstreamAudioAd ad);

        void onError(String reason, InstreamAudioAd ad);

        void onBannerStart(InstreamAudioAd ad, InstreamAudioAdBanner banner);

        void onBannerComplete(InstreamAudioAd ad, InstreamAudioAdBanner banner);

        void onBannerTimeLeftChange(float timeLeft, float duration, InstreamAudioAd ad);

        void onComplete(String section, InstreamAudioAd ad);
    }

    public static final class InstreamAudioAdBanner {
    }
}
