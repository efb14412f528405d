/*
 * Shows a grid of images from one media store bucket, or from every image, lets the user tick
 * several, and returns their content URIs. onCreate reads bucket_id from the intent, queries
 * MediaStore, and hands the cursor to ImageAdapter; onDestroy closes that cursor. The ticked ids
 * live in thumbnailsselection, which the adapter, the checkbox listener and the done button all
 * share. Thumbnails come from the application ImageLoader under keys from makeKey, and ThumbTask
 * does the loading. displayImageInThread is static so the bucket screen can reuse it.
 */
package com.elvaza.kate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import su.ynd.kate81.R;

@TargetApi(5)
public class PhotoChooserActivity extends Activity {



    /**
     * The ids are kept in insertion order, so the returned URIs follow tap order. A second tap on
     * the same id removes it rather than adding a duplicate.
     */
    private LinkedHashSet thumbnailsselection=new LinkedHashSet();

    Button selectBtn;

    /**
     * The cursor is kept here so onDestroy can close it. It stays null if onCreate finished early
     * or the query returned null.
     */
    Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the layout inflates with
        // it: Material on Lollipop and later, Holo before that.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material_NoActionBar);
        }else{
            setTheme( android.R.style.Theme_Holo_NoActionBar );
        }
        super.onCreate(savedInstanceState);
        ForceLocale.changeLocale(this);
        setContentView(R.layout.photo_chooser);


        try {
            // The value -1 means no bucket was passed, and the screen closes at once.
            int bucket_id = getIntent().getIntExtra("bucket_id", -1);


            if (bucket_id == -1) {
                finish();
                return;
            }

            // Set up an array of the Thumbnail Image ID column we want
            String[] projection = {
                    BaseColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION
            };

            String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=?";
            String[] selectionArgs = {Integer.toString(bucket_id)};
            // The all-photos entry (-2) drops the filter, so every external image is listed.
            if (bucket_id == PhotoChooserBucketsActivity.all_photos_dir_id) {
                selectionArgs = null;
                selection = null;
            }
            // bindView reads ORIENTATION by position 1, so the projection must keep _ID first and
            // ORIENTATION second. Rows are sorted with the highest _ID first.
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                    selection,
                    selectionArgs, MediaStore.Images.Media._ID + " DESC");

            // With no cursor, neither the grid adapter nor the done button is set up; the problem
            // is only reported.
            if (cursor == null) {
                Helper.reportError(new Throwable("Cursor=null"));
                return;
            }

            ImageAdapter imageAdapter = new ImageAdapter(this, cursor);
            GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
            imagegrid.setAdapter(imageAdapter);

            selectBtn = (Button) findViewById(R.id.btn_done);
            selectBtn.setOnClickListener(this.selectClickListener);
            Helper.fixNavBarColor(this, false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * newView attaches the holder and click listeners once per cell. bindView refreshes the image,
     * the tick and the labels every time a cell is reused for another row.
     */
    public class ImageAdapter extends CursorAdapter {

        int id_column_index;
        private LayoutInflater mInflater;

        public ImageAdapter(Activity context, Cursor cursor) {
            super(context,cursor,0);
            mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The _ID column index is looked up once here, so the cursor passed in must contain
            // _ID.
            id_column_index = cursor.getColumnIndex(BaseColumns._ID);
        }

        @Override
        public void bindView(View pView, Context context, Cursor cursor) {

            ViewHolder cb = (ViewHolder) pView.getTag();
            int id = cursor.getInt(id_column_index);
            int rotate=cursor.getInt(1);
            displayImageInThread(cb.imageview,id,rotate);

            // The tick comes from the shared set, not from the recycled view, so a reused cell
            // never shows the previous image's state.
            cb.checkbox.setChecked(thumbnailsselection.contains(id));

            // Both click listeners read the image id back from this checkbox tag.
            cb.checkbox.setTag(id);
            // Photos are numbered from 1 by cursor position: position 0 gives the label_photo text
            // followed by 1.
            String label=KApplication.current.getText(R.string.label_photo) + " "+(cursor.getPosition()+1);
            cb.checkbox.setContentDescription(label);
            cb.imageview.setContentDescription(label);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View pView = mInflater.inflate(R.layout.photo_chooser_item, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.imageview = (ImageView) pView.findViewById(R.id.thumbImage);
            vh.checkbox = (CheckBox) pView.findViewById(R.id.itemCheckBox);
            pView.setTag(vh);
            // Taps on the checkbox area toggle selection, and taps elsewhere on the cell open the
            // preview. Both listeners reach the holder through tags.
            pView.findViewById(R.id.checkBoxParent).setOnClickListener(checkClickListener);
            pView.findViewById(R.id.checkBoxParent).setTag(vh);
            pView.setOnClickListener(openClickListener);
            return pView;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }
    }

    View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder comes from the tag set in newView, and the image id from the checkbox tag
            // set in bindView.
            CheckBox cb=((ViewHolder)v.getTag()).checkbox;

            Integer id = (Integer)cb.getTag();

            if (thumbnailsselection.contains(id)) {
                cb.setChecked(false);
                thumbnailsselection.remove(id);
            } else {
                cb.setChecked(true);
                thumbnailsselection.add(id);
            }
            // The button shows the count only when something is selected. For example, three ticks
            // give the upload text followed by " (3)".
            String text = getString(R.string.upload);
            if (thumbnailsselection.size() != 0) {
                text += " (" + thumbnailsselection.size() + ")";
            }
            selectBtn.setText(text);
        }
    };

    View.OnClickListener openClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox cv = (CheckBox) v.findViewById(R.id.itemCheckBox);
            // The id is unboxed from the checkbox tag and sent to PhotoChooserPreviewActivity as
            // the "id" extra.
            int id = (int)cv.getTag();
            Intent intent=new Intent(PhotoChooserActivity.this,PhotoChooserPreviewActivity.class);
            intent.putExtra("id",id);
            startActivity(intent);
        }
    };

    static class ViewHolder {
        ImageView imageview;
        CheckBox checkbox;
    }


    /**
     * A load job for ImageLoader. It holds its target view only through a WeakReference, and its
     * key from makeKey ties the result to the memory cache.
     */
    static class ThumbTask extends ImageLoader.PhotoToLoad {
        /**
         * Target edge in pixels for 106 dp, computed once when the class loads.
         */
        static int need_px=Helper.getDIP(106.0);
        int thumb_id;
        WeakReference imageView;
        int rotate;
        public ThumbTask(ImageView view, int id, int rotate) {
            super(makeKey(id));
            imageView = new WeakReference(view);
            this.thumb_id = id;
            this.rotate=rotate;
        }
        void load() {
            // If the view has already been collected, no decoding is done.
            if (imageView.get() == null)
                return;
            try{
                Uri uri=Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(thumb_id));
                // Before Android Q, PhotoUploadOptionsActivity resamples the image using the
                // stored rotation. From Q on, the content resolver's loadThumbnail is used and
                // rotate is not passed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    bmp = PhotoUploadOptionsActivity.getResampledImage(uri, KApplication.current, rotate,need_px);
                }else{
                    bmp= KApplication.current.getContentResolver().loadThumbnail(uri, new Size(need_px, need_px),null);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Helper.reportError(e);
                KApplication.getImageLoader().memoryCache.clear();
            }catch(Throwable ex){
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            KApplication.getImageLoader().putToMemoryCache(key, bmp);
        }
        void display() {
            // Only a loaded bitmap replaces the placeholder.
            if (bmp != null)
                ((ImageView) imageView.get()).setImageBitmap(bmp);
        }

        @Override
        View getView() {
            return (View) imageView.get();
        }

        @Override
        void clear(){
            super.clear();
            imageView.clear();
        }

        @Override
        void setView(View view) {
            // The new target is again held only weakly.
            imageView = new WeakReference((ImageView) view);
        }
    }


    /**
     * The key is shared by the grid and bucket thumbnails. For example, id 42 gives "thumb:42", so
     * either screen can hit the cache for the same image.
     */
    public static String makeKey(int thumb_id)
    {
        return "thumb:"+thumb_id;
    }


    /**
     * On a cache hit, the view is recorded under the key in imageViews and gets the bitmap at
     * once. Otherwise it shows no_photo2 and a ThumbTask is queued.
     */
    public static void displayImageInThread(ImageView imageView,int id,int rotate){

        String key=makeKey(id);

        if(KApplication.getImageLoader().isCachedInMemory(key)){
            KApplication.getImageLoader().imageViews.put(imageView, key);
            Bitmap bmp = KApplication.getImageLoader().getFromMemoryCache(key);
            imageView.setImageBitmap(bmp);
        }
        else{
            imageView.setImageResource(R.drawable.no_photo2);
            KApplication.getImageLoader().displayImage(new ThumbTask(imageView, id, rotate));

        }
    }



    View.OnClickListener selectClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // URIs are built in selection order. For example, id 42 becomes the external images
            // URI with "42" appended.
            Iterator iterator = thumbnailsselection.iterator();

            ArrayList<Uri> uri = new ArrayList<Uri>();
            while(iterator.hasNext()){
                int val = (Integer) iterator.next();
                uri.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(val)));

            }

            // With nothing selected, a toast asks for at least one image and the screen stays
            // open. Otherwise the list is returned as selected_photos with RESULT_OK.
            if(thumbnailsselection.size()==0){
                Toast toast = Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_image, Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                Log.d("SelectedImages", uri.toString());
                Intent data = new Intent().putParcelableArrayListExtra("selected_photos", uri);
                setResult(RESULT_OK, data);
                finish(); //finish activity
            }
        }
    };

    @Override
    public void onStart(){
        super.onStart();
        // This increment pairs with the decrement in onStop.
        ActivityCounter.increment();
    }

    @Override
    public void onStop(){
        super.onStop();
        ActivityCounter.decrement();
    }

    public void onDestroy() {
        // The null check covers an early finish or a query that returned null.
        if (cursor != null)
            cursor.close();
        cursor = null;

        super.onDestroy();
    }

}
