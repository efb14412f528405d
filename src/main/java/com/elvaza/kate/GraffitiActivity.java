package com.elvaza.kate;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The paint canvas started from a conversation; the picture comes back under request code 8.
 */
public class GraffitiActivity extends PaintActivity {
    public static void startActivity(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), GraffitiActivity.class), 8);
    }
}
