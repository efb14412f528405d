package com.elvaza.kate.photoupload;

import com.elvaza.kate.api.Story;

/**
 * Told the story a StoryPhotoUploader published.
 */
public interface StoryUploadCallback {
    void success(Story story);
}
