/*
 * Hosts a two-page swiper, with lists at position 0 and friends at position 1, whose pages are
 * fragments built on demand by the inner pager adapter. Each fragment, whether built in getItem or
 * restored in instantiateItem, is stored on its TabInfo. Refresh, the progress indicator, menu
 * filling and menu item selection are all forwarded to the fragment at the pager's current
 * position. onCreate must run first, since it builds the tabs and assigns mPager; until then the
 * forwarding methods do nothing or fall back to the base class.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.elvaza.kate.tabs.TabInfo;
import com.elvaza.kate.tabs.TabsInfo;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;

import su.ynd.kate81.R;

public class FriendsListsActivity extends BaseActivity {

    private TabsInfo tabs = new TabsInfo();
    /**
     * Id from the session, read in onCreate and passed to the friends fragment as its user_id
     * argument.
     */
    private String uid_str;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.uid_str = KApplication.session.getMid();

        setContentView(R.layout.members_layout);
        setHeaderTitle(R.string.lists_and_friends);

        setupRefreshButton();

        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pagerTitleStrip);
        // The order of these calls fixes the page index, and getItem matches these exact ids, so a
        // new tab id needs its own branch there or getItem throws.
        tabs.add("lists", R.string.lists);
        tabs.add("friends", R.string.label_menu_friends);

        // Only these four light themes get black title text; every other theme, custom ones
        // included, gets white.
        if(Theme == R.style.KateLight
                || Theme == R.style.KateOldLight
                || Theme == R.style.KatePink
                || Theme == R.style.KateOrange) {
            pagerTitleStrip.setTextColor(getResources().getColor(R.color.solid_black));
        }
        else {
            pagerTitleStrip.setTextColor(getResources().getColor(R.color.solid_white));
        }
        pagerTitleStrip.setGravity(Gravity.CENTER_VERTICAL);

        // Only a custom theme that is also a material theme gets the header colour behind the
        // title strip.
        if(IsCustomTheme && ThemeColorsHelper.isMaterial(Theme))
            pagerTitleStrip.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());

        FriendsListsPagerAdapter mPagerAdapter = new FriendsListsPagerAdapter(
                getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        // Selecting another page re-evaluates the progress bar so it shows the newly visible
        // fragment's refreshState rather than the previous page's.
        mPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Null until onCreate assigns it, which is why every method that reads the current page checks
     * it first.
     */
    private ViewPager mPager;


    /**
     * Refresh reaches only the visible page's fragment; if that page has no fragment yet, the
     * press is ignored.
     */
    @Override
    protected void onRefreshButton() {
        if (mPager == null)
            return;

        int position = mPager.getCurrentItem();
        TabInfo tab = tabs.get(position);

        BaseFragment fragment = tab.fragment;

        if (fragment != null)
            fragment.onRefreshButton();
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int i) {
            displayRefreshState();
        }
    };

    public void displayRefreshState() {
        showProgressBar(getRefreshState());
    }

    /**
     * Returns the current fragment's refreshState flag, and false when the pager or that fragment
     * does not exist yet; displayRefreshState turns the result into showing or hiding the progress
     * bar.
     */
    boolean getRefreshState() {
        if (mPager == null)
            return false;

        int position = mPager.getCurrentItem();
        TabInfo tab = tabs.get(position);

        BaseFragment f = tab.fragment;

        if (f != null) {
            return f.refreshState;
        }
        return false;
    }

    // Создаёт фрагмент для вкладки и запоминает его в TabInfo
    private class FriendsListsPagerAdapter extends
            FragmentPagerAdapter {

        public FriendsListsPagerAdapter(
                FragmentManager mgr) {
            super(mgr);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position, so each
         * tab's factory normally runs once per fragment manager; an unknown tab id throws
         * IllegalArgumentException.
         */
        @Override
        public Fragment getItem(int i) {
            TabInfo tab = tabs.get(i);
            Fragment res_fragment;
            if (tab.id.equals("friends")) {
                res_fragment = makeFriendsFragment();
            } else if (tab.id.equals("lists")) {
                res_fragment = makeListsFragment();
            } else
                throw new IllegalArgumentException();

            // The cast requires both factories to return a BaseFragment; storing it lets the
            // refresh and menu methods find the page's fragment by position.
            tab.fragment = (BaseFragment)res_fragment;
            return res_fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // TabInfo keeps the title as a string resource id, resolved here with getText.
            return getText(tabs.get(position).title);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored pages skip getItem, so the fragment is also stored here.
            Object res = super.instantiateItem(container, position);
            tabs.get(position).fragment = (BaseFragment)res;
            return res;
        }

    }

    /**
     * The friends page is given the current user's id from uid_str and has select_user set to
     * true.
     */
    private BaseFragment makeFriendsFragment() {
        FriendsFragment f = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("com.elvaza.kate.user_id", uid_str);
        args.putBoolean("com.elvaza.kate.select_user", true);
        f.setArguments(args);
        return f;
    }

    /**
     * The lists page gets an empty arguments Bundle.
     */
    private BaseFragment makeListsFragment() {
        FriendsListsFragment f = new FriendsListsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // меню разное для разных фрагментов (вкладок)
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true on every path; when the pager or the current fragment is missing, the menu is
     * simply left as it is.
     */
    @Override
    protected boolean fillMenuItems(Menu menu){
        if (mPager == null)
            return true;

        int position = mPager.getCurrentItem();
        TabInfo tab = tabs.get(position);

        BaseFragment f = tab.fragment;

        if (f == null) {
            return true;
        }
        else {
            f.fillMenuItems(menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only when showMenuButton is true does the current fragment see the item; its return
        // value is ignored, and the base class handles the item on every path.
        if(showMenuButton())
        {
            if (mPager == null)
                return super.onOptionsItemSelected(item);
            int position = mPager.getCurrentItem();
            TabInfo tab = tabs.get(position);


            Fragment fragment = tab.fragment;
            if (fragment == null)
                return super.onOptionsItemSelected(item);
            else {
                fragment.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
