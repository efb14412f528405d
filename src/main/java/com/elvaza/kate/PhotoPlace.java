package com.elvaza.kate;

import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Video;

/**
 * One tile of the attachment mosaic. type is 0 for a photo, 1 for a video and 2 for a document;
 * width, height, x and y are in pixels.
 */
public class PhotoPlace {
    public int type;
    public Photo photo;
    public Video video;
    public Document doc;
    public int width;
    public int height;
    public int x;
    public int y;
    public float ratio;

    public PhotoPlace(Photo photo) {
        this.type = 0;
        this.photo = photo;
    }

    public PhotoPlace(Video video) {
        this.type = 1;
        this.video = video;
    }

    public PhotoPlace(Document doc) {
        this.type = 2;
        this.doc = doc;
    }
}
