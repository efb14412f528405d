/*
 * Lets the user pick message recipients from a friends tab and, unless restricted to members, a
 * dialogs tab, then opens the compose screen with the chosen ids and any attachments. onCreate
 * reads the launching intent, including content shared from other apps, and those values decide
 * which tabs the pager shows and which arguments each tab's fragment receives. The tabs list is
 * shared state: the pager adapter stores each page's live fragment there, and the refresh, menu
 * and selection code all reach the current fragment through it. Sending, or picking a search
 * result, leads to showCompose, and the activity closes once compose returns.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.elvaza.kate.session.Session;
import com.elvaza.kate.tabs.TabInfo;
import com.elvaza.kate.tabs.TabsInfo;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import su.ynd.kate81.R;

public class MembersActivity extends BaseActivity{
    private ViewPager mPager;
    private String uid_str;
    /**
     * Starts true; intent extras and shared content can turn it off, which adds the dialogs tab.
     */
    private boolean only_members=true;
    private boolean new_message = false;
    private long[] forward_messages;
    private String photo_attachment;
    private Boolean enable_me;
    private Uri shared_photo = null;
    ArrayList uris_shared;
    private String shared_text = null;
    private TabsInfo tabs = new TabsInfo();
    /**
     * Each page switch refreshes the progress indicator, since the refresh state belongs to the
     * fragment now on screen.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
        @Override
        public void onPageSelected(int position) {
            displayRefreshState();
        }        
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = KApplication.session;
        if(session!=null)
            uid_str=session.getMid();
        else{
            // Without a session there is no user id for the friends tab, so the activity closes
            // before any layout is set.
            finish();
            return;
        }

        setContentView(R.layout.members_layout);

        setHeaderTitle(R.string.title_members_select);
        
        setupRefreshButton();
        setupSearchButton();

        only_members=getIntent().getBooleanExtra("com.elvaza.kate.only_members", true);
        new_message=getIntent().getBooleanExtra("com.elvaza.kate.new_message", false);

        forward_messages=getIntent().getLongArrayExtra("com.elvaza.kate.forward_messages");
        photo_attachment=getIntent().getStringExtra("com.elvaza.kate.photo_attachment");
        Boolean put_to_photo=getIntent().getBooleanExtra("com.elvaza.kate.put_to_photo", false);

        enable_me = getIntent().getBooleanExtra("com.elvaza.kate.enable_me", false);

        // getSharedContent, called next, can replace this text with the shared EXTRA_TEXT. It must
        // run before the tabs are built because it may also set new_message and clear
        // only_members.
        shared_text = getIntent().getStringExtra("shared_text");

        // Read content shared from other apps
        getSharedContent();

        PagerTitleStrip pts = (PagerTitleStrip)findViewById(R.id.pagerTitleStrip);


        // Build tabs
        tabs.add("members", R.string.label_menu_friends);
        // Index 0 is always members and index 1, when present, is dialogs; getAll relies on this
        // order.
        if(!only_members){
            tabs.add("dialogs", R.string.dialogs);
            // Light backgrounds get black title text, and every other theme gets white.
            if(BaseActivity.Theme==R.style.KateLight || BaseActivity.Theme==R.style.KateOldLight ||
                    BaseActivity.Theme==R.style.KatePink || BaseActivity.Theme==R.style.KateOrange){
                pts.setTextColor(getResources().getColor(R.color.solid_black));
            }else{
                pts.setTextColor(getResources().getColor(R.color.solid_white));
            }
            pts.setGravity(Gravity.CENTER_VERTICAL);
            if(IsCustomTheme && ThemeColorsHelper.isMaterial(BaseActivity.Theme)){
                pts.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
            }
        }else{
            // With a single tab there is nothing to switch between, so the title strip and the
            // img1 and img2 views are hidden.
            pts.setVisibility(View.GONE);
            findViewById(R.id.img1).setVisibility(View.GONE);
            findViewById(R.id.img2).setVisibility(View.GONE);
        }
        // Build pager
        
        MembersPagerAdapter mPagerAdapter = new MembersPagerAdapter(getSupportFragmentManager());
               
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(pageChangeListener);
        
        // put_to_photo only changes the header title; it is not passed to the fragments.
        if(put_to_photo)
            setHeaderTitle(R.string.label_menu_put_to_photo);
        
        // The send button is shown only in new-message mode, which shared content also turns on.
        if (new_message) {
            View bg = findViewById(R.id.fl_button_bg);
            bg.setVisibility(View.VISIBLE);
            if (IsCustomTheme)
                bg.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
            findViewById(R.id.share).setOnClickListener(sendClick);
        }
    }

    /**
     * Builds each tab's fragment on demand and keeps tabs in step with the fragments the pager
     * actually shows.
     */
    private class MembersPagerAdapter extends FragmentPagerAdapter {
        public MembersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Force create new fragments here
            TabInfo ti = tabs.get(position);
            // Each call makes a new fragment from the current fields, so its arguments reflect the
            // state at the time the pager asks.
            if(ti.id.equals("members")){
                ti.fragment=makeFriendsFragment();
                return ti.fragment;
            }
            if(ti.id.equals("dialogs")){
                ti.fragment=makeMessagesFragment();
                return ti.fragment;
            }
            // Any tab id other than members or dialogs is a programming error.
            throw new IllegalArgumentException();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a fragment already held by the FragmentManager, such as
            // one restored after recreation, without calling getItem. Storing the returned object
            // here keeps tabs pointing at the fragment actually displayed.
            Object f = super.instantiateItem(container, position);
            tabs.get(position).fragment = (BaseFragment) f;
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(tabs.get(position).title);
        }
    }

    /**
     * Turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent from another app into shared_photo,
     * shared_text or uris_shared, and any of these switches to new-message mode with both tabs.
     * Errors are reported and swallowed, leaving the earlier values in place.
     */
    private void getSharedContent () {
        try{
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action!=null && action.equals(Intent.ACTION_SEND)) {
                String type = intent.getType();
                Bundle extras = intent.getExtras();
                // A missing type falls through to the text branch, and non-text types other than
                // image/ are ignored.
                if (type != null && !type.startsWith("text/")) {
                    if (type.startsWith("image/")) {
                        if (extras.get(Intent.EXTRA_STREAM) instanceof String)
                            Helper.reportError(new Exception(""), (String)extras.get(Intent.EXTRA_STREAM));
                        shared_photo = (Uri) extras.get(Intent.EXTRA_STREAM);
                        new_message = true;
                        only_members = false;
                    }
                } else {
                    // Extras may be null for a text share; shared_text then becomes null,
                    // replacing any value read in onCreate.
                    Object text = extras!=null ? extras.get(Intent.EXTRA_TEXT) : null;
                    shared_text = text!=null ? text.toString() : null;
                    new_message = true;
                    only_members = false;
                }
            }

            // Multiple shared streams arrive as a list of Uri parcelables, passed on to the
            // fragments and to compose as shared_photos.
            if (action!=null && action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                uris_shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                new_message = true;
                only_members = false;
            }
        }catch(Throwable t){
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    @Override
    protected void onRefreshButton() {
        // mPager stays null when onCreate finished early for lack of a session.
        if(mPager==null)
            return;
        int current = mPager.getCurrentItem();
        BaseFragment f = tabs.get(current).fragment;
        if(f!=null)
            f.onRefreshButton();
    }
    
    public void displayRefreshState(){
        // The progress bar mirrors the current page's fragment; a page whose fragment is not yet
        // created counts as not refreshing.
        boolean refresh_state = getRefreshState();
        super.showProgressBar(refresh_state);
    }

    boolean getRefreshState(){
        if(mPager==null)
            return false;
        int current = mPager.getCurrentItem();
        BaseFragment f = tabs.get(current).fragment;
        if(f!=null)
            return f.refreshState;
        return false;
        
    }

    
    private BaseFragment makeFriendsFragment(){
        FriendsFragment fragment=new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("com.elvaza.kate.user_id", uid_str);
        args.putBoolean("com.elvaza.kate.select_user", true);
        // new_message is read when the fragment is created, so it includes any switch made by
        // getSharedContent.
        args.putBoolean("com.elvaza.kate.new_message", new_message);
        args.putBoolean("com.elvaza.kate.enable_me", enable_me);

        addAttachmentsToBundle(args);

        fragment.setArguments(args);
        return fragment;
    }
    
    private BaseFragment makeMessagesFragment(){
        MessagesFragment fragment=new MessagesFragment();
        Bundle args = new Bundle();

        args.putBoolean("com.elvaza.kate.new_message", new_message);

        addAttachmentsToBundle(args);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and refilled on every prepare, so it matches the fragment of the
        // current page.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected boolean fillMenuItems(Menu menu) {
        if(mPager==null)
            return true;
        int current = mPager.getCurrentItem();
        BaseFragment f = tabs.get(current).fragment;
        if(f!=null)
            f.fillMenuItems(menu);
        return true;
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item selection reaches the current fragment only when showMenuButton allows it; the base
        // class still handles the item either way.
        if(showMenuButton() && mPager!=null){
            int current = mPager.getCurrentItem();
            Fragment f = tabs.get(current).fragment;
            if(f!=null)
                f.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("unchecked")
    private void addAttachmentsToBundle(Bundle args){
        // Forwarded messages and a photo attachment are added only when present, while the three
        // shared values are always written, possibly as null.
        if(forward_messages!=null)
            args.putLongArray("com.elvaza.kate.forward_messages", forward_messages);
        if(photo_attachment!=null && photo_attachment.length()>0)
            args.putString("com.elvaza.kate.photo_attachment", photo_attachment);
        args.putParcelable("shared_photo", shared_photo);
        args.putSerializable("shared_photos", uris_shared);
        args.putString("shared_text", shared_text);
    }

    
    @Override
    protected void onSearchButton()
    {
        // Request code 0 marks a search whose result opens compose directly.
        Intent search_act = new Intent(this, SearchActivity.class);
        search_act.putExtra("search_dialogs", true);
        startActivityForResult(search_act, 0);        
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A search result supplies user_id and chat_id, and a missing one defaults to 0.
        if(requestCode == 0 && resultCode == RESULT_OK){
            showCompose(data.getLongExtra("user_id", 0), data.getLongExtra("chat_id", 0), null);
        }
        // Code 2 is the compose screen; when it returns, with any result, this picker closes too.
        if(requestCode == 2){
            finish();
        }
    }
    
    View.OnClickListener sendClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selections from both tabs are merged, so the count covers friends and dialogs
            // together.
            HashSet all = getAll();

            if(all.size() == 0){
                displayToast(R.string.toast_please_select_chat_members);
                return;
            }

            showCompose(0, 0, all);
            return;
        }

    };

    private void showCompose(long user, long chat, Set uids){
        // A single selected thread id is split back into a user id and a chat id, giving compose
        // one conversation instead of a set; two or more ids go as user_ids.
        if(uids != null && uids.size() == 1){
            Long id = (Long)uids.iterator().next();
            user = ThreadIdHelper.getUserId(id);
            chat = ThreadIdHelper.getChatId(id);
            uids = null;
        }
        Intent new_message_int=new Intent(this, NewMessageActivity.class);

        Bundle args=new Bundle();
        if(uids != null){
            new_message_int.putExtra("com.elvaza.kate.user_ids", (Serializable)uids);

        } else {
            new_message_int.putExtra("com.elvaza.kate.chat_id", chat);
            new_message_int.putExtra("com.elvaza.kate.user_id", String.valueOf(user));
        }

        // Args starts empty here, so only the attachments go through the bundle; the recipient
        // extras were put on the intent directly.
        addAttachmentsToBundle(args);

        new_message_int.putExtras(args);
        startActivityForResult(new_message_int, 2);
    }

    boolean selected(){
        // True while fewer than 8 ids are selected across both tabs: 7 selections give true and 8
        // give false.
        return getAll().size()  < 8;
    }

    HashSet getAll(){
        HashSet all = new HashSet();
        // Dialog selections are already thread ids. Friend ids are stored as string keys and
        // converted with makeThreadId(0, id), so both kinds share one set without duplicates.
        if(tabs.get(1).fragment != null){
            MessagesFragment mf = (MessagesFragment)tabs.get(1).fragment;
            all.addAll(mf.selectedDialogs);
        }
        if(tabs.get(0).fragment != null){
            FriendsFragment ff = (FriendsFragment)tabs.get(0).fragment;
            for(Iterator it = ff.checked.keySet().iterator(); it.hasNext();){
                String id = (String)it.next();
                all.add(ThreadIdHelper.makeThreadId(0, Long.parseLong(id)));
            }
        }
        return all;
    }

}
