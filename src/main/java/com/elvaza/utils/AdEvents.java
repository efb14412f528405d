/*
 * Sends advertising statistics for feed posts. Every public report method starts its own thread,
 * and most of them build a one-element JSON array and pass it to the session API. Some methods
 * also fetch tracking pixels: the statistics lists pair an event type with a URL as two-string
 * arrays, getUrlsByType picks the URLs for the event being reported, and downloadPixel requests
 * each one. Impressions and loads are recorded in the application database by ad id pair so each
 * is sent once, and impressions are first screened by an in-memory set. Failures are printed and,
 * unless Helper marks them as noise, reported.
 */
package com.elvaza.utils;

import android.text.TextUtils;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.MainActivity;
import com.elvaza.kate.api.NewsItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static members and is abstract, so it serves as a namespace and is not instantiated.
 */
public abstract class AdEvents {


    //if there are several events, use only first one
    static HashSet sent_events=new HashSet();

    /**
     * Checks and marks the key on the calling thread, then does the database check, both API calls
     * and the impression pixels on a new thread. Example: ads_id1 5 and ads_id2 7 give the key
     * "i5:7".
     */
    public static void reportImpression(final String ad_data_impression, final List statistics, final String postId, final String trackCode, final int ads_id1, final int ads_id2){
        String event_key = "i"+ ads_id1+":"+ ads_id2;
        if (sent_events.contains(event_key)) {
            return;
        }
        sent_events.add(event_key);

        Thread downloader = new Thread() {
            @Override
            public void run() {
                try {
                    //TODO: atomic check and create
                    if (KApplication.db.adEventExists(0, ads_id1, ads_id2)) {
                        // sent impression event earlier, stop
                        return;
                    }
                    // The record is written before any network call, so if a later step throws,
                    // the pair stays marked and the impression is not sent again on a later call.
                    KApplication.db.createAdEvent(0, ads_id1, ads_id2);

                    String json = String.format("[{\"event_type\":\"impression\",\"ad_data_impression\":\"%s\"}]", AdEvents.jsonEscape(ad_data_impression));
                    KApplication.session.api.registerAdEvents(json);

                    // The post view is reported separately from the ad impression, through
                    // trackEvents rather than registerAdEvents, with the post id and track code
                    // each wrapped in a one-element array.
                    json = String.format("[{\"e\":\"view_post\",\"post_ids\":[\"%s\"],\"track_code\":[\"%s\"]}]", postId, AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);

                    //account for impressions
                    ArrayList<String> pixels = getUrlsByType(statistics, "impression");

                    for (String pixel : pixels) {
                        AdEvents.downloadPixel(pixel);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        // The error report carries the milliseconds elapsed since
                        // MainActivity.create_time.
                        Helper.reportError(ex, Long.toString(System.currentTimeMillis()-MainActivity.create_time));
                    }
                }
            }
        };
        downloader.start();
    }

    /**
     * Expects a list of NewsItem. Items without ad_data are skipped; for each remaining item not
     * yet recorded under type 1, the record is created and its "load" pixel URLs are gathered.
     * Pixels are downloaded only after the whole list has been checked, so an exception partway
     * through leaves earlier items recorded but none of the gathered pixels fetched.
     */
    public static void reportLoad(final ArrayList news) {
        Thread downloader = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<String> pixels = new ArrayList<>();

                    for (NewsItem item : (ArrayList<NewsItem>) news) {
                        //if there is no ad_data, nothing to do for this item
                        if (TextUtils.isEmpty(item.ad_data)) continue;
                        // The database read and write are each timed from System.nanoTime and
                        // passed to Helper's duration reporters under their own labels.
                        long timeNs = System.nanoTime();
                        boolean loadEventExists = KApplication.db.adEventExists(1, item.ads_id1, item.ads_id2);
                        Helper.reportDbReadDuration(timeNs, "ae_adEventExists", null);
                        if (loadEventExists) {
                            //sent event earlier, skipping to next one in list
                            continue;
                        }
                        timeNs = System.nanoTime();
                        KApplication.db.createAdEvent(1, item.ads_id1, item.ads_id2);
                        Helper.reportDbWriteDuration(timeNs, "ae_createAdEvent");

                        //account for loads
                        pixels.addAll(getUrlsByType(item.statistics, "load"));
                    }

                    for (String pixel : pixels) {
                        AdEvents.downloadPixel(pixel);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        };
        downloader.start();
    }


    /**
     * Reports an "open_group" interaction and then fetches the "click_post_owner" pixels. Unlike
     * impressions and loads, clicks are not deduplicated, so every call sends again.
     */
    public static void reportOwnerClick(final List statistics, final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_group\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);

                    ArrayList<String> pixels = getUrlsByType(statistics, "click_post_owner");
                    for (String pixel : pixels) {
                        downloadPixel(pixel);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    /**
     * Follows the same pattern as reportOwnerClick with action "open_user" but downloads no
     * pixels. The audio, video, open, expand and photo methods below differ only in the action
     * string.
     */
    public static void reportSignerClick(final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_user\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    public static void reportAudioStart(final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"audio_start\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    public static void reportVideoStart(final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"video_start\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    public static void reportOpen(final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    public static void reportExpand(final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"expand\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    /**
     * The action comes from the URL: "link_click" by default, "open_wiki" for a page link and
     * "open_layer" for an "@" link. The second test runs after the first, so a URL matching both
     * ends as "open_layer". The URL is escaped into the "link" field, and "click_post_link" pixels
     * follow. A null url throws inside the thread and is reported.
     */
    public static void reportPostLinkClick(final List statistics, final String postId, final String adData, final String trackCode, final String url){
        new Thread() {
            @Override
            public void run() {
                try {
                    String action = "link_click";
                    if(url.contains("portal.example/page")){
                        action = "open_wiki";
                    }
                    if(url.contains("portal.example/@")){
                        action = "open_layer";
                    }
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}]",postId, action, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode), AdEvents.jsonEscape(url));
                    KApplication.session.api.trackEvents(json);

                    ArrayList<String> pixels = getUrlsByType(statistics, "click_post_link");
                    for (String pixel : pixels) {
                        downloadPixel(pixel);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    /**
     * Uses the same action rules as reportPostLinkClick, with "attached_link_click" as the default
     * and no pixel downloads.
     */
    public static void reportAttachedLinkClick(final String postId, final String adData, final String trackCode, final String url){
        new Thread() {
            @Override
            public void run() {
                try {
                    String action = "attached_link_click";
                    if(url.contains("portal.example/page")){
                        action = "open_wiki";
                    }
                    if(url.contains("portal.example/@")){
                        action = "open_layer";
                    }
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}]", postId, action, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode), AdEvents.jsonEscape(url));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    /**
     * Same as reportAttachedLinkClick, with "snippet_action" as the default action.
     */
    public static void reportSnippetClick(final String postId, final String adData, final String trackCode, final String url){
        new Thread() {
            @Override
            public void run() {
                try {
                    String action = "snippet_action";
                    if(url.contains("portal.example/page")){
                        action = "open_wiki";
                    }
                    if(url.contains("portal.example/@")){
                        action = "open_layer";
                    }
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"%s\",\"ad_data\":\"%s\",\"track_code\":\"%s\",\"link\":\"%s\"}]", postId, action, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode), AdEvents.jsonEscape(url));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }

    public static void reportPhotoOpen(final String postId, final String adData, final String trackCode){
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = String.format("[{\"e\":\"post_interaction\",\"post_id\":\"%s\",\"action\":\"open_photo\",\"ad_data\":\"%s\",\"track_code\":\"%s\"}]", postId, AdEvents.jsonEscape(adData), AdEvents.jsonEscape(trackCode));
                    KApplication.session.api.trackEvents(json);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    if (!Helper.isNoiseException(ex)) {
                        Helper.reportError(ex);
                    }
                }
            }
        }.start();
    }



    /**
     * Returns the second element of every entry whose first element equals event_type, in list
     * order with duplicates kept; a null list gives an empty result. Example:
     * [["impression","a"],["load","b"],["load","c"]] with "load" gives ["b","c"]. Each entry needs
     * at least two elements and a non-null first one.
     */
    static ArrayList getUrlsByType(List statistics, String event_type) {
        ArrayList events=new ArrayList();
        if (statistics==null) {
            return events;
        }

        for (String[] stat : (List<String[]>)statistics) {
            if (stat[0].equals(event_type)) {
                events.add(stat[1]);
            }
        }
        return events;
    }

    /**
     * Issues a request through ProxyManager's connection with the app user agent and 5-second
     * connect and read timeouts. Only the request itself matters, so the body is never read.
     */
    static void downloadPixel(String url) {
            HttpURLConnection cn = null;
            try {
                cn = ProxyManager.getConnection(new URL(url));
                UserAgent.set(cn);
                cn.setConnectTimeout(5000);
                cn.setReadTimeout(5000);
                // getResponseCode sends the request. Opening and closing the input stream may then
                // throw for error statuses, which the catch only prints.
                cn.getResponseCode();
                cn.getInputStream().close();
            } catch (Throwable ex) {
                // Failures are only printed, not reported, so an unreachable pixel leaves no trace
                // beyond the log.
                ex.printStackTrace();
            } finally {
                if (cn != null) {
                    // Disconnect runs on failure as well, releasing the connection.
                    cn.disconnect();
                }
            }
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added before a quote is not doubled.
     * Example: a"b\c becomes a\"b\\c. Null passes through, and String.format then writes the text
     * "null".
     */
    static String jsonEscape(String s) {
        if (s == null) {
            return s;
        } else {
            return s.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }
}
