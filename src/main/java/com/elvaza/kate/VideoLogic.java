/*
 * Turns a video id into a playback. fetchAndPlay first asks VideoCache for a finished offline file
 * and serves it through the app's FileProvider. Otherwise it fetches the video's record on a
 * background thread and posts the result back to the UI thread. There the Video overload of play
 * picks a direct file by the quality preference, else the outside service's player page, else a
 * not-available toast. The Uri overload hands the address to a video app through ACTION_VIEW, or
 * to WebActivity2 when internal is set or no app accepts the intent. The progress bar is shown
 * from the start of the fetch until ready or error arrives.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvaza.kate.api.Video;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.video_cache.VideoCache;

import java.io.File;
import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Plays a video: its offline copy if there is one, else the file of the quality chosen in
 * Settings. internal plays it in the app's web view, otherwise in a video player app (the web
 * view when there is none). Videos of outside services open their player page.
 */
public class VideoLogic {

    /**
     * Short form that prefers an outside player app, passing internal as false.
     */
    public static void fetchAndPlay(long video_id, long owner_id, String access_key, Activity activity) {
        fetchAndPlay(video_id, owner_id, access_key, activity, false);
    }

    public static void fetchAndPlay(long video_id, long owner_id, String access_key, final Activity activity, final boolean internal) {
        // Only a file returned here is played from disk; null falls through to fetching the video
        // online.
        File file = VideoCache.getCompleteFile(video_id, owner_id);
        if (file != null) {
            try {
                // The authority string must match the FileProvider declared for the app. The
                // content Uri it yields can be read by the player app once the intent grants read
                // permission.
                play(activity, FileProvider.getUriForFile(activity, "su.ynd.kate81.provider", file), internal);
                return;
            } catch (IllegalArgumentException ex) {
                // a folder the provider doesn't share: play it online
                ex.printStackTrace();
            }
        }
        showProgressBar(activity, true);
        // Builds the ids argument as owner_video or owner_video_key: owner 5, video 7 and key "ab"
        // give "5_7_ab", and with no key the result is "5_7".
        final String videos = owner_id + "_" + video_id + (access_key != null ? "_" + access_key : "");
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getVideo(videos, null, null, null, null, null, false, new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        showProgressBar(activity, false);
                        ArrayList<Video> list = (ArrayList<Video>) result;
                        // A null or empty list gives a null video, which play reports as not
                        // available.
                        final Video video = list != null && list.size() > 0 ? list.get(0) : null;
                        // play starts activities and shows toasts, so it is posted to the UI
                        // thread rather than run on the callback's thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                play(activity, video, internal);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        // The base callback's error handling runs first; the bar must still be
                        // hidden here because ready is not called on failure.
                        super.error(ex);
                        showProgressBar(activity, false);
                    }
                }, activity);
            }
        }.start();
    }

    /**
     * Picks one of three outcomes: a direct file link from getLink, the outside service's player
     * page opened in the browser, or a toast when neither exists.
     */
    private static void play(Activity activity, Video video, boolean internal) {
        String link = video != null ? getLink(video) : null;
        if (link != null)
            play(activity, Uri.parse(link), internal);
        else if (video != null && video.player != null) {
            Toast.makeText(activity, R.string.toast_external_service_video, Toast.LENGTH_SHORT).show();
            Helper.openUrlInBrowser(video.player, activity);
        } else
            Toast.makeText(activity, R.string.title_content_is_not_available, Toast.LENGTH_SHORT).show();
    }

    /**
     * With internal set, the player app is skipped and the Uri goes straight to the web view.
     */
    private static void play(Activity activity, Uri uri, boolean internal) {
        if (!internal) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        Intent intent = new Intent(activity, WebActivity2.class);
        intent.putExtra("url", uri.toString());
        activity.startActivity(intent);
    }

    /** The best file not above the quality set in Settings (0 240p ... 4 1080p), or null. */
    static String getLink(Video video) {
        // The level is stored as a string index and read with "0" (240p) as its default.
        int quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getString(KApplication.current.getString(R.string.key_hd_quality_video), "0"));
        String[] links = {video.mp4_240, video.mp4_360, video.mp4_480, video.mp4_720, video.mp4_1080};
        // Walks down from the chosen index, capped at 4, to the first non-empty link. With quality
        // 3, no 720p file and a 480p one, it returns mp4_480. A negative setting skips the loop
        // entirely.
        for (int i = Math.min(quality, 4); i >= 0; --i)
            if (!Helper.empty(links[i]))
                return links[i];
        // The flv file is used only when no mp4 exists at or below the level, and null is returned
        // when that is empty too.
        return Helper.empty(video.flv_320) ? null : video.flv_320;
    }

    /**
     * Only BaseActivity hosts have a progress bar; for any other activity this does nothing.
     */
    private static void showProgressBar(Activity activity, boolean show) {
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).showProgressBar(show);
    }
}
