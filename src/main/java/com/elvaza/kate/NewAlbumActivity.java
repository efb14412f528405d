/*
 * Reads the target album from the intent and, when editing, fills the fields from the stored
 * album. On Done, save() checks the title and runs either the edit or the create request on a
 * worker thread. The saving flag stops a second tap from sending another request; only a failure
 * clears it. A successful reply updates the local database before done() sets the result and
 * queues finish on the UI thread.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.widget.EditText;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

/**
 * Creates a photo album of com.elvaza.kate.owner_id (mine when absent, a community's when
 * negative) or, with edit_mode, renames album com.elvaza.kate.aid and changes its description.
 * RESULT_OK once the server has done it.
 */
public class NewAlbumActivity extends BaseActivity {
    private EditText et_title;
    private EditText et_description;
    private long owner_id;
    private long album_id;
    private boolean edit_mode;
    /**
     * volatile because the worker thread's error callbacks clear it while the UI thread reads it
     * in save().
     */
    private volatile boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_album);
        setHeaderTitle(R.string.label_create_album);
        et_title = findViewById(R.id.title);
        et_description = findViewById(R.id.description);
        // Defaults to 0 when absent. Edit then sends a null owner, and create then sends no group.
        owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", 0);
        album_id = getIntent().getLongExtra("com.elvaza.kate.aid", 0);
        edit_mode = getIntent().getBooleanExtra("com.elvaza.kate.edit_mode", false);
        if (edit_mode) {
            setHeaderTitle(R.string.label_edit);
            // If nothing is stored under this id, the fields stay empty and the user types them
            // afresh.
            Album album = KApplication.db.fetchAlbum(album_id);
            if (album != null) {
                et_title.setText(album.title);
                et_description.setText(album.description);
            }
        }
        findViewById(R.id.btn_done).setOnClickListener(v -> save());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
    }

    private void save() {
        // Only the title is trimmed, so a whitespace-only title counts as empty, while the
        // description keeps its surrounding spaces.
        final String title = et_title.getText().toString().trim();
        final String description = et_description.getText().toString();
        if (title.length() == 0) {
            displayToast(R.string.message_empty);
            return;
        }
        // The empty-title check runs first, so a rejected title never sets the flag and never
        // blocks a later attempt.
        if (saving)
            return;
        saving = true;
        showProgressBar(true);
        new Thread(() -> {
            // Edit sends the owner only when it is nonzero. Create sends an owner only when it is
            // negative, negated into a positive group id: owner -42 is sent as 42, while 0 or any
            // positive owner sends null.
            if (edit_mode)
                KApplication.session.editAlbum(album_id, owner_id != 0 ? owner_id : null, title, description, null, null, new Callback(this) {
                    @Override
                    public void ready(Object result) {
                        // The stored copy is built from the entered values, not from the server
                        // reply, so the local list shows the new title and description without a
                        // refetch.
                        Album album = new Album();
                        album.aid = album_id;
                        album.title = title;
                        album.description = description;
                        KApplication.db.updateAlbum(album);
                        done();
                    }

                    @Override
                    public void error(Throwable ex) {
                        // Cleared only on failure, so the user can tap Done again. On success the
                        // activity finishes and the flag stays set.
                        saving = false;
                        super.error(ex);
                    }
                }, this);
            else
                KApplication.session.createAlbum(title, owner_id < 0 ? -owner_id : null, description, null, null, new Callback(this) {
                    @Override
                    public void ready(Object result) {
                        // A null reply still ends with RESULT_OK; only the local insert is
                        // skipped.
                        if (result != null)
                            KApplication.db.createAlbum((Album) result);
                        done();
                    }

                    @Override
                    public void error(Throwable ex) {
                        saving = false;
                        super.error(ex);
                    }
                }, this);
            // Reached once the edit or create call has returned, on success and on failure alike.
            showProgressBar(false);
        }).start();
    }

    private void done() {
        // The result is set before finish is queued on the UI thread, so the caller receives
        // RESULT_OK.
        setResult(RESULT_OK);
        runOnUiThread(this::finish);
    }
}
