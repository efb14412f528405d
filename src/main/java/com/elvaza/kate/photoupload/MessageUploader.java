/*
 * Uploads one image as a message attachment in three asynchronous steps and gives the saved photos
 * to an UploadCallback. upload starts a background thread that asks the session picked by group_id
 * for an upload URL. callback_server receives that URL, adjusts the image's orientation and size,
 * and calls uploadPhoto. uploadPhoto posts the file and passes the server, photo and hash fields
 * to saveMessagesPhoto, and callback_save_photo then delivers the resulting list. A
 * PhotoUploadNotification created in getUploadServer shows progress, and the error paths of both
 * callbacks and of uploadPhoto switch it to its error state, so getUploadServer must run before
 * the later steps.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.UploadProgressDisplayerToNotification;
import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import su.ynd.kate81.R;

@SuppressWarnings("WeakerAccess")
public class MessageUploader {
    Uri uri;
    int resize_option;
    long group_id;
    UploadCallback callback;
    Activity activity;
    String dialog_title;
    PhotoUploadNotification notification;
    Integer rotate;
    /**
     * When false, the progress notification stays in place after a successful save instead of
     * being cancelled.
     */
    public boolean cancel_notification = true;

    /**
     * A null dialog_title falls back to the standard uploading title string.
     */
    public MessageUploader(Activity activity, Uri uri, int resize_option, UploadCallback callback, Integer rotate, String dialog_title, long group_id) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option = resize_option;
        this.rotate = rotate;
        this.group_id = group_id;
        this.dialog_title = dialog_title;
        if (this.dialog_title == null) {
            this.dialog_title = activity.getString(R.string.title_uploading_image);
        }

        // The two callback field initializers run before this constructor body, while activity is
        // still null, so these setActivity calls are what bind them to the activity.
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);

        LeakDetector.getInstance().monitorObject(this);
    }

    /**
     * Receives the upload URL from photosGetMessagesUploadServer. A null rotate means no angle was
     * given, so the angle is read from the image itself before resampling.
     */
    Callback callback_server = new Callback(activity) {
        @Override
        public void ready(Object data) {
            String upload_url = (String) data;
            Log.i("Kate.MessageUploader", "upload_url=" + upload_url);

            if (rotate == null)
                rotate = PhotoOrientationHelper.getOrientation(uri);

            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // Rotation is applied only to a resampled image: with resize_option 0 and rotate 90,
            // fixOrientation is skipped and the file goes up as it is.
            if (resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);

            uploadPhoto(upload_url);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            displayError();
        }
    };

    /**
     * Receives the saved photo list from saveMessagesPhoto and passes it unchanged to the caller's
     * callback before the optional notification cancel.
     */
    Callback callback_save_photo = new Callback(activity) {
        @Override
        public void ready(Object data) {
            ArrayList photos = (ArrayList) data;
            Log.i("Kate.MessageUploader", "photo count=" + photos.size());

            callback.success(photos);

            if (cancel_notification)
                PhotoUploadNotification.cancel();
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            displayError();
        }
    };

    public void upload() {
        getUploadServer();
    }

    /**
     * Creates the notification that displayError and the progress displayer rely on, then requests
     * the URL off the calling thread.
     */
    public void getUploadServer() {
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_upload_photo));
        notification.display(0,0, true);
        new Thread() {
            public void run() {
                Session ses = KApplication.getSession(group_id);
                ses.photosGetMessagesUploadServer(callback_server, activity);
            }
        }.start();
    }

    final void displayError() {
        notification.displayError();
    }

    final void uploadPhoto(String upload_url) {
        InputStream source_stream = null;
        InputStream source_stream2 = null;
        try {
            // The same uri is opened twice because PhotoUploader.upload takes two separate streams
            // of the file.
            source_stream = activity.getContentResolver().openInputStream(uri);
            source_stream2 = activity.getContentResolver().openInputStream(uri);
            UploadProgressDisplayerToNotification uploadDisplayer = new UploadProgressDisplayerToNotification(notification);
            PhotoUploader uploader = new PhotoUploader("photo", "file.jpg");
            JSONObject result = uploader.upload( source_stream, source_stream2, upload_url, uploadDisplayer );
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);

            // These three fields of the upload response are exactly the arguments
            // saveMessagesPhoto needs to attach the photo.
            String server=result.getString("server");
            String photos_list=result.getString("photo");
            String hash=result.getString("hash");

            // If the activity is finishing, the photo is not saved, the notification is removed and
            // the callback is never called.
            if(activity.isFinishing()) {
                PhotoUploadNotification.cancel();
                return;
            }
            
           	Session ses = KApplication.getSession(group_id);
        	ses.saveMessagesPhoto(photos_list, server, hash, callback_save_photo, activity);
        } catch (Throwable t) {
            displayError();
            if(!Helper.isNoiseException(t))
                Helper.reportError(t);
            t.printStackTrace();
        } finally {
            // Closing again here releases both streams when upload throws before the closes inside
            // the try are reached.
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);
        }
    }
}
