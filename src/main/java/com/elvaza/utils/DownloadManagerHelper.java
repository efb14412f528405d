/*
 * Queues a document download with the system DownloadManager into a KateDownloads folder and shows
 * a toast once it is queued. On devices without scoped storage it first makes sure write
 * permission is held. The MIME type comes from the file extension when that extension is known.
 */
package com.elvaza.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.PhotoSaver;

import java.io.File;

import su.ynd.kate81.R;

public class DownloadManagerHelper {

    public void downloadDoc(String url, String title, String extension, Activity activity){
        try {
            // Without permission the method asks for it with request code 100 and returns. Nothing
            // is queued, so the caller must call again after the grant.
            if (!PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(KApplication.current, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            }

            DownloadManager dm = (DownloadManager)KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // A slash would turn the title into a path, so it is replaced to keep the file in one
            // folder. On Android 10 only, each ".." is also replaced by a single dot, e.g. "a..b"
            // becomes "a.b".
            title = title.replace('/','-');
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                title = title.replace("..", ".");
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "KateDownloads/" + title);
            }
            else {
                // Before Android 10 the folder is created at the external storage root first,
                // since the request only names it.
                File dir = new File(Environment.getExternalStorageDirectory()+"/KateDownloads");
                if(!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }

                request.setDestinationInExternalPublicDir("/KateDownloads", title);
            }

            request.setTitle(title);
            // The notification stays visible while downloading and after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String mime = getMimeType(extension);
            if (mime != null) {
                request.setMimeType(mime);
            }

            dm.enqueue(request);
            Context app_context = KApplication.current.getApplicationContext();
            String text = app_context.getString(R.string.toast_start_download_doc) + " " + "KateDownloads";
            Toast.makeText(app_context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ex){
            ex.printStackTrace();
            // Errors are reported, but the user sees no toast for them.
            Helper.reportError(ex);
        }
    }

    private String getMimeType(String extension) {
        // MimeTypeMap takes the extension without a dot, e.g. "pdf". A null or empty input, or an
        // unknown extension, gives null, and the type is then left unset.
        if (extension == null || extension.length() == 0) {return null;}
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String ret = myMime.getMimeTypeFromExtension(extension);
        return ret;
    }

}
