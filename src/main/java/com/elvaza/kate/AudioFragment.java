/*
 * Shows a paged list of tracks from one of four sources: a search, the popular tracks,
 * recommendations, or an owner's tracks, optionally narrowed to one playlist. The options menu
 * switches between these sources. onCreateView reads the arguments and the host intent, then
 * load(0) fetches the first page on a background thread. The scroll listener asks for the next
 * page, at offset audios.size(), as the last rows come into view. show() and a new set of search
 * parameters increment generation, so pages still in flight for the previous source are dropped
 * when they arrive.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.AudioAlbum;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The tracks of owner_id or of one of its playlists, the recommendations (for target_audio when
 * given), the popular tracks or a search. With select_audio a track can be returned to the
 * caller ("audios"). Pages of COUNT load as the list scrolls.
 */
public class AudioFragment extends BaseFragment {
    /**
     * Page size; a page shorter than this marks the list as complete. For example, a request for
     * 100 that returns 37 sets all_loaded.
     */
    private static final int COUNT = 100;
    /**
     * A non-null query outranks mode both in load and in getSource, so a search stays a search
     * whatever mode holds.
     */
    private static final int LIST = 0, POPULAR = 1, RECOMMENDED = 2;
    /**
     * Request code for SearchAudioParamsActivity, matched in onActivityResult.
     */
    private static final int PARAMS = 1;
    /**
     * playlist_id -1 means no playlist; requests and the context menu get null in that case.
     */
    private long owner_id, playlist_id, my_id;
    private boolean select;
    private String target_audio, access_key, query, playlist_title;
    private int mode = LIST;
    private int performer_only;
    /**
     * loading keeps the scroll listener from starting a second page while one is in flight;
     * all_loaded stops paging after a short page.
     */
    private boolean loading, all_loaded;
    /**
     * Each load captures this value, and its result is applied only if the value is still the same
     * when the page arrives.
     */
    private int generation;
    /**
     * The adapter holds this same list object, so changes here appear after displayNewData or
     * notifyDataSetChanged.
     */
    private final ArrayList<Audio> audios = new ArrayList<>();
    private AudioListAdapter adapter;
    private AudioClickHelper helper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        owner_id = args.getLong("com.elvaza.kate.owner_id");
        playlist_id = args.getLong("playlist_id", -1);
        select = args.getBoolean("com.elvaza.kate.select_audio");
        target_audio = args.getString("target_audio");
        access_key = args.getString("access_key");
        // Compared with owner_id to choose the source, the menu items and is_my in the context
        // menu.
        my_id = Long.parseLong(KApplication.session.getMid());
        // searchSongArtist opens the host with the artist to look for
        query = getActivity().getIntent().getStringExtra("search_query");
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ListView list = view.findViewById(R.id.list);
        adapter = new AudioListAdapter(getActivity(), getSource());
        // The saved states are read once, when the view is created.
        adapter.downloadStates = KApplication.db.getDownloadStates();
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClick);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Fires when the last visible row is within two of the end. For example, with
                // total 100, first 90 and visible 8, 98 >= 98 calls load(100). total > 0 skips the
                // empty list, which the first load in onCreateView fills.
                if (total > 0 && first + visible >= total - 2 && !loading && !all_loaded)
                    load(audios.size());
            }
        });
        // AudioClickHelper runs this after an action that changes the list, and the list reloads
        // from the first page.
        helper = new AudioClickHelper(getActivity(), new Runnable() {
            @Override
            public void run() {
                onRefreshButton();
            }
        });
        onRefreshButton();
        return view;
    }

    @Override
    public void onDestroy() {
        // helper is set only in onCreateView, so it is null if no view was ever created.
        if (helper != null)
            helper.destroy();
        super.onDestroy();
    }

    /** The source of PlaybackService's stats for what the list shows. */
    private int getSource() {
        // Checks run in order: a search gives 7; another mode or a target track gives 13;
        // otherwise the owner decides. My own list gives 5, a negative (community) owner gives 6
        // and any other user gives 4, so owner_id -5 in LIST mode gives 6.
        if (query != null)
            return 7;
        if (mode != LIST || target_audio != null)
            return 13;
        return owner_id == my_id ? 5 : owner_id < 0 ? 6 : 4;
    }

    @Override
    protected void onRefreshButton() {
        // Loads from offset 0; when that page arrives it replaces the list instead of appending to
        // it.
        load(0);
    }

    /**
     * Marks loading, captures generation and sends the request for the current source from a new
     * thread. The callback saves the page to the database, then on the UI thread either replaces
     * the list (offset 0) or appends to it.
     */
    private void load(final int offset) {
        loading = true;
        final int gen = generation;
        showProgressBar(true);
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        final ArrayList<Audio> page = (ArrayList<Audio>) result;
                        // PlaybackService restores its last track from the database
                        KApplication.db.createOrUpdateAudios(page);
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This is a page for an earlier source. The newer load has set
                                // loading itself and clears it when its own page arrives.
                                if (gen != generation)
                                    return;
                                if (offset == 0)
                                    audios.clear();
                                audios.addAll(page);
                                // Any page shorter than COUNT ends paging, including an empty page
                                // at a later offset.
                                all_loaded = page.size() < COUNT;
                                loading = false;
                                adapter.displayNewData(audios);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        // Clearing loading lets the next scroll retry the same offset.
                        loading = false;
                        showProgressBar(false);
                    }
                };
                Session session = KApplication.session;
                // Same priority as getSource: a search first, then POPULAR, then RECOMMENDED or a
                // given target_audio, else the owner's tracks. For example, target_audio set in
                // LIST mode requests recommendations for that track.
                if (query != null)
                    session.searchAudio(query, null, null, offset, (long) COUNT, null, performer_only, callback, activity);
                else if (mode == POPULAR)
                    session.getAudioPopular(null, offset, COUNT, callback, activity);
                else if (mode == RECOMMENDED || target_audio != null)
                    session.getAudioRecommendations(target_audio, offset, COUNT, callback, activity);
                else
                    session.getAudio(owner_id, null, playlist_id != -1 ? playlist_id : null, null, offset, COUNT, null, callback, activity);
            }
        }.start();
    }

    /** Shows what was chosen from the start. */
    private void show(int mode, String query, long playlist_id) {
        // The new source takes effect at once. The adapter's source is updated, generation moves
        // on, the old rows are emptied from the screen and the first page is requested.
        this.mode = mode;
        this.query = query;
        this.playlist_id = playlist_id;
        adapter.source = getSource();
        generation++;
        // Reset so the new source can page again even if the previous one ran out.
        all_loaded = false;
        audios.clear();
        adapter.displayNewData(audios);
        load(0);
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes audios directly, because the adapter shows this same list.
            Audio audio = audios.get(position);
            boolean is_my = audio.owner_id == my_id;
            helper.CreateContextMenu(audio, is_my, audios, select, playlist_id != -1 ? playlist_id : null, false, true, getSource(), 0,
                    null, null, null, true, true, is_my, is_my);
        }
    };

    /**
     * Asks for text and starts a search in LIST mode with no playlist; an empty entry changes
     * nothing.
     */
    void onAudioSearch() {
        final EditText text = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.label_menu_search).setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (text.getText().length() > 0)
                            show(LIST, text.getText().toString(), -1);
                    }
                }).setNegativeButton(R.string.label_cancel, null).show();
    }

    /** The playlists (the community's for a community); a tap shows one. */
    void onAlbums() {
        showProgressBar(true);
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                // A community owner (negative id) is sent as its positive group id; a user sends
                // null. One request fetches at most 100 playlists from offset 0.
                KApplication.session.getAudioAlbums(owner_id < 0 ? -owner_id : null, 0, 100, new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        final ArrayList albums = (ArrayList) result;
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AudioAlbumsAdapter albumsAdapter = new AudioAlbumsAdapter(activity);
                                albumsAdapter.displayData(albums);
                                new AlertDialog.Builder(activity).setTitle(R.string.albums)
                                        .setAdapter(albumsAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AudioAlbum album = (AudioAlbum) albumsAdapter.getItem(which);
                                                // A non-zero album owner replaces owner_id, so the
                                                // tracks are requested from the playlist's owner; 0
                                                // keeps the current owner.
                                                if (album.owner_id != 0)
                                                    owner_id = album.owner_id;
                                                // Kept for the rename item, which passes it to
                                                // AudioAlbumActivity.
                                                playlist_title = album.title;
                                                show(LIST, null, album.album_id);
                                            }
                                        }).show();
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

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // && binds before ||, so a negative owner counts as mine only when the database lists me
        // as admin or editor of that community.
        boolean mine = owner_id == my_id || owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_id, -owner_id);
        // Returns to the owner's plain list, so it is offered only when the list shows something
        // else.
        if (mode != LIST || query != null || playlist_id != -1)
            menu.add(Menu.NONE, 1501, 1501, R.string.title_audio_info);
        menu.add(Menu.NONE, 1502, 1502, R.string.popular);
        menu.add(Menu.NONE, 1503, 1503, R.string.recommendations);
        if (query != null)
            menu.add(Menu.NONE, 1508, 1508, R.string.label_search_parameters);
        if (mine)
            menu.add(Menu.NONE, 1504, 1504, R.string.label_create_album);
        // Following is offered only for someone else's playlist; renaming and deleting only for my
        // own.
        if (playlist_id != -1 && !mine)
            menu.add(Menu.NONE, 1505, 1505, R.string.follow_playlist);
        if (playlist_id != -1 && mine) {
            menu.add(Menu.NONE, 1506, 1506, R.string.rename);
            menu.add(Menu.NONE, 1507, 1507, R.string.delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();
        // 0 for a user's list, else the positive community id; both AudioAlbumActivity and
        // deleteAudioAlbum get this value.
        final long gid = owner_id < 0 ? -owner_id : 0;
        switch (item.getItemId()) {
            case 1501:
                show(LIST, null, -1);
                return true;
            case 1502:
                show(POPULAR, null, -1);
                return true;
            case 1503:
                show(RECOMMENDED, null, -1);
                return true;
            case 1508:
                // Passes the current performer_only; the chosen value comes back in
                // onActivityResult.
                startActivityForResult(new Intent(activity, SearchAudioParamsActivity.class).putExtra("com.elvaza.kate.performer_only", performer_only), PARAMS);
                return true;
            case 1504:
            case 1506:
                Intent intent = new Intent(activity, AudioAlbumActivity.class);
                intent.putExtra("com.elvaza.kate.owner_id", gid);
                // Renaming adds the album id, title and edit flag; creating (1504) opens the same
                // activity without them.
                if (item.getItemId() == 1506) {
                    intent.putExtra("com.elvaza.kate.album_id", playlist_id);
                    intent.putExtra("com.elvaza.kate.album_title", playlist_title);
                    intent.putExtra("com.elvaza.kate.is_edit", true);
                }
                startActivity(intent);
                return true;
            case 1505:
            case 1507:
                final boolean follow = item.getItemId() == 1505;
                new Thread() {
                    @Override
                    public void run() {
                        Callback callback = new Callback(activity) {
                            @Override
                            public void ready(Object result) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayToast(R.string.done);
                                        // After a deletion the playlist is gone, so the owner's
                                        // plain list is shown; following keeps the current list.
                                        if (!follow)
                                            show(LIST, null, -1);
                                    }
                                });
                            }
                        };
                        // Following uses the owner and access_key from the arguments; deleting
                        // uses gid.
                        if (follow)
                            KApplication.session.audioFollowPlaylist(owner_id, playlist_id, access_key, callback, activity);
                        else
                            KApplication.session.deleteAudioAlbum(gid, playlist_id, callback, activity);
                    }
                }.start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, or a result without data, leaves the search as it is.
        if (requestCode == PARAMS && resultCode == Activity.RESULT_OK && data != null) {
            performer_only = data.getIntExtra("com.elvaza.kate.performer_only", 0);
            // Old pages are dropped, but the current rows stay until the new first page replaces
            // them; all_loaded is set again from that page.
            generation++;
            load(0);
        }
    }
}
