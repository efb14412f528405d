/*
 * Copies photos into the save folder and links into a temp file, each batch on its own thread.
 * savePhotos picks a URL per photo with getUrl, download takes it from the image cache or the
 * network, and each saved file is handed to a media scanner client. The outcome is shown as a
 * toast on the main thread. saveTempPhoto reports its file through the callback instead.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Saves photos into the photo folder and downloads pictures from links into a temp file. The
 * work runs on a worker thread; the result shows as a toast.
 */
public abstract class PhotoSaver {

    /** From Android 11 the public folders take files without the storage permission. */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The folder chosen in the settings, else Pictures/<app name>. */
    public static File getSaveDir() {
        // An empty or unset setting falls back to the app's folder under the public Pictures
        // directory.
        String path = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("photo_save_dir", null);
        if (!TextUtils.isEmpty(path))
            return new File(path);
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), KApplication.current.getString(R.string.app_name));
    }

    /** size_index 1 to 3: src_xbig, src_xxbig, src_xxxbig where present; otherwise src_big. */
    public static void savePhoto(Context context, Photo photo, int size_index) {
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(photo);
        savePhotos(context, photos, size_index);
    }

    public static void savePhotos(final Context context, final ArrayList<Photo> photos, final int size_index) {
        new Thread() {
            public void run() {
                File dir = getSaveDir();
                // The result of mkdirs is not checked, so a folder that cannot be made only shows
                // up when writing the file fails in download.
                dir.mkdirs();
                String message = context.getString(R.string.photo_saved_to) + " " + dir.getAbsolutePath();
                try {
                    for (Photo photo : photos) {
                        String url = getUrl(photo, size_index);
                        // Files are named owner_pid.jpg, so 5 and 77 give 5_77.jpg, and saving the
                        // same photo again overwrites it. A photo without a pid uses the hash of
                        // its URL.
                        File file = new File(dir, (photo.pid != 0 ? photo.owner_id + "_" + photo.pid : Integer.toString(url.hashCode())) + ".jpg");
                        download(url, file);
                        new MyMediaScannerClient(context, file.getAbsolutePath());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    message = context.getString(R.string.failed_to_save) + " " + dir.getAbsolutePath();
                }
                final String text = message;
                // The toast is posted to the main looper because this code runs on the worker
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show());
            }
        }.start();
    }

    static String getUrl(Photo photo, int size_index) {
        String[] sizes = {photo.src_big, photo.src_xbig, photo.src_xxbig, photo.src_xxxbig};
        // Index 0, an index out of range or an empty size gives src_big: size_index 2 with no
        // src_xxbig returns src_big, not src_xbig.
        if (size_index > 0 && size_index < sizes.length && !TextUtils.isEmpty(sizes[size_index]))
            return sizes[size_index];
        return photo.src_big;
    }

    /**
     * Downloads url into the uploads temp folder, to upload or share it. callback.ready gets the
     * File, on a worker thread.
     */
    public static void saveTempPhoto(final Activity activity, final String url, final Callback callback) {
        new Thread() {
            public void run() {
                File file = new File(KApplication.current.getExternalCacheDir(), "uploads");
                file.mkdirs();
                // The name is always the same, so each call replaces the previous link file.
                file = new File(file, "link.jpg");
                try {
                    download(url, file);
                    callback.ready(file);
                } catch (Throwable e) {
                    e.printStackTrace();
                    callback.error(e);
                }
            }
        }.start();
    }

    /** From the image cache when the picture is there, else from the network. */
    static void download(String url, File file) throws IOException {
        File cached = KApplication.getImageLoader().getCacheFile(url);
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A picture already in the image cache is copied from disk without any request.
            if (cached.exists()) {
                in = new FileInputStream(cached);
            } else {
                conn = ProxyManager.getConnection(new URL(url));
                UserAgent.set(conn);
                in = conn.getInputStream();
            }
            out = new FileOutputStream(file);
            Helper.CopyStream(in, out);
        } finally {
            Helper.closeStream(in);
            Helper.closeStream(out);
            if (conn != null)
                conn.disconnect();
        }
    }

    /** Adds a new file to the gallery. */
    public static class MyMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private final MediaScannerConnection connection;
        private final String path;

        public MyMediaScannerClient(Context context, String path) {
            this.path = path;
            // connect works asynchronously: the scan starts in onMediaScannerConnected, and the
            // connection is closed once onScanCompleted reports the file.
            connection = new MediaScannerConnection(context.getApplicationContext(), this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(path, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }
}
