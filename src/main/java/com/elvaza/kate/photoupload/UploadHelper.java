/*
 * Downscales a chosen image before upload and returns either the original Uri or the Uri of a JPEG
 * temp file. Option 0 returns at once, and so does an image whose sides are both within the limit
 * from getResizeSize. Otherwise the image is read twice: first for its bounds only, then decoded
 * with a sample size, and the result is scaled exactly so that its longer side equals the limit.
 * Any failure, including an unknown option that makes getResizeSize throw, is reported and the
 * original Uri is returned.
 */
package com.elvaza.kate.photoupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.elvaza.kate.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public abstract class UploadHelper {

    static Uri resampleImage(Context context, Uri uri, int resize_option){
        if (resize_option==0){
            return uri;
        }
        InputStream is = null;
        InputStream is2 = null;
        try{
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode returns no bitmap but fills outWidth and outHeight, and it
            // consumes the stream, so it is closed here and a second stream is opened for the real
            // decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            Helper.closeStream(is);
            Log.i("Kate.UploadHelper", "size=" + o.outHeight + " " + o.outWidth);

            double width=o.outWidth;
            double height=o.outHeight;
            int resize_size=getResizeSize(resize_option);
            if (width <=resize_size && height <=resize_size){
                return uri;
            }
            // For example, 4000x3000 with limit 1280 gives factor 3.125 and scale 3, while limit
            // 600 gives 6.67 and scale 6.
            double size_factor = Math.max(width, height)/resize_size;

            int scale = (int) Math.floor(size_factor);

            // For the small limit the sample size is lowered by one, so 6 becomes 5 and the
            // decoded bitmap stays larger than the target before the smooth final scaling.
            if (resize_size<800 && scale>1){
                scale--;
            }
            Log.i("Kate.UploadHelper", "factor=" + size_factor + " scale=" + scale);

            o = new BitmapFactory.Options();
            o.inSampleSize = scale;

            is2 = context.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(is2, null, o);
            Helper.closeStream(is2);
            Log.i("Kate.UploadHelper", "after scale width=" + bmp.getWidth() + " height=" + bmp.getHeight());

            // The exact scaling brings 4000x3000 at limit 1280 to 1280x960, and if that call
            // throws, the sampled bitmap is saved as it is.
            if (size_factor > 1) {
                height = height / size_factor;
                width = width / size_factor;
                // при ошибке масштабирования сохраняем изображение как есть
                try {
                    bmp = Bitmap.createScaledBitmap(bmp, (int)width, (int)height, true);
                } catch (Throwable ignored) {
                }
            }
            File outputDir = PhotoChooser.getTempFile();
            FileOutputStream fos = new FileOutputStream(outputDir);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } finally {
                fos.close();
            }
            // The Uri is only replaced after the JPEG at quality 90 has been written, so an
            // exception at any earlier step leaves the caller with the original Uri.
            uri=Uri.fromFile(outputDir);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            // Closing in finally also covers an exception thrown between opening a stream and its
            // normal close.
            Helper.closeStream(is);
            Helper.closeStream(is2);
        }
        return uri;
    }

    /**
     * Maps option 1 to 1280 and option 2 to 600, and throws for every other value, including 0, so
     * callers must handle 0 before calling it.
     */
    public static int getResizeSize(int resize_option) {
        switch (resize_option) {
            case 1:
                return 1280;
            case 2:
                return 600;
            default:
                throw new IllegalArgumentException("Incorrect resize_option value");
        }
    }

}
