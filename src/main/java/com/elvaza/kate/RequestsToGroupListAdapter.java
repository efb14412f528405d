/*
 * Shows pending join requests for one community as user rows with accept and decline buttons.
 * displayData keeps a private copy of the users and hands it to the parent adapter. getView adds
 * the two buttons to freshly built rows and copies the row's User tag onto them. A tap runs
 * approve or remove on a worker thread; on success the user is dropped from the copy and the list
 * is redrawn on the UI thread.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Requests to join a community. Each row's tag is its User; its two buttons accept the request or
 * turn it down, and the row then leaves the list.
 */
public class RequestsToGroupListAdapter extends UsersListAdapter {
    private final long group_id;
    private final BaseActivity activity;
    /**
     * The list the parent adapter shows; answered requests are removed from it, so it must stay
     * the one handed to super.displayData.
     */
    private ArrayList<User> users = new ArrayList<>();

    public RequestsToGroupListAdapter(long group_id, BaseActivity activity) {
        super(activity);
        this.group_id = group_id;
        this.activity = activity;
    }

    @Override
    public void displayData(ArrayList<User> users_) {
        // The copy keeps the caller's list untouched by later removals; null gives an empty list.
        users = users_ != null ? new ArrayList<>(users_) : new ArrayList<User>();
        super.displayData(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Buttons go only into rows built now; a recycled row already has both, and adding them
        // again would duplicate them.
        if (convertView == null)
            for (int i = 0; i < 2; ++i) {
                Button button = new Button(activity);
                button.setText(i == 0 ? R.string.label_accept : R.string.label_decline);
                button.setFocusable(false);
                button.setId(i == 0 ? R.id.btn_done : R.id.btn_cancel);
                button.setOnClickListener(answerClick);
                ((ViewGroup) view).addView(button);
            }
        // Tags are set on every bind because a recycled row may now show another user.
        view.findViewById(R.id.btn_done).setTag(view.getTag());
        view.findViewById(R.id.btn_cancel).setTag(view.getTag());
        return view;
    }

    private final View.OnClickListener answerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final User user = (User) v.getTag();
            // The button id, not its text, tells accept from decline.
            final boolean accept = v.getId() == R.id.btn_done;
            activity.showProgressBar(true);
            new Thread() {
                @Override
                public void run() {
                    Callback callback = new Callback(activity) {
                        @Override
                        public void ready(Object result) {
                            activity.showProgressBar(false);
                            BaseActivity.displayToast(activity.getText(accept ? R.string.toast_request_accepted : R.string.toast_request_canceled), activity);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Removal relies on User equality with the tagged object and
                                    // runs on the UI thread, where the adapter's data is changed.
                                    users.remove(user);
                                    // Goes to the parent directly, so users is not copied again
                                    // and stays the shown list.
                                    RequestsToGroupListAdapter.super.displayData(users);
                                }
                            });
                        }

                        @Override
                        public void error(Throwable ex) {
                            super.error(ex);
                            // The progress bar is hidden on failure too, after the base handling;
                            // the row stays.
                            activity.showProgressBar(false);
                        }
                    };
                    if (accept)
                        KApplication.session.groupsApproveRequest(group_id, user.uid, callback, activity);
                    else
                        KApplication.session.groupsRemoveUser(group_id, user.uid, callback, activity);
                }
            }.start();
        }
    };
}
