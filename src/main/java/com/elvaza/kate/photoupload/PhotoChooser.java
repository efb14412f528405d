/*
 * Offers the ways a user can pick photos to attach and turns each result into a Callback call.
 * requestPhoto shows a menu whose entries open the system picker, the app's own bucket gallery,
 * the user's or a group's albums, the camera, or a link dialog. The four activities are each
 * started for a result with their own request code, 1001 to 1004, through startActivity so that a
 * fragment can receive the result. The host passes those results to onActivityResult, which maps
 * them to Callback methods. For the camera, the target file path is kept in private shared
 * preferences between launching the capture and reading the result.
 */
package com.elvaza.kate.photoupload;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.elvaza.kate.AlbumsActivity2;
import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.MenuItemDetails;
import com.elvaza.kate.PhotoChooserBucketsActivity;
import com.elvaza.kate.PhotoSaver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import su.ynd.kate81.R;

public abstract class PhotoChooser {

    /**
     * Only selected must be implemented; cancellations and album selections are ignored unless
     * overridden. Album picks arrive as string URLs, while the other sources arrive as Uris.
     */
    public interface Callback {
        default void canceled() {}

        void selected(ArrayList<Uri> uris);

        default void selectedFromAlbum(ArrayList<String> urls) {}
    }

    /**
     * Menu positions shift with the allow flags, so each entry carries a code and the click
     * handler switches on that code, not on the position. With both album flags false the items
     * are gallery, camera and site, so position 1 maps to code 1, the camera.
     */
    public static void requestPhoto(final Activity activity, final Fragment fragment, boolean allow_internal_gallery, boolean allow_albums, boolean allow_group_albums, final Long group_id) {
        final ArrayList<MenuItemDetails> list = new ArrayList<>();
        // Both branches use the same label. Code 2 opens the app's own gallery and code 0 the
        // system picker, chosen by the caller flag together with the key_internal_gallery
        // preference.
        if (allow_internal_gallery && internalGalleryEnabled())
            list.add(new MenuItemDetails(R.string.from_gallery, 2));
        else
            list.add(new MenuItemDetails(R.string.from_gallery, 0));

        if (allow_albums)
        	list.add(new MenuItemDetails(R.string.photo_from_albums, 3));
        if (allow_group_albums)
        	list.add(new MenuItemDetails(R.string.label_select_from_group, 4));
        
        list.add(new MenuItemDetails(R.string.from_camera, 1));
        list.add(new MenuItemDetails(R.string.upload_from_site, 5));
        Dialog dialog = new AlertDialog.Builder(activity).setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (list.get(item).code) {
                    case 0:
                        chooseFromGallery(activity, fragment);
                        reportPhotoAttachment("gallery");
                        break;
                    case 1:
                        getFromCamera(activity, fragment);
                        reportPhotoAttachment("camera");
                        break;
                    case 2:
                        chooseFromInternalGallery(activity, fragment);
                        reportPhotoAttachment("internal gallery");
                        break;
                    case 3:
                    	startAlbumsActivity(activity,fragment,false,null);
                    	reportPhotoAttachment("my albums");
                    	break;
                    case 4:
                    	startAlbumsActivity(activity,fragment,true,group_id);
                    	reportPhotoAttachment("group albums");
                    	break;
                    case 5:
                        Helper.showPhotoLinkDialog(activity, fragment);
                        reportPhotoAttachment("from site");
                    	break;
                }
            }

        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the albums screen in selection mode for either the given group or the current user's
     * id, parsed from its string form as a long; the result comes back under 1004.
     */
    public static void startAlbumsActivity(Activity activity,Fragment fragment,boolean is_group,Long group_id) {
    	Intent intent = new Intent(activity, AlbumsActivity2.class);
    	if (is_group)
    		intent.putExtra("com.elvaza.kate.owner_id", group_id);
    	else
    		intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.elvaza.kate.select_mode", true);
    	startActivity(activity, fragment, intent, 1004);
	}

	/**
	 * Starting through the fragment when there is one sends the result to that fragment's
	 * onActivityResult rather than only to the activity's.
	 */
	public static void startActivity(Activity activity,Fragment fragment,Intent intent,int return_code) {
        if (fragment != null)
            fragment.startActivityForResult(intent, return_code);
        else
            activity.startActivityForResult(intent, return_code);
    }

    /**
     * Always returns the same path, uploads/image.tmp in the external cache, so each capture in
     * this mode reuses one file. The directory is created on every call.
     */
    public static File getTempFile() {
        File file = new File(KApplication.current.getExternalCacheDir(), "uploads/");
        file.mkdirs();
        file = new File(file, "image.tmp");
        return file;
    }

    /**
     * Each known request code has its own block, and codes outside 1001 to 1004 produce no
     * callback at all. The return value is always null.
     */
    public static Uri onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Callback callback) {
        // Album selection hands back string URLs under selected_photos, and any non-OK result
        // counts as cancellation.
        if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK)
                callback.selectedFromAlbum(data.getStringArrayListExtra("selected_photos"));
            else
                callback.canceled();
        }
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK)
                callback.selected(arrayToArray(data.getParcelableArrayListExtra("selected_photos")));
            else
                callback.canceled();
        }
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<Uri> list = new ArrayList<Uri>();
                // A multi-selection arrives as ClipData with one Uri per item. A single pick only
                // sets getData, which is wrapped into a one-element list.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        list.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    list = makeArray(data.getData());
                }
                callback.selected(list);
            } else
                callback.canceled();
        }
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                printDebugInfo(data);
                // Reads back the path saved by getFromCamera; the camera was told to write to that
                // file, so its presence means a photo was taken.
                File take_picture_file = new File(getSavedUniquePath());
                if (take_picture_file.exists()) {
                    try {
                        // When captures are kept in the gallery, the file path is passed to
                        // PhotoSaver.MyMediaScannerClient; if anything here throws, the error is
                        // reported and the photo is still returned.
                        if(saveCameraPhotoToGalley())
                            new PhotoSaver.MyMediaScannerClient(KApplication.current, take_picture_file.getAbsolutePath());
                        callback.selected(makeArray(Uri.fromFile(take_picture_file)));
                    }catch (Throwable t) {
                        Helper.reportError(t);
                        t.printStackTrace();
                        //Still return the taken file
                        callback.selected(makeArray(Uri.fromFile(take_picture_file)));
                    }
                } else if (data != null) {
                    // Without the file, a Uri returned in the intent is used; with neither, the
                    // capture counts as cancelled.
                    callback.selected(makeArray(data.getData()));
                } else {
                    callback.canceled();
                }
            } else
                callback.canceled();
        }
        return null;
    }

    /**
     * Each element is cast to Uri, so a list holding any other Parcelable type throws
     * ClassCastException.
     */
    private static ArrayList<Uri> arrayToArray(ArrayList<Parcelable> array_list) {
        ArrayList<Uri> result = new ArrayList<>();
        for(Parcelable parcelable: array_list)
            result.add((Uri)parcelable);
        return result;
    }

    /**
     * A null uri still yields a one-element list holding null.
     */
    static ArrayList<Uri> makeArray(Uri uri) {
        ArrayList<Uri> list = new ArrayList<>();
        list.add(uri);
        return list;
    }

    /**
     * Logs device identifiers and the returned intent, and swallows any exception so logging
     * cannot interrupt result handling.
     */
    static void printDebugInfo(Intent data) {
        try {
            Log.i("Kate.PhotoChooser","BRAND=" + android.os.Build.BRAND);
            Log.i("Kate.PhotoChooser","PRODUCT=" + android.os.Build.PRODUCT);
            Log.i("Kate.PhotoChooser","DEVICE=" + android.os.Build.DEVICE);
            Log.i("Kate.PhotoChooser","data=" + data);
            if(data!=null)
                System.out.println("Kate:PhotoChooser:data.getData()=" + data.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void chooseFromGallery(Activity activity, Fragment fragment) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        try {
            // EXTRA_ALLOW_MULTIPLE exists from API 18, so older versions launch the picker without
            // it.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            startActivity(activity, fragment, i, 1001);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public static void chooseFromInternalGallery(final Activity activity, Fragment fragment) {
        try
        {
            // Without storage read permission, the permission request with code 100 is shown and
            // the gallery is not opened in this call; it has to be started again once permission
            // is granted.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            100);

                    return;
            }

            Intent intent = new Intent(activity, PhotoChooserBucketsActivity.class);
            startActivity(activity, fragment, intent, 1003);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public static void getFromCamera(Activity activity, Fragment fragment) {
        String state = Environment.getExternalStorageState();
        // Without mounted external storage, only a toast is shown and no result or callback
        // follows.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(activity.getApplicationContext(), R.string.toast_insert_sd_card, Toast.LENGTH_SHORT).show();
        } else {
            try {
                File file = getUniqueFile();
                // When photos are not kept in the gallery, the fixed temp file is used instead,
                // and any leftover from an earlier capture is deleted so the existence check in
                // onActivityResult reflects only this capture.
                if(!saveCameraPhotoToGalley())
                {
                    file = getTempFile();
                    file.delete();
                }
                // The path is persisted before launching so onActivityResult can find the file
                // even if in-memory state was lost in the meantime.
                saveUniquePath(file.getAbsolutePath());
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri tempUri = Uri.fromFile(file);
                if (android.os.Build.VERSION.SDK_INT >= 24)
                    tempUri = FileProvider.getUriForFile(activity, "su.ynd.kate81.provider", file);
                i.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                startActivity(activity, fragment, i, 1002);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }

    static File getUniqueFile()
    {
        File dir = PhotoSaver.getSaveDir();
        // Names have one-second resolution, so two captures within the same second get the same
        // file name.
        String ts_string = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String filename = ts_string + ".jpg";
        return new File(dir, filename);
    }

    ////////////////////////////////////shared preferences////////////////////////////////////
    private static final String FILE_FOR_CAMERA = "file_for_camera";
    /**
     * FILE_FOR_CAMERA names both the private preferences file and the key, so each call replaces
     * the earlier path; apply writes to disk asynchronously.
     */
    private static void saveUniquePath(String path)
    {
        SharedPreferences prefs = KApplication.current.getSharedPreferences(FILE_FOR_CAMERA, Context.MODE_PRIVATE);
        prefs.edit().putString(FILE_FOR_CAMERA, path).apply();
    }
    /**
     * Returns null when no path has been saved yet.
     */
    private static String getSavedUniquePath()
    {
        SharedPreferences prefs = KApplication.current.getSharedPreferences(FILE_FOR_CAMERA, Context.MODE_PRIVATE);
        return prefs.getString(FILE_FOR_CAMERA, null);
    }

    /**
     * The internal gallery stays on unless key_internal_gallery has been set to false.
     */
    public static boolean internalGalleryEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean("key_internal_gallery", true);
    }

    static void reportPhotoAttachment(String type) {
        // Sampling: the event goes to Flurry only when nanoTime modulo 1000 is exactly 999, about
        // one call in a thousand. A negative nanoTime gives a negative remainder and is skipped as
        // well.
        if(System.nanoTime()%1000<999)
            return;
        Map<String, String> params_first = new TreeMap<String, String>();
        params_first.put("type", type); // capture params for a particular event
        FlurryAgent.logEvent("PHOTO_ATTACHMENT", params_first);
    }

    /**
     * Defaults to false, so unless camera_save_1 is set, captures go to the temp cache file rather
     * than the save directory.
     */
    static boolean saveCameraPhotoToGalley()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean("camera_save_1", false);
    }
}
