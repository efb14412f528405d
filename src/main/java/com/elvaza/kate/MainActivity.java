package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvaza.kate.history.HistoryActivity;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.TimeFix;
import com.elvaza.utils.UpdateChecker;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Arrays;

import su.ynd.kate81.R;

/**
 * The start screen. The tab bar (bottom on phones, left pane on tablets) switches the fragments in
 * pager by hiding and showing them; without an account it hands over to the sign-in screen.
 */
public class MainActivity extends BaseActivity implements KTabActivity {
    public static long create_time;
    public static int postNewsCount;

    // The first four follow the order of the key_first_tab values.
    static final String[] TABS = {"PostsNewsActivityTab", "ProfileTab", "MessagesTab", "FriendsTab", "FavesTab", "GroupsTab", "AudioTab", "VideoTab"};
    static final int[] TITLES = {R.string.news, R.string.label_menu_profile, R.string.label_menu_messages, R.string.label_menu_friends, R.string.label_faves, R.string.groups, R.string.title_audio_info, R.string.title_videos_info};

    String current_tab;
    BaseFragment currentFragment;
    int post_cursor_position = -1;
    AccountsAdapter accountsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create_time = System.currentTimeMillis();
        if (blocked)
            return;
        if (KApplication.session == null) {
            startActivity(new Intent(this, Helper.getLoginActivity()));
            finish();
            return;
        }
        setContentView(R.layout.main_activity);
        hideHomeButton();
        setupMenuButton();
        setupRefreshButton();
        if (isHeaderScrollEnabled())
            ((AppBarLayout.LayoutParams) ((View) findViewById(R.id.ll_header).getParent()).getLayoutParams())
                    .setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        View pane = findViewById(KApplication.isTabletUi ? R.id.left_tabs : R.id.bottom_tabs);
        if (KApplication.isTabletUi)
            pane.getLayoutParams().width = Helper.getDIP(KApplication.LEFT_PANE_NEWS_MIN_WIDTH);
        pane.setVisibility(prefs.getBoolean("key_show_tabs", true) ? View.VISIBLE : View.GONE);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(pane.getId(), KApplication.isTabletUi ? new MainTabletTabsFragment() : new MainPhoneTabsFragment())
                    .commitAllowingStateLoss();
            handleIntent(getIntent());
            if (current_tab == null)
                onTabSelected(TABS[Integer.parseInt(prefs.getString(getString(R.string.key_first_tab), "0"))]);
            ReleaseNotes.display(this, true);
            new Thread(() -> KApplication.session.getServerTime(new Callback(null) {
                @Override
                public void ready(Object result) {
                    TimeFix.gotTimeFromServer((Long) result);
                }
            }, null)).start();
            UpdateChecker.checkDaily(this);
        } else
            onTabSelected(savedInstanceState.getString("current_tab", TABS[0]));

        UpdateService.schedule(this);
        UpdateService.runIfRequired();
        BirthdayService.schedule(this);
        new Thread(() -> Helper.checkCacheSizeSometimes(getApplicationContext())).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A post position from the news widget recreates the news tab, which scrolls to it once.
     */
    private void handleIntent(Intent intent) {
        post_cursor_position = intent.getIntExtra("com.elvaza.kate.post_cursor_position", -1);
        String tab = intent.getStringExtra("current_tab");
        if (post_cursor_position != -1) {
            tab = TABS[0];
            Fragment news = getSupportFragmentManager().findFragmentByTag(tab);
            if (news != null) {
                getSupportFragmentManager().beginTransaction().remove(news).commitNowAllowingStateLoss();
                if (news == currentFragment)
                    currentFragment = null;
            }
        }
        if (tab == null)
            return;
        onTabSelected(tab);
        selectTabInBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        selectTabInBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tab", current_tab);
    }

    private void selectTabInBar() {
        Fragment bar = getSupportFragmentManager().findFragmentById(KApplication.isTabletUi ? R.id.left_tabs : R.id.bottom_tabs);
        if (bar != null && bar.getView() != null && current_tab != null)
            ((TabSelector) bar).selectTab(current_tab);
    }

    @Override
    public void onTabSelected(String tab) {
        if (KApplication.isTabletUi && openTabScreen(tab))
            return;
        int i = Arrays.asList(TABS).indexOf(tab);
        if (i == -1)
            return;
        current_tab = tab;
        setHeaderTitle(TITLES[i]);
        FragmentManager fm = getSupportFragmentManager();
        BaseFragment f = (BaseFragment) fm.findFragmentByTag(tab);
        FragmentTransaction ft = fm.beginTransaction();
        if (currentFragment != null && currentFragment != f)
            ft.hide(currentFragment);
        if (f == null)
            ft.add(R.id.pager, f = createFragment(tab), tab);
        else
            ft.show(f);
        ft.commitAllowingStateLoss();
        currentFragment = f;
        displayRefreshState();
    }

    /**
     * Tablet tabs that open a screen of their own instead of a fragment in the pane.
     */
    private boolean openTabScreen(String tab) {
        String mid = KApplication.session.getMid();
        Intent intent;
        if (tab.equals("ProfileTab")) {
            Helper.ShowProfile(mid, this);
            return true;
        } else if (tab.equals("StoriesTab")) {
            intent = new Intent(this, StoriesActivity.class);
            intent.putExtra("owner_id", Long.parseLong(mid));
        } else if (tab.equals("CommentsTab") || tab.equals("RepliesTab"))
            intent = new Intent(this, NewsCommentsActivity.class);
        else
            return false;
        startActivity(intent);
        return true;
    }

    private BaseFragment createFragment(String tab) {
        String mid = KApplication.session.getMid();
        Bundle args = new Bundle();
        BaseFragment f;
        if (tab.equals("ProfileTab")) {
            f = new ProfileFragment();
            args.putString("com.elvaza.kate.user_id", mid);
        } else if (tab.equals("MessagesTab"))
            f = new MessagesFragment();
        else if (tab.equals("FriendsTab")) {
            f = new FriendsActivity();
            args.putString("com.elvaza.kate.user_id", mid);
        } else if (tab.equals("FavesTab"))
            f = new FavesActivity();
        else if (tab.equals("GroupsTab")) {
            f = new GroupsFragment();
            args.putLong("com.elvaza.kate.user_id", Long.parseLong(mid));
        } else if (tab.equals("AudioTab")) {
            f = new AudioFragment();
            args.putLong("com.elvaza.kate.owner_id", Long.parseLong(mid));
        } else if (tab.equals("VideoTab")) {
            f = new VideoFragment();
            args.putLong("com.elvaza.kate.user_id", Long.parseLong(mid));
        } else {
            f = new NewsFragment();
            args.putInt("com.elvaza.kate.post_cursor_position", post_cursor_position);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void displayRefreshState() {
        showProgressBar(currentFragment != null && currentFragment.refreshState);
    }

    @Override
    protected void onRefreshButton() {
        if (currentFragment != null)
            currentFragment.onRefreshButton();
    }

    /**
     * The header of the start screen scrolls the current tab to its top.
     */
    @Override
    protected void onGoHome() {
        if (currentFragment != null)
            currentFragment.jumpTop();
    }

    public static boolean isHeaderScrollEnabled() {
        return Build.VERSION.SDK_INT >= 21 && PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_header_scroll", true);
    }

    /**
     * Shows the count of new posts on the news tab.
     */
    public void updateBottomBar() {
        TextView news = findViewById(KApplication.isTabletUi ? R.id.action_news : R.id.news_text);
        if (news != null)
            news.setText(postNewsCount > 0 ? getString(R.string.news) + " +" + postNewsCount : getString(R.string.news));
    }

    /**
     * A link attachment; s1, s2 and s3 are the post id, ad data and track code of an ad post.
     */
    public static void openUrl(Activity activity, String url, boolean attached, String s1, String s2, String s3) {
        if (!TextUtils.isEmpty(s2)) {
            if (attached)
                AdEvents.reportAttachedLinkClick(s1, s2, s3, url);
            else
                AdEvents.reportSnippetClick(s1, s2, s3, url);
        }
        Helper.openUrl(url, activity);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (currentFragment != null)
            currentFragment.fillMenuItems(menu);
        if (!KApplication.isTabletUi)
            menu.add(Menu.NONE, 900, 9000, R.string.replies);
        menu.add(Menu.NONE, 901, 9001, R.string.new_wall_post);
        menu.add(Menu.NONE, 902, 9002, R.string.label_menu_search);
        menu.add(Menu.NONE, 903, 9003, R.string.label_accounts);
        menu.add(Menu.NONE, 904, 9004, R.string.label_history);
        menu.add(Menu.NONE, 905, 9005, R.string.title_games);
        menu.add(Menu.NONE, 906, 9006, R.string.label_friends_lists);
        menu.add(Menu.NONE, 907, 9007, R.string.label_create_community);
        menu.add(Menu.NONE, 908, 9008, R.string.label_block);
        menu.add(Menu.NONE, 909, 9009, R.string.label_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (currentFragment != null && currentFragment.onOptionsItemSelected(item))
            return true;
        Class screen;
        switch (item.getItemId()) {
            case 900:
                screen = NewsCommentsActivity.class;
                break;
            case 901:
                newWallPost();
                return true;
            case 902:
                goSearch(this);
                return true;
            case 903:
                showAccounts();
                return true;
            case 904:
                screen = HistoryActivity.class;
                break;
            case 905:
                screen = GamesActivity.class;
                break;
            case 906:
                screen = FriendsListsActivity.class;
                break;
            case 907:
                screen = NewGroupActivity.class;
                break;
            case 908:
                // Sets the lock code; the app stays locked from then on until it is entered.
                startActivity(new Intent(this, BlockActivity.class).putExtra("block", true));
                return true;
            case 909:
                screen = Settings.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    /**
     * A tap on an account makes it the active one; the row's menu button removes the account.
     */
    private void showAccounts() {
        accountsAdapter = new AccountsAdapter(this, accountMenuClick);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_accounts)
                .setAdapter(accountsAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KApplication.session = KApplication.sessions.get(which);
                        KApplication.saveActiveSession();
                        restart(MainActivity.this);
                    }
                })
                .setPositiveButton(R.string.label_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(MainActivity.this, Helper.getLoginActivity()));
                    }
                })
                .show();
    }

    private View.OnClickListener accountMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.label_confirm_delete)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeAccount(position);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    };

    /**
     * Accounts and sessions share their indexes, as in KApplication.
     */
    private void removeAccount(int position) {
        final Session removed = KApplication.sessions.remove(position);
        synchronized (KApplication.accountManager) {
            KApplication.accountManager.accounts.remove(position);
            KApplication.accountManager.saveAccounts();
        }
        KApplication.removeGroupSessions(removed.getMid());
        new Thread(() -> removed.unregisterDevice(Helper.installation_id(), null, null)).start();
        if (removed != KApplication.session) {
            accountsAdapter.notifyDataSetChanged();
            return;
        }
        KApplication.session = KApplication.sessions.isEmpty() ? null : KApplication.sessions.get(0);
        KApplication.saveActiveSession();
        restart(this);
    }

    /**
     * Starts the app over with the active account, in a new task.
     */
    static void restart(Activity activity) {
        KApplication.longPoll.stop();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
