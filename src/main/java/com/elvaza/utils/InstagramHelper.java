/*
 * Loads the post page through ProxyManager after UserAgent.set. It takes the first og:image
 * content from the HTML and unescapes &amp; so the address can be fetched.
 */
package com.elvaza.utils;

import com.elvaza.kate.session.Callback;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the picture of a post page on the photo-sharing site, the page's og:image, and hands its
 * address to callback.ready on a worker thread, or the failure to callback.error.
 */
public class InstagramHelper {
    private final Callback callback;

    public InstagramHelper(Callback callback) {
        this.callback = callback;
    }

    public static boolean isInstagramLink(String link) {
        return link != null && Utils.extractPattern(link, "^(https?://(www\\.)?(instagram\\.com|instagr\\.am)/(p|reel)/)") != null;
    }

    public void getPhotoUrl(final String link) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = ProxyManager.getConnection(new URL(link));
                    String page;
                    try {
                        UserAgent.set(conn);
                        page = Utils.convertStreamToString(conn.getInputStream());
                    } finally {
                        // The connection is closed even if reading fails.
                        conn.disconnect();
                    }
                    String photo_url = Utils.extractPattern(page, "<meta property=\"og:image\" content=\"([^\"]+)\"");
                    // A page without the tag is reported as a FileNotFoundException, through the
                    // same catch as network errors.
                    if (photo_url == null)
                        throw new FileNotFoundException(link);
                    // Only &amp; is unescaped, e.g. a?x=1&amp;y=2 becomes a?x=1&y=2.
                    callback.ready(photo_url.replace("&amp;", "&"));
                } catch (Throwable e) {
                    e.printStackTrace();
                    callback.error(e);
                }
            }
        }.start();
    }
}
