/*
 * Lets the user review one or more picked image URIs before upload and choose a resize level. For
 * a single image it also shows a rotated preview, offers an external editor and lets the user
 * enter a caption. onCreate reads the URI list from the launching intent, reads the photo's
 * orientation into rotate and decodes a downscaled preview on a worker thread. An edit result
 * replaces the first URI, then recomputes rotate and the preview. Pressing the upload button
 * stores the chosen resize level in default shared preferences and returns the URI list, caption,
 * resize level and rotation to the caller with RESULT_OK.
 */
package com.elvaza.kate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.elvaza.utils.PhotoOrientationHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class PhotoUploadOptionsActivity extends BaseActivity {
    /**
     * Picked image URIs from the launching intent; an edit replaces element 0, and the whole list
     * is returned as the result.
     */
    ArrayList uris;
    ImageView imageView;
    Spinner resizeSpinner;
    /**
     * Orientation reported by PhotoOrientationHelper for the single image; it is passed to the
     * preview decoder and returned to the caller, and stays 0 when several images are picked.
     */
    int rotate;

    public PhotoUploadOptionsActivity() {
        rotate = 0;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload_options);

        uris = (ArrayList) getIntent().getSerializableExtra("uris");
        boolean show_caption = getIntent().getBooleanExtra("show_caption", false);
        // The caption field is shown only when the caller asks for it and exactly one image is
        // picked, so with two or more images it is hidden even if show_caption is true.
        if (show_caption == false || uris.size() > 1)
            findViewById(R.id.caption).setVisibility(View.GONE);

        Button button = (Button) findViewById(R.id.btn_save);
        button.setText(R.string.upload);
        button.setOnClickListener(listener);

        findViewById(R.id.edit).setOnClickListener(editListener);
        imageView = (ImageView) findViewById(R.id.preview);
        if (uris.size() == 1) {
            rotate = PhotoOrientationHelper.getOrientation((Uri) uris.get(0));
        }
        //else, multiple photos selected

        if (uris.size() == 1) {
            // Decoding runs off the UI thread and only setImageBitmap is posted back with
            // runOnUiThread, since views may only be touched on the UI thread. If decoding fails,
            // getResampledImage returns null and the preview is set to null.
            new Thread(() -> {
                try {
                    showProgressBar(true);
                    final Bitmap bmap = getResampledImage((Uri) uris.get(0), PhotoUploadOptionsActivity.this, rotate, 600);
                    showProgressBar(false);
                    runOnUiThread(() -> imageView.setImageBitmap(bmap));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }).start();
        } else {
            imageView.setVisibility(View.GONE);
        }

        resizeSpinner = (Spinner) findViewById(R.id.size);
        // Stored positions of 3 or more are clamped to 2, e.g. a saved 4 selects position 2; with
        // nothing saved the default is also 2.
        int photo_resize_option = getResizeOption();
        if (photo_resize_option >= 3)
            photo_resize_option = 2;
        resizeSpinner.setSelection(photo_resize_option);

        findViewById(R.id.edit_info).setOnClickListener(editInfoClick);
        findViewById(R.id.resize_info).setOnClickListener(resizeInfoClick);

        setButtonsBg();
        // With several images the two button background frames are hidden as well as the preview.
        if (uris.size() > 1) {
            findViewById(R.id.fl_button_bg).setVisibility(View.GONE);
            findViewById(R.id.fl_button_bg2).setVisibility(View.GONE);
        }
    }

    /**
     * Upload handler: it persists the spinner position so the next launch preselects it, then
     * returns every choice. The caption is read even when its view is hidden.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            String caption = ((EditText) findViewById(R.id.caption)).getText().toString();
            int resize_option = resizeSpinner.getSelectedItemPosition();
            saveResizeOption(resize_option);
            Intent intent = new Intent();
            intent.putExtra("uris", uris);
            intent.putExtra("caption", caption);
            intent.putExtra("resize_option", resize_option);
            intent.putExtra("rotate", rotate);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Sends the first image to any app that handles ACTION_EDIT, using request code 3, which
     * onActivityResult matches.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                Uri uri = (Uri) uris.get(0);
                Uri imageUri = uri;
                if (uri.getScheme().equals("file") && Build.VERSION.SDK_INT >= 24) {
                    imageUri = FileProvider.getUriForFile(
                                       PhotoUploadOptionsActivity.this,
                                       "su.ynd.kate81.provider",
                                       new File(uri.getPath()));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                intent.setDataAndType(imageUri, "image/*");
                startActivityForResult(intent, 3);
            } catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
                showEditInfo();
            }
        }
    };
    private View.OnClickListener editInfoClick = new View.OnClickListener() {
        public void onClick(View v) {
            showEditInfo();
        }
    };

    private View.OnClickListener resizeInfoClick = new View.OnClickListener() {
        public void onClick(View v) {
            showResizeInfo();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the edit request (code 3) are handled; a cancelled edit, or a result
        // with no data or no URI, leaves the current image and preview unchanged.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            try {
                Log.i("Kate.PhotoUploadOptions", "REQUEST_EDIT OK");
                Log.i("Kate.PhotoUploadOptions", "data=" + data);
                if (data == null)
                    return;
                Uri uri = data.getData();
                if (uri == null)
                    return;
                uri = aviaryFix(uri);
                uris.set(0, uri);//replace the single picture with the edited one
                // The edited file may carry different orientation data, so rotation is read again;
                // unlike onCreate, this preview is decoded on the UI thread.
                rotate = PhotoOrientationHelper.getOrientation(uri);
                imageView.setImageBitmap(getResampledImage(uri, this, rotate, 600));
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }

    private Uri aviaryFix(Uri uri) {
        String url = uri.toString();
        String aviary = "AVIARY";
        if (url.startsWith("/") && url.contains(aviary)) {
            uri = Uri.parse("file://" + url);
        }
        return uri;
    }

    /**
     * Decodes uri into an RGB_565 bitmap whose sides are reduced to roughly side pixels, then
     * rotates it through PhotoOrientationHelper. It returns null and reports the error if opening
     * or decoding throws. The stream is opened twice because the bounds-only first pass consumes
     * it.
     */
    public static Bitmap getResampledImage(Uri uri, Context context, int rotate, int side) {
        InputStream inputStream = null;
        InputStream inputStream2 = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            //decode with inSampleSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            Helper.closeStream(inputStream);

            int photoW = options.outWidth;
            int photoH = options.outHeight;

            // Determine how much to scale down the image
            int scaleFactor = Math.max(photoW / side, photoH / side);
            if (scaleFactor == 0)
                scaleFactor = 1;

            // Decode the image file into a Bitmap sized to fill the view
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scaleFactor;
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, halving preview memory.
            options2.inPreferredConfig = Bitmap.Config.RGB_565;
            inputStream2 = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream2, null, options2);
            Helper.closeStream(inputStream2);

            Bitmap rotatedBitmap = PhotoOrientationHelper.fixOrientation(bitmap, rotate);
            return rotatedBitmap;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        } finally {
            // These closes catch a stream left open when an exception skipped the close that
            // follows its open.
            Helper.closeStream(inputStream);
            Helper.closeStream(inputStream2);
        }
        return null;
    }

    /**
     * Shown when no editor is found or the info button is tapped: a dialog whose four buttons each
     * open a store page for an image editing app through openLink.
     */
    protected void showEditInfo() {
        View layout = LayoutInflater.from(this).inflate(R.layout.photo_edit_info, null);

        layout.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLink("http://market.android.com/details?id=com.shinycore.picsayfree");
            }
        });
        layout.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLink("http://market.android.com/details?id=com.adobe.psmobile");
            }
        });
        layout.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLink("http://market.android.com/details?id=com.aviary.android.feather");
            }
        });
        layout.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLink("http://market.android.com/details?id=com.alensw.PicFolder");
            }
        });

        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("OK", null)
                .setTitle(R.string.label_edit)//edit photo
                .create().show();
    }

    protected void showResizeInfo() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.photo_resize_info)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Opens href with ACTION_VIEW; if no app can handle it, the exception is swallowed and nothing
     * happens.
     */
    private void openLink(String href) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    /**
     * apply() writes asynchronously; getResizeOption reads the value back on the next launch.
     */
    private void saveResizeOption(int resize_option) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putInt("photo_resize_option", resize_option).apply();
    }

    /**
     * Static, so it can be read without an instance; returns 2 when nothing has been saved. The
     * value is a spinner position and is not clamped here.
     */
    static int getResizeOption() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        int photo_resize_option = sp.getInt("photo_resize_option", 2);
        return photo_resize_option;
    }


}
