/*
 * Turns a picture uri into the app background bitmap and keeps it in the image loader's memory
 * cache under one fixed key. get decodes only when that key is empty, so once a bitmap is cached
 * it is returned whatever uri is passed. decode sizes the picture near the screen and can blur it;
 * makeLocalCopy gives a uri that stays readable later.
 */
package com.elvaza.kate;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The picture chosen as the app background, kept in the memory cache under "[app_background]".
 */
public abstract class AppBackground {

    public static Bitmap get(Uri uri) {
        Bitmap bitmap = KApplication.getImageLoader().memoryCache.get("[app_background]");
        if (bitmap == null) {
            // When decoding fails nothing is cached, so the next call tries again.
            bitmap = decode(uri);
            if (bitmap != null)
                KApplication.getImageLoader().memoryCache.put("[app_background]", bitmap);
        }
        return bitmap;
    }

    /**
     * Decoded near the screen size; with "background_blur" it is shrunk 16 times and scaled back.
     */
    private static Bitmap decode(Uri uri) {
        InputStream in = null;
        try {
            ContentResolver resolver = KApplication.current.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads the dimensions. It consumes the stream, so the stream is
            // closed and opened again for the real decode.
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            Helper.closeStream(in);
            DisplayMetrics dm = KApplication.current.getResources().getDisplayMetrics();
            // The sample size is the smaller of the two integer ratios, so both sides stay at
            // least about screen size. A 2160x3840 picture on a 1080x1920 screen gives min(2, 2) =
            // 2. A picture smaller than the screen gives 0, which max raises to 1.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth / dm.widthPixels, options.outHeight / dm.heightPixels));
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap != null && PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("background_blur", false)) {
                // Blur comes from shrinking to 1/16 and scaling back with filtering, e.g. 1080 px
                // wide down to 67 and back to 1080. max(1, …) keeps a picture narrower than 16 px
                // from getting width 0.
                Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true);
                bitmap = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
            }
            return bitmap;
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
            return null;
        } finally {
            Helper.closeStream(in);
        }
    }

    /**
     * Copies the picked picture to files/app_bg, so it stays readable after the picker's grant ends.
     * On failure the original uri is returned.
     */
    static Uri makeLocalCopy(Uri uri) {
        OutputStream out = null;
        InputStream in = null;
        try {
            Context context = KApplication.current;
            // The fixed name means each new background overwrites the previous copy.
            File file = new File(context.getFilesDir(), "app_bg");
            out = new FileOutputStream(file);
            in = context.getContentResolver().openInputStream(uri);
            Helper.CopyStream(in, out);
            // Closing here, before the file uri is returned, flushes the copy; the finally block
            // closes both streams again on every path.
            out.close();
            return Uri.fromFile(file);
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        } finally {
            Helper.closeStream(out);
            Helper.closeStream(in);
        }
        return uri;
    }
}
