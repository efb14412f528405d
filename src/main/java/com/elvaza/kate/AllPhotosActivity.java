package com.elvaza.kate;

import android.os.Bundle;

/**
 * PhotosActivity over all photos of owner_id or, with "user", over the photos the user is on.
 */
public class AllPhotosActivity extends PhotosActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("com.elvaza.kate.uid", Long.toString(getIntent().getLongExtra("owner_id", 0)));
        getIntent().putExtra("com.elvaza.kate.aid", getIntent().getBooleanExtra("user", false) ? -9000L : -1000L);
        super.onCreate(savedInstanceState);
    }
}
