// Stand-in for the ad SDK's ContainerProcessor: a step applied to a parsed container.
package com.my.target;

import android.content.Context;

public abstract class ContainerProcessor {

    public abstract BannerContainer process(BannerContainer bannerContainer, AdConfig adConfig, Context context);
}
