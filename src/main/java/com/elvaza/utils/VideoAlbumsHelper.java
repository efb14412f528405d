package com.elvaza.utils;

import android.app.Activity;

import com.elvaza.kate.api.AudioAlbum;

import su.ynd.kate81.R;

public class VideoAlbumsHelper {
    /**
     * The system album of the owner's uploaded videos, id -1; it heads the album list.
     */
    public static AudioAlbum getUploadedAlbum(Activity activity) {
        AudioAlbum album = new AudioAlbum();
        album.album_id = -1;
        album.title = activity.getString(R.string.uploaded_videos);
        return album;
    }
}
