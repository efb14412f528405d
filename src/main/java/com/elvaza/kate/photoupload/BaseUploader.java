/*
 * Runs one upload in stages. upload shows the notification and starts a worker thread that calls
 * getUploadServer. callback_server then prepares the image and posts it, and uploadPhoto hands the
 * server's answer to save. callback_save ends the upload and calls saved. Both that path and
 * failed go through end, so UploadItem.finished runs at most once for each instance. Subclasses
 * set field_name in their constructor, before upload reads it.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.Helper;
import com.elvaza.kate.UploadItem;
import com.elvaza.kate.UploadProgressDisplayerToNotification;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import su.ynd.kate81.R;

/**
 * The steps every photo upload shares, as in MessageUploader: an upload address from the session,
 * the image resampled and turned, posted with its progress in the notification, then saved through
 * the session. Subclasses name the address, the form field and the save call.
 */
abstract class BaseUploader {
    Activity activity;
    Uri uri;
    int resize_option;
    /** null: read from the image. */
    Integer rotate;
    UploadCallback callback;
    String dialog_title;
    String field_name = "photo";
    PhotoUploadNotification notification;
    /**
     * Set to false to keep the notification after a successful save; callback_save only cancels it
     * while this is true.
     */
    public boolean cancel_notification = true;
    /**
     * Lets end call UploadItem.finished only once, to pair with the single UploadItem.started in
     * upload, even if a failure and a success both arrive.
     */
    private boolean ended;

    BaseUploader(Activity activity, Uri uri, int resize_option, UploadCallback callback, Integer rotate, String dialog_title) {
        this.activity = activity;
        this.uri = uri;
        this.resize_option = resize_option;
        this.callback = callback;
        this.rotate = rotate;
        // A null dialog_title falls back to the generic uploading title.
        this.dialog_title = dialog_title != null ? dialog_title : activity.getString(R.string.title_uploading_image);
        // The callbacks are field initialisers, so they already exist when the constructor body
        // runs and can be given the activity here.
        callback_server.setActivity(activity);
        callback_save.setActivity(activity);
    }

    /** Asks the session for the upload address, on a worker thread. */
    abstract void getUploadServer(Callback callback);

    /** Saves what the upload server answered, on a worker thread. */
    abstract void save(JSONObject result, Callback callback) throws JSONException;

    /**
     * Hook for subclasses to change the address before posting; by default it is returned
     * unchanged.
     */
    String uploadUrl(String upload_url) {
        return upload_url;
    }

    @SuppressWarnings("unchecked")
    void saved(Object data) {
        // By default the save call's answer is taken to be a list of photos; subclasses whose save
        // answers differently override this.
        callback.success((ArrayList<Photo>) data);
    }

    public void upload() {
        UploadItem.started();
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_upload_photo));
        // Shows the notification at zero progress before the worker thread starts, so failed
        // always has a notification to switch to its error state.
        notification.display(0, 0, true);
        new Thread() {
            public void run() {
                getUploadServer(callback_server);
            }
        }.start();
    }

    Callback callback_server = new Callback() {
        @Override
        public void ready(Object data) {
            // Reads the rotation from the original content, because resampleImage replaces uri on
            // the next line.
            if (rotate == null)
                rotate = PhotoOrientationHelper.getOrientation(uri);
            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // Turns the image only when resize_option is nonzero and the angle is nonzero;
            // otherwise the resampled content is posted as it is.
            if (resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);
            uploadPhoto((String) data);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            failed(errorString);
        }
    };

    Callback callback_save = new Callback() {
        @Override
        public void ready(Object data) {
            // end runs before saved, so the upload is counted as finished even if the callback
            // throws.
            end();
            saved(data);
            if (cancel_notification)
                PhotoUploadNotification.cancel();
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            failed(errorString);
        }
    };

    final void uploadPhoto(String upload_url) {
        InputStream source_stream = null;
        InputStream source_stream2 = null;
        try {
            callback.progress(0);
            source_stream = activity.getContentResolver().openInputStream(uri);
            // Opens the same content twice, because PhotoUploader.upload takes two streams.
            source_stream2 = activity.getContentResolver().openInputStream(uri);
            JSONObject result = new PhotoUploader(field_name, "file.jpg").upload(source_stream, source_stream2, uploadUrl(upload_url),
                    new UploadProgressDisplayerToNotification(notification));
            // Releases the streams before the session call; the finally block closes them when an
            // exception skips these lines.
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);
            save(result, callback_save);
        } catch (Throwable t) {
            // Any throw, including a JSONException from save, fails the upload. Only exceptions
            // that are not noise are reported.
            failed(t.toString());
            if (!Helper.isNoiseException(t))
                Helper.reportError(t);
            t.printStackTrace();
        } finally {
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);
        }
    }

    final void failed(String error) {
        end();
        notification.displayError();
        callback.failed(error);
    }

    /**
     * Synchronized because the success and failure callbacks can arrive on different threads.
     */
    private synchronized void end() {
        if (!ended)
            UploadItem.finished();
        ended = true;
    }
}
