/*
 * Assigns each ad in a section a midroll play point in seconds and returns the distinct points,
 * sorted ascending. Without explicit midpoints, each ad's point comes from its percentage, its
 * absolute point or half the duration. With midpoints, the sorted midpoints are handed out in
 * order, first to the section's ads and then to its main banners. Ads that get no usable point are
 * set to -1 and left out of the result.
 */
package com.my.target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public abstract class MidrollPositions {

    public static float[] calculateMidrollPoints(Section section, float[] midpoints, float duration) {
        int index = 0;
        int midpointsIndex = 0;
        HashSet<Float> midpointsForStat = new HashSet<>();
        if (midpoints != null && midpoints.length > 0) {
            // Sorts the caller's array in place, so explicit midpoints are handed out earliest
            // first.
            Arrays.sort(midpoints);
        }

        List<Ad> banners = section.getBanners();
        for (Ad banner : banners) {
            float point;
            if (midpoints == null) {
                float p = banner.getPoint();
                float pointP = banner.getPointP();
                // Example: pointP 25 with duration 60 gives 15; with no percentage, a point of 90
                // is past a 60-second duration and falls back to 30.
                if (pointP > 0) {
                    point = (pointP / 100) * duration;
                } else if (p >= 0 && p <= duration) {
                    point = p;
                } else {
                    point = duration / 2;
                }
                // Rounds to one decimal place: 12.34 becomes 123.4, rounds to 123, then 12.3.
                point = (float) (Math.round(point * 10) / 10.0);
                banner.setPoint(point);
            } else if (midpointsIndex < midpoints.length) {
                point = midpoints[midpointsIndex];
                if (!banner.getType().equals("statistics")) {
                    // не увеличиваем индекс если это статистический баннер, у него не сетится позиция показа
                    midpointsIndex++;
                }
                // A midpoint past the end is still consumed, but the ad gets -1 and its point is
                // not counted in the result.
                if (point > duration) {
                    Log2.log("Cannot set midroll position " + point + ": out of duration");
                    banner.setPoint(-1.0f);
                    continue;
                } else {
                    banner.setPoint(point);
                }
            } else {
                banner.setPoint(-1.0f);
                continue;
            }
            midpointsForStat.add(point);
        }

        // Main banners get points only when no midpoints were given or there are more midpoints
        // than ads; with 3 midpoints and 2 non-statistics ads, the third midpoint goes to the
        // first main banner.
        if (midpoints == null || midpoints.length > banners.size()) {
            ArrayList<Banner> mainBanners = section.getMainBanners();
            for (Banner mainBanner : mainBanners) {
                float point;
                if (midpoints != null) {
                    if (midpointsIndex >= midpoints.length) {
                        mainBanner.setPoint(-1.0f);
                        continue;
                    }
                    point = midpoints[midpointsIndex];
                    midpointsIndex++;
                    if (point > duration) {
                        Log2.log("Cannot set midroll position " + point + ": out of duration");
                        mainBanner.setPoint(-1.0f);
                        continue;
                    } else {
                        mainBanner.setPoint(point);
                    }
                } else {
                    float p = mainBanner.getPoint();
                    float pointP = mainBanner.getPointP();

                    // Here a pointP of exactly 0 is used as a percentage and gives point 0,
                    // whereas the ad loop above needs pointP above 0.
                    if (pointP >= 0) {
                        point = (pointP / 100) * duration;
                    } else if (p >= 0 && p <= duration) {
                        point = p;
                    } else {
                        point = duration / 2;
                    }
                    point = (float) (Math.round(point * 10) / 10.0);
                    mainBanner.setPoint(point);
                }
                midpointsForStat.add(point);
            }
        }

        // The HashSet drops duplicate points, so the array can be shorter than the number of
        // placed banners.
        float[] midpointArray = new float[midpointsForStat.size()];
        for (float m : midpointsForStat) {
            midpointArray[index] = m;
            index++;
        }
        Arrays.sort(midpointArray);
        return midpointArray;
    }

}
