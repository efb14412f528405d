/*
 * Fits album uploads into BaseUploader's shared steps. The upload address comes from the album's
 * upload server. The server's answer is then saved into the same album, with the caption, for the
 * user or for group_id.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.session.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one image into an album of the user or, with group_id, of a community.
 */
public class AlbumUploader extends BaseUploader {
    long album_id;
    Long group_id;
    String caption;

    public AlbumUploader(Activity activity, Uri uri, long album_id, Long group_id, String caption, int resize_option, UploadCallback callback,
                         String dialog_title, Integer rotate) {
        super(activity, uri, resize_option, callback, rotate, dialog_title);
        this.album_id = album_id;
        this.group_id = group_id;
        this.caption = caption;
        // The form field name sent with the file to the album upload address, replacing
        // BaseUploader's default "photo".
        field_name = "file1";
    }

    @Override
    void getUploadServer(Callback callback) {
        KApplication.session.photosGetUploadServer(album_id, group_id, callback, activity);
    }

    @Override
    void save(JSONObject result, Callback callback) throws JSONException {
        // Passes the answer's server, photos_list and hash back through the session. If any of
        // them is missing, a JSONException is thrown inside uploadPhoto's try, so the upload ends
        // through failed.
        KApplication.session.photosSave(result.getString("server"), result.getString("photos_list"), album_id, group_id,
                result.getString("hash"), caption, callback, activity);
    }
}
