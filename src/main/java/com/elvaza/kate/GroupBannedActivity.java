/*
 * Loads a community's banned users on a background thread, keeping the ban records in items and
 * their users in the adapter. Both are rebuilt on every refresh. A tap opens a three-entry menu
 * for that row. Lifting a ban sends a delete request and, on success, reloads the whole list. The
 * two lists are replaced together on the UI thread, so a row position always points at the
 * matching record.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.GroupBanItem;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The users banned from community group_id. A tap offers the profile, the ban's settings in
 * GroupBanActivity, and lifting the ban.
 */
public class GroupBannedActivity extends BaseActivity {
    private long group_id;
    private ListView list;
    /**
     * Created with the activity; its rows come only from displayData.
     */
    private final UsersListAdapter adapter = new UsersListAdapter(this);
    /**
     * Runs in parallel with the adapter's users: entry n here is the ban of the user in row n.
     */
    private ArrayList<GroupBanItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.label_black_list);
        setupRefreshButton();
        // 0 when the extra is missing.
        group_id = getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        list = findViewById(R.id.lv_members_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClick);
        // Loads at once; the refresh button reloads the same way.
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getGroupBannedUsers(group_id, 0L, 200L, null, new Callback(GroupBannedActivity.this) {
                    @Override
                    public void ready(Object result) {
                        final ArrayList<GroupBanItem> banned = new ArrayList<>();
                        final ArrayList<User> users = new ArrayList<>();
                        // Records without a user are dropped from both lists at once, so positions
                        // still line up. For example, records A, B (with no user) and C give rows
                        // A and C at positions 0 and 1.
                        for (GroupBanItem item : (ArrayList<GroupBanItem>) result)
                            if (item.user != null) {
                                banned.add(item);
                                users.add(item.user);
                            }
                        // Users are saved to the local database before the rows are shown.
                        KApplication.db.createOrUpdateUsers(users);
                        showProgressBar(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both lists are replaced in one UI-thread step, so a tap never
                                // sees items out of step with the rows.
                                items = banned;
                                adapter.displayData(users);
                            }
                        });
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                }, GroupBannedActivity.this);
            }
        }.start();
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes items directly, because the two lists are parallel.
            final GroupBanItem item = items.get(position);
            final ArrayList<MenuItemDetails> menu = new ArrayList<>();
            // The action is picked by code rather than by position, so reordering the entries
            // keeps the handler correct.
            menu.add(new MenuItemDetails(R.string.label_open_profile, 1));
            menu.add(new MenuItemDetails(R.string.label_block_settings, 2));
            menu.add(new MenuItemDetails(R.string.label_unblock, 3));
            new AlertDialog.Builder(GroupBannedActivity.this).setTitle(item.user.first_name + " " + item.user.last_name)
                    .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int code = menu.get(which).code;
                            if (code == 1)
                                Helper.ShowProfile(item.user.uid, GroupBannedActivity.this);
                            else if (code == 2) {
                                Intent intent = new Intent(GroupBannedActivity.this, GroupBanActivity.class);
                                intent.putExtra("com.elvaza.kate.group_id", group_id);
                                intent.putExtra("com.elvaza.kate.user_id", item.user.uid);
                                // The ban's current settings are passed along with the group and
                                // user ids.
                                intent.putExtra("com.elvaza.kate.ban_info", item.banInfo);
                                startActivity(intent);
                            } else
                                unban(item.user.uid);
                        }
                    }).show();
        }
    };

    /**
     * Lifts the ban on user_id in group_id; the list is reloaded only on success.
     */
    private void unban(final long user_id) {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.deleteGroupBanUser(group_id, user_id, new Callback(GroupBannedActivity.this) {
                    @Override
                    public void ready(Object result) {
                        displayToast(getText(R.string.label_succes), GroupBannedActivity.this);
                        // refreshInThread shows the progress bar again and hides it when the
                        // reload ends, so it is not hidden here on success.
                        refreshInThread();
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        showProgressBar(false);
                    }
                }, GroupBannedActivity.this);
            }
        }.start();
    }
}
