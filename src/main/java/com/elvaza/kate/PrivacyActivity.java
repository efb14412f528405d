/*
 * Loads the account's privacy settings on a background thread and builds the list of section
 * headings and tappable items in code. refreshInThread asks the session for the settings. The
 * callback loads friend lists and any users referenced in the values, hides the progress bar, and
 * posts displayData to the UI thread. Each item keeps its PrivacyItem as the view tag. Tapping an
 * item opens PrivacyItemActivity, and a RESULT_OK reply reloads everything. getTextByValue turns
 * an item's value list into the summary line shown under its title.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.PrivacyItem;
import com.elvaza.kate.api.PrivacySection;
import com.elvaza.kate.api.PrivacySettings;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.PrivacyHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Activity shows privacy settings,
 * uses {@link PrivacyItemActivity} to edit a privacy item
 **/
public class PrivacyActivity extends BaseActivity {

    /**
     * Everything is added to this container in code; displayData empties it before each rebuild.
     */
    private LinearLayout items_container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_list);
        setHeaderTitle(R.string.privacy_settings);
        setupRefreshButton();
        items_container=(LinearLayout)findViewById(R.id.items_container);
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    /**
     * The network request runs off the main thread. The result reaches callback, which then posts
     * to the UI.
     */
    public void refreshInThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getPrivacySettings(callback,PrivacyActivity.this);
            }
        };
        t.start();
    }


    /**
     * Dropped when the activity is finishing, so no views are built for a closing screen.
     */
    private void displayDataInUiThread(final PrivacySettings ps){
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(ps);
            }
        });
    }

    private void displayData(PrivacySettings ps) {
        // Clearing first keeps a refresh from duplicating entries. If the data or either list is
        // missing, the screen is left empty.
        items_container.removeAllViews();
        if (ps == null || ps.settings==null || ps.sections==null)
            return;
        // Sections appear in server order, each followed by its items in settings order. Items
        // whose section matches no section name are not shown.
        for (PrivacySection ps_sec: ps.sections){
            TextView section_title=getSectionTextView(ps_sec.title);
            items_container.addView(section_title, getSectionLayoutParams());
            for (PrivacyItem item : ps.settings) {
                if (item.section.equals(ps_sec.name)) {
                    LinearLayout item_container = getPrivacyItemView(item);
                    items_container.addView(item_container, getPrivacyItemLayoutParams());
                }
            }
        }
    }

    /**
     * Sizes are in sp, so they follow the user's font scale.
     */
    private static int SECTION_TEXT_SIZE = 22;
    private TextView getSectionTextView(String title) {
        TextView tv_section = new TextView(this);
        tv_section.setTextColor(getTextColor());
        tv_section.setTextSize(TypedValue.COMPLEX_UNIT_SP, SECTION_TEXT_SIZE);
        tv_section.setText(title);
        return tv_section;
    }

    private LinearLayout.LayoutParams getSectionLayoutParams() {
        LinearLayout.LayoutParams ll_params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 16 dp on the left, top and right, and none at the bottom, so a heading sits close to its
        // first item.
        int margin=Helper.getDIP(16);
        ll_params.setMargins(margin,margin,margin,0);
        return ll_params;
    }

    private int TITLE_TEXT_SIZE = 17;
    private int VALUE_TEXT_SIZE = 15;

    /**
     * Two rows: the title with a top margin and the current value with a bottom margin. Together
     * they form one padded block.
     */
    private LinearLayout getPrivacyItemView(PrivacyItem item){

        LinearLayout item_container = new LinearLayout(PrivacyActivity.this);
        item_container.setOrientation(LinearLayout.VERTICAL);
        TextView tv_item_title=new TextView(PrivacyActivity.this);
        tv_item_title.setTextColor(getTextColor());
        tv_item_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE);
        tv_item_title.setText(item.title);
        item_container.addView(tv_item_title, getPrivacyTextLayoutParams(false));

        TextView tv_current_value=new TextView(PrivacyActivity.this);
        tv_current_value.setTextColor(getValeTextColor());
        tv_current_value.setTextSize(TypedValue.COMPLEX_UNIT_SP, VALUE_TEXT_SIZE);
        tv_current_value.setText(getTextByValue(item.value));
        item_container.addView(tv_current_value, getPrivacyTextLayoutParams(true));


        item_container.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
        item_container.setOnClickListener(itemClickListener);
        // The tag carries the item to itemClickListener.
        item_container.setTag(item);
        return item_container;
    }

    /**
     * The first entry alone decides the label when it is a known keyword. Otherwise the "some"
     * label is used, followed by the names of lists and users from the entries that are neither
     * type nor exception entries. Exception entries are then appended for every case. For example,
     * one keyword entry plus two resolvable exception users gives the keyword label, then ", ",
     * the "except" string, ": " and the two names joined by ", ".
     */
    static String getTextByValue(ArrayList<String> value) {
        // Returns early so that get(0) is never called on an empty list.
        if (value.size()==0)
            return "";
        String result_string="";
        String v1=value.get(0);
        if ("all".equals(v1)){
            result_string=KApplication.current.getString(R.string.label_all_users_privacy);
        }else if("friends".equals(v1)){
            result_string=KApplication.current.getString(R.string.privacy_friends);
        }else if("friends_of_friends".equals(v1)){
            result_string=KApplication.current.getString(R.string.privacy_friends_of_friends);
        }else if("hidden_friends_only".equals(v1)){
            result_string="Скрытые друзья";
        }else if("friends_and_contacts".equals(v1)){
            result_string="Друзья и контакты";
        }else if("friends_of_friends_only".equals(v1)){
            result_string=KApplication.current.getString(R.string.privacy_friends_of_friends);
        }else if("only_me".equals(v1)){
            result_string=KApplication.current.getString(R.string.privacy_only_me);
        }else if("nobody".equals(v1)){
            result_string=KApplication.current.getString(R.string.privacy_nobody);
        }else if("true".equals(v1)){
            result_string=KApplication.current.getString(R.string.item_on);
        }else if("false".equals(v1)){
            result_string=KApplication.current.getString(R.string.item_off);
        }else{
            result_string=KApplication.current.getString(R.string.privacy_some);
            String items_string="";
            for (String v: value){
                if (PrivacyHelper.isType(v)){
                    continue;
                }else if (PrivacyHelper.isExcept(v)){
                    continue;
                }
                // List ids are cast to int for the friend-list lookup. Users are looked up only
                // for positive ids and only in the local database. Entries that cannot be named
                // are skipped silently.
                long id=PrivacyHelper.getId0(v);
                if (PrivacyHelper.isList(v)){
                    String list_title= FriendsListsHelper.getFriendsListName((int) id);
                    if (!TextUtils.isEmpty(list_title)){
                        if (items_string.length()>0) items_string+=", ";
                        items_string+=list_title;
                    }
                }else if (id>0){
                    User u=KApplication.db.fetchUser(id);
                    if (u!=null){
                        if (items_string.length()>0) items_string+=", ";
                        items_string+=u.first_name+" "+u.last_name;
                    }
                }
            }
            // The colon and names are added only when at least one name was found, so a bare
            // "some" label can result.
            if (items_string.length()>0){
                result_string+=": "+items_string;
            }
        }

        String except_string="";
        // This pass scans all entries again but keeps only exception entries. It uses the same
        // naming rules as above.
        for (String v: value){

            if (PrivacyHelper.isType(v)){
                continue;
            }else if (!PrivacyHelper.isExcept(v)){
                continue;
            }
            long id=PrivacyHelper.getId0(v);
            if (PrivacyHelper.isList(v)){
                String list_title= FriendsListsHelper.getFriendsListName((int) id);
                if (!TextUtils.isEmpty(list_title)){
                    if (except_string.length()>0) except_string+=", ";
                    except_string+=list_title;
                }
            }else if (id>0){
                User u=KApplication.db.fetchUser(id);
                if (u!=null){
                    if (except_string.length()>0) except_string+=", ";
                    except_string+=u.first_name+" "+u.last_name;
                }
            }
        }
        if (except_string.length()>0) {
            result_string += ", "+KApplication.current.getString(R.string.except)+": " + except_string;
        }
        return result_string;

    }

    private LinearLayout.LayoutParams getPrivacyItemLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams getPrivacyTextLayoutParams(boolean is_bottom){
        LinearLayout.LayoutParams ll_params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin=Helper.getDIP(16);
        if (is_bottom){
            ll_params.setMargins(margin,0,margin,margin);
        }else {
            ll_params.setMargins(margin, margin, margin, 0);
        }
        return ll_params;
    }

    /**
     * getMissingUsers runs before the data is displayed, so getTextByValue can find the referenced
     * users in the local database.
     */
    private Callback callback = new Callback(this) {
        public void ready(final Object result) {
            PrivacySettings ps = (PrivacySettings) result;
            //update users from id values
            if (ps.settings!=null) {
                //fetch friend lists
                FriendsListsHelper.checkFriendsLists(PrivacyActivity.this);
                //fetch users
                ArrayList<Long> uids = new ArrayList<>();
                for (PrivacyItem item : ps.settings) {
                    for (String s : item.value) {
                        // Type, list and binary entries carry no user id. Whatever remains is
                        // parsed as one.
                        if (PrivacyHelper.isType(s) || PrivacyHelper.isList(s) || PrivacyHelper.isBinary(s)) {
                            continue;
                        }
                        Long uid = PrivacyHelper.getId(s);
                        // An entry that fails to parse is reported and skipped rather than
                        // stopping the load.
                        if (uid == null) {
                            Helper.reportError(new Exception(s));
                            continue;
                        }
                        // The contains check keeps each id once even when it appears in several
                        // items.
                        if (!uids.contains(uid))
                            uids.add(uid);
                    }
                }
                KApplication.getMissingUsers(uids);
            }

            showProgressBar(false);
            // Posted even when ps.settings is missing; displayData then just empties the list.
            displayDataInUiThread(ps);
        }

        // On failure the progress bar is hidden and the existing list stays as it is.
        public void error(Throwable e) {
            super.error(e);
            Helper.reportError(e);
            showProgressBar(false);
        }
    };


    /**
     * Resolves the theme's color attribute and returns its data word, so the text matches the
     * active theme.
     */
    private int getTextColor(){
        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.attr_item_text_color, tv, true);
        return tv.data;
    }

    private int getValeTextColor(){
        TypedValue tv = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.attr_item_subtitle, tv, true);
        return tv.data;
    }

    private void showPrivacyItemActivity(PrivacyItem item){
        Intent intent=new Intent(this,PrivacyItemActivity.class);
        intent.putExtra("privacy_item",item);
        // Request code 1 is the one onActivityResult checks to decide on a reload.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only after a confirmed change. A cancelled edit leaves the list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshInThread();
        }
    }

    private View.OnClickListener itemClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in getPrivacyItemView. A view without one is ignored.
            PrivacyItem item=(PrivacyItem)v.getTag();
            if (item==null)
                return;
            showPrivacyItemActivity(item);
        }
    };

}
