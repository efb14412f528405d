/*
 * Loads the ban list through getBanned on a background thread, stores the users and communities in
 * the database and shows their names in a simple list. ids holds the id of each row in the same
 * order, with users first and then communities as negative ids. Tapping a row offers to open it or
 * to lift the ban; lifting it reloads the list.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import su.ynd.kate81.R;

/**
 * The people and communities hidden from my news. A tap opens one or shows it in the news again.
 * Communities are kept as negative ids.
 */
public class BannedActivity extends BaseActivity {
    private ListView list;
    /**
     * Parallel to the adapter's rows; it is replaced on the UI thread together with the adapter.
     */
    private final ArrayList<Long> ids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list);
        setHeaderTitle(R.string.banned_news);
        setupRefreshButton();
        list = findViewById(R.id.lv_black_list);
        // position indexes ids because both lists are built in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> showMenu(ids.get(position)));
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread(() -> KApplication.session.getBanned(true, "photo_100", callback, this)).start();
    }

    private final Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            // Built off the UI thread into new lists, then swapped in together so a tap never
            // reads a half-filled ids.
            final ArrayList<Long> new_ids = new ArrayList<>();
            final ArrayList<String> names = new ArrayList<>();
            try {
                JSONObject r = (JSONObject) result;
                ArrayList<User> users = User.parseUsers(r.optJSONArray("profiles"));
                ArrayList<Group> groups = Group.parseGroups(r.optJSONArray("groups"));
                KApplication.db.createOrUpdateUsers(users);
                for (User u : users) {
                    new_ids.add(u.uid);
                    names.add(u.first_name + " " + u.last_name);
                }
                for (Group g : groups) {
                    KApplication.db.createOrUpdateGroup(g, false);
                    new_ids.add(-g.gid);
                    names.add(g.name);
                }
            } catch (Throwable ex) {
                // Each entry adds to new_ids and names together, so after a parse failure the
                // entries read so far still line up and are shown.
                Helper.reportError(ex);
            }
            showProgressBar(false);
            runOnUiThread(() -> {
                // Replacing ids and the adapter in one UI-thread step keeps row positions
                // matching.
                ids.clear();
                ids.addAll(new_ids);
                list.setAdapter(new ArrayAdapter<>(BannedActivity.this, android.R.layout.simple_list_item_1, names));
            });
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    private void showMenu(final long id) {
        // The first item's label depends on the sign: a profile for a user, the community
        // otherwise.
        CharSequence[] items = {getText(id > 0 ? R.string.label_open_profile : R.string.group), getText(R.string.delete)};
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            // Item 0 opens the person or community; item 1 lifts the ban.
            if (which == 0) {
                if (id > 0)
                    Helper.ShowProfile(id, this);
                else
                    Helper.showGroup(-id, this);
                return;
            }
            showProgressBar(true);
            // A user goes in the first list and a community, made positive, in the second; the
            // other list is null. For example, id -42 sends (null, [42]).
            new Thread(() -> KApplication.session.deleteBan(id > 0 ? Collections.singletonList(id) : null,
                    id < 0 ? Collections.singletonList(-id) : null, new Callback(this) {
                        @Override
                        public void ready(Object result) {
                            // The progress bar stays on until the reloaded list arrives or the
                            // reload fails.
                            refreshInThread();
                        }

                        @Override
                        public void error(Throwable ex) {
                            super.error(ex);
                            showProgressBar(false);
                        }
                    }, this)).start();
        }).show();
    }
}
