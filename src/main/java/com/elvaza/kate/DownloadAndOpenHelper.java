/*
 * Opens a document either in the in-app GIF viewer or by downloading it on a background thread and
 * launching another app to view it. openDocument checks the extension and shows the progress bar.
 * Its worker thread fetches the file only when no cached copy exists, then posts open to the UI
 * thread. Bytes are written to a .part file and renamed into place afterwards, so a download that
 * was cut off is not mistaken for a cached file.
 */
package com.elvaza.kate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvaza.kate.api.Document;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import su.ynd.kate81.R;

/**
 * Opens a document: a GIF in the GIF viewer, anything else downloaded once into the cache's
 * "docs" folder and handed to an app that views its type.
 */
public class DownloadAndOpenHelper {

    public static void openDocument(final BaseActivity activity, final Document doc) {
        // The comparison ignores case, so both GIF and gif go to the viewer, and a null ext simply
        // compares false.
        if ("gif".equalsIgnoreCase(doc.ext)) {
            GifViewActivity.startGifActivity(activity, doc.title, doc.url, doc.id, doc.owner_id, doc.access_key);
            return;
        }
        activity.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                File dir = new File(KApplication.current.getExternalCacheDir(), "docs");
                dir.mkdirs();
                // The cache name is owner_id, an underscore and id, plus the extension. For
                // example, owner 5, id 17 and ext pdf give 5_17.pdf, and a null ext gives 5_17.
                // The same document therefore always maps to the same cached file.
                final File file = new File(dir, doc.owner_id + "_" + doc.id + (doc.ext != null ? "." + doc.ext : ""));
                File part = new File(dir, file.getName() + ".part");
                InputStream in = null;
                OutputStream out = null;
                try {
                    // A cached file skips the network entirely and is opened straight away.
                    if (!file.exists()) {
                        HttpURLConnection connection = ProxyManager.getConnection(new URL(doc.url));
                        UserAgent.set(connection);
                        in = connection.getInputStream();
                        out = new FileOutputStream(part);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; )
                            out.write(buffer, 0, n);
                        // The stream is closed before the rename so that the renamed file holds
                        // every written byte.
                        out.close();
                        part.renameTo(file);
                    }
                    // open starts an activity, so it is posted to the UI thread rather than called
                    // from the worker.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            open(activity, file, doc.ext);
                        }
                    });
                } catch (Throwable ex) {
                    // Network, URL and file errors all land here: the partial file is discarded
                    // and failed_to_load_file is shown, while a previously cached target is left
                    // as it was.
                    ex.printStackTrace();
                    part.delete();
                    activity.displayToast(R.string.failed_to_load_file);
                } finally {
                    Helper.closeStream(in);
                    Helper.closeStream(out);
                    // This runs on both the success and the failure path, so the progress bar
                    // never stays on.
                    activity.showProgressBar(false);
                }
            }
        }.start();
    }

    private static void open(BaseActivity activity, File file, String ext) {
        String mime = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()) : null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileProvider turns the file into a content URI under this authority, and the file has to
        // lie in a path that the provider shares.
        intent.setDataAndType(FileProvider.getUriForFile(activity, "su.ynd.kate81.provider", file), mime != null ? mime : "*/*");
        // Without this flag, the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // When no app handles the type, open_link_failed is shown instead of letting the
            // exception escape.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
