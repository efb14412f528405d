/*
 * Screen for creating a new audio album or renaming an existing one, chosen by the is_edit extra.
 * save checks the title, then calls the session on a new thread with callback or edit_callback.
 * Each callback sets RESULT_OK only when the result signals success and then closes the screen;
 * errors leave the screen open. Cancel and back ask for confirmation whenever the title field is
 * not empty.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class AudioAlbumActivity extends BaseActivity {
    private EditText tb_title;
    private Long owner_id;
    private Long album_id;
    private boolean is_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_album_layout);
        setHeaderTitle(R.string.title_new_audio_album);
        tb_title = findViewById(R.id.title);
        Button btnSave = findViewById(R.id.btn_done);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnSave.setOnClickListener(saveClickListener);
        btnCancel.setOnClickListener(cancelClickListener);

        // Missing extras default to 0; album_id is used only when editing.
        owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
        album_id = getIntent().getLongExtra("com.elvaza.kate.album_id", 0);
        String title = getIntent().getStringExtra("com.elvaza.kate.album_title");
        is_edit = getIntent().getBooleanExtra("com.elvaza.kate.is_edit", false);
        // In edit mode the current title is prefilled, so cancelling asks for confirmation unless
        // the field has been cleared.
        if (is_edit) {
            setHeaderTitle(R.string.label_edit);
            tb_title.setText(title);
        }
    }

    private void save() {
        final String title = tb_title.getText().toString();
        // An empty title is rejected before any request is made; text made only of spaces passes
        // this check.
        if (title.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.message_empty,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The session request runs off the UI thread, and the callback passed here decides how its
        // result is read.
        new Thread() {
            public void run() {
                showProgressBar(true);
                if (is_edit)
                    KApplication.session.editAudioAlbum(title, owner_id, album_id, edit_callback, AudioAlbumActivity.this);
                else
                    KApplication.session.addAudioAlbum(title, owner_id, callback, AudioAlbumActivity.this);

            }
        }.start();
    }

    private Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            // A positive album ID counts as success; otherwise the screen still closes, but the
            // caller gets the default result, RESULT_CANCELED.
            Long album_id = (Long) result;
            if (album_id != null && album_id > 0) {
                setResult(RESULT_OK);
            }
            showProgressBar(false);
            finishOnUiThread();
        }

        @Override
        public void error(Throwable ex) {
            // Errors hide the progress bar but keep the screen open, so the user can edit the
            // title and retry.
            super.error(ex);
            showProgressBar(false);
        }
    };

    private Callback edit_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            // An edit succeeds only when the code is 1; any other value, or null, closes the
            // screen without RESULT_OK.
            Integer code = (Integer) result;
            if (code != null && code == 1) {
                setResult(RESULT_OK);
            }
            showProgressBar(false);
            finishOnUiThread();
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);

        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            save();

        }
    };


    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // onConfirmCancel returns true when it has shown a dialog, and the dialog then decides
            // whether to finish.
            if (!onConfirmCancel())
                finish();

        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the confirmation dialog is shown; with an empty title, the
        // default back handling proceeds.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && onConfirmCancel())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    private boolean onConfirmCancel() {
        if (!tb_title.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.text_confirm)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    finish();
                                }
                            }).setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
            return true;
        }
        return false;
    }

    private void finishOnUiThread(){
        // Skips finishing again if the activity is already closing. Posting finish to the UI
        // thread lets this work whichever thread the callback runs on.
        if (isFinishing())
            return;
        runOnUiThread(this::finish);
    }
}
