/*
 * Loads a single user with the domain and contacts fields on a worker thread and lists the
 * non-empty values as text rows. onCreateView reads the id and calls onRefreshButton. The callback
 * builds the rows off the UI thread and only sets the adapter on it.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The profile details of user_id that the profile page does not show: short address and phones.
 */
public class ExtraProfileFragment extends BaseFragment {
    private long uid;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The argument must be stored as a long; a missing key reads as 0.
        uid = getArguments().getLong("com.elvaza.kate.user_id");
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        list = view.findViewById(R.id.list);
        onRefreshButton();
        return view;
    }

    @Override
    protected void onRefreshButton() {
        showProgressBar(true);
        final Activity activity = getActivity();
        final ArrayList<Long> uids = new ArrayList<>();
        uids.add(uid);
        new Thread() {
            @Override
            public void run() {
                // A one-element id list is sent, so only the user at index 0 is read from the
                // result.
                KApplication.session.getProfiles(uids, null, "domain,contacts", "nom", new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        User u = ((ArrayList<User>) result).get(0);
                        final ArrayList<String> rows = new ArrayList<>();
                        add(rows, R.string.label_domain, u.domain);
                        add(rows, R.string.label_mobile_phone, u.mobile_phone);
                        add(rows, R.string.label_home_phone, u.home_phone);
                        // The progress bar is hidden before the rows are posted to the list.
                        showProgressBar(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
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
     * Null or empty values are skipped, so a user without phones gives fewer rows, possibly none.
     * A present value becomes the label text, a colon and a space, then the value.
     */
    private void add(ArrayList<String> rows, int label, String value) {
        if (!TextUtils.isEmpty(value))
            rows.add(KApplication.current.getString(label) + ": " + value);
    }
}
