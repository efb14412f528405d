/*
 * Runs a container processing step that calls clearOtherBanners on every section of the container
 * and returns the same container object it was given.
 */
package com.my.target;

import android.content.Context;

import java.util.ArrayList;

public class BannerProcessor extends ContainerProcessor {

    public static BannerProcessor getInstance() {
        return new BannerProcessor();
    }

    @Override
    public BannerContainer process(
            BannerContainer bannerContainer, AdConfig adConfig, Context context) {
        // The cast means only a SectionContainer (or null) can be passed here; adConfig and
        // context are forwarded but clearBanners does not use them.
        return clearBanners((SectionContainer) bannerContainer, adConfig, context);
    }

    private BannerProcessor() {
    }

    public SectionContainer clearBanners(SectionContainer bannerContainer,
            AdConfig adConfig, Context context) {
        ArrayList<Section> sections = bannerContainer.getSections();
        for (Section section : sections) {
            section.clearOtherBanners();
        }

        return bannerContainer;
    }
}
