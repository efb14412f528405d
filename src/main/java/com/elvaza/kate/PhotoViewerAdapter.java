package com.elvaza.kate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.imagezoom.ImageViewTouchBase;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The pages of PhotoViewerActrivity's ContentLayout: a zoomable photo_view for each photo, with
 * the Photo as the page's tag.
 */
public class PhotoViewerAdapter extends BaseAdapter {

    public interface OnPhotoZoomingListener {
        /** value: the photo is zoomed in, so swipes move it instead of the pages. */
        void onPhotoZoomed(boolean value);

        void onSingleTap();
    }

    private ArrayList<Photo> photos;
    private Activity activity;
    private OnPhotoZoomingListener zooming_listener;
    private int quality = getQualityPreference();

    public PhotoViewerAdapter(ArrayList<Photo> photos, Activity activity) {
        this.photos = photos;
        this.activity = activity;
    }

    /**
     * quality 0 to 3 asks for src_big, src_xbig, src_xxbig, src_xxxbig; a missing size gives the
     * largest smaller one.
     */
    public static String getPhotoUrl(Photo photo, int quality) {
        String[] sizes = {photo.src_big, photo.src_xbig, photo.src_xxbig, photo.src_xxxbig};
        String url = TextUtils.isEmpty(photo.src_big) ? photo.src : photo.src_big;
        for (int i = 1; i <= quality && i < sizes.length; ++i)
            if (!TextUtils.isEmpty(sizes[i]))
                url = sizes[i];
        return url;
    }

    /** Large photos when the photo size setting allows them now, else the medium size. */
    public static int getQualityPreference() {
        return NewsCursorAdapter.shouldDisplayBigPhotos() ? 2 : 0;
    }

    public void setHighQuality() {
        quality = 3;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    public void setOnZoomingListener(OnPhotoZoomingListener listener) {
        zooming_listener = listener;
    }

    public void Destroy() {
        photos = new ArrayList<>();
        activity = null;
        zooming_listener = null;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.photo_view, parent, false);
        Photo photo = photos.get(position);
        view.setTag(photo);
        ImageViewTouchBase image = view.findViewById(R.id.img_photo_view);
        image.setOnZoomingListener(zooming_listener);
        int size = quality == 3 ? 1600 : 800;
        KApplication.getImageLoader().DisplayImage(getPhotoUrl(photo, quality), image, false, size, size, R.drawable.d_empty, false, false, false);
        return view;
    }
}
