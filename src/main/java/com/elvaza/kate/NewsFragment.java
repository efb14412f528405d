/*
 * Shows a cached news feed for the signed-in account and keeps it up to date. Each load runs a
 * session call on a background thread. Its callback writes the result to the database, and the UI
 * thread then re-reads it into a cursor that backs the list adapter. A small integer state machine
 * coordinates first load, pull-to-refresh and paging at the end of the list: scrolling near the
 * end loads the next page only when state is 3. Filter, scroll position and paging token are kept
 * in shared preferences. Long-press and tap menus map item codes to actions such as comments,
 * likes, hiding, reporting and opening profiles.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.NewsItem;
import com.elvaza.kate.api.NewsList;
import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.RepostHelper;


import java.util.ArrayList;

import su.ynd.kate81.R;

public class NewsFragment extends BaseFragment {

    /**
     * Id of the signed-in account. It keys the stored news rows and the saved scroll position, and
     * stays 0 if there was no session at creation.
     */
    long account_id;
    /**
     * Load state: -1 before onCreate, 0 after it, 1 while a refresh runs, 2 while a page is
     * loading, 3 when idle, 4 after a failed page load. Paging starts only from 3.
     */
    int state=-1;
    boolean show_placeholder, show_error_layout;
    /**
     * Set by the scroll listener just before loadMore, so requeryOnUiThread can tell a page append
     * from a refresh.
     */
    static final int STATE_LOAD_MORE = 2;
    /**
     * Set when a page load fails. The requery that follows sets state back to 3, so further
     * scrolling can retry.
     */
    static final int STATE_RESTART_AFTER_ERROR = 4;

    NewsCursorAdapter notes;

    ListView lv_posts_news_list;

    /**
     * List position passed in the fragment arguments. displayData applies it once, then resets it
     * to -1.
     */
    int scroll_to_pos = -1;
    /**
     * Static, so it is shared across instances. Set when a refresh result arrives while the list
     * is near the top; the next onStart then refreshes and rebinds.
     */
    public static boolean redisplay_data;
    String filter;
    /**
     * Paging token from the last response. loadMore sends it to continue the feed and refuses to
     * page while it is empty.
     */
    String from = null;
    /**
     * Source selector sent with getNews; null means no restriction. It is set together with filter
     * and type by initFilterParams.
     */
    String source_ids = null;
    /**
     * Number of items requested. It is reset to default_count on every refresh and grows by 10 on
     * each loadMore: 10, then 20, then 30.
     */
    public static int count = 10;
    public static int default_count = 10;
    boolean card_style_news = false;
    boolean old_style_news = false;
    Integer max_photos = null;
    int type = 0;

    /**
     * Raw list of NewsList objects from the server. It is filled asynchronously by
     * news_list_callback and read by showSourcesDialog.
     */
    ArrayList newsLists = new ArrayList();

    /**
     * Whether the last refresh was user-started. Refresh stores it for the running request.
     */
    boolean manual = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without a session nothing below runs. state stays -1, so the scroll listener never
        // starts paging.
        if (KApplication.session==null) return;
        account_id=Long.parseLong(KApplication.session.getMid());

        if (getArguments() != null)
            scroll_to_pos = getArguments().getInt("com.elvaza.kate.post_cursor_position", -1);

        redisplay_data =false;

        state=0;
        // Restores the paging token saved by onStop, so paging can continue from the previous
        // session's feed before any refresh.
        restoreFrom();

        old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
        card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());

        // Must run before fetchData because it sets type, and the stored rows are read per type.
        initFilterParams(getSelectedFilterId());

        // Shows the cached rows at once, before any network response arrives.
        fetchData();

        // The automatic refresh runs only on a fresh creation, not on recreation from saved state.
        // It also needs the preference and the online flag to be on.
        if (savedInstanceState == null&&isRefreshNewsOnStartEnabled()&& KApplication.online.isEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshInThread(true);
                }
            }, 500);

            // Set right after posting, so until the delayed refresh starts (it sets state to 1),
            // scrolling may already page.
            state=3;
        }

        // The list of custom news lists is fetched after a delay whether or not the refresh above
        // runs. The filter dialog uses it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getNewsLists();
            }
        }, 3000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list view and binds it to the cursor opened in onCreate. Item taps, long
        // presses and scrolling drive the rest of the fragment.
        View v = inflater.inflate(R.layout.posts_news_list, container, false);

        initSwipeRefreshLayout(v);

        lv_posts_news_list=(ListView) v.findViewById(R.id.lv_posts_news_list);
        lv_posts_news_list.setOnItemClickListener(onItemClickListener);
        lv_posts_news_list.setOnItemLongClickListener(onItemLongClickListener);

        lv_posts_news_list.setOnScrollListener(scrollListener);

        if (MainActivity.isHeaderScrollEnabled())
            ViewCompat.setNestedScrollingEnabled(lv_posts_news_list, true);

        setupWideDivider(card_style_news, old_style_news, lv_posts_news_list);
        // Card style without old style uses no divider, because the cards supply their own
        // spacing.
        if (!old_style_news && card_style_news) lv_posts_news_list.setDividerHeight(0);

        displayData();

        final MiniPlayer mini = (MiniPlayer) v.findViewById(R.id.mini_player);
        if (mini != null) mini.setActive(false);

        return v;
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread(true);
    }

	/**
	 * Resets the page size and runs Refresh on a new thread; its callback finishes the work. With
	 * manual set, the new-posts bar is hidden at once.
	 */
	void refreshInThread(final boolean manual) {
        state =1;
        count = default_count;
        Thread thread=new Thread(){
            @Override
            public void run(){
                Refresh(manual);
            }
        };
        thread.start();
        if (manual)
            hideSnackbar();
    }

    /**
     * Loads the top of the feed, with no paging token. For type 2 (recommendations) it calls
     * getRecommendedNews, which ignores filter and source_ids. Any other type uses getNews with
     * the current filter and source_ids. Both deliver to callback.
     */
    void Refresh(boolean manual){
        this.manual = manual;
        if (type == 2) {
            KApplication.session.getRecommendedNews(null, 0, null, null, count, callback, getActivity());
            return;
        }

        KApplication.session.getNews(null, 0, null, filter, null, source_ids, count, callback, getActivity());
    }

    /**
     * Runs on the callback thread. It stores the new paging token even when the feed is empty,
     * writes the rows, then asks the UI thread to re-read the cursor and refreshes the widget.
     */
    final void displayNewPosts(Newsfeed n, boolean requery) {
        from = n.new_from;
        Log.i("NewsFragment", "from=" + from);
        long ts = System.nanoTime();
        // Replaces the stored feed for this account and type. An empty feed keeps the stored rows.
        if (n.items.size() > 0) {
            KApplication.db.deleteAndCreateNews(n, account_id, type);
            Helper.reportDbWriteDuration(ts, "nf_deleteAndCreateNews");
        }

        requeryOnUiThread(requery);

        KateWidgetMed.refresh(KApplication.current);
    }

    /**
     * Runs on the callback thread and reads the newest stored date before displayNewPosts
     * overwrites it. Example: stored newest 1000 and received dates 1005, 1003, 998 give a count
     * of 2. If the first received item is not newer, nothing is shown.
     */
    final void displaySnackBar(final Newsfeed n) {
        if (n.items.size() == 0)
            return;

        long savedPostDate = KApplication.db.getLastNewsDate2(account_id, type);
        long receivedPostDate = ((NewsItem) n.items.get(0)).date;

        if (receivedPostDate <= savedPostDate)
            return;
        // Only the posts newer than the newest stored one are counted as new.
        n.new_items_count = 0;
        for (NewsItem item : n.items)
            if (item.date > savedPostDate)
                n.new_items_count++;

        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Publishes the count for the bottom bar, which MainActivity reads when
                    // updateBottomBar runs.
                    MainActivity.postNewsCount = n.new_items_count;

                    // Recommendations are flagged as available when the server reports more items
                    // in total than the new ones counted here.
                    KApplication.isRecomendationsAvaible = (int) n.total_count > n.new_items_count;

                    // With the new-posts preference off, only the bottom bar badge shows the
                    // count, not the snackbar.
                    if (!shouldDisplayNewPosts()) {
                        displaySnack(true, n.new_items_count, (MainActivity) getActivity());
                        return;
                    }

                    final Snackbar s = Snackbar.make(getView().findViewById(R.id.snackbar), getResources().getQuantityString(R.plurals.showPostCaption, n.new_items_count, new Object[]{n.new_items_count}), Snackbar.LENGTH_INDEFINITE).setAction(R.string.showPostAction,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The action scrolls to the first item, where the new posts
                                    // sit.
                                    lv_posts_news_list.setSelection(0);
                                }
                            });
                    s.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown(Snackbar snackbar) {
                            super.onShown(snackbar);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Dismissing the snackbar clears the badge count, so the bottom bar
                            // stops showing it.
                            MainActivity.postNewsCount = 0;
                            ((MainActivity) getActivity()).updateBottomBar();
                        }
                    });
                    s.setActionTextColor(s.getContext().getResources().getColor(R.color.news_snackbar_button));

                    // On tablets the snackbar is given the fixed default width instead of the
                    // layout's width.
                    if (KApplication.current.getResources().getBoolean(R.bool.tablet))
                        s.getView().getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.default_width);

                    // The snackbar container starts hidden, and hideSnackbar hides it again, so it
                    // is made visible before showing.
                    getView().findViewById(R.id.snackbar).setVisibility(View.VISIBLE);
                    s.show();
                    ((MainActivity) getActivity()).updateBottomBar();
                }
            });
    }

    /**
     * Puts the count of new posts on the main bottom bar, or clears it.
     */
    final void displaySnack(boolean show, int count, MainActivity activity) {
        if (activity == null)
            return;
        MainActivity.postNewsCount = show ? count : 0;
        activity.updateBottomBar();
    }

    /**
     * Both ids must be numeric strings; parseLong throws on anything else before the dialog is
     * built.
     */
    final void openComplaintsDialog(String post_id, String owner_id) {
        new ReportHelper(getActivity()).showReportPostDialog(Long.parseLong(post_id), Long.parseLong(owner_id), true);
    }

    final void hideSnackbar() {
        // Called from background callbacks too, so it returns quietly when the view no longer
        // exists.
        if (getView() == null) return;
        View snackbar = getView().findViewById(R.id.snackbar);
        snackbar.setVisibility(View.GONE);
    }

    /**
     * Returns at once if the fragment is detached. It checks again inside the runnable because the
     * activity can go away before the runnable runs.
     */
    void requeryOnUiThread(final boolean requery) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity()==null) return;

                // Read before state is reset to 3, so it still tells whether this requery ends a
                // page load.
                boolean next_page = state == STATE_LOAD_MORE;
                state=3;

                // Every requery ends any loading, so the progress bar is hidden whether or not
                // data changed.
                showProgressBar(false);

                if (requery) {
                    // Closes the old cursor and opens a new one; the adapter must then be pointed
                    // at it.
                    fetchData();

                    if (notes != null) notes.changeCursor(cursor);
                    // Without the new-posts preference, a requery jumps to the top, unless it
                    // adds the next page.
                    if (!shouldDisplayNewPosts() && !next_page) lv_posts_news_list.setSelection(0);
                }

                // With the new-posts preference on and the header scroll off, the badge is cleared
                // once the new rows are shown.
                if (shouldDisplayNewPosts()&&!MainActivity.isHeaderScrollEnabled()) displaySnack(false, 0, (MainActivity) getActivity());
            }
        });
    }

    /**
     * Handles the result of Refresh. It sets placeholder and error flags, decides between a
     * snackbar and a later redisplay, and finally stores the feed. The database write comes last,
     * because displaySnackBar must compare against the dates stored before it.
     */
    Callback callback = new Callback(getActivity()) {
        @Override
        public void Result(Object result) {
            Newsfeed news = (Newsfeed) result;
            boolean requery;

            show_error_layout = false;

            // A non-empty result replaces the stored rows. An empty one keeps them and shows the
            // placeholder only if there is nothing stored to show.
            if (news.items.size() > 0) {
                show_placeholder = false;
                requery = true;
            } else {
                if (cursor == null || cursor.getCount() == 0) {
                    show_placeholder = true;
                }
                requery = false;
            }
            hideSnackbar();
            // Saves the scroll position before the rows change, so it can be restored later when
            // new posts are not shown.
            if (!shouldDisplayNewPosts())
                saveScrollPos();
            if (state==0) getNewsLists();

            lazyReport("RECEIVED_COUNTERS");

            // Near the top (first visible item below 5) the list is redisplayed on the next
            // onStart instead of announcing new posts. Further down, the snackbar reports them.
            if (lv_posts_news_list.getFirstVisiblePosition() < 5)
                redisplay_data = true;
            else
                displaySnackBar(news);
            displayNewPosts(news, requery);
        }

        @Override
        public void Error() {
          super.Error();
          // A failed refresh returns to idle, so scrolling to the end can still page.
          state =3;
        }
    };

    /**
     * Creates the adapter over the current cursor and attaches it. A one-time position from the
     * arguments is applied first. With the new-posts preference off, the saved scroll position is
     * then restored and overrides it. Errors are reported and shown as a toast.
     */
    private void displayData() {
        try {
            notes = new NewsCursorAdapter((BaseActivity) getActivity(), cursor, this);            
            lv_posts_news_list.setAdapter(notes);
            if (scroll_to_pos != -1) {
                lv_posts_news_list.setSelection(scroll_to_pos);
                scroll_to_pos = -1;
            }

            if (!shouldDisplayNewPosts())
                restoreScrollPos();

        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(
                    getActivity().getApplicationContext(),
                    e.getMessage(),
                            Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    Cursor cursor=null;
    /**
     * Replaces the shared cursor with a fresh read of the stored news for this account and type.
     * The previous cursor is closed first, so any adapter still holding it must be given the new
     * one through changeCursor.
     */
    private void fetchData() {
        if (cursor!=null){
            stopManagingCursor(cursor);
            cursor.close();
        }

        long ts = System.nanoTime();
        cursor = KApplication.db.fetchPostNews(account_id, type);
        Helper.reportDbReadDuration(ts, "nf_fetchPostNews", cursor);
        startManagingCursor(cursor);
    }

    /**
     * Saves the first visible index and the pixel top of its view, keyed by account. A partly
     * scrolled row has a negative top: for example pos 12 and offset -80.
     */
    private void saveScrollPos() {
        try {
            int pos = lv_posts_news_list.getFirstVisiblePosition();
            int offset = 0;
            if (lv_posts_news_list.getChildAt(0) != null)
                offset = lv_posts_news_list.getChildAt(0).getTop();

            PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                    .putInt("news_pos_" + account_id, pos)
                    .putInt("news_offset_" + account_id, offset)
                    .apply();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Restores the saved pair; with pos 12 and offset -80, item 12 is placed with its top 80
     * pixels above the list top. With nothing saved, both default to 0, which means the top of the
     * list.
     */
    private void restoreScrollPos() {
        try {
            int pos = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("news_pos_" + account_id, 0);
            int offset = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("news_offset_" + account_id, 0);
            lv_posts_news_list.setSelectionFromTop(pos, offset);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

     @Override
     public void onDestroy() {
         // The adapter is detached from the list before it is destroyed, so the list does not use
         // it afterwards.
         if (lv_posts_news_list!=null) lv_posts_news_list.setAdapter(null);
         if (notes!=null) notes.destroy();
         notes=null;

         super.onDestroy();
         cursor = null;
     }

     @Override
     public void onPause(){
         super.onPause();
         // Paired with the registration in onResume, so the receiver is only active while the
         // fragment is resumed.
         getActivity().unregisterReceiver(mIntentReceiver);
     }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("com.elvaza.kate.intent.action.new_news");
        getActivity().registerReceiver(mIntentReceiver, intentFilter);
    }

    /**
     * When another component signals new news, the list re-reads the stored rows. It does this
     * only once the adapter exists.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.elvaza.kate.intent.action.new_news")){
                if (notes!=null) {
                    fetchData();
                    notes.changeCursor(cursor);
                }
            }
        }
    };

    /**
     * Loads the next page with the stored paging token. If there is no token it ends loading at
     * once and returns to idle, so the progress bar does not spin forever.
     */
    final void loadMore() {
        if (TextUtils.isEmpty(from)) {
            Log.i("NewsFragment","loadMore canceled because from = " + from +". Refresh enabled = "+isRefreshNewsOnStartEnabled());

            state=3;
            showProgressBar(false);
            return;
        }
        Thread t=new Thread(){
            @Override
            public void run(){
                try {
                    // The larger count is sent together with the token. count is static, so it is
                    // shared with every instance.
                    count += 10;
                    // Recommendations take the token as a number. A non-numeric token throws
                    // NumberFormatException here, which the catch below reports.
                    if (type == 2)
                        KApplication.session.getRecommendedNews(null, 0, Long.valueOf(from), null, count, callback_load_more, getActivity());
                    else
                        KApplication.session.getNews(null, 0, from, filter, null, source_ids, count, callback_load_more, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }
        };
        t.start();

    }

    /**
     * Handles a page result: it stores the next token, writes the rows and requeries. Because
     * state is 2 at that point, the requery does not jump to the top.
     */
    Callback callback_load_more = new Callback(getActivity()) {        
        public void Result(Object result) {
            try {
                final Newsfeed newsfeed = (Newsfeed) result;
                from = newsfeed.new_from;
                // Uses createNews rather than deleteAndCreateNews, so the rows already stored are
                // not removed by this call.
                KApplication.db.createNews(newsfeed, account_id, type);
                requeryOnUiThread(true);

                // An empty page sets idle directly; the requery runnable also sets state to 3 when
                // it runs.
                if (newsfeed.items.size()==0)
                    state=3;

            } catch (Exception e) {
                Helper.reportError(e);
            }
        }

        public void Error() {
            super.Error();
            state=STATE_RESTART_AFTER_ERROR;
            requeryOnUiThread(false);
        }
    };    

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {                                      
            // Paging starts only from idle, and state is set to 2 before loadMore, so repeated
            // scroll events do not start a second load.
            if (state == 3) {
                // Triggers when the last visible row is at most one before the end. For example,
                // 30 items with 22 first and 7 visible gives 29 >= 29.
                if ((firstVisibleItem + visibleItemCount) >= (totalItemCount-1)) {
                    state = STATE_LOAD_MORE;
                    loadMore();
                }
            }
  
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                reportAdImpressionIfRequired(view);
            }
        }
    };

    /**
     * Finds the row that crosses the vertical middle of the list and reports an ad impression if
     * that row is an ad. Example: a height of 1000 gives a middle of 500, and a row with top 400
     * and height 200 spans 400..600, so it matches. The loop stops at the first matching row, ad
     * or not. Every row's tag is expected to be a NewsItemTag.
     */
    final void reportAdImpressionIfRequired(AbsListView view) {
        try {
            int middleOfScreen = view.getHeight() / 2;
            for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); ++i) {
                // getChildAt takes an index among the views on screen, so the adapter position is
                // shifted by the first visible position.
                View child = view.getChildAt(i - view.getFirstVisiblePosition());
                if (child == null)
                    continue;
                NewsItemTag tag = (NewsItemTag) child.getTag();
                if (child.getTop() < middleOfScreen && child.getTop() + child.getHeight() > middleOfScreen) {
                    if (tag.ad_data != null) {
                        AdEvents.reportImpression(tag.ad_data_impression, tag.statistics, tag.wall_owner_id+"_"+tag.post_id, tag.track_code, tag.ads_id1, tag.ads_id2);
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    public static boolean clickOpensNews() {
        // A stored value of "0", which is also the default, makes a tap open the post. Any other
        // value makes a tap show the item menu.
        String value = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext()).getString("news_click_key_4", "0");
        return value.equals("0");
    }

    /**
     * Taps follow clickOpensNews. An item that carries a commented-on owner opens the comment
     * editor for that target. Otherwise the post opens, with ad reporting when its type is "ads".
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener( ) {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            if (clickOpensNews()) {
                NewsItemTag tag = ((NewsItemTag)view.getTag());
                if (tag.oncommented_oid.length() > 0)
                    Helper.ShowCreateComment(tag.oncommented_pid, tag.oncommented_oid, getActivity());
                else
                    showWallPostFromNews(tag._id, tag.type.equals("ads"), tag.ad_data_impression, tag.ad_data, tag.track_code);

                return;
            }
             NewsItemTag tag = (NewsItemTag)view.getTag();

            CreateContextMenu(tag);
        }
  };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            NewsItemTag tag = (NewsItemTag) view.getTag();
            CreateContextMenu(tag);
            return true;
        }
    };

    /**
     * Builds the item menu from the tag type. Each entry carries an action code that
     * OnMenuItemClick switches on. Friend entries get codes of 100 plus their index, and the
     * dialog is skipped when no entry applies.
     */
    protected void CreateContextMenu(NewsItemTag tag){
        String photo_owner_id=tag.photo_owner_id;
        String album_id=tag.album_id; 
        String post_id = tag.post_id;
        String wall_owner_id=tag.wall_owner_id;
        boolean is_graffiti=tag.is_graffiti;
        String friends=tag.friends;
        String friend_ids=tag.friend_ids;

        ArrayList<MenuItemDetails> items=new ArrayList<MenuItemDetails>();

        if (tag.type.equals("post") || tag.type.equals("ads")) {
            // The read-more entry (code 11) is offered only when a tap does not already open the
            // post.
            if (!clickOpensNews()) {
                String s = getString(R.string.read_more);
                s += " (" + getString(R.string.links) + ")";
                MenuItemDetails item1 = new MenuItemDetails(s, 11);
                items.add(item1);
            }

            if (tag.comment_can_post) items.add(new MenuItemDetails(R.string.label_menu_add_comment,2));
            items.add(new MenuItemDetails(R.string.who_likes,8));

            items.add(new MenuItemDetails(R.string.who_share_this,18));
        }

        // Photo album entry: shown only for non-graffiti items whose tag has a non-empty album id.
        if (!is_graffiti && album_id != null && !album_id.equals("")) {
            MenuItemDetails item1 = new MenuItemDetails(R.string.label_menu_photoalbum, 3);
            items.add(item1);
        }

        if (tag.type.equals("post") || tag.type.equals("ads")) {
            MenuItemDetails item1 = new MenuItemDetails(R.string.label_copy, 7);
            items.add(item1);
        }

        if (tag.type.equals("friend")) {
            // Splits the friend names on ", ". Their order must match the comma-separated
            // friend_ids, because the code offset indexes that list.
            String[] friend_names = friends.split(", ");
            if (friend_names != null && friend_names.length > 0) {
                for (int i = 0; i < friend_names.length; ++i) {
                    MenuItemDetails item = new MenuItemDetails(friend_names[i], i + 100);
                    items.add(item);
                }
            }
        }

        if (tag.type.equals("post")
                || tag.type.equals("photo")
                || tag.type.equals("ads")
                || tag.type.equals("wall_photo")
                || tag.type.equals("photo_tag")) {
            MenuItemDetails item1 = new MenuItemDetails(R.string.hide_this_post, 24);
            items.add(item1);
        }

        // Code 14 hides the author's posts through addBan. It is offered for posts, ads and
        // non-graffiti album items.
        if (tag.type.equals("post") || (!is_graffiti && album_id != null && !album_id.equals("")) || tag.type.equals("ads")) {
            MenuItemDetails item1 = new MenuItemDetails(R.string.label_hide_post, 14);
            items.add(item1);
        }

        // Reporting is not offered for posts on the current user's own wall.
        if ((tag.type.equals("post") || tag.type.equals("ads")) && !KApplication.session.getMid().equals(wall_owner_id))
            items.add(new MenuItemDetails(R.string.label_complain_report, 23));

        if (items.size()==0) return;

        // Passed on so that actions on ads report ad events and send ad flags.
        final boolean is_add = tag.type.equals("ads");

        AlertDialog dialog=new AlertDialog.Builder(getActivity())
        .setItems(MenuItemDetails.toArray(items),  new NewsFragment.OnMenuItemClick(items, post_id, wall_owner_id, photo_owner_id, album_id, tag, is_add, friend_ids)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Dispatches the chosen menu entry by its code. It holds the post and owner ids, the tag, the
     * ad flag and the friend ids that were captured when the menu was built.
     */
    private class OnMenuItemClick implements DialogInterface.OnClickListener{
        public OnMenuItemClick(ArrayList<MenuItemDetails> items, String post_id, String wall_owner_id, String photo_owner_id, String album_id, NewsItemTag tag, boolean is_add, String friend_ids){
            this.items=items;
            this.post_id=post_id;
            this.wall_owner_id=wall_owner_id;
            this.photo_owner_id=photo_owner_id; 
            this.album_id=album_id;
            this.tag = tag;
            this.is_add = is_add;
            this.ids = friend_ids;
        }
        public void onClick(DialogInterface dialog, int which){
            String item_id = tag.read_more_id;
            // A positive from_id is used as it is; otherwise the owner is the negated group id.
            String owner_id = (tag.from_id > 0) ? "" + tag.from_id : "" + -tag.group_id;
            switch (items.get(which).code){
                case 0:
                    // Code 0 opens the profile with the whole friend_ids string.
                    Helper.showActivity(0, ids, 0, null, getActivity());
                    break;
                case 2:
                    // Comments go to the post on its wall owner, the same pair used for likes,
                    // copying and reporting.
                    Helper.ShowCreateComment(tag.post_id, wall_owner_id, getActivity());
                    break;
                case 3:
                    Helper.ShowAlbum(photo_owner_id, Long.parseLong(album_id), getActivity());
                    break;
                case 7:
                    Helper.sendToFriend(wall_owner_id, post_id, getActivity(), is_add);
                    break;
                case 8:
                    showLikes(post_id, wall_owner_id, getActivity());
                    break;
                // No break, so code 11 falls through and opens the post the same way code 13 does.
                case 11:
                    item_id = tag.getAttachedLinks();
                    owner_id = tag.wall_owner_id;
                case 13:
                    // Ads open with their impression data so that reportOpen is sent. Other posts
                    // open without it.
                    if (is_add) {
                        showWallPostFromNews(tag._id, true, tag.ad_data_impression, tag.ad_data, tag.track_code);
                        break;
                    }
                    showWallPostFromNews(tag._id, false, null, null, tag.track_code);

                    break;
                case 14:
                    // The wall owner id must be numeric. hidePost bans it as a user when positive
                    // and as a group when negative.
                    hidePost(Long.parseLong(wall_owner_id), tag.post_hash);
                    break;
                case 18:
                    showLikes(post_id, wall_owner_id, true, getActivity());
                    break;
                case 23:
                    openComplaintsDialog(post_id, wall_owner_id);
                    break;
                case 24:
                	// Owner and post id strings must be numeric; the tag type is converted by
                	// getTypeFromPostType before the server call.
                	ignoreItem(tag.post_hash, tag.from_id, Long.parseLong(wall_owner_id), Long.parseLong(post_id), tag.type);
                	break;
                default:
                    // Friend names carry code 100 + their index in friend_ids, so each opens its own profile.
                    if (items.get(which).code >= 100)
                        Helper.showActivity(0, ids.split(",")[items.get(which).code - 100], 0, null, getActivity());
                    break;
            }
        }
        ArrayList<MenuItemDetails> items;
        String post_id;
        String wall_owner_id;
        String photo_owner_id;
        String album_id;
        NewsItemTag tag;
        boolean is_add;
        String ids;
    }

    /**
     * The three strings are passed to AdEvents.reportOpen in the order given, and only for ads.
     * Callers pass ad_data_impression, ad_data and track_code.
     */
    final void showWallPostFromNews(Long post_id, boolean ads, String track_code, String statistics, String ads_access_key) {
        // The post is opened by its local row id, and dont_refresh is passed along to
        // WallMessageActivity.
        Intent intent=new Intent();
        intent.setClass(getActivity(), WallMessageActivity.class);
        intent.putExtra("news_id", post_id);
        intent.putExtra("dont_refresh", true);
        intent.putExtra("ad", ads);
        startActivity(intent);
        if (ads)
            AdEvents.reportOpen(track_code, statistics, ads_access_key);
    }

    /**
     * Shows who liked the post; is_copies is false.
     */
    public static void showLikes(String post_id, String wall_owner_id, Activity activity){
        showLikes(post_id, wall_owner_id, false, activity);
    }

    /**
     * Opens LikesActivity for a post. With is_copies true it lists who shared the post instead of
     * who liked it. Both ids must be numeric strings.
     */
    public static void showLikes(String post_id, String wall_owner_id, boolean is_copies, Activity activity){
        Intent intent=new Intent();
        intent.setClass(activity, LikesActivity.class);
        intent.putExtra("com.elvaza.kate.item_id", Long.parseLong(post_id));
        intent.putExtra("com.elvaza.kate.owner_id",Long.parseLong(wall_owner_id));
        intent.putExtra("com.elvaza.kate.item_type","post");
        intent.putExtra("com.elvaza.kate.is_copies",is_copies);
        activity.startActivity(intent);
    }

    /**
     * Sends a like or unlike on a background thread. The callback result is parsed as the new like
     * count and stored, with the liked flag, through updateRating. It is only stored when the
     * given cursor has a "rating" column; a null cursor skips the update.
     */
    public static void setLike(final String post_id, final String owner_id, final boolean isAdd, final Activity activity, Cursor cursor, long row_id, boolean new_style_news) {
        final Cursor final_cursor = cursor;

        Long oid = Long.parseLong(owner_id);
        Long pid = Long.parseLong(post_id);
        setLikeInternal(isAdd, oid, pid, new Callback(activity) {
            public void Result(Object o) {
                    String result = o.toString();
                    try {
                        final boolean is_liked = isAdd;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (final_cursor != null && final_cursor.getColumnIndex("rating") != -1 ) {
                                            ContentValues values = new ContentValues();
                                            // A non-numeric result throws here, and the catch
                                            // below only prints it.
                                            values.put("rating_count", Integer.parseInt(result));
                                            values.putNull("rating_friends");
                                            values.put("liked", is_liked ? 1 : 0);
                                            KApplication.db.updateRating(post_id, owner_id, values);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }, activity, new_style_news);
    }

    /**
     * Runs addLike or deleteLike on a new thread, depending on isAdd; the callback receives the
     * server result.
     */
    public static void setLikeInternal(final boolean isAdd, final Long oid, final Long pid, final Callback callback, final Activity activity, final boolean withAnimation) {
        Thread t=new Thread() {
            public void run() {
                try {
                    if (isAdd)
                        KApplication.session.addLike(oid, pid, "post", null, callback, activity);
                    else
                        KApplication.session.deleteLike(oid, "post", pid, callback, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }};
            t.start();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Item id 61 is the one onOptionsItemSelected maps to the sources dialog.
        menu.add(0, 61, 7000, R.string.menu_filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 61:
                showSourcesDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The flag is cleared first, so a single refresh result triggers one redisplay. The filter
        // is re-read from preferences, the feed refreshed and the adapter rebound. notes must
        // exist here because the view was created before onStart.
        if (redisplay_data){
            redisplay_data = false;
            initFilterParams(getSelectedFilterId());
            refreshInThread(true);
            notes.changeCursor(cursor);
        }
    }

    /**
     * Asks the server to hide one item. A callback that reports success removes the matching row
     * locally, and the progress bar covers the whole request.
     */
    final void ignoreItem(final String hash,final long from_id, final long owner_id, final long target_post, final String type) {
    	Callback callback = new Callback(getActivity()) {
    		@Override
    		public void Result(Object res) {
    			showProgressBar(false);
    			String result = res.toString();
                try {
                	if (result.length() != 0) {
                		// Anything other than 1 counts as failure. An empty response counts as success.
                		if (!result.equals("1")) {
                			super.Error();
                			return;
                		}
                	}
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                    // Scans the current cursor for the first row with the same post id that is not
                    // a friend item. That row is deleted and the data refetched, which replaces
                    // the cursor being scanned, so the loop stops at once.
                    for (int i = 0;i<cursor.getCount();++i) {
                    	cursor.moveToPosition(i);
                    	NewsItemTag tag = notes.fillItemTag(cursor, cursor.getColumnIndex("attachment"));
                    	if (String.valueOf(target_post).equals(tag.post_id) && !tag.type.equals("friend")) {
                    		if (!shouldDisplayNewPosts())
                                saveScrollPos();
                    		KApplication.db.deleteOnePost(cursor.getColumnIndex("_id"), KApplication.session.getMid(), cursor);
                    		reFetchData();
                    		break;
                    	}
                    }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Helper.reportError(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                    showProgressBar(false);
                }
    		}
    	};

    	showProgressBar(true);

        Thread t=new Thread(){
            public void run(){
                try {
                    KApplication.session.ignoreItem(getTypeFromPostType(type), owner_id, target_post, callback, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                    showProgressBar(false);
                }
            }};
        t.start();
    }

    /**
     * Maps feed item types to the names ignoreItem expects: post becomes wall, wall_photo becomes
     * photo and photo_tag becomes tag. Other values, such as photo or ads, pass through unchanged.
     */
    final String getTypeFromPostType(String current){
    	String newType = current;
    	if ("post".equals(current))
    		newType = "wall";
    	else
    		if ("wall_photo".equals(current))
    			newType = "photo";
    		else
    			if ("photo_tag".equals(current))
    				newType = "tag";
    	return newType;
    }

    /**
     * With neither a group nor a user it hides directly. Otherwise it offers two choices: the
     * stored user or group behind post_id, which is a positive user id or a negative group id, and
     * the given group or user. The name stays null if that id is not in the database.
     */
    final void hidePost(final Long post_id, final Group g, final User user) {
        if (g == null && user == null) {
            hidePost(post_id, null);
            return;
        }
        ArrayList<MenuItemDetails> items=new ArrayList<MenuItemDetails>();
        String name = null;
        if (post_id > 0) {
            User u = KApplication.db.fetchUser(post_id);
            if (u != null) name = u.first_name+" "+u.last_name;
        } else {
            Group gr = KApplication.db.fetchGroup(-post_id);
            if (gr != null) name = gr.name;
        }
        items.add(new MenuItemDetails(name, 0));

        // A local value that shadows the field. It holds a negated group id or a user id, in the
        // same sign convention as post_id.
        long account_id = 0;
        if (g != null) {
            account_id = -g.gid;
            items.add(new MenuItemDetails(g.name, 1));
        } else {
            account_id = user.uid;
            items.add(new MenuItemDetails(user.first_name+" "+user.last_name, 1));
        }

        AlertDialog dialog=new AlertDialog.Builder(getActivity())
        .setTitle(R.string.label_hide_post)
        .setItems(MenuItemDetails.toArray(items), new NewsFragment.OnMenuHideItemClick(items, post_id, account_id)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The sign selects the list: positive ids are sent as users, negative ones are negated and
     * sent in the second list. For example, -42 sends 42 in the second list.
     */
    final void hidePost(Long post_id, final String hash) {
        if (post_id > 0)
            addBanInThread(post_id, null, hash);
        else
            addBanInThread(null, -post_id, hash);
    }

    /**
     * Sends the ban on a background thread. The toast is shown right away, before the server
     * answers; add_callback refreshes the list afterwards.
     */
    private void addBanInThread(final Long post_id, final Long net_list_id, final String hash){
    Thread t=new Thread(){
            @Override
            public void run(){
                try {
                    KApplication.session.addBan(post_id != null ? java.util.Collections.singletonList(post_id) : null,
                            net_list_id != null ? java.util.Collections.singletonList(net_list_id) : null, add_callback, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }};
            t.start();
            Toast.makeText(getActivity(), getString(R.string.toast_hidded_post), Toast.LENGTH_LONG).show();
    }

    /**
     * After a ban it keeps the scroll position (when new posts are not shown) and re-reads the
     * stored rows, so the list changes in place.
     */
    Callback add_callback = new Callback(getActivity()) {
        @Override
        public void Result(Object res) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!shouldDisplayNewPosts())
                        saveScrollPos();
                    fetchData();
                    if (notes != null)
                        notes.changeCursor(cursor);
                }
            });
        }
    };

    private class OnMenuHideItemClick implements DialogInterface.OnClickListener{
        public OnMenuHideItemClick(ArrayList<MenuItemDetails> items, Long post_id, long account_id){
            this.items=items;
            this.post_id=post_id;
            this.account_id=account_id;
        }
        /**
         * Code 0 hides the post's author and code 1 the chosen group or user. The hash is not
         * passed in either case.
         */
        public void onClick(DialogInterface dialog, int which){
            switch (items.get(which).code){
                case 0:
                    hidePost(post_id, (String) null);
                    break;
                case 1:
                    hidePost(account_id, (String) null);
                    break;
            }
        }
        ArrayList<MenuItemDetails> items;
        Long post_id;
        long account_id;
    }

    @Override
    public void jumpTop(){

      if (lv_posts_news_list!=null)
         lv_posts_news_list.setSelection(0);

    }

    /**
     * After a repost it re-reads the stored rows on the UI thread, and does nothing if the
     * fragment is detached.
     */
    private RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void onSuccess(final String reposts) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        reFetchData();
                    }catch (Throwable e){ e.printStackTrace();}
                }
            });
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request 11 returns the repost target; a repost dialog is then built from the group
            // and post ids in the result.
            case 11:
                if (resultCode == Activity.RESULT_OK) {

                    long groupId = data.getLongExtra("group_id", 0);
                    long repostPostId = data.getLongExtra("repost_post_id", 0);
                    long repostPostOwnerId = data.getLongExtra("repost_post_owner_id", 0);

                    RepostHelper repostHelper = new RepostHelper((BaseActivity) getActivity(), repostCallback);
                    repostHelper.createRepostDialog(repostPostId, repostPostOwnerId, groupId, false);
                }
                break;
        }
    }

    public boolean isRefreshNewsOnStartEnabled()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Defaults to true, so the feed refreshes on start unless the preference is turned off.
        return sp.getBoolean("key_refresh_news", true);
    }

    /**
     * Offers the fixed sources with codes 0 to -6, followed by the user's news lists with their
     * ids as codes. The current choice is preselected, and picking one calls changeSource.
     */
    private void showSourcesDialog() {
        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
        d.setTitle(R.string.news_sources);

        ArrayList<MenuItemDetails> items = new ArrayList<MenuItemDetails>();
        items.add(new MenuItemDetails(R.string.all, 0));
        items.add(new MenuItemDetails(R.string.label_menu_friends, -1));
        items.add(new MenuItemDetails(R.string.communities, -2));
        items.add(new MenuItemDetails(R.string.str_title_photos, -3));
        items.add(new MenuItemDetails(R.string.recommendations, -4));
        items.add(new MenuItemDetails(R.string.title_audio_info, -5));
        items.add(new MenuItemDetails(R.string.title_videos_info, -6));

        // news lists
        if (newsLists != null) {
            for (Object o : newsLists) {
                NewsList newsList = (NewsList)o;
                // The list id is narrowed to int because entry codes are ints. initFilterParams
                // later rebuilds the source from this code.
                items.add(new MenuItemDetails(newsList.title, (int)newsList.id));
            }
        }

        int selectedPosition = getSelectedFilterPos(items);
        d.setSingleChoiceItems(MenuItemDetails.toArray(items),
                selectedPosition,
                new NewsFragment.OnNewsFilterListItemClick(items));

        Dialog dialog = d.create();
        dialog.show();
    }

    /**
     * Stored rows are read per type, so they are refetched only when the type changes, for example
     * between the recommendations (type 2) and any other source. The feed is then refreshed and
     * the choice saved.
     */
    final void changeSource(int code) {
        int old_type = type;
        initFilterParams(code);
        int new_type = type;

        if (new_type != old_type) {
            reFetchData();
        }
        refreshInThread(true);
        saveSelectedFilterId(code);
    }

    private class OnNewsFilterListItemClick implements DialogInterface.OnClickListener {
        public OnNewsFilterListItemClick(ArrayList<MenuItemDetails> items) {
            this.items = items;
        }

        public void onClick(DialogInterface dialog, int eventId) {
            int code = items.get(eventId).code;
            changeSource(code);
            dialog.dismiss();
        }

        ArrayList<MenuItemDetails> items;
    }

    /**
     * Turns a source code into filter, source_ids, max_photos and type. The base filter comes from
     * four preferences: with all of them on it is "post,photo,photo_tag,friend", and ",ads_post"
     * is then added. If all four are off, the filter becomes ",ads_post".
     */
    private void initFilterParams(int code) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean post = sp.getBoolean(getString(R.string.key_news_post), true);
        boolean photo = sp.getBoolean(getString(R.string.key_news_photo), true);
        boolean photo_tag = sp.getBoolean(getString(R.string.key_news_photo_tag), true);
        boolean friend = sp.getBoolean(getString(R.string.key_news_friend), true);

        String filter = "";
        if (post)
            filter += ",post";
        if (photo)
            filter += ",photo";
        if (photo_tag)
            filter += ",photo_tag";
        if (friend)
            filter += ",friend";

        if (filter.length() > 0)
            filter = filter.substring(1);

        switch (code) {
            case 0:
                this.source_ids = null;
                this.filter = filter+",ads_post";
                this.max_photos = null;
                this.type = 0;
                break;
            case -1:
                this.source_ids = "friends";
                this.filter = filter+",ads_post";
                this.max_photos = null;
                this.type = 0;
                break;
            case -2:

                this.source_ids = "groups,pages";
                this.filter = filter+",ads_post";
                this.max_photos = null;
                this.type = 0;
                break;
            case -3:
                this.source_ids = "friends,following";
                this.filter = "photo,photo_tag,wall_photo,ads_post";
                this.max_photos = 20;
                this.type = 0;
                break;
            case -4:
                this.source_ids = null;
                this.filter = filter+",ads_post";
                this.max_photos = null;
                this.type = 2;
                break;
            case -5:
                this.source_ids = "friends,following";
                this.filter = "audio,ads_post";
                this.max_photos = null;
                this.type = 0;
                break;
            case -6:
                this.source_ids = null;
                this.filter = "video,ads_post";
                this.max_photos = null;
                this.type = 0;
                break;
            // Any other code is a news list id, sent as "list{id}": code 5 gives "list{5}".
            default:
                this.source_ids = "list{"+code+"}";
                this.filter = filter+",ads_post";
                this.max_photos = null;
                this.type = 0;
                break;
        }
    }

    private void saveSelectedFilterId(int code) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("news_filter", code);
        editor.apply();
    }

    private int getSelectedFilterId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getInt("news_filter", 0);
    }

    /**
     * Returns the dialog position of the saved source. If it is not among the entries, for example
     * a list that has not loaded yet, it falls back to position 0, "all".
     */
    private int getSelectedFilterPos(ArrayList<MenuItemDetails> items) {
        int id = getSelectedFilterId();
        for(int i=0; i < items.size(); ++i) {
            if (items.get(i).code == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Opens a fresh cursor and gives it to the adapter when one exists; every later read uses the
     * new cursor.
     */
    private void reFetchData() {
        fetchData();
        if (notes != null) {
            notes.changeCursor(cursor);
        }
    }

    /**
     * Loads the user's news lists on a low-priority thread, because they are only needed for the
     * filter dialog.
     */
    final void getNewsLists() {
        Thread t=new Thread() {
            public void run() {
                KApplication.session.getNewsLists(news_list_callback, getActivity());
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }


    Callback news_list_callback = new Callback(getActivity()) {
        @Override
        public void Result(Object res) {
            try {
                // Replaces the whole list. A cast failure is reported, and the previous list is
                // kept.
                newsLists = ((NewsList.Result) res).newsLists;
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }

        public void Error() {
            if (getActivity() != null) {
                BaseActivity.displayToast(errorString, getActivity());
            }
            showProgressBar(false);
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // The paging token and scroll position are saved whenever the fragment stops, so onCreate
        // and displayData can restore them.
        storeFrom();
        if (!shouldDisplayNewPosts())
            saveScrollPos();
    }

    private void storeFrom() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("news_from", from);
        editor.apply();
    }

    private void restoreFrom() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // A missing value gives null, so loadMore stays inactive until a response sets a token.
        from = sp.getString("news_from", null);
    }

    static boolean shouldDisplayNewPosts() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Defaults to false: unless enabled, the list keeps its scroll position and announces new
        // posts without jumping.
        return sp.getBoolean("key_show_new_posts", false);
    }

    /**
     * Sampled analytics: the event is logged only when nanoTime modulo 10000 equals 9999. A
     * negative remainder also returns early.
     */
    final void lazyReport(String event) {
        try {
            long counter = System.nanoTime();
            if (counter % 10000 < 9999) return;

            FlurryAgent.logEvent(event);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only when header scroll is on does the pager's FixedBottomBehavior get this fragment's
        // snackbar and mini player. The pager's behavior must be a FixedBottomBehavior.
        if (!MainActivity.isHeaderScrollEnabled()) return;

        View pager = this.getActivity().findViewById(R.id.pager);
        if (pager == null) return;
        FixedBottomBehavior behavior = (FixedBottomBehavior) ((CoordinatorLayout.LayoutParams) pager.getLayoutParams()).getBehavior();
        behavior.setLayout(this.getView().findViewById(R.id.snackbar), (MiniPlayer) this.getView().findViewById(R.id.mini_player));
    }

    /**
     * Shown only on light themes or KateMaterialDark, never on KateTransparent, and only in the
     * plain style (neither card nor old). It sets a 13-dip separator that matches the light or
     * dark theme.
     */
    public static void setupWideDivider(boolean card_style_news, boolean old_style_news, ListView lv_posts_news_list) {
        if (ThemeColorsHelper.isLightTheme() || BaseActivity.Theme == R.style.KateMaterialDark) {
            if (!card_style_news && !old_style_news && BaseActivity.Theme != R.style.KateTransparent) {
                int drawable = ThemeColorsHelper.isLightTheme() ? R.drawable.card_separator : R.drawable.card_separator_dark;
                lv_posts_news_list.setDivider(KApplication.current.getResources().getDrawable(drawable));
                lv_posts_news_list.setDividerHeight(Helper.getDIP(13.0));
            }
        }
    }
}
