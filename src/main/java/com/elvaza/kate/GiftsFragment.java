/*
 * Loads one user's gifts on a background thread and shows them in a list as full-width images 128
 * dip tall. Each load builds a new adapter from the result on the UI thread, so a refresh replaces
 * the whole list. Tapping a gift opens PhotoViewerActrivity with that gift's thumb_256 url, the
 * same picture the row shows.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elvaza.kate.api.Gift;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The gifts of user_id as pictures; a tap opens the picture.
 */
public class GiftsFragment extends BaseFragment {
    private long uid;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read as a long, unlike FriendsFragment, which takes user_id as a string. A missing value
        // gives 0.
        uid = getArguments().getLong("com.elvaza.kate.user_id");
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        list = view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), PhotoViewerActrivity.class);
                // The tapped gift is read back from the adapter at that position.
                intent.putExtra("com.elvaza.kate.url", ((Gift) parent.getItemAtPosition(position)).thumb_256);
                startActivity(intent);
            }
        });
        // Every view creation starts a load.
        onRefreshButton();
        return view;
    }

    @Override
    protected void onRefreshButton() {
        showProgressBar(true);
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getGifts(uid, 0L, 100L, new Callback(activity) {
                    @Override
                    public void ready(final Object result) {
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Layout id 0 is never inflated, because getView builds each view
                                // itself.
                                list.setAdapter(new ArrayAdapter<Gift>(activity, 0, (ArrayList<Gift>) result) {
                                    @Override
                                    public View getView(int position, View view, ViewGroup parent) {
                                        // getView only ever returns ImageViews made here, so a
                                        // recycled view can always be cast back.
                                        ImageView image = view != null ? (ImageView) view : new ImageView(activity);
                                        // The layout params are set on every bind, which keeps
                                        // reused views at full width and 128 dip tall.
                                        image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(128)));
                                        // no_photo is shown while the picture loads or if it
                                        // fails.
                                        KApplication.getImageLoader().DisplayImage(getItem(position).thumb_256, image, false, 128, R.drawable.no_photo, false);
                                        return image;
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                }, activity);
            }
        }.start();
    }
}
