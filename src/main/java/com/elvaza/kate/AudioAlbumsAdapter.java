/*
 * Feeds a list with AudioAlbum rows given through displayData. Each row inflates album_item, hides
 * the size field and loads the cover through the image loader only when the album has one.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.AudioAlbum;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Playlists or video albums (AudioAlbum); each row carries its album as the tag.
 */
public class AudioAlbumsAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * It starts empty, so getCount is 0 before displayData. displayData keeps the caller's list
     * itself, not a copy.
     */
    private ArrayList albums = new ArrayList();

    public AudioAlbumsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void displayData(ArrayList albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // List callbacks receive the album's album_id as the row id.
        return ((AudioAlbum) albums.get(position)).album_id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused, so the tag, title and cover visibility are set again for every
        // position.
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.album_item, parent, false);
        AudioAlbum album = (AudioAlbum) albums.get(position);
        view.setTag(album);
        ((TextView) view.findViewById(R.id.tv_album_name)).setText(album.title);
        view.findViewById(R.id.tv_album_size).setVisibility(View.GONE);
        ImageView photo = view.findViewById(R.id.img_album_photo);
        // Visibility is set both ways because a recycled row may still hide the cover from an
        // album without one.
        photo.setVisibility(album.photo != null ? View.VISIBLE : View.GONE);
        if (album.photo != null)
            KApplication.getImageLoader().DisplayImage(album.photo, photo, false, 64, R.drawable.no_photo, false);
        return view;
    }
}
