/*
 * Fills album_item rows from a list of Video, setting each row's tag, title, duration text and
 * size-64 preview. When displayDownloadStates is on, a state name from downloadStates is appended
 * to the duration. The row matching VideoCacheService.currentDownloadId in state 1 also gets a
 * percentage from the service's static progress fields.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Video;
import com.elvaza.kate.video_cache.VideoCacheService;

import java.util.ArrayList;
import java.util.Map;

import su.ynd.kate81.R;

/**
 * Videos with preview, title and duration. With displayDownloadStates the offline state from
 * downloadStates (key owner_id_vid) is added, and the one downloading shows its percent. Each row's
 * tag is {vid, owner_id, access_key, title, Video}.
 */
public class VideoListAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Holds the list passed to displayNewData by reference, so the caller's later changes appear
     * at the next notify.
     */
    private ArrayList videos = new ArrayList();
    public boolean displayDownloadStates = false;
    /**
     * Keys are owner_id + "_" + vid, and values are indexes into the cache_states string array.
     */
    public Map downloadStates;

    public VideoListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void displayNewData(ArrayList videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // vid serves as the row id.
        return ((Video) videos.get(position)).vid;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.album_item, parent, false);
        Video video = (Video) videos.get(position);
        view.setTag(new Object[]{video.vid, video.owner_id, video.access_key, video.title, video});
        ((TextView) view.findViewById(R.id.tv_album_name)).setText(video.title);
        String info = Helper.getDurationTextBySeconds(video.duration);
        // Owner -5 with vid 42 looks up "-5_42"; a missing key leaves only the duration.
        Integer state = displayDownloadStates && downloadStates != null ? (Integer) downloadStates.get(video.owner_id + "_" + video.vid) : null;
        if (state != null) {
            // The state value is used directly as an index into cache_states.
            info += ", " + activity.getResources().getStringArray(R.array.cache_states)[state];
            Long current = VideoCacheService.currentDownloadId;
            int length = VideoCacheService.currentLength;
            // A percent is added only for state 1 on the video now downloading, and length > 0
            // avoids dividing by zero; 100L keeps the product in long, so progress 3000 of 12000
            // adds " 25%".
            if (state == 1 && current != null && current == video.vid && length > 0)
                info += " " + (int) (100L * VideoCacheService.currentProgress / length) + "%";
        }
        ((TextView) view.findViewById(R.id.tv_album_size)).setText(info);
        ImageView image = view.findViewById(R.id.img_album_photo);
        // no_photo is passed for use when the video has no preview.
        KApplication.getImageLoader().DisplayImage(video.image, image, false, 64, R.drawable.no_photo, false);
        return view;
    }
}
