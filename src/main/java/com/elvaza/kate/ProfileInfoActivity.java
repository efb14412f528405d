/*
 * Shows one user's profile. The user id comes from an intent extra or, when the intent carries a
 * content URI, from that row's DATA1 column. The id is handed to a profile fragment placed in
 * R.id.news_container: ProfileLeftFragment on tablets, ProfileFragment otherwise. On tablets a
 * second container, R.id.container, shows one section at a time. Each section fragment is created
 * on first selection and then hidden or shown, and its tag lets the references be found again
 * after the activity is recreated. Refresh, menu and progress-bar handling are routed to the
 * news_container fragment, to the visible section, or to both.
 */
package com.elvaza.kate;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elvaza.kate.api.User;
import com.elvaza.utils.ScreenOrientationHelper;

import su.ynd.kate81.R;

public class ProfileInfoActivity extends BaseActivity implements ProfileActivityCallback, KTabActivity {
    /**
     * Holds the user id as text: the extra's value, replaced by the content row's DATA1 value when
     * one exists. Some fragments receive it as a string; others receive Long.parseLong of it.
     */
    String uid_str;
    BaseFragment infoFragment;
    BaseFragment wallFragment;
    /**
     * Section now visible in R.id.container; it stays null until a tab is shown. Only showFragment
     * and restoreFragmentReferences assign it.
     */
    BaseFragment currentFragment = null;
    /**
     * Fragment in R.id.news_container: newly built on first creation, or fetched from the fragment
     * manager when state is restored.
     */
    private BaseFragment fragment;

    /**
     * Each section field stays null until its tab is first selected in onTabSelected; after
     * recreation, restoreFragmentReferences fills it again by tag.
     */
    BaseFragment friendsFragment;
    BaseFragment followersFragment;
    BaseFragment subscriptionsFragment;
    BaseFragment giftsFragment;
    BaseFragment groupsFragment;
    BaseFragment photoAlbumsFragment;
    BaseFragment audioFragment;
    BaseFragment videoFragment;
    BaseFragment docsFragment;
    BaseFragment notesFragment;
    BaseFragment extraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            uid_str = getIntent().getStringExtra("com.elvaza.kate.user_id");
            if(getIntent().getData()!=null) {
                Cursor cursor=getContentResolver().query(getIntent().getData(), null, null, null, null);
                // Only the first row is read. The cursor is closed whether or not a row or the
                // column was found.
                if(cursor!=null && cursor.moveToNext()) {
                    int index=cursor.getColumnIndex("DATA1");
                    if(index!=-1) {
                        uid_str=cursor.getString(index);
                    }
                }
                if(cursor!=null) {
                    cursor.close();
                }
            }

            // The tablet layout is the one the section code relies on for R.id.container, so every
            // isTabletUi branch below must agree with this choice.
            setContentView(KApplication.isTabletUi ? R.layout.tablet_profile_activity : R.layout.profile_activity);
            setupMenuButton();
            setupRefreshButton();
            // A transparent header gets an empty title, keeps the content margin at zero, gets its
            // own mutable background and hides the bottom line.
            if (ProfileFragment.isTransparentHeader())
                setHeaderTitle("");
            else
                setHeaderTitle(R.string.label_menu_profile);
            if (!ProfileFragment.isTransparentHeader() && !KApplication.isTabletUi)
                setContainerMargin();
            if (ProfileFragment.isTransparentHeader()) {
                View v = findViewById(R.id.ll_header);
                v.setBackgroundDrawable(v.getBackground().mutate());//иначе почему-то меняется сразу у 2х видов, если у одного поменять фон
            }
            if (ProfileFragment.isTransparentHeader())
                findViewById(R.id.iv_header_bottom_line).setVisibility(View.GONE);

            // Recreation restores fragments that were already added, so adding again would create
            // a duplicate; a restored activity only looks the fragment up.
            if (savedInstanceState == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (KApplication.isTabletUi)
                    fragment = new ProfileLeftFragment();
                else
                    fragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putString("com.elvaza.kate.user_id", uid_str);
                fragment.setArguments(args);
                ft.add(R.id.news_container, fragment);
                ft.commitAllowingStateLoss();
            } else {
                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.news_container);
            }

            // References must be restored before onTabSelected. Otherwise a null infoFragment
            // would make it build and add a second info section. After a rotation on another tab,
            // currentFragment is that tab, so the info tab is shown and the old tab is hidden.
            if (KApplication.isTabletUi)
                restoreFragmentReferences();

            if (KApplication.isTabletUi)
                onTabSelected("info");

            // Sets the starting pane width; later orientation changes go through
            // onConfigurationChanged.
            setLeftPaneWidthByOrientation(new ScreenOrientationHelper().getOrientation(KApplication.current));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Helper.reportError(e);
            KApplication.getImageLoader().memoryCache.clear();
            finish();
        }
    }

    @Override
    protected void onRefreshButton() {
        // Phone: ProfileFragment refreshes the whole profile. Tablet on the info tab: the left
        // fragment refreshes. Tablet on another tab: that section refreshes. getRefreshState
        // follows the same branches, so the progress bar tracks the fragment that is doing the
        // work.
        if (fragment != null && fragment instanceof ProfileFragment)
            fragment.onRefreshButton();
        else if (currentFragment == infoFragment) {
            if (fragment != null)
                fragment.onRefreshButton();
        } else if (currentFragment != null)
            currentFragment.onRefreshButton();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing before refilling stops items from a previously shown section from lingering.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The news_container fragment gets the first chance to handle the item, then the visible
        // section, then the base activity.
        if (fragment != null && fragment.onOptionsItemSelected(item))
            return true;
        else if (currentFragment != null && currentFragment.onOptionsItemSelected(item))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (fragment != null)
            fragment.fillMenuItems(menu);
        if (currentFragment != null)
            currentFragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public void onTabSelected(String tabTag) {
        // An unknown tag changes nothing, but the progress bar is still refreshed at the end.
        if (tabTag.equals("info")) {
            if (infoFragment == null)
                infoFragment = createInfoFragment();
            showFragment(infoFragment, "info");
        } else if (tabTag.equals("wall")) {
            if (wallFragment == null)
                wallFragment = createWallFragment();
            showFragment(wallFragment, "wall");
        } else if (tabTag.equals("notes")) {
            if (notesFragment == null)
                notesFragment = createNotesFragment();
            showFragment(notesFragment, "notes");
        } else if (tabTag.equals("extra")) {
            if (extraFragment == null)
                extraFragment = createExtraFragment();
            showFragment(extraFragment, "extra");
        } else if (tabTag.equals("groups")) {
            if (groupsFragment == null)
                groupsFragment = createGroupsFragment();
            showFragment(groupsFragment, "groups");
        } else if (tabTag.equals("photoalbums")) {
            if (photoAlbumsFragment == null)
                photoAlbumsFragment = createPhotoAlbumsFragment();
            showFragment(photoAlbumsFragment, "photoalbums");
        } else if (tabTag.equals("audio")) {
            if (audioFragment == null)
                audioFragment = createAudioFragment();
            showFragment(audioFragment, "audio");
        } else if (tabTag.equals("video")) {
            if (videoFragment == null)
                videoFragment = createVideoFragment();
            showFragment(videoFragment, "video");
        } else if (tabTag.equals("docs")) {
            if (docsFragment == null)
                docsFragment = createDocsFragment();
            showFragment(docsFragment, "docs");
        } else if (tabTag.equals("friends")) {
            if (friendsFragment == null)
                friendsFragment = createFriendsFragment();
            showFragment(friendsFragment, "friends");
        } else if (tabTag.equals("followers")) {
            // Followers and subscriptions both use FollowersFragment: true selects followers,
            // false selects subscriptions.
            if (followersFragment == null)
                followersFragment = createFollowersFragment(true);
            showFragment(followersFragment, "followers");
        } else if (tabTag.equals("subscriptions")) {
            if (subscriptionsFragment == null)
                subscriptionsFragment = createFollowersFragment(false);
            showFragment(subscriptionsFragment, "subscriptions");
        } else if (tabTag.equals("gifts")) {
            if (giftsFragment == null)
                giftsFragment = createGiftsFragment();
            showFragment(giftsFragment, "gifts");
        }
        displayRefreshState();
    }

    private BaseFragment createInfoFragment() {
        // Also assigns the field itself; onTabSelected then stores the same object again.
        infoFragment = new ProfileInfoFragment();
        Bundle i = new Bundle();
        i.putString("com.elvaza.kate.user_id", uid_str);
        infoFragment.setArguments(i);
        return infoFragment;
    }

    private BaseFragment createWallFragment() {
        WallFragment f = new WallFragment();
        Bundle i = new Bundle();
        // These sections need a numeric id as a long. Info and friends receive the raw string.
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createNotesFragment() {
        NotesFragment f = new NotesFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createExtraFragment() {
        ExtraProfileFragment f = new ExtraProfileFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createGroupsFragment() {
        GroupsFragment f = new GroupsFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createPhotoAlbumsFragment() {
        AlbumsFragment f = new AlbumsFragment();
        Bundle i = new Bundle();
        // Albums and audio use the owner_id key. Docs below uses a bare "owner_id" with no package
        // prefix.
        i.putLong("com.elvaza.kate.owner_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createAudioFragment() {
        AudioFragment f = new AudioFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.owner_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createVideoFragment() {
        VideoFragment f = new VideoFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createDocsFragment() {
        DocsFragment f = new DocsFragment();
        Bundle i = new Bundle();
        i.putLong("owner_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    private BaseFragment createFriendsFragment() {
        FriendsActivity f = new FriendsActivity();
        Bundle i = new Bundle();
        i.putString("com.elvaza.kate.user_id", uid_str);
        f.setArguments(i);
        return f;
    }

    private BaseFragment createFollowersFragment(boolean followers) {
        FollowersFragment f = new FollowersFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        i.putBoolean("com.elvaza.kate.followers", followers);
        f.setArguments(i);
        return f;
    }

    private BaseFragment createGiftsFragment() {
        GiftsFragment f = new GiftsFragment();
        Bundle i = new Bundle();
        i.putLong("com.elvaza.kate.user_id", Long.parseLong(uid_str));
        f.setArguments(i);
        return f;
    }

    @Override
    public void onUserRefreshed(User u) {
        // Only reaches the info section if it has been created; the cast expects
        // ProfileInfoFragment.
        if (infoFragment != null)
            ((ProfileInfoFragment) infoFragment).userRefreshed(u);
    }

    private void showFragment(BaseFragment newFragment, String tag) {
        // Reselecting the visible section builds no transaction.
        if (currentFragment == newFragment)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
            ft.hide(currentFragment);
        // The first show adds the fragment with its tag, which is what restoreFragmentReferences
        // later searches for. Later shows just unhide it.
        if (!newFragment.isAdded())
            ft.add(R.id.container, newFragment, tag);
        else
            ft.show(newFragment);
        ft.commitAllowingStateLoss();
        // The field changes at once, even though the commit runs later; the next call therefore
        // compares against the new section.
        currentFragment = newFragment;
    }

    @Override
    public void displayRefreshState() {
        showProgressBar(getRefreshState());
    }

    /**
     * Example on a tablet with the wall tab visible: fragment is a ProfileLeftFragment and
     * currentFragment is wallFragment, so wallFragment.refreshState is returned.
     */
    boolean getRefreshState() {
        if (fragment != null && fragment instanceof ProfileFragment)
            return fragment.refreshState;
        else if (currentFragment == null)
            return false;
        else if (currentFragment == infoFragment)
            return (fragment != null) ? fragment.refreshState : false;
        else
            return currentFragment.refreshState;
    }

    private void restoreFragmentReferences() {
        infoFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("info");
        wallFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("wall");
        notesFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("notes");
        extraFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("extra");
        groupsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("groups");
        photoAlbumsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("photoalbums");
        audioFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("audio");
        videoFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("video");
        docsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("docs");
        friendsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("friends");
        followersFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("followers");
        subscriptionsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("subscriptions");
        giftsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("gifts");
        // The non-hidden fragment in R.id.container is taken as visible. If none is found,
        // currentFragment stays null; if several are found, the last one in the list wins.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.container && !f.isHidden())
                currentFragment = (BaseFragment) f;
    }

    @Override
    public void onAvatarChanged() {
        if (fragment != null)
            ((ProfileLeftFragment) fragment).refreshInThread();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLeftPaneWidthByOrientation(newConfig.orientation);
    }

    private void setLeftPaneWidthByOrientation(int orientation) {
        // Phones keep the layout's own width. The view check also covers layouts without the
        // container.
        if (!KApplication.isTabletUi) return;
        View v = findViewById(R.id.news_container);
        if (v == null) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Landscape gets the wider left pane and every other orientation the narrower one, both
        // converted from dp by Helper.getDIP.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            lp.width = Helper.getDIP(KApplication.LEFT_PANE_PROFILE_MAX_WIDTH);
        else //portrait
            lp.width = Helper.getDIP(KApplication.LEFT_PANE_PROFILE_MIN_WIDTH);
    }

    private void setContainerMargin() {
        // Pushes the content down by the header height so an opaque header does not cover it. It
        // is called only on phones without a transparent header.
        int margin = (int) getResources().getDimension(R.dimen.header_layout_height);
        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) findViewById(R.id.news_container).getLayoutParams();
        lparam.topMargin = margin;
    }

}
