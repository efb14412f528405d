/*
 * Gets the address from photosGetWallUploadServer on a worker thread. callback_server then reads
 * the rotation, resamples and turns the image, and uploadPhoto posts it. saveWallPhoto's list of
 * photos goes to callback.success. Every failure, whether getting the address, posting or saving,
 * switches the notification to its error state.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.UploadProgressDisplayerToNotification;
import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import su.ynd.kate81.R;

/**
 * Uploads one image to attach to a post or comment on owner_id's wall, the way MessageUploader
 * does for messages: a community's wall photo goes to that community. A null rotate is read from
 * the image.
 */
public class WallUploader {
    /**
     * Not final, because callback_server replaces it with the resampled and turned content.
     */
    private Uri uri;
    private final Long group_id;
    private final int resize_option;
    private final UploadCallback callback;
    private final Activity activity;
    private final String dialog_title;
    private Integer rotate;
    private PhotoUploadNotification notification;

    public WallUploader(Activity activity, Uri uri, Long owner_id, int resize_option, UploadCallback callback, Integer rotate, String dialog_title) {
        this.activity = activity;
        this.uri = uri;
        // Only a negative owner_id names a community: -5 gives group_id 5. A positive or null
        // owner_id gives null, so the address is asked for without a group.
        this.group_id = owner_id != null && owner_id < 0 ? -owner_id : null;
        this.resize_option = resize_option;
        this.callback = callback;
        this.rotate = rotate;
        // A null dialog_title falls back to the generic uploading title.
        this.dialog_title = dialog_title != null ? dialog_title : activity.getString(R.string.title_uploading_image);
    }

    public void upload() {
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_upload_photo));
        // Shows the notification before the thread starts, so every error path has one to update.
        notification.display(0, 0, true);
        new Thread(() -> KApplication.session.photosGetWallUploadServer(group_id, null, callback_server, activity)).start();
    }

    private final Callback callback_server = new Callback() {
        @Override
        public void ready(Object data) {
            // Reads the rotation from the original content, before resampleImage replaces uri.
            if (rotate == null)
                rotate = PhotoOrientationHelper.getOrientation(uri);
            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // Turns the image only when resize_option and the angle are both nonzero.
            if (resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);
            uploadPhoto((String) data);
        }

        @Override
        public void error(Throwable ex) {
            notification.displayError();
        }
    };

    private final Callback callback_save_photo = new Callback() {
        @Override
        public void ready(Object data) {
            // Hands the saved photos to success, which by default passes them to uploadFinished,
            // and only then clears the notification.
            callback.success((ArrayList) data);
            PhotoUploadNotification.cancel();
        }

        @Override
        public void error(Throwable ex) {
            notification.displayError();
        }
    };

    private void uploadPhoto(String upload_url) {
        InputStream source_stream = null;
        InputStream source_stream2 = null;
        try {
            source_stream = activity.getContentResolver().openInputStream(uri);
            // Opens the same content twice, because PhotoUploader.upload takes two streams.
            source_stream2 = activity.getContentResolver().openInputStream(uri);
            PhotoUploader uploader = new PhotoUploader("photo", "file.jpg");
            JSONObject result = uploader.upload(source_stream, source_stream2, upload_url, new UploadProgressDisplayerToNotification(notification));
            // If the answer has no photo, server or hash field, a JSONException is thrown and the
            // catch shows the error. The save goes to the community when group_id is set.
            KApplication.session.saveWallPhoto(result.getString("photo"), result.getString("server"), result.getString("hash"),
                    null, group_id, callback_save_photo, activity);
        } catch (Throwable t) {
            notification.displayError();
            if (!Helper.isNoiseException(t))
                Helper.reportError(t);
        } finally {
            // Closes both streams whether the post succeeded or threw.
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);
        }
    }
}
