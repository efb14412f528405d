/*
 * Shows a wall as a paged list. load fetches PAGE_SIZE posts at an offset on a background thread
 * and asks for missing authors and communities. display then merges the page into posts on the UI
 * thread. state keeps the scroll listener from starting a load while one runs or after the end.
 * base marks the offset where the list starts, which is 0 except after a date jump. showFilter
 * resets base and reloads; it is the common path after changes made through request, the post menu
 * or a returning activity. A short text log of recent loads is kept in steps for crash reports.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.api.WallResponse;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.RepostHelper;

import java.util.ArrayList;
import java.util.Calendar;

import su.ynd.kate81.R;

/**
 * The wall of a user or community (argument com.elvaza.kate.user_id): all posts, or the
 * suggested (show_suggested), postponed or archived ones, paged as the list scrolls, or from a
 * date. A post's menu likes, comments, shares, edits, pins, archives and deletes it.
 */
public class WallFragment extends BaseFragment {
    /**
     * A page shorter than this marks the end of the wall (state 3).
     */
    private static final int PAGE_SIZE = 20;
    /**
     * What the walls did lately, attached to crash reports from this class.
     */
    private static final StringBuilder steps = new StringBuilder();

    private long owner_id, account_id;
    private boolean is_suggest;
    private String filter = "all";
    private ListView list;
    private SearchWallAdapter adapter;
    /**
     * Replaced, not cleared, when a first page arrives, so the adapter receives a new list.
     */
    private ArrayList<WallMessage> posts = new ArrayList<>();
    /**
     * 0 more may be loaded, 1 loading, 3 no more.
     */
    private int state = 1;
    /**
     * The offset of the first post shown: 0, or where a date led.
     */
    private int base;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the signed-in user's id, so a session must already exist.
        account_id = Long.parseLong(KApplication.session.getMid());
        // Without the argument, the wall shown is the user's own.
        owner_id = getArguments().getLong("com.elvaza.kate.user_id", account_id);
        is_suggest = getArguments().getBoolean("com.elvaza.kate.is_suggest");
        if (getArguments().getBoolean("show_suggested"))
            filter = "suggests";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.posts_news_list, container, false);
        list = v.findViewById(R.id.lv_posts_news_list);
        adapter = new SearchWallAdapter(getActivity(), owner_id > 0 ? 1 : 2);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            NewsItemTag tag = (NewsItemTag) view.getTag();
            // A tap opens either the post or its menu, depending on the news setting; a long tap
            // always opens the menu.
            if (NewsFragment.clickOpensNews())
                Helper.showWallPost(Long.parseLong(tag.post_id), owner_id, tag.is_suggested, false, getActivity());
            else
                showPostMenu(tag);
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showPostMenu((NewsItemTag) view.getTag());
            return true;
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Loads the next page when the last visible row is within two of the end and state
                // is 0. With total 20, first 12 and visible 7, 19 ≥ 18 loads offset base + 20. An
                // empty list never triggers this.
                if (state == 0 && total > 0 && first + visible >= total - 2)
                    load(base + posts.size());
            }
        });
        // The first page loads as soon as the view exists, matching the initial state 1.
        load(0);
        return v;
    }

    @Override
    protected void onRefreshButton() {
        // Refresh re-runs the current filter from the top and drops any date offset.
        showFilter(filter);
    }

    /**
     * Keeps the log bounded. Once it passes 4000 characters, the oldest 2000 are dropped before
     * appending, so the first remaining line may be cut.
     */
    static void step(String s) {
        synchronized (steps) {
            if (steps.length() > 4000)
                steps.delete(0, 2000);
            steps.append(s).append('\n');
        }
    }

    /**
     * The recent steps when ex went through this class, else null.
     */
    public static String getSteps(Throwable ex) {
        // Walks ex and its causes. A frame counts when its class name starts with this class's
        // name, which includes its nested and anonymous classes.
        for (Throwable t = ex; t != null; t = t.getCause())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith(WallFragment.class.getName()))
                    synchronized (steps) {
                        return steps.toString();
                    }
        return null;
    }

    private void load(final int offset) {
        // state goes to 1 at once, so the scroll listener starts no second load while this one
        // runs.
        state = 1;
        showProgressBar(true);
        step("load " + owner_id + " " + filter + " " + offset);
        new Thread(() -> KApplication.session.getWallMessages(owner_id, offset, PAGE_SIZE, filter, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                ArrayList<WallMessage> items = ((WallResponse) result).items;
                step("loaded " + items.size());
                // Only a first page of the plain wall replaces the stored posts; other filters and
                // later pages leave the database alone.
                if (offset == 0 && filter.equals("all"))
                    KApplication.db.recreateWallPosts(owner_id, items, account_id);
                // Missing authors and communities are requested before the page is handed to
                // display.
                getUsers(items);
                getGroups(items);
                display(offset, items);
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                // On error state returns to 0, so further scrolling retries the same offset.
                state = 0;
                showProgressBar(false);
            }
        }, getActivity())).start();
    }

    /**
     * Called from worker threads and from the like callback. items null only redraws the current
     * posts; a page at offset base replaces the list, and any other page is appended.
     */
    private void display(final int offset, final ArrayList<WallMessage> items) {
        showProgressBar(false);
        Activity activity = getActivity();
        // A detached fragment has no activity, and the page is dropped.
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            // adapter is null after onDestroy, so a late result does nothing.
            if (adapter == null)
                return;
            if (items != null) {
                // Base 0 gives a fresh list at offset 0. After a date jump with base 40, offset 40
                // restarts the list and offset 60 appends to it.
                if (offset == base)
                    posts = new ArrayList<>();
                posts.addAll(items);
                // A short page, such as 7 of 20, sets state 3 and stops paging.
                state = items.size() < PAGE_SIZE ? 3 : 0;
            }
            adapter.displayNewData(posts);
            // A first page scrolls the list back to the top.
            if (items != null && offset == base && !posts.isEmpty())
                list.setSelection(0);
        });
    }

    private void showFilter(String filter) {
        // base is reset so the reload starts from the newest post.
        this.filter = filter;
        base = 0;
        load(0);
    }

    /**
     * Loads ids of the authors, reposted authors and signers missing from the database; true if
     * any were requested.
     */
    public static boolean getUsers(ArrayList wall_messages) {
        // Positive ids go here and negative ones to getGroups. from_id 12, copy_owner_id -34 and
        // signer_id 0 add only 12 here, and 34 in getGroups.
        ArrayList<Long> ids = new ArrayList<>();
        for (WallMessage m : (ArrayList<WallMessage>) wall_messages)
            for (long id : new long[]{m.from_id, m.copy_owner_id, m.signer_id})
                if (id > 0)
                    ids.add(id);
        return KApplication.getMissingUsers(ids);
    }

    /**
     * Negative author and repost owner ids are negated into community ids; signer_id is not
     * checked here.
     */
    public static boolean getGroups(ArrayList wall_messages) {
        ArrayList<Long> ids = new ArrayList<>();
        for (WallMessage m : (ArrayList<WallMessage>) wall_messages)
            for (long id : new long[]{m.from_id, m.copy_owner_id})
                if (id < 0)
                    ids.add(-id);
        return KApplication.getMissingGroups(ids);
    }

    /**
     * True for my own posts and those of a community I edit.
     */
    public static boolean canEdit(String post_owner_id) {
        // The id is parsed and printed again before comparing, so "05" matches a session id of
        // "5".
        long id = Long.parseLong(post_owner_id);
        return String.valueOf(id).equals(KApplication.session.getMid()) || (id < 0 && Helper.isAdminOrEditorInGroup(-id));
    }

    /**
     * Opens the post in WallPostActivity for editing, for result 0 in fragment if given, else in
     * activity.
     */
    public static void editPost(String post_id, String owner_id, String text, Long publish_date, boolean friends_only, boolean from_group,
                                boolean signed, String copyright_link, Activity activity, Fragment fragment) {
        Intent intent = new Intent(activity, WallPostActivity.class);
        intent.putExtra("post_id", Long.parseLong(post_id));
        intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(owner_id));
        intent.putExtra("text", text);
        if (publish_date != null)
            intent.putExtra("publish_date", (long) publish_date);
        intent.putExtra("friends_only", friends_only);
        intent.putExtra("from_group", from_group);
        intent.putExtra("signed", signed);
        // Starting from the fragment routes the result to the fragment's onActivityResult, where
        // an OK result reloads the wall.
        if (fragment != null)
            fragment.startActivityForResult(intent, 0);
        else
            activity.startActivityForResult(intent, 0);
    }

    private boolean isAdmin() {
        // True for the user's own wall, or for a community wall (negative owner) the user
        // administers or edits.
        return owner_id == account_id || (owner_id < 0 && Helper.isAdminOrEditorInGroup(-owner_id));
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Ids 3001 to 3008 are matched in onOptionsItemSelected; each order value equals its id,
        // so entries appear in that order.
        menu.add(0, 3001, 3001, R.string.wall_post);
        menu.add(0, 3002, 3002, R.string.label_search_wall);
        menu.add(0, 3003, 3003, R.string.menu_all_posts);
        // Suggested posts are offered when the community takes them or when the user can manage
        // the wall.
        if (is_suggest || isAdmin())
            menu.add(0, 3004, 3004, R.string.menu_suggested_posts);
        if (isAdmin())
            menu.add(0, 3005, 3005, R.string.label_postponed_post);
        if (owner_id == account_id)
            menu.add(0, 3006, 3006, R.string.archived_posts);
        menu.add(0, 3007, 3007, R.string.go_to_date);
        if (isAdmin())
            menu.add(0, 3008, 3008, R.string.delete_last_posts);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 3001: {
                Intent intent = new Intent(getActivity(), WallPostActivity.class);
                intent.putExtra("com.elvaza.kate.owner_id", owner_id);
                startActivityForResult(intent, 1);
                return true;
            }
            case 3002: {
                Intent intent = new Intent(getActivity(), SearchWallActivity.class);
                intent.putExtra("com.elvaza.kate.owner_id", owner_id);
                // The extra is overwritten for each pinned post, so the last pinned one in the
                // list is passed.
                for (WallMessage m : posts)
                    if (m.is_pinned)
                        intent.putExtra("pinned_post_id", m.id);
                startActivityForResult(intent, 1);
                return true;
            }
            case 3003:
                showFilter("all");
                return true;
            case 3004:
                showFilter("suggests");
                return true;
            case 3005:
                showFilter("postponed");
                return true;
            case 3006:
                showFilter("archived");
                return true;
            case 3007:
                goToDate();
                return true;
            case 3008:
                confirmDeleteLastPosts();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        // Request 11 carries a post to share and opens the repost dialog. Any other OK result,
        // such as from the editor (0) or a new post (1), reloads the wall.
        if (requestCode == 11)
            new RepostHelper((BaseActivity) getActivity(), repostCallback).createRepostDialog(data.getLongExtra("repost_post_id", 0),
                    data.getLongExtra("repost_post_owner_id", 0), data.getLongExtra("group_id", 0), false);
        else
            showFilter(filter);
    }

    /**
     * Shows the posts from the chosen day back.
     */
    private void goToDate() {
        // The picker opens on today's date.
        Calendar c = Calendar.getInstance();
        new DatePickerDialog(getActivity(), (view, year, month, day) -> {
            Calendar date = Calendar.getInstance();
            // The end of the chosen day, 23:59:59 local time, is turned into Unix seconds so the
            // whole day counts.
            date.set(year, month, day, 23, 59, 59);
            final int by = (int) (date.getTimeInMillis() / 1000);
            showProgressBar(true);
            new Thread(() -> KApplication.session.getWallOffsetByDate(owner_id, 0, by, new Callback(getActivity()) {
                @Override
                public void ready(Object result) {
                    filter = "all";
                    // The returned offset becomes base and the filter returns to all, so the list
                    // starts at that post and pages on from it. A null result starts from the top.
                    base = result != null ? (Integer) result : 0;
                    step("date " + by + " offset " + base);
                    load(base);
                }

                @Override
                public void error(Throwable ex) {
                    super.error(ex);
                    showProgressBar(false);
                }
            }, getActivity())).start();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void confirmDeleteLastPosts() {
        final EditText count = new EditText(getActivity());
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_last_posts).setView(count)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    final String n = count.getText().toString();
                    // Empty input does nothing; the count is sent together with the current
                    // filter.
                    if (n.length() > 0)
                        request(cb -> KApplication.session.deleteLastWallPosts(owner_id, Integer.parseInt(n), filter, cb, getActivity()));
                })
                .setNegativeButton(R.string.label_cancel, null).show();
    }

    /**
     * One server call that reports to the callback handed in by request.
     */
    private interface Request {
        void run(Callback callback);
    }

    /**
     * Runs a change off the UI thread and reloads the wall after it.
     */
    private void request(final Request request) {
        // On success the current filter reloads from the top, and its page hides the bar; on error
        // only the bar is hidden.
        showProgressBar(true);
        final Callback callback = new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                showFilter(filter);
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        };
        new Thread(() -> request.run(callback)).start();
    }

    private void showPostMenu(final NewsItemTag tag) {
        // Rows without a tag get no menu.
        if (tag == null)
            return;
        final String post_id = tag.post_id;
        final long pid = Long.parseLong(post_id);
        final String oid = tag.wall_owner_id;
        // Being the author allows archive and delete and hides the report entry.
        boolean mine = tag.post_owner_id == account_id;
        boolean pinned = false;
        // The pinned state is read from the loaded posts by id.
        for (WallMessage m : posts)
            if (m.id == pid && m.is_pinned)
                pinned = true;
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(R.string.label_menu_comments, 1));
        items.add(new MenuItemDetails(tag.i_like ? R.string.i_dont_like : R.string.i_like, 3));
        items.add(new MenuItemDetails(R.string.who_likes, 8));
        items.add(new MenuItemDetails(R.string.label_share, 15));
        items.add(new MenuItemDetails(R.string.who_share_this, 18));
        items.add(new MenuItemDetails(R.string.label_copy, 6));
        if (canEdit(String.valueOf(tag.post_owner_id)))
            items.add(new MenuItemDetails(R.string.label_edit, 11));
        // Pin and unpin are not offered in the archived view.
        if (isAdmin() && !filter.equals("archived"))
            items.add(new MenuItemDetails(pinned ? R.string.label_unpin_post : R.string.label_pin_post, pinned ? 26 : 25));
        // Archive and restore apply only to the user's own posts on their own wall. The label
        // follows the filter, and code 27 handles both cases.
        if (owner_id == account_id && mine)
            items.add(new MenuItemDetails(filter.equals("archived") ? R.string.restore_from_archive : R.string.archive, 27));
        if (isAdmin() || mine)
            items.add(new MenuItemDetails(R.string.delete, 7));
        if (!mine)
            items.add(new MenuItemDetails(R.string.label_complain_report, 23));
        final Activity activity = getActivity();
        AlertDialog dialog = new AlertDialog.Builder(activity).setItems(MenuItemDetails.toArray(items), (d, which) -> {
            switch (items.get(which).code) {
                case 1:
                    Helper.ShowComments(1, pid, owner_id, activity, tag.comment_can_post);
                    break;
                case 3:
                    NewsFragment.setLikeInternal(!tag.i_like, owner_id, pid, new Callback(activity) {
                        @Override
                        public void ready(Object result) {
                            // The server returns the new like count as a Long. The local post is
                            // updated, and display(0, null) redraws it without loading.
                            for (WallMessage m : posts)
                                if (m.id == pid) {
                                    m.user_like = !tag.i_like;
                                    m.like_count = ((Long) result).intValue();
                                }
                            display(0, null);
                        }
                    }, activity, false);
                    break;
                case 8:
                    NewsFragment.showLikes(post_id, oid, activity);
                    break;
                case 15:
                    Helper.showShareDialog((BaseActivity) activity, post_id, oid, owner_id != account_id, true, repostCallback, this, false);
                    break;
                case 18:
                    NewsFragment.showLikes(post_id, oid, true, activity);
                    break;
                case 6:
                    Helper.createCopyContextMenu(tag.text, oid, post_id, activity);
                    break;
                case 11:
                    // Edits always pass friends_only false; from_group is set on community walls,
                    // and signed when the post has a signer.
                    editPost(post_id, oid, tag.text, tag.publish_date, false, owner_id < 0, tag.signer_id > 0, tag.copyright_link, activity, this);
                    break;
                case 25:
                case 26:
                    // 25 pins and 26 unpins; the choice is fixed before the thread starts.
                    final boolean pin = items.get(which).code == 25;
                    request(cb -> {
                        if (pin)
                            KApplication.session.pinPost(owner_id, pid, cb, activity);
                        else
                            KApplication.session.unpinPost(owner_id, pid, cb, activity);
                    });
                    break;
                case 27:
                    // The filter is read at click time to choose between restore and archive.
                    final boolean reveal = filter.equals("archived");
                    request(cb -> {
                        if (reveal)
                            KApplication.session.revealWallPost(pid, cb, activity);
                        else
                            KApplication.session.archiveWallPost(pid, cb, activity);
                    });
                    break;
                case 7:
                    // The wrapping callback deletes the stored copy of the post before passing
                    // success on; errors pass straight through.
                    request(cb -> KApplication.session.removeWallPost(owner_id, pid, new Callback(activity) {
                        @Override
                        public void ready(Object result) {
                            KApplication.db.deleteWallPost(pid, owner_id);
                            cb.ready(result);
                        }

                        @Override
                        public void error(Throwable ex) {
                            cb.error(ex);
                        }
                    }, activity));
                    break;
                case 23:
                    new ReportHelper(activity, tag.text, tag.copy_text).showReportPostDialog(pid, owner_id, false);
                    break;
            }
        }).create();
        // A tap outside closes the menu.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void onSuccess() {
            // A repost changes this list only when it lands on the user's own wall, so only that
            // case reloads.
            if (owner_id == account_id)
                showFilter(filter);
        }
    };

    @Override
    public void onDestroy() {
        // Detaching and dropping the adapter makes late results stop, because display checks
        // adapter for null before touching the list.
        if (list != null)
            list.setAdapter(null);
        if (adapter != null)
            adapter.destroy();
        adapter = null;
        super.onDestroy();
    }
}
