/*
 * Shows the videos queued for or stored in the local video cache, lets the user filter them by
 * text, and offers per-item play, retry and remove actions plus a clear-all menu entry.
 * displayNewData reads the data from KApplication.db: it reloads the list and the download states,
 * then reapplies the current filter. The activity registers a callback with VideoCacheService in
 * onCreate and removes it in onDestroy. Service events arrive on the download thread and are moved
 * to the UI thread; progress redraws happen at most once per second, while list changes trigger a
 * full reload.
 */
package com.elvaza.kate.video_cache;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.MenuItemDetails;
import com.elvaza.kate.VideoListAdapter;
import com.elvaza.kate.VideoLogic;
import com.elvaza.kate.api.Video;

import java.util.ArrayList;
import java.util.Iterator;

import su.ynd.kate81.R;

public class VideoCacheActivity extends BaseActivity {
    private VideoListAdapter adapter;
    /**
     * Full unfiltered list from the database; filtering builds a separate list for the adapter,
     * while removal and clearing edit this one.
     */
    private ArrayList videos = new ArrayList();
    private ListView lv_video_list;
    private EditText filterText;
    private ImageButton btn_clear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_cache);
        setHeaderTitle(R.string.title_video_cache);
        setupMenuButton();
        lv_video_list = (ListView) this.findViewById(R.id.lv_video_list);
        filterText = (EditText) findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);
        btn_clear = (ImageButton) findViewById(R.id.clear);

        btn_clear
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filterText.setText("");
                    }
                });

        adapter = new VideoListAdapter(this);
        // Makes the adapter show each row's download state from the states loaded in
        // displayNewData.
        adapter.displayDownloadStates = true;
        lv_video_list.setAdapter(adapter);
        displayNewData();
        lv_video_list.setOnItemClickListener(listener);
        // Registered after the first load so that later service events refresh an already filled
        // list; onDestroy removes it again.
        VideoCacheService.addCallback(serviceCallback);
    }

    private void displayNewData() {
        // States are loaded before the list so that rows redrawn by the filter step below already
        // see current statuses.
        adapter.downloadStates=KApplication.db.getDownloadVideoStates();
        videos = KApplication.db.getVideoDownloads();
        // Reapplies whatever is typed in the filter box, so a reload keeps an active search.
        onFilterVideos(filterText.getText().toString().toLowerCase());
    }

    private VideoCacheService.Callback serviceCallback = new VideoCacheService.Callback() {

        @Override
        public void onProgressChanged() {
            // The service calls this from its download thread after every read of up to 1024
            // bytes, so the redraw is moved to the UI thread and throttled.
            runOnUiThread(new Runnable() {
                public void run() {
                    long time = System.currentTimeMillis();
                    if (time - last_notify > 1000) { //обновляем список не чаще раза в секунду
                        adapter.notifyDataSetChanged();
                        last_notify = time;
                    }
                }
            });

        }

        @Override
        public void onListChanged() {
            runOnUiThread(new Runnable() {
                public void run() {
                    displayNewData();
                }
            });

        }
    };

    /**
     * Time of the last progress redraw in milliseconds; starting at 0 makes the first progress
     * event always redraw.
     */
    long last_notify = 0;

    @Override
    public void onDestroy() {
        // Unregistered before super so the service stops calling into this activity once it is
        // being torn down.
        VideoCacheService.removeCallback(serviceCallback);
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
            // The row's tag is expected to be a five-element array whose first two entries are the
            // video id and the owner id as Long; rows without such a tag are ignored.
            Object[] data = (Object[]) itemClicked.getTag();
            if (data != null && data.length == 5) {
                long v_id = (Long) data[0];
                long owner_id = ((Long) data[1]).longValue();
                displayContextMenu( v_id, owner_id);
            }
        }
    };
    @SuppressLint("DefaultLocale")
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each keystroke refilters the full list with a lowercase query, and the clear button is
        // visible only while the box holds text.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str=s.toString().toLowerCase();
            onFilterVideos(str);
            if (btn_clear != null) btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

    };

    /**
     * Matches the query as a substring of the lowercased title, then the description. An empty
     * query shows the full list, and a null adapter, list or query leaves the display unchanged.
     * For example, "cat" keeps a video titled "Cats" and also one whose description mentions a
     * cat.
     */
    private void onFilterVideos(String str) {
        if (adapter == null)
            return;
        if (videos == null)
            return;
        if (str == null)
            return;
        if (str.length() == 0) {
            adapter.displayNewData(videos);
            return;
        }
        ArrayList videos_to_display = new ArrayList();
        synchronized (videos) {
            Iterator iter = videos.iterator();
            while (iter.hasNext()) {
                Video v = (Video) iter.next();
                if (v.title != null && v.title.toLowerCase().contains(str)) {
                    videos_to_display.add(v);
                    // continue stops a video that matches both fields from being added twice.
                    continue;
                }
                if (v.description != null && v.description.toLowerCase().contains(str)) {
                    videos_to_display.add(v);
                    continue;
                }
            }
        }
        adapter.displayNewData(videos_to_display);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The Clear entry with id 1 appears only when the cached list is non-empty;
        // onOptionsItemSelected maps id 1 to the confirmation dialog.
        if (videos.size() > 0)
            menu.add(0, 1, 500, R.string.label_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                confirmClearCache();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void confirmClearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_clear_video_cache_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clearCache();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Empties the local list and redraws at once, leaving removal of the stored files to
     * VideoCache.clearInThread.
     */
    private void clearCache() {
        videos.clear();
        adapter.notifyDataSetChanged();
        VideoCache.clearInThread();
    }

    /**
     * Menu items carry their own action codes because the retry entry exists only for status 3, so
     * positions shift. With status 3, position 1 is retry (code 2); otherwise position 1 is remove
     * (code 3).
     */
    private void displayContextMenu( final long video_id, final long owner_id) {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.play_video,1));
        int status=KApplication.db.getDownloadVideoStatus(video_id, owner_id);
        // Status 3 is what the service writes when a download fails.
        if (status==3)
            menuItems.add(new MenuItemDetails(R.string.retry_cache,2));
        menuItems.add(new MenuItemDetails(R.string.remove_from_cache,3));

        final AlertDialog alert = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        switch(menuItems.get(item).code){
                            case 1:
                                VideoLogic.fetchAndPlay( video_id, owner_id,null, VideoCacheActivity.this);
                                break;
                            case 2:
                                VideoCache.retry(video_id,owner_id);
                                break;
                            case 3:
                                VideoCache.remove(video_id,owner_id);
                                // The local list is edited directly instead of being reloaded from
                                // the database.
                                removeFromLocalListAndNotify(video_id,owner_id);
                                break;
                        }

                    }
                })
                .create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    /**
     * Removes the first video whose id and owner both match, stopping the iteration right after,
     * then redraws the adapter.
     */
    private void removeFromLocalListAndNotify(long video_id, long owner_id) {
        Iterator iter=videos.iterator();
        while (iter.hasNext()){
            Video v=(Video)iter.next();
            if (v.vid==video_id && v.owner_id==owner_id) {
                videos.remove(v);
                break;
            }
        }
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }
}
