/*
 * Shows a list of users fetched for one group through the session's getRequestsGroups call, in
 * pages of user_page_size, with each request made on a new background thread. The first page
 * replaces the members list through callback, and later pages are appended through
 * load_more_callback when the list is scrolled near its end. Both callbacks pass the whole members
 * list to displayDataInUI, which updates the adapter on the UI thread. The state field and members
 * are shared by the scroll listener and the callbacks to decide when the next page may be
 * requested and from which offset. Tapping a row opens the user's profile, and a long press opens
 * a menu of actions for that user.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ScrollPauser;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class RequestsToGroupActivity extends BaseActivity {
    /**
     * Read from the intent extra in onCreate; 0 means the extra was absent, and the activity is
     * then finished.
     */
    private long group_id;

    /**
     * Used both for the first request (offset 0) and for each later page, so every request asks
     * for at most 50 users.
     */
    private int  user_page_size=50;

    ListView lv_list;
    RequestsToGroupListAdapter adapter;

    /**
     * -1 before setup, 0 idle and allowed to page, 1 while a page is loading, 2 after a load-more
     * error, 3 after an empty page. Only 0 lets onScroll start a request, and no code here sets 2
     * or 3 back to 0, so paging then stops for the rest of the activity's life.
     */
    int state=-1;

    private ScrollPauser pauser = new ScrollPauser();

    /**
     * Holds every user loaded so far. A refresh replaces it and a load-more appends to it, and its
     * size is the offset for the next page.
     */
    private ArrayList members=new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.label_requests);
        setupRefreshButton();

        group_id = getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        if (group_id == 0)
            finish();

        lv_list = (ListView) findViewById(R.id.lv_members_list);
        lv_list.setOnScrollListener(scrollListener);
        lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);

        refreshInThread();
        // Paging is enabled only from here: while state is -1, onScroll never calls loadMore.
        state = 0;
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Handles the first page. A null response keeps the previous members and shows them again, and
     * the progress bar is hidden on both success and error.
     */
    private Callback callback = new Callback(this) {
		public void ready(Object response){
            if(RequestsToGroupActivity.this==null)
                return;
            ArrayList users =(ArrayList)response;
            showProgressBar(false);
            if(users!=null)
                members=users;
            displayDataInUI(members);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    /**
     * Always requests offset 0, so a refresh reloads from the start and does not change state. If
     * there is no session, the thread returns without making a request, so neither callback runs.
     */
    public void refreshInThread() {
        showProgressBar(true);

        new Thread() {
            @Override
            public void run() {
                Session session = KApplication.session;
                if (session == null)
                    return;

				session.getRequestsGroups(group_id, "photo_100,online", 0, user_page_size, callback, RequestsToGroupActivity.this);
            }
        }.start();
    }

    /**
     * Posts the update to the UI thread, so the list is changed there whatever thread the callback
     * runs on.
     */
    private void displayDataInUI(final ArrayList users) {
        // after exiting activity UI methods will throw exceptions
        if (isFinishing())
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                displayData(users);
            }
        });
    }

    /**
     * Creates the adapter lazily on the first data and reuses it afterwards. Any failure is
     * reported and shown as a toast instead of being thrown.
     */
    private void displayData(ArrayList users) {
        try {
            if(adapter==null){
                adapter = new RequestsToGroupListAdapter(group_id, this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(users);
        }
        catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void loadMore() {
        new Thread() {
            @Override
            public void run() {
                if (KApplication.session == null)
                    return;

                // For example, after one full page the offset is 50, and the next call asks for
                // users 50 to 99.
                int offset = members.size();

				KApplication.session.getRequestsGroups(group_id, "photo_100,online", offset, user_page_size, load_more_callback, RequestsToGroupActivity.this);
            }
        }.start();
    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The row's tag holds its User, and rows without a tag are ignored.
            Object obj = view.getTag();
            if (obj == null)
                return;

            User user = (User)obj;
            KApplication.db.createOrUpdateUser(user, false);

            Helper.ShowProfile(String.valueOf(user.uid), RequestsToGroupActivity.this);
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            Object obj = view.getTag();
            if (obj == null)
                return false;

            User user = (User)obj;
            KApplication.db.createOrUpdateUser(user, false);

            final String user_id = String.valueOf(user.uid);
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // Actions are chosen by code rather than by list position, so reordering these entries
            // keeps each action tied to its label.
            menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
            menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
            menuItems.add(new MenuItemDetails(R.string.label_user_to_ban, 3));

            Dialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(RequestsToGroupActivity.this))
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MenuItemDetails item = menuItems.get(which);
                            switch (item.code) {
                                case 1:
                                    Helper.showMessages(Long.parseLong(user_id), RequestsToGroupActivity.this);
                                    break;
                                case 2:
                                    ProfileFragment.showNewMessage(user_id, RequestsToGroupActivity.this);
                                    break;
                                case 3:
                                    Helper.showGroupBlockActivity(group_id, Long.parseLong(user_id), RequestsToGroupActivity.this);
                                    break;
                            }
                        }
                    }).create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // Returning true marks the long press as handled.
            return true;
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            pauser.scrollStateChanged(scrollState);
        }


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0)
                return;

            // For example, with firstVisibleItem 40, visibleItemCount 8 and totalItemCount 50, 48
            // >= 48 is true and a load starts two rows before the end.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 2;
            if (loadMore && state == 0) {
                // Set before the thread starts, so further scroll events during the request see
                // state 1 and do not start a second request.
                state = 1;
                loadMore();

                showProgressBar(true);
            }
        }
    };

    /**
     * A null response resets state to 0 so scrolling can retry. A non-empty page keeps paging on,
     * an empty page sets state 3, and an error sets state 2.
     */
    private Callback load_more_callback = new Callback(this) {
        @Override
        public void ready(Object response) {
            if(RequestsToGroupActivity.this==null)
                return;
            if(response==null){
                state = 0;
                showProgressBar(false);
                return;
            }
            ArrayList response_arr = (ArrayList)response;
            members.addAll(response_arr);
            displayDataInUI(members);

            if (response_arr.size() > 0)
                state = 0;
            else
                state = 3;
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }
    };

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Detaches the adapter when the activity is destroyed.
        if (lv_list!=null)
            lv_list.setAdapter(null);
    }
}
