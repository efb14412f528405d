/*
 * Fits market item photos into BaseUploader's shared steps under the "file" field. The group and
 * the main_photo flag choose the upload address, and the answer's photo, server and hash are saved
 * for that group.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.session.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one image for a community's market item, as its main photo or an extra one.
 */
public class MarketPhotoUploader extends BaseUploader {
    long group_id;
    boolean main_photo;

    public MarketPhotoUploader(Activity activity, Uri uri, long group_id, int resize_option, UploadCallback callback, int rotate, boolean main_photo) {
        super(activity, uri, resize_option, callback, rotate, null);
        this.group_id = group_id;
        this.main_photo = main_photo;
        field_name = "file";
    }

    @Override
    void getUploadServer(Callback callback) {
        // A main photo sends 1; any other photo sends null rather than 0.
        KApplication.session.marketGetPhotoUploadServer(group_id, main_photo ? 1 : null, callback, activity);
    }

    @Override
    void save(JSONObject result, Callback callback) throws JSONException {
        KApplication.session.saveMarketPhoto(group_id, result.getString("photo"), result.getString("server"), result.getString("hash"), callback, activity);
    }
}
