// Stand-in for the ad SDK's Section: a named list of audio banners, its main banners and its stats.
package com.my.target;

import java.util.ArrayList;
import java.util.List;

public class Section extends cv {
    private final String name;
    private final ArrayList<Ad> banners = new ArrayList<>();
    private final ArrayList<Banner> mainBanners = new ArrayList<>();

    public Section(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getBannersCount() {
        return banners.size();
    }

    public List<Ad> getBanners() {
        return new ArrayList<>(banners);
    }

    public void addBanner(Ad ad) {
        banners.add(ad);
    }

    // A position past the end appends.
    public void insertBanner(Ad ad, int position) {
        banners.add(Math.min(position, banners.size()), ad);
    }

    public ArrayList<Banner> getMainBanners() {
        return new ArrayList<>(mainBanners);
    }

    public void addMainBanner(Banner banner) {
        mainBanners.add(banner);
    }

    public void clearOtherBanners() {
        mainBanners.clear();
    }

    public void addStats(ArrayList<dh> stats) {
        d(stats);
    }
}
