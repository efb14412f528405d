/*
 * Saves the current window of an activity as a JPEG file in PhotoSaver's save directory, with the
 * status bar strip cut from the top. It reports success or failure with a toast and passes the
 * saved path to PhotoSaver.MyMediaScannerClient.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import su.ynd.kate81.R;

public abstract class ScreenshotHelper {
    public static void makeScreenshot(Activity activity)
    {
        File dir = PhotoSaver.getSaveDir();
        if (!dir.exists())
            dir.mkdirs();
        
        // Checked again after mkdirs, so a directory that could not be created ends the method
        // with a toast.
        if (!dir.exists()) {
            String errAlert = activity.getText(R.string.failed_to_save) + " " + dir.getAbsolutePath();
            Toast.makeText(activity, errAlert, Toast.LENGTH_LONG).show();
            return;
        }
        
        // The name has one-second resolution, so two screenshots taken in the same second get the
        // same name and the later one overwrites the earlier.
        String fname = "screenshot_" + System.currentTimeMillis() / 1000 + ".jpg";
        File file = new File(dir, fname);
        
        final View rootView = activity.getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache();
        
        // cutting the status bar
        int statusBarHeight = getStatusBarHeight(activity);
        // For example, a 1080x1920 capture with a 63 px status bar becomes 1080x1857, copied from
        // y=63.
        bitmap =
                Bitmap.createBitmap(bitmap, 0, statusBarHeight,
                        bitmap.getWidth(), bitmap.getHeight() - statusBarHeight, null, true);
        
        // The cropped copy is already made, so the drawing cache can be turned off here.
        rootView.setDrawingCacheEnabled(false);
        
        FileOutputStream out = null;
        
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            String msg = activity.getText(R.string.toast_screenshot_saved) + "\n" + file.getAbsolutePath();
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            new PhotoSaver.MyMediaScannerClient(activity, file.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
            String errAlert = activity.getText(R.string.failed_to_save) + " " + file.getAbsolutePath();
            Toast.makeText(activity, errAlert, Toast.LENGTH_LONG).show();
        } finally {
            Helper.closeStream(out);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. If it is not found, the result
     * is 0 and the capture is not cropped.
     */
    private static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            return activity.getResources().getDimensionPixelSize(resourceId);
        return 0;
    }
}
