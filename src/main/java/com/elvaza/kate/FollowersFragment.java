/*
 * Shows either the followers or the subscriptions of one user, loaded on a worker thread. The
 * callback branches on the result's type. An InterestingPages result has its users and groups
 * completed locally and is shown with InterestingPagesAdapter. Any other result is treated as a
 * User list: it is saved to the database and shown with UsersListAdapter. A tap turns the row tag
 * into an owner id, where the sign tells a person from a community.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.api.InterestingPages;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The followers of user_id, or with com.elvaza.kate.followers false the users and communities it
 * is subscribed to.
 */
public class FollowersFragment extends BaseFragment {
    private long uid;
    private boolean followers;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        uid = getArguments().getLong("com.elvaza.kate.user_id");
        // An absent flag reads as false, which selects subscriptions.
        followers = getArguments().getBoolean("com.elvaza.kate.followers");
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        list = view.findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Object tag = v.getTag();
                // A User tag gives uid directly. Any other tag must be a numeric string, for
                // example "-25" for a community.
                long owner_id = tag instanceof User ? ((User) tag).uid : Long.parseLong((String) tag);
                // The sign picks the target: 25 opens profile 25, and -25 opens group 25. An id of
                // 0 falls to the group branch.
                if (owner_id > 0)
                    Helper.ShowProfile(owner_id, getActivity());
                else
                    Helper.showGroup(-owner_id, getActivity());
            }
        });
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
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(final Object result) {
                        if (result instanceof InterestingPages) {
                            // Users and groups not yet known locally are fetched on this worker
                            // thread, so they are available before the adapter is created.
                            KApplication.getMissingUsers(((InterestingPages) result).users);
                            KApplication.getMissingGroups(((InterestingPages) result).groups);
                        } else
                            KApplication.db.createOrUpdateUsers((ArrayList<User>) result);
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result instanceof InterestingPages)
                                    list.setAdapter(new InterestingPagesAdapter((InterestingPages) result, activity));
                                else {
                                    UsersListAdapter adapter = new UsersListAdapter(activity);
                                    adapter.displayData((ArrayList<User>) result);
                                    list.setAdapter(adapter);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                };
                // Followers asks for up to 1000 entries from offset 0 with name, photo and online
                // fields. Subscriptions asks for up to 200 entries from offset 0.
                if (followers)
                    KApplication.session.getFollowers(uid, 0, 1000, "first_name,last_name,photo_100,online", "nom", callback, activity);
                else
                    KApplication.session.getSubscriptions(uid, 0, 200, 0, callback, activity);
            }
        }.start();
    }
}
