// Stand-in for the ad SDK's VastParser: reads the media files, the wrapped tag and the tracking urls of a VAST document.
package com.my.target;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class VastParser {
    private final ArrayList<Ad> audioBanners = new ArrayList<>();
    private final ArrayList<dh> stats = new ArrayList<>();
    private Banner additionalBanner;

    public static VastParser newParser(AdConfig adConfig, Banner banner, Context context) {
        return new VastParser();
    }

    public void parse(String vast) {
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(new StringReader(vast));
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = xml.getName();
                String type = xml.getAttributeValue(null, "event");
                String offset = xml.getAttributeValue(null, "offset");
                if ("MediaFile".equals(tag)) {
                    Ad ad = Ad.newAudioBanner();
                    ad.url = xml.nextText().trim();
                    audioBanners.add(ad);
                } else if ("VASTAdTagURI".equals(tag)) {
                    additionalBanner = new Banner();
                    additionalBanner.url = xml.nextText().trim();
                } else if ("Impression".equals(tag)) {
                    stats.add(new dh("playbackStarted", xml.nextText().trim()));
                } else if ("Tracking".equals(tag) && "progress".equals(type) && offset != null) {
                    stats.add(new ProgressStat(xml.nextText().trim(), seconds(offset)));
                } else if ("Tracking".equals(tag)) {
                    stats.add(new dh(type, xml.nextText().trim()));
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            Log2.log("Invalid VAST: " + e.getMessage());
        }
        for (Ad ad : audioBanners) {
            for (dh stat : stats) {
                ad.getStatHolder().addStat(stat);
            }
        }
    }

    // "00:01:02.5" -> 62.5
    private static float seconds(String offset) {
        float seconds = 0;
        for (String part : offset.split(":")) {
            seconds = seconds * 60 + Float.parseFloat(part);
        }
        return seconds;
    }

    public ArrayList<Ad> getAudioBanners() {
        return audioBanners;
    }

    public Banner getAdditionalBanner() {
        return additionalBanner;
    }

    public ArrayList<dh> getStats() {
        return stats;
    }
}
