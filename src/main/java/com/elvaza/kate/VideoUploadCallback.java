package com.elvaza.kate;

/**
 * Told on the upload's worker thread when a video was uploaded, as "video<owner_id>_<id>".
 */
public abstract class VideoUploadCallback {
    public abstract void uploadFinished(String video);
}
