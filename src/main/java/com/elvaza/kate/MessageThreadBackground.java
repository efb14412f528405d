/*
 * Loads a message-thread background image from a content Uri, shrunk toward the screen size and
 * held in the shared image-loader memory cache, and copies such images into app-private storage.
 * get looks in the cache under a fixed prefix plus the optional path and calls decode only on a
 * miss. decode opens the Uri twice, first to read only the image bounds and then to decode the
 * pixels with a computed sample size. makeLocalCopy writes the content under files/message_bgs and
 * returns a file Uri, or the given Uri if copying fails.
 */
package com.elvaza.kate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MessageThreadBackground {

    public static Bitmap get(Uri uri, String path) {
        //memory cache key
        String cacheKey = "[message_thread_background]";
        // With a null path the key is the bare prefix, so every null-path call shares one cache
        // entry.
        if (path != null) {
            cacheKey += path;
        }

        Bitmap bitmap = KApplication.getImageLoader().memoryCache.get(cacheKey);
        if (bitmap != null) {
            return bitmap;
        }

        // A miss decodes and stores the result under the key, so later calls with the same path
        // skip decoding.
        bitmap = decode(uri);
        KApplication.getImageLoader().memoryCache.put(cacheKey, bitmap);
        return bitmap;
    }

    private static Bitmap decode(Uri uri) {
        long time = System.nanoTime();
        InputStream in = null;
        InputStream in2 = null;
        try {
            // querying bounds
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels, but it
            // consumes the stream, so a second stream is opened for the real decode.
            dbo.inJustDecodeBounds = true;

            in2 = KApplication.current.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in2, null, dbo);
            Helper.closeStream(in2);

            WindowManager wm = (WindowManager) KApplication.current.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // The target is the screen size divided by 2 on dense displays and by 1.5 otherwise;
            // for example, 1080x1920 at scale 3 gives 540x960.
            double scaleFactor = Helper.getScale() >= 2 ? 2 : 1.5;
            width = (int) (width / scaleFactor);
            height = (int) (height / scaleFactor);

            double srcW = dbo.outWidth;
            double srcH = dbo.outHeight;
            double widthScale = srcW / width;
            double heightScale = srcH / height;
            // The smaller ratio keeps the result at least as large as the target in both
            // directions; a 2160x2880 source against 540x960 gives ratios 4 and 3, so scale is 3.
            double scale = Math.min(widthScale, heightScale);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A scale below 1 floors to 0, which the decoder treats as 1, so small images load at
            // full size.
            options.inSampleSize = (int) Math.floor(scale);
            options.inPreferredConfig = Bitmap.Config.RGB_565;//half quality

            in = KApplication.current.getContentResolver().openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            Helper.closeStream(in);

            // The sample size may leave the bitmap larger than wanted, so it is resized to exactly
            // source size over scale; 2160x2880 with scale 3 becomes 720x960.
            if (scale > 1) {
                height = (int) (srcH / scale);
                width = (int) (srcW / scale);
                try {
                    // If resizing fails, the sampled bitmap is returned unchanged.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            return bitmap;

        } catch (OutOfMemoryError e) {
            Helper.reportError(e);
            e.printStackTrace();
            // The whole memory cache is emptied to free memory, and the method returns null.
            KApplication.getImageLoader().memoryCache.clear();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
            String uriString = uri != null ? uri.toString() : "";
            // Errors whose class name contains ErrnoException are only printed, not reported.
            if (!t.getClass().getName().contains("ErrnoException")) {
                Helper.reportError(t, uriString);
            }
        } finally {
            // The streams are closed again here because an exception may skip the earlier closes.
            Helper.closeStream(in);
            Helper.closeStream(in2);
            long new_time = System.nanoTime();
            Log.i("Kate.MessageThreadBackg", "duration="+((new_time-time)/1000000)+" ms");
        }

        return null;
    }

    static Uri makeLocalCopy(Uri uri, Long messageId) {
        OutputStream out = null;
        InputStream in = null;
        try {
            Context context = KApplication.current;

            // A given message id gives each message its own file; the same id, or a null id,
            // overwrites the earlier copy.
            String filename = "message_bg";
            if (messageId != null) {
                filename += "_" + messageId;
            }

            File directory = new File(context.getFilesDir(), "message_bgs");
            directory.mkdirs();

            File file = new File(directory, filename);
            out = new FileOutputStream(file);

            in = context.getContentResolver().openInputStream(uri);
            Helper.CopyStream(in, out);

            out.close();
            in.close();

            return Uri.fromFile(file);

        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        } finally {
            Helper.closeStream(out);
            Helper.closeStream(in);
        }

        // Reached only after a failure; the caller then keeps using the original Uri.
        return uri;
    }
}
