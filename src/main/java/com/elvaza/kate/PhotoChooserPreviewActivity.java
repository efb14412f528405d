/*
 * Shows one gallery image full screen in a zoomable view. The MediaStore id from the intent
 * becomes a content Uri, and the image is loaded with its orientation and a size of 1280. The
 * resulting bitmap is then put into the touch view.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import com.elvaza.kate.imagezoom.ImageViewTouchBase;
import com.elvaza.utils.PhotoOrientationHelper;

import su.ynd.kate81.R;

/**
 * Full-screen zoomable preview of the gallery image with MediaStore id "id".
 */
public class PhotoChooserPreviewActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is built with it: Material
        // from Lollipop on, Holo before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setTheme(android.R.style.Theme_Material_NoActionBar);
        else
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        super.onCreate(savedInstanceState);
        ForceLocale.changeLocale(this);
        setContentView(R.layout.photo_view);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getIntent().getIntExtra("id", 0));
        Bitmap bitmap = PhotoUploadOptionsActivity.getResampledImage(uri, this, PhotoOrientationHelper.getOrientation(uri), 1280);
        if (bitmap != null)
            ((ImageViewTouchBase) findViewById(R.id.img_photo_view)).setImageBitmapReset(bitmap, true);
    }
}
