/*
 * upload shows the notification and creates the video record on a worker thread. callback_save
 * then takes upload_url from the answer. With a uri it posts the file to that address; without one
 * it only opens the address. It then builds "video<owner>_<id>" for uploadFinished. On failure
 * only the notification changes, to its error state.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.UploadProgressDisplayerToNotification;
import com.elvaza.kate.VideoUploadCallback;
import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.PhotoUploader;
import com.elvaza.utils.ProxyManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import su.ynd.kate81.R;

/**
 * Uploads a video file (or, with a link, has the server fetch it) to the user's videos or to
 * community group_id (may be null): video.save gives the upload address, the file is posted to
 * it with its progress in the notification.
 */
public class VideoUploader {
    private final Activity activity;
    private final Uri uri;
    private final Long group_id;
    private final VideoUploadCallback callback;
    private PhotoUploadNotification notification;

    public VideoUploader(Activity activity, Uri uri, Long group_id, VideoUploadCallback callback) {
        this.activity = activity;
        this.uri = uri;
        this.group_id = group_id;
        this.callback = callback;
    }

    /** vid replaces the file of that video; wallpost (may be null) also posts it on the wall. */
    public void upload(final String name, final String description, final String link, final String vid, final Boolean wallpost,
                       final boolean is_private) {
        // Creates the notification before the thread starts, so callback_save and error always
        // have one to update.
        notification = new PhotoUploadNotification(activity.getString(R.string.upload), activity.getString(R.string.failed_to_load_file));
        notification.display(0, 0, true);
        new Thread() {
            @Override
            public void run() {
                // A null wallpost counts as false, and is_private is sent as "1" or null.
                KApplication.session.saveVideo(name, description, group_id, link, vid, wallpost != null && wallpost, is_private ? "1" : null,
                        callback_save, null);
            }
        }.start();
    }

    private final Callback callback_save = new Callback() {
        @Override
        public void ready(Object data) {
            InputStream stream = null, stream2 = null;
            HttpURLConnection conn = null;
            try {
                JSONObject r = (JSONObject) data;
                String upload_url = r.getString("upload_url");
                // With a uri, the file goes up in the "video_file" field named video.mp4, and its
                // progress is shown in the notification.
                if (uri != null) {
                    stream = activity.getContentResolver().openInputStream(uri);
                    stream2 = activity.getContentResolver().openInputStream(uri);
                    new PhotoUploader("video_file", "video.mp4").upload(stream, stream2, upload_url, new UploadProgressDisplayerToNotification(notification));
                } else {
                    // With no uri, the address is opened and its body closed unread, which
                    // completes the link upload.
                    conn = ProxyManager.getConnection(new URL(upload_url));
                    conn.getInputStream().close();
                }
                // Takes owner_id from the answer when it is there. Otherwise it uses -group_id for
                // a community, or the user's id parsed from the session. For example, group 42
                // with video_id 7 gives "video-42_7".
                long owner_id = r.optLong("owner_id", group_id != null ? -group_id : Long.parseLong(KApplication.session.getMid()));
                // Clears the progress notification before reporting success.
                PhotoUploadNotification.cancel();
                callback.uploadFinished("video" + owner_id + "_" + r.getLong("video_id"));
            } catch (Throwable t) {
                notification.displayError();
                if (!Helper.isNoiseException(t))
                    Helper.reportError(t);
                t.printStackTrace();
            } finally {
                Helper.closeStream(stream);
                Helper.closeStream(stream2);
                // conn is only set on the link path, so it is null after a file upload.
                if (conn != null)
                    conn.disconnect();
            }
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            notification.displayError();
        }
    };
}
