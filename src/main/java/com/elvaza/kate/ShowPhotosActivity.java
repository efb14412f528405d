package com.elvaza.kate;

import android.os.Bundle;

/**
 * PhotosActivity over an album sent as an attachment: com.elvaza.kate.album of owner
 * com.elvaza.kate.album_uid.
 */
public class ShowPhotosActivity extends PhotosActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("com.elvaza.kate.uid", getIntent().getStringExtra("com.elvaza.kate.album_uid"));
        getIntent().putExtra("com.elvaza.kate.aid", getIntent().getLongExtra("com.elvaza.kate.album", 0));
        super.onCreate(savedInstanceState);
    }
}
