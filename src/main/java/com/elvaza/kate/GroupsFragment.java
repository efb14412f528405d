/*
 * Shows the stored communities at once, then refreshes them from the server on a new thread. For a
 * reload the callback saves the result to the database and re-queries it. For a search it wraps
 * the found groups in a MatrixCursor instead. The new cursor is handed to the adapter on the UI
 * thread unless the fragment was destroyed in between. In selection mode a tap returns the chosen
 * id to the calling activity. The menu gains an invites entry only on the user's own list.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The communities of user_id from the local database, reloaded from the server. With
 * select_group a tap returns the community (group_id, with the repost ids passed in) to the
 * screen that asked; then only communities you manage are listed, unless select_group_all.
 */
public class GroupsFragment extends BaseFragment {
    private long uid;
    private boolean select_group, select_all;
    private ListView list;
    private GroupsAdapter adapter;
    private boolean destroyed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment must be created with arguments; getArguments() is read without a null
        // check.
        uid = args.getLong("com.elvaza.kate.user_id");
        select_group = args.getBoolean("com.elvaza.kate.select_group");
        select_all = args.getBoolean("select_group_all");
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        list = view.findViewById(R.id.list);
        list.setOnItemClickListener(itemClick);
        // Local rows first so the screen is not empty while the server answers; the manager-only
        // flag matches the one used after a reload.
        displayData(KApplication.db.fetchUserGroups(uid, null, null, false, select_group && !select_all, false, null));
        refreshInThread();
        return view;
    }

    private void displayData(Cursor cursor) {
        // The first cursor creates the adapter; later ones go through changeCursor, which also
        // closes the previous cursor.
        if (adapter == null)
            list.setAdapter(adapter = new GroupsAdapter(getActivity(), cursor, false));
        else
            adapter.changeCursor(cursor);
    }

    @Override
    public void onDestroy() {
        // The flag is read by the posted UI runnable to discard a late result; changeCursor(null)
        // closes the cursor now held.
        destroyed = true;
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    void refreshInThread() {
        request(null);
    }

    /**
     * Null q reloads the user's communities; otherwise the found ones replace the list.
     */
    private void request(final String q) {
        showProgressBar(true);
        // Captured once on the calling thread, so the worker and the callback use this activity
        // even if the fragment is detached later.
        final Activity activity = getActivity();
        // The session call is made on this new thread, keeping the request off the UI thread.
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        ArrayList<Group> groups = (ArrayList<Group>) result;
                        final Cursor cursor;
                        // A reload is stored and then re-read, so the manager-only filter applies.
                        // Search results skip the database and are shown as found.
                        if (q == null) {
                            KApplication.db.createUserGroups(groups, uid, true);
                            cursor = KApplication.db.fetchUserGroups(uid, null, null, false, select_group && !select_all, false, null);
                        } else
                            cursor = toCursor(groups);
                        // Progress is cleared before the cursor is posted, on the worker thread.
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cursor was opened on the worker thread, so it is closed here
                                // if no adapter will take ownership of it.
                                if (destroyed) {
                                    cursor.close();
                                    return;
                                }
                                displayData(cursor);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        // Progress is cleared on failure too, after the default error handling.
                        showProgressBar(false);
                    }
                };
                if (q == null)
                    KApplication.session.getUserGroups(uid, null, 0, 1000, null, callback, activity);
                else
                    KApplication.session.searchGroup(q, null, null, null, callback, activity);
            }
        }.start();
    }

    /**
     * Rows for GroupsAdapter from groups that are not stored.
     */
    static Cursor toCursor(ArrayList<Group> groups) {
        // The _id column carries gid, so a tapped row's id is the community id, just as for stored
        // rows; CursorAdapter requires that column.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "photo_medium", "type", "is_closed"});
        for (Group g : groups)
            cursor.addRow(new Object[]{g.gid, g.name, g.photo_medium, g.type, g.is_closed});
        return cursor;
    }

    void onGroupSearch() {
        final EditText text = new EditText(getActivity());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.label_menu_search).setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty query is ignored and no request is made.
                        if (text.getText().length() > 0)
                            request(text.getText().toString());
                    }
                }).setNegativeButton(R.string.label_cancel, null).show();
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity = getActivity();
            // Outside selection mode the tapped id, the community id, simply opens that community.
            if (!select_group) {
                Helper.showGroup(id, activity);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("group_id", id);
            // The repost ids are passed through unchanged from the arguments, and are 0 when
            // absent, so the caller knows which post the chosen community is for.
            intent.putExtra("repost_post_id", getArguments().getLong("repost_post_id"));
            intent.putExtra("repost_post_owner_id", getArguments().getLong("repost_post_owner_id"));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    };

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The invites item is added only for the signed-in user's own list and only outside
        // selection mode; 1201 serves as both item id and order.
        if (!select_group && String.valueOf(uid).equals(KApplication.session.getMid()))
            menu.add(Menu.NONE, 1201, 1201, R.string.title_groups_invites);
        // Returns true even when no item was added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1201)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(getActivity(), GroupsInvitesActivity.class));
        return true;
    }
}
