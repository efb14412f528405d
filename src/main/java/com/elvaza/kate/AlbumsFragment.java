/*
 * Shows the albums of owner_id in a list and edits them. onCreate reads the arguments and works
 * out can_edit. onCreateView builds the list, shows what the database already holds and starts a
 * refresh. refresh asks the server on a worker thread, replaces the owner's stored albums and
 * redraws on the UI thread. Creating and editing go to NewAlbumActivity under request code 2, and
 * picking photos goes to PhotosActivity under code 1. Delete and reorder also run on worker
 * threads and both end in refresh, so the list is always redrawn from the database rather than
 * patched in place.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The photo albums of a user or, with a negative owner id, of a community: shown from the database
 * and refreshed from the server. A tap opens the album; with select_mode it opens it to pick photos
 * and returns them, with select_for_move it returns the album's id (com.elvaza.kate.aid). Whoever
 * may edit the albums can create, edit, delete and reorder them.
 */
public class AlbumsFragment extends BaseFragment {
    private static final int MENU_CREATE = 1;
    private static final int ITEM_EDIT = 1;
    private static final int ITEM_DELETE = 2;
    private static final int ITEM_REORDER = 3;

    private long owner_id;
    private boolean select_mode;
    private boolean select_for_move;
    private boolean can_edit;
    private AlbumListAdapter adapter;
    /**
     * The rows behind the adapter's positions; displayAlbums replaces this and the adapter's data
     * together, so a click position always indexes the row that was tapped.
     */
    private ArrayList<AlbumData> albums = new ArrayList<>();
    /** The album to be placed before the next album tapped. */
    private AlbumData album_move;

    public static class AlbumData {
        public long id;
        public String title;
        public String size;
        public String photo;
        /** A pseudo album (all photos): no cover and no size. */
        public boolean is_simple;
    }

    /**
     * Titles over 50 characters are cut to 50 plus an ellipsis, e.g. a 60-character title becomes
     * 51 characters.
     */
    public static String shorten(String title) {
        return title.length() > 50 ? title.substring(0, 50) + "…" : title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        owner_id = getArguments().getLong("com.elvaza.kate.owner_id");
        select_mode = getArguments().getBoolean("com.elvaza.kate.select_mode");
        select_for_move = getArguments().getBoolean("com.elvaza.kate.select_for_move");
        // Editing is offered only when not picking, and only for the user's own albums or a
        // community's (negative owner id) where the database lists the user as admin or editor;
        // -owner_id turns the owner id -123 into group id 123.
        long my_id = Long.parseLong(KApplication.session.getMid());
        can_edit = !select_mode && !select_for_move
                && (owner_id == my_id || owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_id, -owner_id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new AlbumListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onAlbumClick(albums.get(position), position));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            AlbumData album = albums.get(position);
            // Rows with a non-positive id, such as the all-photos row (-1000), get no menu.
            if (!can_edit || album.id <= 0)
                return false;
            final ArrayList<MenuItemDetails> items = new ArrayList<>();
            items.add(new MenuItemDetails(R.string.label_edit, ITEM_EDIT));
            items.add(new MenuItemDetails(R.string.delete, ITEM_DELETE));
            items.add(new MenuItemDetails(R.string.reorder_photo, ITEM_REORDER));
            new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(items), (dialog, which) -> {
                // The tapped index is mapped back through items to its code, so codes stay right
                // whatever entries the list holds.
                switch (items.get(which).code) {
                    case ITEM_EDIT:
                        showNewAlbum(album.id);
                        break;
                    case ITEM_DELETE:
                        new AlertDialog.Builder(getActivity()).setMessage(R.string.label_confirm_delete)
                                .setPositiveButton(R.string.yes, (d, w) -> deleteAlbum(album.id))
                                .setNegativeButton(R.string.no, null).show();
                        break;
                    case ITEM_REORDER:
                        // Nothing is sent yet; this only arms album_move, and the next tap in
                        // onAlbumClick decides where the album goes.
                        album_move = album;
                        displayToast(R.string.reorder_toast);
                        break;
                }
            }).show();
            return true;
        });
        displayAlbums();
        refreshInThread();
        return list;
    }

    private void onAlbumClick(AlbumData album, int position) {
        // In move mode any tap ends the mode, but only a tap on another real album sends a
        // reorder. The tapped album is "before", and the row above it is "after" unless it is
        // missing, the pseudo album or the moving album. E.g. rows [all(-1000), A(5), B(7), C(9)],
        // moving C: tapping B at position 2 gives reorderAlbum(9, 7, 5), and tapping A at position
        // 1 gives reorderAlbum(9, 5, null).
        if (album_move != null) {
            if (album.id > 0 && album != album_move) {
                AlbumData previous = position > 0 ? albums.get(position - 1) : null;
                reorderAlbum(album_move.id, album.id, previous != null && previous.id > 0 && previous != album_move ? previous.id : null);
            }
            album_move = null;
            return;
        }
        if (select_for_move) {
            Intent data = new Intent();
            data.putExtra("com.elvaza.kate.aid", album.id);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else if (select_mode) {
            Intent intent = new Intent(getActivity(), PhotosActivity.class);
            intent.putExtra("com.elvaza.kate.uid", Long.toString(owner_id));
            intent.putExtra("com.elvaza.kate.aid", album.id);
            intent.putExtra("com.elvaza.kate.select_mode", true);
            // Request code 1 is matched in onActivityResult to pass the picked photos on to this
            // screen's caller.
            startActivityForResult(intent, 1);
        } else
            Helper.ShowAlbum(Long.toString(owner_id), album.id, getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // PhotosActivity's result data is forwarded unchanged and this screen closes, so the
            // picker's caller gets the photos directly.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        // Code 2 comes from NewAlbumActivity; a successful create or edit reloads the list from
        // the server.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK)
            refreshInThread();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (can_edit)
            menu.add(Menu.NONE, MENU_CREATE, Menu.NONE, R.string.label_create_album);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so the hosting activity can fall back to its own handling.
        if (item.getItemId() != MENU_CREATE)
            return false;
        // Album id 0 means a new album, which also sets edit_mode to false in showNewAlbum.
        showNewAlbum(0);
        return true;
    }

    private void showNewAlbum(long album_id) {
        Intent intent = new Intent(getActivity(), NewAlbumActivity.class);
        intent.putExtra("com.elvaza.kate.owner_id", owner_id);
        intent.putExtra("com.elvaza.kate.aid", album_id);
        intent.putExtra("com.elvaza.kate.edit_mode", album_id != 0);
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        // The progress bar is turned on on the calling thread; the callbacks of refresh turn it
        // off on success and on error.
        showProgressBar(true);
        new Thread(this::refresh).start();
    }

    /** On a worker thread. */
    private void refresh() {
        KApplication.session.getAlbums(owner_id, null, null, null, 1, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                // The owner's stored albums are deleted before the server list is inserted, so
                // albums removed on the server vanish locally too.
                KApplication.db.deleteUserAlbums(owner_id);
                KApplication.db.createAlbums((ArrayList<Album>) result);
                showProgressBar(false);
                Activity activity = getActivity();
                // The UI redraw is skipped when the fragment has been detached meanwhile; the
                // database is still updated.
                if (activity != null)
                    activity.runOnUiThread(AlbumsFragment.this::displayAlbums);
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        }, getActivity());
    }

    private void displayAlbums() {
        // adapter is set in onCreateView, so data shown before the view exists is skipped.
        if (adapter == null)
            return;
        ArrayList<AlbumData> list = new ArrayList<>();
        // The pseudo all-photos row and every row with a non-positive id are left out when picking
        // a move target, so only real album ids can be returned.
        if (!select_for_move) {
            AlbumData all = new AlbumData();
            all.id = -1000;
            all.title = getString(R.string.all_photos);
            all.is_simple = true;
            list.add(all);
        }
        // Columns are read by position: 0 id, 1 title, 2 cover, 3 photo count; the finally block
        // closes the cursor even if a read throws.
        Cursor c = KApplication.db.fetchAlbums(owner_id);
        try {
            while (c.moveToNext()) {
                AlbumData album = new AlbumData();
                album.id = c.getLong(0);
                album.title = shorten(c.getString(1));
                album.photo = c.getString(2);
                album.size = Integer.toString(c.getInt(3));
                if (!select_for_move || album.id > 0)
                    list.add(album);
            }
        } finally {
            c.close();
        }
        albums = list;
        adapter.displayNewData(list);
    }

    private void deleteAlbum(final long album_id) {
        showProgressBar(true);
        // A group id is passed only for a community owner (owner -42 gives 42), null for a user.
        // On success the local row is removed and refresh runs on this callback's thread to reload
        // the list.
        new Thread(() -> KApplication.session.deleteAlbum(owner_id < 0 ? -owner_id : null, album_id, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                KApplication.db.deleteAlbum(album_id);
                refresh();
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        }, getActivity())).start();
    }

    private void reorderAlbum(final long album_id, final Long before, final Long after) {
        showProgressBar(true);
        new Thread(() -> KApplication.session.reorderAlbums(owner_id, album_id, before, after, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                // No local change is made; refresh reloads the new order from the server.
                refresh();
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        }, getActivity())).start();
    }
}
