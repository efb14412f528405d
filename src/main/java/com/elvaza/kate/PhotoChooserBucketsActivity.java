/*
 * Lists the device's image buckets as a grid of cover thumbnails and opens PhotoChooserActivity
 * for the tapped bucket. getBuckets scans every image with the highest id first, keeps the first
 * image seen in each bucket as its cover, and puts an all-photos entry with id -2 in front.
 * reorder then moves a few known bucket names to the top. When the chooser returns RESULT_OK, its
 * selected_photos list is passed back as this activity's own result.
 */
package com.elvaza.kate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import su.ynd.kate81.R;

public class PhotoChooserBucketsActivity extends Activity
{

    /**
     * PhotoChooserActivity compares against this id to drop its bucket filter. It differs from -1,
     * which the chooser treats as a missing extra.
     */
    static int all_photos_dir_id=-2;
    /**
     * This is set in onCreate before getBuckets runs, which uses it as the entry's label. reorder
     * uses it to find that entry.
     */
    String all_photos_dir_name;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ForceLocale.changeLocale(this);
        setContentView(R.layout.photo_chooser_buckets);

        all_photos_dir_name=getString(R.string.all_photos);

        ArrayList<Bucket> buckets = getBuckets();
        reorder(buckets);   //Перемещаем фотки с камеры куда надо.
        GridView grid = (GridView) findViewById(R.id.PhoneImageGrid);
        grid.setAdapter(new BucketAdapter(buckets));

        Helper.fixNavBarColor(this,false);
    }




    /**
     * One bucket: its id, display name, and the id and orientation of its cover image.
     */
    static class Bucket{
        public Bucket(int id, String name, int image_id, int rotate){
            this.id=id;
            this.name=name;
            this.image_id=image_id;
            this.rotate=rotate;
        }

        public int id;
        public String name;
        public int image_id;
        int rotate;
    }

    public class BucketAdapter extends BaseAdapter {
        ArrayList<Bucket> buckets;
        private LayoutInflater mInflater;


        public BucketAdapter(ArrayList<Bucket> b){
            mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            buckets=b;
        }

        @TargetApi(5)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is reused when given, so the listener, tags and text are set again every
            // time, because the cell may now show another bucket.
            View pView = convertView;
            if(pView==null)
                pView=mInflater.inflate(R.layout.photo_chooser_bucket_item, parent,false);
            Bucket bucket=buckets.get(position);
            ImageView iv=(ImageView)pView.findViewById(R.id.thumbImage);
            TextView tv=(TextView)pView.findViewById(R.id.textView);

            iv.setOnClickListener(imageClickListener);
            // The bucket id goes in the plain tag and the name in the tag under R.id.accounts; the
            // click listener reads both.
            iv.setTag(bucket.id);
            iv.setTag(R.id.accounts,bucket.name);
            tv.setText(bucket.name);

            // The cover uses the same cache key as the chooser grid's thumbnail of that image.
            PhotoChooserActivity.displayImageInThread(iv,bucket.image_id,bucket.rotate);

            return pView;
        }

        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }



    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = (Integer)v.getTag();

            Intent intent=new Intent(PhotoChooserBucketsActivity.this,PhotoChooserActivity.class);
            intent.putExtra("bucket_id", id);
            // Request code 0 is what onActivityResult checks to recognise the chooser's result.
            startActivityForResult(intent,0);

            String name = (String) v.getTag(R.id.accounts);
            // The bucket name is passed on for the sampled analytics event.
            reportBucket(name);
        }
    };



    private ArrayList<Bucket> getBuckets()
    {
        ArrayList<Bucket> buckets = new ArrayList<Bucket>();
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION};
        // Rows come with the highest _ID first, so the first row seen for each bucket supplies its
        // cover.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,MediaStore.Images.Media._ID + " DESC");
        if (cursor == null)
            return buckets;
        HashSet<Long> albumSet = new HashSet<Long>();
        int id_column=cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        int bucket_id_column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
        int bucket_name_column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()){
            long bucket_id = cursor.getInt(bucket_id_column);
            // Only the first row of each bucket is kept; later rows with an id already in albumSet
            // are skipped.
            if (albumSet.contains(bucket_id))
                continue;
            albumSet.add(bucket_id);
            // Column 3 is ORIENTATION, by its place in the projection.
            buckets.add(new Bucket((int) bucket_id, cursor.getString(bucket_name_column), cursor.getInt(id_column),cursor.getInt(3)));
        }
        cursor.close();
        //Еще одна папка для всех фоток
        if(buckets.size()>0){
            // The first bucket's cover has the highest image id overall, so it also serves as the
            // all-photos cover. The entry is added only when at least one image exists.
            Bucket first_bucket = buckets.get(0);
            buckets.add(0,new Bucket(PhotoChooserBucketsActivity.all_photos_dir_id, all_photos_dir_name, first_bucket.image_id,first_bucket.rotate));
        }

        return buckets;
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Only RESULT_OK closes this screen and forwards the URIs. A cancel returns here so
        // another bucket can be picked.
        if(requestCode==0 && resultCode==RESULT_OK){
            ArrayList<Uri> uris = data.getParcelableArrayListExtra("selected_photos");
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("selected_photos",uris);
            setResult(RESULT_OK,intent);
            finish();
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        ActivityCounter.increment();
    }

    @Override
    public void onStop(){
        super.onStop();
        ActivityCounter.decrement();
    }

    /**
     * nanoTime modulo 1000 below 999 returns early, so only a remainder of 999 goes on to log the
     * name to Flurry.
     */
    private static void reportBucket(String name) {
        if (System.nanoTime() % 1000l < 999l)//1 раз из 1000
            return;
        Map<String, String> flurryParams = new TreeMap<String, String>();
        flurryParams.put("name", name);
        FlurryAgent.logEvent("PHOTO_BUCKET", flurryParams);
    }

    /**
     * Each move puts its match at index 0, so the last call ends up first. The list starts with
     * all photos, then Camera, Screenshots and KatePhotos, each only if present, followed by the
     * rest in their existing order.
     */
    private void reorder(ArrayList<Bucket> buckets_list) {
        moveToTop(buckets_list,"KatePhotos");
        moveToTop(buckets_list,"Screenshots");
        moveToTop(buckets_list,"Camera");
        moveToTop(buckets_list,all_photos_dir_name);
    }

    /**
     * Only the first bucket with exactly this name is moved. The break leaves the for-each right
     * after the change, before the iterator's next call. A name that is not found leaves the list
     * unchanged.
     */
    private void moveToTop(ArrayList<Bucket> buckets_list,String name) {
        for (Bucket bucket:buckets_list) {
            if (bucket.name != null && bucket.name.equals(name)) {
                buckets_list.remove(bucket);
                buckets_list.add(0, bucket);
                break;
            }
        }
    }
}
