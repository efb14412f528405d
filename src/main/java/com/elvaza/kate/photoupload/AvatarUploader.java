/*
 * Chooses its target by chat_id. A nonzero chat_id uses the chat upload address and setChatPhoto;
 * otherwise it uses owner_id's main-photo address and saveOwnerPhoto. BaseUploader drives the
 * steps in between, and saved turns the session's answer into a Photo for the callback.
 * setSquareCrop must be called before upload so that uploadUrl sees the crop.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the main photo of the user, of a community (upload(-group_id)) or of a chat
 * (uploadForChat). setSquareCrop sets the square "x,y,w" the thumbnail is cut from.
 */
public class AvatarUploader extends BaseUploader {
    Long owner_id;
    long chat_id;
    String square_crop;

    public AvatarUploader(Activity activity, Uri uri, int resize_option, UploadCallback callback, int rotate) {
        super(activity, uri, resize_option, callback, rotate, null);
    }

    /**
     * Returns this so it can be chained, as in setSquareCrop("10,20,300").upload(id).
     */
    public AvatarUploader setSquareCrop(String x_y_w) {
        square_crop = x_y_w;
        return this;
    }

    /**
     * Stores owner_id before upload starts the worker thread that reads it in getUploadServer. A
     * null owner_id is passed to the session unchanged.
     */
    public void upload(Long owner_id) {
        this.owner_id = owner_id;
        upload();
    }

    public void uploadForChat(long chat_id) {
        this.chat_id = chat_id;
        // Chat photos are posted under "file" rather than "photo".
        field_name = "file";
        upload();
    }

    @Override
    void getUploadServer(Callback callback) {
        // chat_id starts at 0, so only uploadForChat takes the chat branch.
        if (chat_id != 0)
            KApplication.session.photosGetChatUploadServer(chat_id, null, null, null, callback, activity);
        else
            KApplication.session.photosGetOwnerPhotoUploadServer(owner_id, callback, activity);
    }

    @Override
    String uploadUrl(String upload_url) {
        if (square_crop == null)
            return upload_url;
        // Appends the crop as a query parameter, using & when the address already has a query:
        // "…/upload?a=1" becomes "…/upload?a=1&_square_crop=10,20,300".
        return upload_url + (upload_url.contains("?") ? "&" : "?") + "_square_crop=" + square_crop;
    }

    @Override
    void save(JSONObject result, Callback callback) throws JSONException {
        // The chat branch saves the whole "response" string from the upload server; the owner
        // branch needs its hash, server and photo fields.
        if (chat_id != 0)
            KApplication.session.setChatPhoto(result.getString("response"), callback, activity);
        else
            KApplication.session.saveOwnerPhoto(result.getString("hash"), result.getString("server"), result.getString("photo"), callback, activity);
    }

    @Override
    void saved(Object data) {
        // When data is not a JSONObject the list stays empty and success(photos) is still called.
        // Otherwise src_big falls back to src when photo_src_big is absent.
        ArrayList<Photo> photos = new ArrayList<>();
        if (data instanceof JSONObject) {
            Photo photo = new Photo();
            photo.src = ((JSONObject) data).optString("photo_src", null);
            photo.src_big = ((JSONObject) data).optString("photo_src_big", photo.src);
            photos.add(photo);
            callback.photoUploaded(photo);
            callback.success(photo.src_big, null, 1);
        }
        callback.success(photos);
    }
}
