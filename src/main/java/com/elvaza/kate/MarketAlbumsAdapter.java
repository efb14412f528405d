package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.MarketAlbum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class MarketAlbumsAdapter extends BaseAdapter {

    ArrayList albums = new ArrayList();
    WeakReference activity;

    public MarketAlbumsAdapter(Activity a){
        activity = new WeakReference(a);

    }

    public void displayNewData(ArrayList albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from((Context) activity.get());
            view = inflater.inflate(R.layout.market_album_item, parent, false);
        } else {
            view = v;
        }
        try {
            MarketAlbum album = (MarketAlbum)albums.get(position);

            ImageView img_album_photo = view.findViewById(R.id.img_album_photo);
            LinearLayout ll_texts_content = view.findViewById(R.id.ll_texts_content);

            TextView photo_text = view.findViewById(R.id.tv_album_name);
            photo_text.setText(album.title);

            //обложка альбома
            int resid = AttachmentsHelper.getResIdForNoPhoto4();
            if (album.photo != null) {
                KApplication.getImageLoader().DisplayImage(album.photo.src, img_album_photo, true, 200, resid, false);
            } else {
                img_album_photo.setImageResource(resid);
            }

            ll_texts_content.setVisibility(View.VISIBLE);

            //в теге храним ид альбома
            view.setTag(Long.valueOf(album.id));
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return view;
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    @Override
    public Object getItem(int position) {
        return this.albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
