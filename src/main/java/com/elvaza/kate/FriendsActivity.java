/*
 * Shows the friends list of one user, organised in tabs. onCreate resolves the user from the
 * user_id argument or the signed-in id and picks the start tab. onTabSelected paints what is
 * available at once, then reloads. All and Online use FriendsCursorAdapter over database cursors
 * that the load callback refreshes. The other tabs keep user ids in ids and use
 * FriendsListAdapter. Each load captures its tab, and the UI update is dropped if the tab has
 * changed. changeFriend adds or deletes a friend and then reloads.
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
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import su.ynd.kate81.R;

/**
 * A fragment despite its name: the friends of user_id under the tabs of FriendsTabsFragment. All
 * and Online come from the local friends table, the other tabs from the server. A long tap offers
 * the profile, a message and, on your own list, adding or removing the friend. The host's
 * current_tab extra picks the first tab.
 */
public class FriendsActivity extends BaseFragment implements TabListener {
    /**
     * These fields are requested for the All and Suggestions tabs, which return full users.
     */
    private static final String FIELDS = "first_name,last_name,photo_100,online";
    /**
     * These are the valid tab tags; a current_tab extra that is not among them is ignored.
     */
    private static final String[] TABS = {"All", "Online", "Mutual", "Requests", "RequestsOutgoing", "Suggestions"};
    private long uid;
    private boolean is_me;
    private String tab = "All";
    /**
     * These are user ids for the server-backed tabs; the list stays empty until a load finishes.
     */
    private ArrayList<Long> ids = new ArrayList<>();
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mid = KApplication.session.getMid();
        // user_id arrives as a string. Without arguments or that key, the signed-in id is used, so
        // mid must parse as a long.
        String user_id = getArguments() != null ? getArguments().getString("com.elvaza.kate.user_id") : null;
        uid = Long.parseLong(user_id != null ? user_id : mid);
        // The string forms are compared, so a mid of "123" matches a uid of 123.
        is_me = mid.equals(String.valueOf(uid));
        // The host activity must already be attached here. A missing extra is null, which is not
        // in TABS, so All stays.
        String current_tab = getActivity().getIntent().getStringExtra("current_tab");
        if (Arrays.asList(TABS).contains(current_tab))
            tab = current_tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        // The tabs child fragment is added only on first creation; a restore brings back the
        // existing one.
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction().add(R.id.tabs, new FriendsTabsFragment()).commit();
        list = view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every row carries the user id as a String tag.
                Helper.ShowProfile((String) v.getTag(), getActivity());
            }
        });
        list.setOnItemLongClickListener(longClick);
        onTabSelected(tab);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        FriendsTabsFragment tabs = (FriendsTabsFragment) getChildFragmentManager().findFragmentById(R.id.tabs);
        // The tab strip learns is_me and the current tab once its view exists.
        if (tabs != null && tabs.getView() != null) {
            tabs.setIsMe(is_me);
            tabs.selectTab(tab);
        }
    }

    @Override
    public void onDestroyView() {
        // Passing a null cursor to changeCursor closes the old one, so the database cursor is not
        // left open when the view goes.
        if (list != null && list.getAdapter() instanceof CursorAdapter)
            ((CursorAdapter) list.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onTabSelected(String tag) {
        tab = tag;
        // Resetting ids stops the list-backed tabs from briefly showing the previous tab's users.
        ids = new ArrayList<>();
        // The database tabs paint immediately from stored data, and the reload then refreshes
        // them.
        displayData();
        onRefreshButton();
    }

    private void displayData() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The previous cursor is closed before a new adapter replaces it.
        if (list.getAdapter() instanceof CursorAdapter)
            ((CursorAdapter) list.getAdapter()).changeCursor(null);
        // All reads every stored friend of uid, and Online reads only the rows the database marks
        // as online.
        if (tab.equals("All"))
            list.setAdapter(new FriendsCursorAdapter(activity, KApplication.db.fetchFriends(uid, "", true), new HashMap()));
        else if (tab.equals("Online"))
            list.setAdapter(new FriendsCursorAdapter(activity, KApplication.db.fetchOnlineFriends(uid), new HashMap()));
        else
            list.setAdapter(new FriendsListAdapter(ids, activity));
    }

    @Override
    protected void onRefreshButton() {
        final String t = tab;
        final Activity activity = getActivity();
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        // loaded stays empty for All and Online, because those tabs read the
                        // database instead of ids.
                        ArrayList<Long> loaded = new ArrayList<>();
                        if (t.equals("All"))
                            KApplication.db.createFriends((ArrayList<User>) result, uid);
                        else if (t.equals("Online"))
                            KApplication.db.updateUsersOnlineStatus((ArrayList<Long>) result, uid);
                        else if (t.equals("Suggestions")) {
                            // Suggestions return full users, which are stored and then reduced to
                            // ids so that they render like the other list tabs.
                            KApplication.db.createOrUpdateUsers((ArrayList<User>) result);
                            for (User u : (ArrayList<User>) result)
                                loaded.add(u.uid);
                        } else {
                            // Mutual and both request tabs return ids. Users not yet known locally
                            // are fetched on this thread so that the rows can show names.
                            loaded = (ArrayList<Long>) result;
                            KApplication.getMissingUsers(loaded);
                        }
                        showProgressBar(false);
                        final ArrayList<Long> l = loaded;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A result for a tab the user has left is ignored.
                                if (!t.equals(tab))
                                    return;
                                ids = l;
                                displayData();
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                };
                Session s = KApplication.session;
                // Mutual compares the signed-in user with uid. Requests and RequestsOutgoing share
                // getRequestsFriends, and the boolean chooses outgoing requests.
                if (t.equals("All"))
                    s.getFriends(uid, FIELDS, callback, activity);
                else if (t.equals("Online"))
                    s.getOnlineFriends(uid, callback, activity);
                else if (t.equals("Mutual"))
                    s.getMutual(Long.parseLong(s.getMid()), uid, callback, activity);
                else if (t.equals("Suggestions"))
                    s.getSuggestions(null, FIELDS, callback, activity);
                else
                    s.getRequestsFriends(0, t.equals("RequestsOutgoing"), callback, activity);
            }
        }.start();
    }

    private final AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // The tag is the user id string, and the same id is used for the profile, the message
            // and the friend change.
            final String user_id = (String) v.getTag();
            final ArrayList<MenuItemDetails> items = new ArrayList<>();
            items.add(new MenuItemDetails(R.string.label_open_profile, 1));
            items.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
            // Add appears on your own Requests and Suggestions tabs. Delete appears on every own
            // tab except Suggestions, so Requests shows both.
            if (is_me && (tab.equals("Requests") || tab.equals("Suggestions")))
                items.add(new MenuItemDetails(R.string.label_add_friend, 3));
            if (is_me && !tab.equals("Suggestions"))
                items.add(new MenuItemDetails(R.string.label_delete_friend, 4));
            new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes the built list, so the optional entries still map back to
                    // their codes. For example, on your own Suggestions tab the list is 1, 2, 3,
                    // and which 2 gives code 3.
                    int code = items.get(which).code;
                    if (code == 1)
                        Helper.ShowProfile(user_id, getActivity());
                    else if (code == 2)
                        ProfileFragment.showNewMessage(user_id, getActivity());
                    else
                        changeFriend(Long.parseLong(user_id), code == 3);
                }
            }).show();
            return true;
        }
    };

    /**
     * Adds the user (or accepts the request) or removes the friend, then reloads the tab.
     */
    private void changeFriend(final long user_id, final boolean add) {
        final Activity activity = getActivity();
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        // Only a delete removes the local friend row; an add leaves the table for
                        // the next load.
                        if (!add)
                            KApplication.db.deleteFriend(uid, user_id);
                        // A delete shows friend_deleted. An add whose result equals Long 1 shows
                        // friend_request_sent, and any other result shows added_to_friend_list.
                        int text = !add ? R.string.friend_deleted : Long.valueOf(1).equals(result) ? R.string.friend_request_sent : R.string.added_to_friend_list;
                        BaseActivity.displayToast(activity.getText(text), activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The reload keeps the progress bar on and hides it when it ends.
                                onRefreshButton();
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        // Without a reload on failure, the progress bar has to be hidden here.
                        showProgressBar(false);
                    }
                };
                if (add)
                    KApplication.session.addFriend(user_id, null, null, callback, activity);
                else
                    KApplication.session.deleteFriend(user_id, callback, activity);
            }
        }.start();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The birthdays entry appears only on your own list; 1101 serves as both its item id and
        // its order.
        if (is_me)
            menu.add(Menu.NONE, 1101, 1101, R.string.label_birthdays);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item is left to the base class.
        if (item.getItemId() != 1101)
            return super.onOptionsItemSelected(item);
        startActivity(new Intent(getActivity(), BirthdaysActivity.class));
        return true;
    }
}
