/*
 * Shows a user's friends from the local database, optionally with the signed-in user as an extra
 * first row. It reloads them from the server on a background thread when the stored data is stale
 * or belongs to another user. onCreate reads the arguments, and onCreateView draws the stored rows
 * at once and may start a reload. A finished reload saves the friends, stamps the time and redraws
 * the list on the UI thread. The static stamp and uid are shared by all instances, so a load by
 * one screen spares the next one a request.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.FriendsListsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import su.ynd.kate81.R;

/**
 * The friends of user_id from the local database, reloaded from the server when older than an
 * hour. With new_message a tap checks a friend (checked holds the id strings); with select_user a
 * tap returns the friend as com.elvaza.kate.member_id to the screen that asked for one. A long tap
 * puts the friend into friend lists.
 */
public class FriendsFragment extends BaseFragment {
    /**
     * Shared by every instance; compared with the current time in seconds in onCreateView.
     */
    private static int last_refreshed_date;
    private static long last_refreshed_uid;
    /**
     * Passed by reference to the adapter, so every toggle here is what bindView sees. Each key and
     * its value are the same id string.
     */
    public HashMap checked = new HashMap();
    private long uid;
    private boolean select_user, new_message, enable_me;
    private ListView list;
    private FriendsCursorAdapter adapter;

    /** Seconds since 1970 of the last load from the server; 0 makes the next screen reload. */
    public static void setLastRefreshedDate(int date) {
        last_refreshed_date = date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // user_id arrives as a decimal string and must parse as a long.
        uid = Long.parseLong(args.getString("com.elvaza.kate.user_id"));
        select_user = args.getBoolean("com.elvaza.kate.select_user");
        new_message = args.getBoolean("com.elvaza.kate.new_message");
        enable_me = args.getBoolean("com.elvaza.kate.enable_me");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        list = view.findViewById(R.id.list);
        list.setOnItemClickListener(itemClick);
        list.setOnItemLongClickListener(itemLongClick);
        displayData();
        // Reloads when the last load is more than 3600 seconds old or was for another uid. For
        // example, a last load at 1000 and a current time of 4700 gives 3700 > 3600, so it
        // reloads. While the stamp is still 0, the difference is the whole current time.
        if (System.currentTimeMillis() / 1000 - last_refreshed_date > 60 * 60 || last_refreshed_uid != uid)
            onRefreshButton();
        return view;
    }

    private void displayData() {
        // Returns when the fragment is detached, because the adapter needs the activity as its
        // context.
        if (getActivity() == null)
            return;
        Cursor cursor = KApplication.db.fetchFriends(uid, "", true);
        // The session's mid string is parsed to look the signed-in user up. A null result leaves
        // the list without the extra row.
        User me = enable_me ? KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid())) : null;
        if (me != null) {
            // The column names match the ones the adapter reads, so the self row binds like a
            // friend row. Its online value of 0 hides the bullet.
            MatrixCursor row = new MatrixCursor(new String[]{"_id", "first_name", "last_name", "photo_medium_rec", "online"});
            row.addRow(new Object[]{me.uid, me.first_name, me.last_name, me.photo_medium_rec, 0});
            // The self row comes first, ahead of the friends.
            cursor = new MergeCursor(new Cursor[]{row, cursor});
        }
        // The first call creates the adapter. Later calls swap the cursor with changeCursor, which
        // closes the previous one.
        if (adapter == null)
            list.setAdapter(adapter = new FriendsCursorAdapter(getActivity(), cursor, checked));
        else
            adapter.changeCursor(cursor);
    }

    @Override
    public void onDestroy() {
        // Swapping in null closes the cursor still held by the adapter.
        if (adapter != null)
            adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        showProgressBar(true);
        final Activity activity = getActivity();
        // The network call runs off the UI thread; the activity is captured before the thread
        // starts so the callback can post back to it.
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getFriends(uid, "first_name,last_name,photo_100,online", new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        // The friends are stored for uid before displayData runs, so the redraw
                        // reads the new rows.
                        KApplication.db.createFriends((ArrayList<User>) result, uid);
                        // Stamping the time and uid here means the next screen for the same user
                        // within the hour skips the reload.
                        last_refreshed_date = (int) (System.currentTimeMillis() / 1000);
                        last_refreshed_uid = uid;
                        showProgressBar(false);
                        // displayData changes the list and adapter, so it is posted to the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayData();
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

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tag set in bindView: the friend's id as a string.
            String user_id = (String) view.getTag();
            Activity activity = getActivity();
            if (new_message) {
                // Toggles the friend: a checked id is removed. An unchecked id is added only
                // outside MembersActivity, or when that activity's selected() returns true.
                if (checked.containsKey(user_id))
                    checked.remove(user_id);
                else if (!(activity instanceof MembersActivity) || ((MembersActivity) activity).selected())
                    checked.put(user_id, user_id);
                // Rebinds the visible rows so their backgrounds follow checked.
                adapter.notifyDataSetChanged();
            } else if (select_user && activity.getCallingActivity() != null) {
                // Runs only when the screen was started for a result; the id goes back as a long.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("com.elvaza.kate.member_id", Long.parseLong(user_id)));
                activity.finish();
            } else
                Helper.ShowProfile(user_id, activity);
        }
    };

    private final AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The row tag is parsed back into the friend's numeric id for the dialog.
            FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity) getActivity(), Long.parseLong((String) view.getTag()));
            return true;
        }
    };
}
