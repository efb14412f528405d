/*
 * Fetches the friend lists on a background thread each time the view is created and hands them to
 * the adapter on the UI thread. Tapping a list starts a second fetch, for the friends in that
 * list. Those friends are saved to the local database and shown in a dialog whose entries open
 * profiles. Each request shows the progress bar and hides it again in both the ready and error
 * paths.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The signed-in user's friend lists; a tap shows the friends in that list.
 */
public class FriendsListsFragment extends BaseFragment {
    private FriendsListsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ListView list = view.findViewById(R.id.list);
        // Starts with no data; the first load fills it.
        list.setAdapter(adapter = new FriendsListsAdapter(null, getActivity()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's item id serves as the list id and is narrowed to int for the
                // request.
                showMembers((int) id);
            }
        });
        // Every view creation loads again; nothing is cached between screens.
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
                KApplication.session.getLists(new Callback(activity) {
                    @Override
                    public void ready(final Object result) {
                        // The progress bar is hidden before the data is posted, in the callback
                        // itself.
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter change is posted to the UI thread because it alters
                                // what the list shows.
                                adapter.setData((ArrayList) result);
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

    /**
     * Fetches the members of list lid and shows them in a dialog; an error only hides the progress
     * bar.
     */
    private void showMembers(final int lid) {
        showProgressBar(true);
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getFriendsByLid(null, "first_name,last_name,photo_100,online", lid, new Callback(activity) {
                    @Override
                    public void ready(final Object result) {
                        showProgressBar(false);
                        // The users are saved before the dialog opens, so they are already in the
                        // local database when a profile is opened from it.
                        KApplication.db.createOrUpdateUsers((ArrayList<User>) result);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A new adapter for each tap, built on the UI thread together with
                                // the dialog.
                                final UsersListAdapter users = new UsersListAdapter(activity);
                                users.displayData((ArrayList<User>) result);
                                new AlertDialog.Builder(activity).setAdapter(users, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the tapped entry's position, mapped back to its
                                        // user through the same adapter.
                                        Helper.ShowProfile(((User) users.getItem(which)).uid, activity);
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
}
