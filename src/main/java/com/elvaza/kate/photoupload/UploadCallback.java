package com.elvaza.kate.photoupload;

import com.elvaza.kate.api.Photo;

import java.util.ArrayList;

/**
 * What an upload reports, on its worker thread. Each screen overrides the calls it needs;
 * success(photos) goes on to uploadFinished(photos).
 */
public abstract class UploadCallback {
    public void success(ArrayList<Photo> photos) {
        uploadFinished(photos);
    }

    public void uploadFinished(ArrayList photos) {
    }

    /** A new profile or community photo. */
    public void photoUploaded(Photo photo) {
    }

    /** The new profile or community photo's address; dir_name is unused, orig_count the number of photos. */
    public void success(String result, String dir_name, int orig_count) {
    }

    public void progress(int percent) {
    }

    public void failed(String error) {
    }
}
