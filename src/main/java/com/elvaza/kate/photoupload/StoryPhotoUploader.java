/*
 * Uploads one image as a story and delivers the parsed Story to a StoryUploadCallback. upload
 * shows a progress notification and, on a background thread, asks the session for a story upload
 * URL. callback_server then adjusts orientation and size and calls uploadPhoto. The upload
 * response already contains the story, so no separate save call follows. Failures in the URL
 * request or in the upload switch the notification to its error state.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.UploadProgressDisplayerToNotification;
import com.elvaza.kate.api.Story;
import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;

import org.json.JSONObject;

import su.ynd.kate81.R;

@SuppressWarnings("WeakerAccess")
public class StoryPhotoUploader {
    Uri uri;
    int resize_option;
    StoryUploadCallback callback;
    Activity activity;
    String dialog_title;
    PhotoUploadNotification notification;
    /**
     * The initial 0 is replaced by the constructor argument, and a null argument makes
     * callback_server read the orientation from the image.
     */
    Integer rotate = 0;
    public boolean cancel_notification = true;

    /**
     * dialog_title is used as given, with no fallback title when null. callback_server is created
     * before this body runs, while activity is still null, so setActivity binds it here.
     */
    public StoryPhotoUploader(Activity activity, Uri uri, int resize_option, StoryUploadCallback callback, String dialog_title, Integer rotate) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option = resize_option;
        this.dialog_title = dialog_title;
        this.rotate = rotate;

        callback_server.setActivity(activity);
        
        LeakDetector.getInstance().monitorObject(this);
    }

    Callback callback_server = new Callback(activity) {
        @Override
        public void ready(Object data) {
            String upload_url = (String) data;
            Log.i("Kate.StoryPhotoUploader", "upload_url=" + upload_url);

            if (rotate == null)
                rotate = PhotoOrientationHelper.getOrientation(uri);

            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // As in the message flow, rotation is applied only when resize_option is non-zero.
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

    public void upload() {
        getUploadServer();
    }

    /**
     * Uses KApplication.session with no group choice. The notification created here must exist
     * before displayError or uploadPhoto run.
     */
    public void getUploadServer() {
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_upload_photo));
        notification.display(0,0, true);
        new Thread() {
            public void run() {
                Session ses = KApplication.session;
                ses.storiesGetPhotoUploadServer(callback_server, activity);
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
            source_stream = activity.getContentResolver().openInputStream(uri);
            source_stream2 = activity.getContentResolver().openInputStream(uri);
            UploadProgressDisplayerToNotification uploadDisplayer = new UploadProgressDisplayerToNotification(notification);
            // The form field is named file here, and both streams read the same uri.
            PhotoUploader uploader = new PhotoUploader("file", "file.jpg");
            JSONObject result = uploader.upload( source_stream, source_stream2, upload_url, uploadDisplayer );
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);

            // optJSONObject gives null for a missing response or story, so a response without them
            // throws on the next call and ends in the catch with the error notification.
            Story story = Story.parse(result.optJSONObject("response").optJSONObject("story"));

            // The caller is notified first; setting cancel_notification to false leaves the
            // notification showing afterwards.
            callback.success(story);

            if (cancel_notification)
                PhotoUploadNotification.cancel();
        } catch (Throwable t) {
            displayError();
            if(!Helper.isNoiseException(t))
                Helper.reportError(t);
            t.printStackTrace();
        } finally {
            Helper.closeStream(source_stream);
            Helper.closeStream(source_stream2);
        }
    }

}
