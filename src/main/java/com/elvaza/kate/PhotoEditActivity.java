/*
 * Edits a photo's caption. onCreate loads the current caption from the local database into the
 * text field. Save sends the text through the session on a worker thread, and callback_save
 * handles the answer. A result of 1 stores the caption locally, returns RESULT_OK with the
 * caption, and closes the screen. A result of 0 closes the screen without setting a result, and
 * any other value leaves the screen open. Cancel simply closes it.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class PhotoEditActivity extends BaseActivity {

    private long pid;
    /**
     * A boxed Long, so it stays null when the owner_id extra is missing.
     */
    private Long owner_id;
    private EditText tb_caption;
    private Button btn_status_save; //применить
    private Button btn_status_cancel; //отмена

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_edit_layout);
        setHeaderTitle(R.string.title_edit_photo);

        tb_caption = (EditText) findViewById(R.id.tb_caption);
        btn_status_save = (Button) findViewById(R.id.btn_done);
        btn_status_save.setOnClickListener(save_OnClickListerer);
        btn_status_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_status_cancel.setOnClickListener(cancel_OnClickListerer);
        String owner_id_str = getIntent().getStringExtra("com.elvaza.kate.owner_id");
        if (owner_id_str!=null)
            owner_id = Long.parseLong(owner_id_str);
        pid = getIntent().getLongExtra("com.elvaza.kate.pid", 0);
        Photo p = KApplication.db.fetchPhotoFull(pid, owner_id);
        if (p!=null && p.phototext!=null) {
            tb_caption.setText(p.phototext);
            // Puts the cursor at the end of the existing caption.
            tb_caption.setSelection(tb_caption.length(), tb_caption.length());
        }
    }

    private View.OnClickListener save_OnClickListerer=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgressBar(true);
            // Read on the UI thread before the worker starts, because views should not be read
            // from another thread.
            final String text = tb_caption.getText().toString();
            Thread t = new Thread() {
                public void run() {
                    KApplication.session.photoEdit(owner_id, pid, text, callback_save, PhotoEditActivity.this);
                }
            };
            t.start();
        }
    };

    private Callback callback_save = new Callback(this) {
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            final Integer status_res= (Integer)result;
            // A null result or any value other than 0 or 1 leaves the screen open with the
            // progress bar hidden, so the user can retry.
            if (status_res==null || (status_res!=1 && status_res!=0)) {
                return;
            }

            PhotoEditActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only 1 counts as success; 0 closes the screen without changing the local
                    // copy.
                    if (status_res==1) {
                        updatePhoto();
                        // Set before finish so the calling activity receives the new caption in
                        // the photo_caption extra.
                        resultOk();
                    }
                    PhotoEditActivity.this.finish();
                }
            });
        }

        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
        };
    };

    private View.OnClickListener cancel_OnClickListerer=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PhotoEditActivity.this.finish();
        }
    };

    private void updatePhoto() {
        // Writes the edited caption to the local database, so later fetchPhotoFull calls return
        // the new text.
        if (tb_caption != null)
            KApplication.db.updatePhotoText(pid, owner_id, tb_caption.getText().toString());
    }

    private void resultOk() {
        Intent intent = new Intent();
        intent.putExtra("com.elvaza.kate.photo_caption", tb_caption.getText().toString());
        setResult(Activity.RESULT_OK, intent);
    }
}
