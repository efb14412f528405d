/*
 * A small form for an upload's details. The checkbox starts from the is_private extra the caller
 * passed. Done packs the intent's data Uri, the entered name and description, and the checkbox
 * state into a RESULT_OK result. Cancel finishes without setting a result, so the caller gets the
 * default canceled result.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import su.ynd.kate81.R;

/**
 * Asks the name, description and privacy of the video in the intent's data; returns them with
 * the video as "uri", "name", "desc" and "com.elvaza.kate.is_private".
 */
public class VideoUploadActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_upload);
        setHeaderTitle(R.string.upload);
        final EditText name = findViewById(R.id.title);
        final EditText desc = findViewById(R.id.description);
        final CheckBox is_private = findViewById(R.id.cb_private);
        is_private.setChecked(getIntent().getBooleanExtra("com.elvaza.kate.is_private", false));
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The incoming data Uri is passed back unchanged, so the caller knows which video
                // the fields belong to.
                intent.putExtra("uri", getIntent().getData());
                intent.putExtra("name", name.getText().toString());
                intent.putExtra("desc", desc.getText().toString());
                intent.putExtra("com.elvaza.kate.is_private", is_private.isChecked());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
