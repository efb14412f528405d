/*
 * Uploads a document on a worker thread. docsGetUploadServer gives the address, callback_server
 * posts the content and passes the answer's "file" field to saveDoc, and callback_save reports the
 * saved documents with uploadFinished. A failure at either stage calls uploadFailed with the same
 * file. No notification or progress is shown.
 */
package com.elvaza.kate.photoupload;

import android.app.Activity;
import android.net.Uri;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.PhotoUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Uploads a file, or the content at uri named file_name, as a document of the user or of
 * community group_id (0 none). type is the docs upload type (doc when null, audio_message for
 * voice messages).
 */
public class DocUploader {
    private final Activity activity;
    private final File file;
    private final Uri uri;
    private final String file_name;
    private final long group_id;
    private final DocUploadCallback callback;
    private final String type;

    public DocUploader(Activity activity, File file, Uri uri, String file_name, long group_id, DocUploadCallback callback, String type) {
        this.activity = activity;
        this.file = file;
        this.uri = uri;
        // Uses the file's own name when a file is given, so the file_name argument is only used
        // for a uri.
        this.file_name = file != null ? file.getName() : file_name;
        this.group_id = group_id;
        this.callback = callback;
        this.type = type;
    }

    public void upload() {
        new Thread() {
            @Override
            public void run() {
                // A group_id of 0 is sent as null rather than as a zero id.
                KApplication.session.docsGetUploadServer(group_id != 0 ? group_id : null, type, callback_server, null);
            }
        }.start();
    }

    private InputStream open() throws Exception {
        // Each call opens a fresh stream, and a file takes precedence over uri when both are set.
        return file != null ? new FileInputStream(file) : activity.getContentResolver().openInputStream(uri);
    }

    private final Callback callback_server = new Callback() {
        @Override
        public void ready(Object data) {
            InputStream stream = null, stream2 = null;
            try {
                stream = open();
                // Opens two separate streams of the same content, because PhotoUploader.upload
                // takes two.
                stream2 = open();
                // Passes no progress displayer. If the answer has no "file" field, a JSONException
                // is thrown and the catch reports uploadFailed.
                String saved = new PhotoUploader("file", file_name).upload(stream, stream2, (String) data, null).getString("file");
                // The save runs without an activity; its answer arrives in callback_save.
                KApplication.session.saveDoc(saved, callback_save, null);
            } catch (Throwable t) {
                callback.uploadFailed(file);
                if (!Helper.isNoiseException(t))
                    Helper.reportError(t);
                t.printStackTrace();
            } finally {
                Helper.closeStream(stream);
                Helper.closeStream(stream2);
            }
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            callback.uploadFailed(file);
        }
    };

    private final Callback callback_save = new Callback() {
        @Override
        public void ready(Object data) {
            callback.uploadFinished((ArrayList) data, file);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            callback.uploadFailed(file);
        }
    };
}
