/*
 * Pages videos from session.getVideo, or from session.searchVideo once a query is set, COUNT per
 * request, appending each page to videos for VideoListAdapter. load sends the request on a worker
 * thread. Its callback stores the page in the database and then, on the UI thread, applies it only
 * if no newer reload has started, as tracked by generation. The scroll listener asks for the next
 * offset near the end while loading and all_loaded allow it. Menu choices and onActivityResult
 * lead back into load(0), an upload, or finishing with a result.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Video;
import com.elvaza.kate.photoupload.VideoUploader;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.video_cache.VideoCacheActivity;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The videos of user_id (a community when negative), of one of its albums (album_id; -2 none,
 * -1 the uploaded ones) or a search. With select_video a video can be returned to the caller
 * (video_id, owner_id). Pages of COUNT load as the list scrolls.
 */
public class VideoFragment extends BaseFragment {
    /**
     * A page shorter than this marks the end of the list.
     */
    private static final int COUNT = 50;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int ALBUMS = 11, PICK = 1, UPLOAD = 2, PARAMS = 3;
    /**
     * my_id is parsed from the session once and compared with owner_id in canUpload.
     */
    private long owner_id, album_id, my_id;
    private boolean select;
    private String query;
    /**
     * Search parameters returned by SearchVideoParamsActivity; adult and filters are read from it
     * only when a query is set.
     */
    private Bundle params = new Bundle();
    /**
     * loading blocks further page requests until the current one answers, and all_loaded stops
     * paging after a short page.
     */
    private boolean loading, all_loaded;
    /**
     * Incremented by every load(0); a page answered for an older generation is dropped.
     */
    private int generation;
    /**
     * All pages loaded so far, in order; the adapter is given this same list.
     */
    private final ArrayList<Video> videos = new ArrayList<>();
    private VideoListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        owner_id = args.getLong("com.elvaza.kate.user_id");
        // Defaults to -2 when absent, and getVideo then receives null for the album.
        album_id = args.getLong("album_id", -2);
        select = args.getBoolean("com.elvaza.kate.select_video");
        my_id = Long.parseLong(KApplication.session.getMid());
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ListView list = view.findViewById(R.id.list);
        adapter = new VideoListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClick);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Loads once the last visible row is within two of the end; with 50 rows, first 40
                // and 8 visible, 48 >= 48, so offset 50 is requested.
                if (total > 0 && first + visible >= total - 2 && !loading && !all_loaded)
                    load(videos.size());
            }
        });
        load(0);
        return view;
    }

    @Override
    protected void onRefreshButton() {
        refreshOnUiThread();
    }

    /**
     * Callable from any thread, because load touches list state and is posted to the UI thread;
     * once the fragment is detached, nothing happens.
     */
    public void refreshOnUiThread() {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load(0);
                }
            });
    }

    private void load(final int offset) {
        // A reload from 0 starts a new generation, while a later page keeps the current one; a
        // page at offset 50 from generation 1 that answers after load(0) made it 2 is ignored.
        final int gen = offset == 0 ? ++generation : generation;
        // Set before the thread starts, so the scroll listener cannot request the same offset
        // twice.
        loading = true;
        showProgressBar(true);
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        final ArrayList<Video> page = (ArrayList<Video>) result;
                        // the details screen reads them from the database
                        KApplication.db.createOrUpdateVideos(page);
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This page belongs to an older reload; loading stays as the newer
                                // request set it.
                                if (gen != generation)
                                    return;
                                // Clearing happens here rather than when the request is sent, so
                                // old rows stay visible until the new first page arrives.
                                if (offset == 0)
                                    videos.clear();
                                videos.addAll(page);
                                // Fewer than COUNT means no more pages; exactly COUNT costs one
                                // more request, which may come back empty.
                                all_loaded = page.size() < COUNT;
                                loading = false;
                                adapter.displayNewData(videos);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        // Resetting loading lets scrolling retry the page; all_loaded is left
                        // unchanged.
                        loading = false;
                        showProgressBar(false);
                    }
                };
                // A set query always searches, ignoring owner and album; adult is stored as an int
                // and passed as a Long, or as null when the parameters never set it.
                if (query != null)
                    KApplication.session.searchVideo(query, offset, COUNT, null, params.containsKey("com.elvaza.kate.adult") ? (long) params.getInt("com.elvaza.kate.adult") : null,
                            null, params.getString("com.elvaza.kate.filters"), callback, activity);
                else
                    KApplication.session.getVideo(null, owner_id, (long) offset, String.valueOf(COUNT), null, album_id != -2 ? album_id : null,
                            false, callback, activity);
            }
        }.start();
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes videos, the same list the adapter shows.
            Video video = videos.get(position);
            new VideoMenu(getActivity(), album_id > 0 && canUpload() ? album_id : null, new Runnable() {
                @Override
                public void run() {
                    load(0);
                }
            }).display(null, video.vid, video.owner_id, video.access_key, select, null, true, null, video, null, null, null);
        }
    };

    void onVideoSearch() {
        final EditText text = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.label_menu_search).setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input keeps the current query; a new query resets all_loaded and
                        // reloads from 0.
                        if (text.getText().length() > 0) {
                            query = text.getText().toString();
                            all_loaded = false;
                            load(0);
                        }
                    }
                }).setNegativeButton(R.string.label_cancel, null).show();
    }

    void onAlbums() {
        Intent intent = new Intent(getActivity(), VideoAlbumsActivity.class);
        intent.putExtra("com.elvaza.kate.owner_id", owner_id);
        intent.putExtra("select_video", select);
        // With select on, the album screen's result is forwarded unchanged as this activity's
        // result in onActivityResult.
        startActivityForResult(intent, ALBUMS);
    }

    private boolean canUpload() {
        // True for my own page, or for a community (negative id) where the database lists me as
        // admin or editor; owner_id -42 checks group 42.
        return owner_id == my_id || owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_id, -owner_id);
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Albums are offered only when no album was chosen.
        if (album_id == -2)
            menu.add(Menu.NONE, 1701, 1701, R.string.albums);
        if (canUpload())
            menu.add(Menu.NONE, 1702, 1702, R.string.upload);
        menu.add(Menu.NONE, 1703, 1703, R.string.title_video_cache);
        // Search parameters are offered only after a search.
        if (query != null)
            menu.add(Menu.NONE, 1704, 1704, R.string.label_search_parameters);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1701:
                onAlbums();
                return true;
            case 1702:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                // The picked video goes to VideoUploadActivity, whose result supplies name, desc
                // and is_private for the upload.
                startActivityForResult(intent, PICK);
                return true;
            case 1703:
                startActivity(new Intent(getActivity(), VideoCacheActivity.class));
                return true;
            case 1704:
                // The current params are passed in, so that screen starts from them.
                startActivityForResult(new Intent(getActivity(), SearchVideoParamsActivity.class).putExtras(params), PARAMS);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Cancelled results, missing data and a detached fragment are all ignored.
        if (resultCode != Activity.RESULT_OK || data == null || activity == null)
            return;
        if (requestCode == ALBUMS && select) {
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else if (requestCode == PICK && data.getData() != null) {
            Intent intent = new Intent(activity, VideoUploadActivity.class);
            intent.setData(data.getData());
            startActivityForResult(intent, UPLOAD);
        } else if (requestCode == PARAMS) {
            // The parameters are replaced whole, then the list reloads from offset 0 with them.
            params = data.getExtras();
            load(0);
        } else if (requestCode == UPLOAD) {
            // A negative owner means a community and is passed as its positive id; a positive
            // owner passes null.
            VideoUploader uploader = new VideoUploader(activity, (Uri) data.getParcelableExtra("uri"),
                    owner_id < 0 ? -owner_id : null, new VideoUploadCallback() {
                @Override
                public void uploadFinished(String video) {
                    // The reload goes through refreshOnUiThread, so it reaches load on the UI
                    // thread.
                    refreshOnUiThread();
                }
            });
            uploader.upload(data.getStringExtra("name"), data.getStringExtra("desc"), null, null, null,
                    data.getBooleanExtra("com.elvaza.kate.is_private", false));
            // The toast shows at once, while the list refreshes only when the upload finishes.
            displayToast(R.string.upload_started);
        }
    }
}
