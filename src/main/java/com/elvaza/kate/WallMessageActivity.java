/*
 * Shows one wall post on its own screen. The post can come from the local database by post and
 * owner id, from a news row, or from a post passed in the intent, and is then refreshed from the
 * server on a background thread. displayData builds a news item view with NewsCursorAdapter
 * helpers, fills a NewsItemTag that the menu and button handlers read later, and lays out linked
 * text, attachments, signer, source and counters. The field wall is shared state: session
 * callbacks replace or change it from other threads, then post displayData or the marker updates
 * to the UI thread.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

public class WallMessageActivity extends BaseActivity {

    /**
     * Member id of the current session. It is compared with owner ids to decide delete rights,
     * report visibility and whether cross-posting to a wall is offered.
     */
    long account_id;
    /**
     * 1 when opened by a positive owner id, 2 by a negative one, 3 when opened by news id or by a
     * serialized post. It is handed to AttachmentsHelper, and source == 3 is passed to the report
     * dialog.
     */
    int source;
    /**
     * Filled by displayData. It stays null until a view has been built, and the menu and several
     * handlers check for that.
     */
    NewsItemTag tag;
    AttachmentsHelper attachmentsHelper;
    /**
     * True when the wall is the account's own or the owner id is negative. When the screen is
     * opened only by news id or by post, owner_id is 0, so this is false unless account_id is also
     * 0.
     */
    boolean can_remove;
    /**
     * Lookup caches used by displayData, displayRetweet, displaySigner and displayCreatedBy to
     * turn ids into names and photos.
     */
    GroupCache groupCache=new GroupCache();
    UserCache userCache=new UserCache();
    /**
     * Read only by displayPostById, where it skips the server refresh and leaves the database copy
     * on screen.
     */
    boolean dont_refresh=false;
    /**
     * When false, posts returned by refresh are shown but not written to the database.
     */
    boolean cache_post=true;
    /**
     * Set by displayData for post_type 2. Together with is_suggested it strips most items from the
     * options menu.
     */
    boolean is_postponed=false;
    boolean is_suggested=false;
    /**
     * Id pair of the first copy_history entry, recorded by checkOriginalPostIdsAndShow. It stays
     * null for posts that are not reposts.
     */
    Long original_owner_id;
    Long original_post_id;
    /**
     * Set by menu item 35 and cleared by showOriginalPost once the original is opened. It lets a
     * server reply open the original after its ids become known.
     */
    boolean show_original_post=false;

    private final static Pattern pattern = Pattern.compile("(#\\w*)(@[\\w\\.]*)?");

    /**
     * Becomes true once "copy part of text" has been used, after which that menu item is no longer
     * added.
     */
    private boolean textIsSelectable=false;

    WallMessage wall;
    /**
     * Intent flag for promoted posts. It switches on ad event reporting for links and signer
     * clicks, copies ad fields into the tag and selects the ad report dialog.
     */
    boolean ad=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below is inside one try, so any failure is reported and logged and the screen
        // stays partly set up instead of crashing.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.wall_message);
            setHeaderTitle(R.string.wall_post);
            setupMenuButton();

            ImageButton btn_likes=(ImageButton)findViewById(R.id.btn_likes);
            ImageButton btn_comments=(ImageButton)findViewById(R.id.btn_comments);
            ImageButton btn_retweets=(ImageButton)findViewById(R.id.btn_retweets);
            btn_likes.setOnClickListener(likes_OnClickListerer);
            btn_likes.setOnLongClickListener(likes_OnLongClickListerer);
            btn_comments.setOnClickListener(comments_OnClickListerer);
            btn_comments.setOnLongClickListener(comments_OnLongClickListerer);
            btn_retweets.setOnClickListener(retweets_OnClickListerer);
            btn_retweets.setOnLongClickListener(retweets_OnLongClickListerer);

            tv_likes_count=findViewById(R.id.tv_likes_count);
            tv_comments_count =findViewById(R.id.tv_comments_count);
            tv_retweets_count=findViewById(R.id.tv_retweets_count);

            iv_liked_marker=findViewById(R.id.iv_liked_marker);
            iv_retweeted_marker=findViewById(R.id.iv_retweeted_marker);

            // A session id that cannot be parsed throws here and skips the rest of the setup
            // through the catch below.
            account_id = Long.parseLong(KApplication.session.getMid());

            dont_refresh=getIntent().getBooleanExtra("dont_refresh",false);
            is_suggested=getIntent().getBooleanExtra("is_suggested",false);
            cache_post=getIntent().getBooleanExtra("cache_post",true);
            ad=getIntent().getBooleanExtra("ad",false);

            long post_id=getIntent().getLongExtra("post_id",0L);
            long owner_id=getIntent().getLongExtra("owner_id",0L);

            // The sign of the owner id selects source. For example, owner_id -5 gives source 2,
            // and owner_id 12 gives source 1.
            if (post_id!=0L && owner_id!=0L){
                source=owner_id>0?1:2;
                displayPostById(post_id, owner_id);
            }
            // Computed after the by-id branch, with owner_id 0 when that extra is missing.
            can_remove = account_id == owner_id || owner_id < 0;

            // The news-id and serialized-post branches run after the by-id branch. Each one
            // replaces wall and source and calls displayData again, so the last source present is
            // what is shown first.
            long news_id=getIntent().getLongExtra("news_id",0L);
            if (news_id!=0L){
                source=3;
                displayPostByNewsId(news_id);
            }

            //открыть запись, переданную в интенте
            WallMessage post = (WallMessage)getIntent().getSerializableExtra("post");
            if (post != null) {
                source=3;
                displaySerializedPost(post);
            }

            // Suggested posts get their own title and lose the bottom button divider and the
            // transparent footer placeholder.
            if (is_suggested){
                setHeaderTitle(R.string.label_suggested_post);
                findViewById(R.id.iv_bottom_buttons_divider).setVisibility(View.GONE);
                findViewById(R.id.ll_footer_placeholder_transparent).setVisibility(View.GONE);

            }

        }catch (Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Shows the passed post at once. A worker thread then loads any authors it lacks, redraws, and
     * asks the server for a fresh copy keyed by the post's own id and wall owner. The progress bar
     * stays on until callback finishes.
     */
    private void displaySerializedPost(WallMessage w){
        wall=w;
        // показ данных на экране
        displayData();
        //обновление данных и отображение на экране
        showProgressBar(true);
        Thread th=new Thread(){
            public void run(){
                getMissingUsersAndGroups();
                displayDataOnUiThread();
                refresh(wall.id, wall.to_id);
            }
        };
        th.start();
    }

    /**
     * fetchWallPostFull may return nothing, in which case displayData does nothing and only the
     * server reply through callback fills the screen. The refresh runs unless dont_refresh is set.
     */
    private void displayPostById(long post_id, long owner_id){
        wall = KApplication.db.fetchWallPostFull(post_id, owner_id, account_id);
        displayData();

        if (dont_refresh)
            return;

        //обновление данных из ВК и отображение на экране
        showProgressBar(true);
        Thread th=new Thread(){
            public void run(){
                refresh(post_id, owner_id);
            }
        };
        th.start();
    }

    /**
     * Shows the database copy linked to a news item and starts no server refresh.
     */
    private void displayPostByNewsId(long news_id){
        wall = KApplication.db.fetchWallPostFromNews(news_id, account_id);
        displayData();
    }

    /**
     * Reads one serialized object from the stream and casts it. It returns null after printing the
     * trace on IOException or ClassNotFoundException. An object of another class throws
     * ClassCastException to the caller.
     */
    public static WallMessage deserialize(DataInputStream stream){
        try {
            ObjectInputStream ois = new ObjectInputStream(stream);
            return (WallMessage) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("SetTextI18n")
    private void displayData(){
        if (wall==null)
            return;
        try {

            boolean display_big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();

            View newsLayout = NewsCursorAdapter.createView(this,null, display_big_photos, R.layout.wall_post_item);

            //нельзя сделать тэгом выше линейный лэйаут?
            View v_user_photo=newsLayout.findViewById(R.id.ll_author_date_region);

            ViewGroup listView = findViewById(R.id.lv_wall_message_list);
            LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The container's old children are removed first, so repeated calls replace the
            // previous view rather than stacking a second copy.
            listView.removeAllViews();
            listView.addView(newsLayout,ll_params);


            tag=(NewsItemTag)newsLayout.getTag();
            if (tag==null)
                return;

            ViewHolder vh=tag.view_holder;
            if (vh==null)
                return;
            NewsCursorAdapter.hideFields(vh);

            //итак, заполняем нашу запись
            String post_id_str=Long.toString(wall.id);
            String wall_owner_id_str=Long.toString(wall.to_id);
            String text=wall.text;
            Long from_id=wall.from_id;

            //это нужно для меню
            tag.post_id=post_id_str;
            tag.wall_owner_id=wall_owner_id_str;
            tag.i_like=wall.user_like;
            tag.text =text;
            tag.post_owner_id=from_id;
            tag.copy_owner_id=wall.copy_owner_id;
            tag.copy_text=wall.copy_text;
            // Only postponed posts (post_type 2) carry a publish date, which the edit action
            // passes on.
            if (wall.post_type==2)
                tag.publish_date=wall.date;
            tag.signer_id=wall.signer_id;
            tag.copyright_link=wall.copyright_link;
            //-------

            String name="";
            String photo="";
            // A positive from_id is a user read from the database, and anything else is a group
            // read from groupCache. If neither is found, the name and photo stay as empty strings.
            if (from_id > 0) {
                User user = KApplication.db.fetchUser(from_id);
                if (user != null) {
                    name = user.first_name + ' ' + user.last_name;
                    photo = user.photo_medium_rec;
                }
            }
            else {
                Group group = groupCache.get(from_id);
                if (group!=null) {
                    name = group.name;
                    photo = group.photo_medium;
                }
            }
            NewsCursorAdapter.displayProfile(vh, name, from_id, author_OnClickListener, photo);

            // The author region carries the author id under the photo view's id key, so
            // author_OnClickListener can open the profile.
            if (v_user_photo!=null) {
                v_user_photo.setTag(R.id.img_posts_news_user_photo, from_id);
                v_user_photo.setOnClickListener(author_OnClickListener);
            }

            // For promoted posts the tag, including statistics, ad data and track code, replaces
            // the plain id tag on both the photo and the author region. This lets the profile
            // click carry ad details.
            if (ad){
                tag.statistics=wall.statistics;
                tag.ad_data=wall.ad_data;
                tag.track_code=wall.track_code;
                vh.img_posts_news_user_photo.setTag(tag);
                v_user_photo.setTag(tag);
            }


            // Key in "owner_post" form. For example, to_id -10 and id 55 give "-10_55", the same
            // form refresh uses.
            String post_ids = wall.to_id+"_"+wall.id;

            tv_wall_text=(TextView)newsLayout.findViewById(R.id.tv_posts_news_text);
            // Text is decorated in a fixed order: web links, spannableLink, hashtag spans, then
            // smileys. getSmiledText returns the builder that is finally shown. LinkMovementMethod
            // is needed for the clickable spans to react to taps.
            if (text!=null && !text.equals("")){
                tv_wall_text.setVisibility(View.VISIBLE);
                SpannableStringBuilder spannable=new SpannableStringBuilder(text);
                Linkify.addWebLinks(spannable, ad, wall.statistics, post_ids, wall.ad_data, wall.track_code);
                NewsCursorAdapter.spannableLink(spannable,this,true, wall.statistics, post_ids, wall.ad_data, wall.track_code );
                createHashtagLinks(spannable, this, true, ad, wall.statistics, post_ids, wall.ad_data, wall.track_code);
                spannable = SmileHelper.getSmiledText(this, spannable);
                tv_wall_text.setText(spannable);
                tv_wall_text.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                //надо скрыть текст если его нет
                tv_wall_text.setVisibility(View.GONE);
            }

            //если перепост стены
            Long copy_owner_id=wall.copy_owner_id;
            String copy_text=wall.copy_text;
            // Renders the reposted part from copy_owner_id and copy_text. retweetClick later reads
            // tag.copy_owner_user and tag.copy_owner_group to decide where a tap on the original
            // name goes.
            NewsCursorAdapter.displayRetweet(vh, copy_owner_id, groupCache, userCache, tag, copy_text, true, this);

            String ago = Helper.getAgo(this, wall.date);
            vh.tv_posts_news_ago.setText(ago);

            //вложения
            attachmentsHelper=new AttachmentsHelper(this, display_big_photos, 0, false, 0, 0, source);
            ViewGroup audio_container =(ViewGroup)newsLayout.findViewById(R.id.audio_attachments);
            ViewGroup container_gift=(ViewGroup)newsLayout.findViewById(R.id.gift_attachments);
            if (wall.attachments!=null) {
                attachmentsHelper.displayAttachments(null, tag, vh, post_id_str, wall_owner_id_str,
                        wall.attachments, this, vh.photo_container, vh.links_container, audio_container, container_gift, null);
            }

            vh.original_name_layout.setOnClickListener(retweetClick);

            //подпись
            TextView signer=(TextView)newsLayout.findViewById(R.id.signer);
            NewsCursorAdapter.displaySigner(wall.signer_id, signer, userCache, post_ids, wall.ad_data, wall.track_code);
            signer.setOnClickListener(signerClick);

            //источник
            TextView source=(TextView) newsLayout.findViewById(R.id.source);
            NewsCursorAdapter.displaySource(wall.copyright_name, source, this);
            source.setOnClickListener(sourceClick);

            //created by
            TextView created_by=(TextView) newsLayout.findViewById(R.id.created_by);
            displayCreatedBy(wall.created_by, created_by);
            created_by.setOnClickListener(createdByClick);

            //нужно показать маркеры like и comment

            updateLikedMarker();

            // The comment counter is only made visible when the count is positive.
            if(wall.comment_count>0) {
                tv_comments_count.setText(String.valueOf(wall.comment_count));
                tv_comments_count.setVisibility(View.VISIBLE);
            }

            updateRetweetsMarker();

            // Postponed posts set is_postponed, which fillMenuItems reads later, and switch the
            // header and footer just as suggested posts do.
            if(wall.post_type==2){
                is_postponed=true;
                setHeaderTitle(R.string.label_postponed_post);
                findViewById(R.id.iv_bottom_buttons_divider).setVisibility(View.GONE);
                findViewById(R.id.ll_footer_placeholder_transparent).setVisibility(View.GONE);
            }

            View views_container=findViewById(R.id.views_container);
            // A null views value hides the whole views block instead of showing zero.
            if (wall.views!=null){
                views_container.setVisibility(View.VISIBLE);
                TextView views_text=(TextView)findViewById(R.id.views_text);
                views_text.setText(Integer.toString(wall.views));
            }
            else {
                views_container.setVisibility(View.GONE);
            }


        }
        catch (Exception ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    private void displayCreatedBy(long created_by_id, TextView view) {
        if (created_by_id<=0)
            return;

        User created_by=userCache.get(created_by_id);
        view.setVisibility(View.VISIBLE);
        view.setText(getString(R.string.created_by) + ": " + (created_by!=null?created_by.first_name+" "+created_by.last_name:created_by_id));

    }



    View.OnClickListener author_OnClickListener = new View.OnClickListener () {
        public void onClick(View v) {
            NewsCursorAdapter.profileClick(v, WallMessageActivity.this);
        }
    };

    /**
     * Releases the attachments helper before the activity is torn down. The field is cleared so
     * nothing can use it afterwards.
     */
    @Override
    protected void onDestroy() {
        if(attachmentsHelper!=null)
            attachmentsHelper.destroy();
        attachmentsHelper=null;
        super.onDestroy();
    }

    /**
     * Background threads and callbacks redraw through this, because displayData touches views.
     */
    private void displayDataOnUiThread(){
        runOnUiThread(this::displayData);
    }

    /**
     * Splits the ids on the post by sign. Positive ids go to the user list, negative ones are
     * negated into the group list, and zero is skipped. For example, from_id -7, copy_owner_id 3
     * and signer_id 0 give users [3] and groups [7].
     */
    private void getMissingUsersAndGroups(){
        ArrayList<Long> uids=new ArrayList<>();

        if (wall.from_id>0)
            uids.add(wall.from_id);
        if (wall.copy_owner_id>0)
            uids.add(wall.copy_owner_id);
        if (wall.signer_id>0)
            uids.add(wall.signer_id);

        KApplication.getMissingUsers(uids);

        ArrayList<Long> gids=new ArrayList<>();
        if (wall.from_id<0)
            gids.add(-wall.from_id);
        if (wall.copy_owner_id<0)
            gids.add(-wall.copy_owner_id);
        if (wall.signer_id<0)
            gids.add(-wall.signer_id);

        KApplication.getMissingGroups(gids);
    }

    private ImageView iv_liked_marker;
    private ImageView iv_retweeted_marker;
    private TextView tv_likes_count;
    private TextView tv_comments_count;
    private TextView tv_retweets_count;
    private TextView tv_wall_text;

    /**
     * Toggles the like locally without waiting for the server. For example, user_like false with
     * count 9 becomes true with count 10, and pressing again returns to false with 9.
     */
    private void updateLikeCount(){
        if (wall==null)
            return;
        //заведомо предполагаем что число лайков увеличивается/уменьшается на единичку
        if (wall.user_like)
            wall.like_count--;
        else
            wall.like_count++;
        wall.user_like=!wall.user_like;
    }
    //обновить маркер лайка
    private void updateLikedMarker(){
        // The count is shown only when it is above zero. The marker is tinted with the theme's
        // like colour when liked, and with fixed grey 0xFFBBBBBB otherwise.
        if (wall==null || iv_liked_marker==null)
            return;
        if (wall.like_count>0) {
            tv_likes_count.setText(String.valueOf(wall.like_count));
            tv_likes_count.setVisibility(View.VISIBLE);
        }
        else
            tv_likes_count.setVisibility(View.GONE);
        iv_liked_marker.setColorFilter(wall.user_like?ColorTheme.getColorTheme().getLikeColor():0xFFBBBBBB);
    }
    private void updateRetweetsMarker(){
        // Same scheme as the like marker, driven by reposts_count and user_reposted.
        if (wall==null || iv_retweeted_marker==null)
            return;
        if (wall.reposts_count>0){
            tv_retweets_count.setText(String.valueOf(wall.reposts_count));
            tv_retweets_count.setVisibility(View.VISIBLE);
        }
        else
            tv_retweets_count.setVisibility(View.GONE);
        iv_retweeted_marker.setColorFilter(wall.user_reposted?ColorTheme.getColorTheme().getLikeColor():0xFFBBBBBB);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
                if (resultCode == RESULT_OK) {
                    long group_id = data.getLongExtra("group_id",0);
                    RepostHelper repostHelper = new RepostHelper(WallMessageActivity.this, groupRepostCallback);
                    repostHelper.createRepostDialog(wall.id, wall.to_id, group_id, ad);
                }
                break;

            case 0:
                if (resultCode == RESULT_OK) {
                    showProgressBar(true);
                    Thread th=new Thread(){
                        public void run(){
                            refresh(wall.id, wall.to_id);
                        }
                    };
                    th.start();
                }

                break;
        }
    }

    /**
     * Asks the session for the single post keyed "owner_post". The answer arrives in callback,
     * which also hides the progress bar.
     */
    private void refresh(long post_id, long owner_id){
        ArrayList<String> posts=new ArrayList<>();
        posts.add(owner_id+"_"+post_id);
        KApplication.session.getWallMessage(posts, callback, this);
    }

    /**
     * Shared by every server load of this post, including the one started by showOriginalPost.
     */
    private Callback callback =new Callback(this) {
        @SuppressWarnings("unchecked")
        public void ready(Object obj){
            ArrayList<WallMessage> posts=(ArrayList<WallMessage>)obj;
            // An empty reply only hides the progress bar and keeps whatever post is already shown.
            if (posts.size()==0){
                showProgressBar(false);
                return;
            }
            wall=posts.get(0);
            // The original post ids are read from the server object before
            // DataHelper.repostCompatibilityHack runs on it. If menu item 35 set
            // show_original_post, the original opens from here.
            checkOriginalPostIdsAndShow();
            DataHelper.repostCompatibilityHack(wall);

            // The post is stored in the database only when cache_post allows it. Users and groups
            // are then loaded before the redraw is posted, so names can resolve.
            if (cache_post)
                KApplication.db.createOrUpdateWallPosts(posts, account_id);

            getMissingUsersAndGroups();
            displayDataOnUiThread();

            showProgressBar(false);
        }
        // Hides the progress bar after the base Callback has handled the error.
        public void error(Throwable e){
            super.error(e);
            showProgressBar(false);
        }
    };

    /**
     * Opens the reposted author's profile when it is a user, or the group page when it is a group.
     * It does nothing if neither was set on the tag.
     */
    View.OnClickListener retweetClick=new View.OnClickListener(){
        public void onClick(View v) {
            if (tag.copy_owner_user!=null) {
                Helper.ShowProfile(Long.toString(tag.copy_owner_user.uid), WallMessageActivity.this);
            }
            else if (tag.copy_owner_group!=null){
                NewsCursorAdapter.ShowGroup(tag.copy_owner_group.gid, WallMessageActivity.this);
            }
        }
    };

    /**
     * Opens the signer's profile. An ad signer-click event is reported only when the post has
     * non-empty ad_data.
     */
    View.OnClickListener signerClick=new View.OnClickListener(){
        public void onClick(View v) {
            Helper.ShowProfile(Long.toString(wall.signer_id), WallMessageActivity.this);
            if (!TextUtils.isEmpty(wall.ad_data)){
                String post_ids = wall.to_id + "_" + wall.id;
                AdEvents.reportSignerClick(post_ids, wall.ad_data, wall.track_code);
            }
        }
    };

    View.OnClickListener sourceClick=new View.OnClickListener(){
        public void onClick(View v) {
            Helper.openUrl(wall.copyright_link, WallMessageActivity.this);
        }
    };

    /**
     * Opens the profile of the created_by user.
     */
    View.OnClickListener createdByClick=new View.OnClickListener(){
        public void onClick(View v) {
            Helper.ShowProfile(Long.toString(wall.created_by), WallMessageActivity.this);
        }
    };

    //создать меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return fillMenuItems(menu);
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {

        if (tag==null)
            return false;

        // отложенная или предложенная записи
        // многое недоступно
        if (!is_postponed && !is_suggested) {
            // если это репост записи, показать пункты с оригинальным постом
            if (tag.copy_owner_id != null && tag.copy_owner_id != 0) {
                menu.add(0, 35, 909, R.string.label_show_original_post);
            }
            if (wall.comment_can_post) {
                menu.add(0, 2, 1001, R.string.label_menu_add_comment);
            }
            menu.add(0, 8, 1003, R.string.who_likes);
            menu.add(0, 19, 1005, R.string.who_share_this);
        }
        // Once selection is enabled, the "copy part of text" item is no longer offered.
        if (this.textIsSelectable == false) {
            menu.add(0, 5, 1006, R.string.label_copy_part_text);
        }
        menu.add(0, 6, 1007, R.string.copy_text);
        menu.add(0, 7, 1009, R.string.label_copy_video_link);

        // Edit is offered only when the screen was opened by post_id, WallFragment.canEdit accepts
        // the author, and the post is not a suggested one.
        if (getIntent().hasExtra("post_id") && WallFragment.canEdit(String.valueOf(tag.post_owner_id)) && !is_suggested)
            menu.add(0, 11, 1010, R.string.label_edit);

        if (WallFragment.canEdit(String.valueOf(tag.post_owner_id)) && !is_suggested)
            menu.add(0, 40, 1020, R.string.close_comments);

        if (can_remove && !is_suggested)
            menu.add(0, 22, 1011, R.string.delete);

        // Report is offered when the post author is not the current account.
        if (account_id != tag.post_owner_id && !is_suggested)
            menu.add(0, 23, 1013, R.string.label_complain_report);

        // недоступно для предложенной записи
        if (!is_suggested)
            menu.add(0, 42, 1014, R.string.label_add_to_bookmarks);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A failed action is reported and logged. Unknown ids, a null tag and failed actions all
        // fall through to the base class.
        try {
            if (tag!=null){ //тэг не существует если активити сразу заклоузить
                String post_id=tag.post_id;
                String wall_owner_id=tag.wall_owner_id;

                switch(item.getItemId()){
                    case 2:{
                        Helper.ShowCreateComment(post_id, wall_owner_id, this);
                        return true;
                    }
                    case 11:{
                        // For reposts, the editable text is the repost's own text in copy_text
                        // rather than the main text.
                        String text;
                        if (tag.copy_owner_id!=null && tag.copy_owner_id!=0)
                            text=tag.copy_text;
                        else
                            text =tag.text;

                        WallFragment.editPost(post_id, wall_owner_id, text, tag.publish_date, false, false, tag.signer_id>0, tag.copyright_link, this, null);
                        return true;
                    }
                    case 8: {
                        NewsFragment.showLikes(post_id, wall_owner_id, this);
                        return true;
                    }
                    case 19:{
                        NewsFragment.showLikes(post_id, wall_owner_id, true, this);
                        return true;
                    }
                    // Sets the flag before the call, so the original opens either immediately when
                    // its ids are known, or later from callback once the server reply supplies
                    // them.
                    case 35:{
                        show_original_post=true;
                        showOriginalPost(post_id, wall_owner_id);
                        return true;
                    }
                    // Fetches the current comment setting first. The dialog opens only after that
                    // answer arrives.
                    case 40:{
                        getCommentCanPost();
                        return true;
                    }
                    case 42:{
                        addToFaves(post_id, wall_owner_id);
                        return true;
                    }
                    case 5:{
                        enableCopyPartText();
                        return true;
                    }
                    case 6: {
                        Helper.copyText(tag.text, this);
                        return true;
                    }
                    case 7:{
                        Helper.copyPostLink(wall_owner_id, post_id, this);
                        return true;
                    }

                    case 22:{
                        removePost(post_id, wall_owner_id);
                        return true;
                    }
                    // Promoted posts use the ad report dialog with ad_data, and others use the
                    // post report dialog with the parsed ids.
                    case 23:{
                        if (!ad)
                            new ReportHelper(this, tag.text, tag.copy_text).showReportPostDialog(Long.parseLong(tag.post_id), Long.parseLong(tag.wall_owner_id), source == 3);
                        else
                            new ReportHelper(this, tag.text, tag.copy_text).showReportAdDialog(wall.ad_data);
                        return true;
                    }

                }
            }
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Long presses are shortcuts to the likers list, the new comment screen and the sharers list.
     * Each is ignored while there is no tag, and the comment one also while comments are not
     * allowed.
     */
    private View.OnLongClickListener likes_OnLongClickListerer=new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if(tag!=null)
                NewsFragment.showLikes(tag.post_id, tag.wall_owner_id, WallMessageActivity.this);
            return true;
        }
    };
    private View.OnLongClickListener comments_OnLongClickListerer=new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if(wall!=null && wall.comment_can_post && tag!=null)
                Helper.ShowCreateComment(tag.post_id, tag.wall_owner_id, WallMessageActivity.this);
            return true;
        }
    };
    private View.OnLongClickListener retweets_OnLongClickListerer=new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            if(tag!=null)
                NewsFragment.showLikes(tag.post_id, tag.wall_owner_id, true, WallMessageActivity.this);
            return true;
        }
    };


    //не шарим но ставим лайк
    private View.OnClickListener likes_OnClickListerer=new View.OnClickListener() {
        public void onClick(View v) {
            if (wall==null)
                return;

            String post_id=String.valueOf(wall.id);
            String wall_owner_id=String.valueOf(wall.to_id);
            NewsFragment.setLike(post_id,wall_owner_id, !wall.user_like, WallMessageActivity.this, null, account_id, ad);
            updateLikeCount(); //обновляем запись и отображаем на экран
            updateLikedMarker();
        }
    };

    /**
     * Opens the comment list for this post and passes whether new comments are allowed.
     */
    private View.OnClickListener comments_OnClickListerer=new View.OnClickListener() {
        public void onClick(View v) {

            if (wall==null)
                return;

            Long post_id=wall.id;
            Helper.ShowComments(1, post_id, wall.to_id, WallMessageActivity.this, wall.comment_can_post);
        }
    };

    /**
     * is_wall holds when the post author id equals the wall owner id as strings. Cross-posting is
     * offered when, in addition, the wall is not the account's own. For example, wall -20, author
     * -20 and account 5 give both true.
     */
    private View.OnClickListener retweets_OnClickListerer=new View.OnClickListener() {
        public void onClick(View v) {
            if (wall==null)
                return;

            String post_id=String.valueOf(wall.id);
            String wall_owner_id=String.valueOf(wall.to_id);

            boolean is_wall = tag!=null && tag.wall_owner_id !=null && tag.wall_owner_id.equals(String.valueOf(tag.post_owner_id));
            boolean can_crosspost_to_wall = is_wall && WallMessageActivity.this.account_id!=wall.to_id;

            Helper.showShareDialog(WallMessageActivity.this, post_id, wall_owner_id, can_crosspost_to_wall, is_wall, repostCallback, null, ad);
        }
    };

    /**
     * After the user's own repost, counts are copied from the new post and the post is marked
     * liked and reposted. The markers are then redrawn on the UI thread.
     */
    private RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void success(WallMessage newPost) {
            // пост был уже загружен, обновим ему счетчик репостов
            if (wall == null)
                return;
            // и значение лайка
            wall.like_count = newPost.like_count;
            wall.user_like = true;
            wall.user_reposted = true;
            wall.reposts_count = newPost.reposts_count;
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    updateLikedMarker();
                    updateRetweetsMarker();
                }
            });


        }
    };

    /**
     * After a repost to a group, only the counts are copied. The user's like and repost flags stay
     * as they were.
     */
    private RepostHelper.RepostCallback groupRepostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void success(WallMessage newPost) {
            // пост был уже загружен, обновим ему счетчик репостов
            if (wall == null)
                return;

            // и лайков
            wall.reposts_count = newPost.reposts_count;
            wall.like_count = newPost.like_count;
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    updateRetweetsMarker();
                    updateLikedMarker();
                }
            });

        }
    };

    /**
     * Collects all matches first and adds spans afterwards, so the string is scanned once. Each
     * span covers the whole match including the domain. For example, "see #cats@club" gives index
     * 4 and length 10. Errors are logged and reported with the text, and any spans already set
     * remain.
     */
    static void createHashtagLinks(SpannableStringBuilder spannable, Activity activity, boolean enabled, boolean is_ad, final List statistics, final String post_ids, final String ad_data, String track_code) {

        try {
            ArrayList<GroupLink> links = new ArrayList<>();

            Matcher matcher = pattern.matcher(spannable.toString());
            while (matcher.find()) {
                GroupLink gl = new GroupLink();
                gl.index = matcher.start();
                gl.len= matcher.group(0).length();
                gl.link= matcher.group(1);
                gl.domain=matcher.group(2);
                links.add(gl);
            }

            //переносим в спан
            for (final GroupLink gl : links) {
                ClickableSpan clickableSpan = createLinkSpan(activity, gl, enabled, is_ad, statistics, post_ids, ad_data, track_code);
                spannable.setSpan(clickableSpan, gl.index, gl.index+gl.len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex,spannable.toString());
        }
    }

    //хитрый обработчик переправит нас к activty запуска
    private static ClickableSpan createLinkSpan(final Activity activity, final GroupLink gl, boolean enabled, final boolean is_ad, final List statistics, final String post_ids, final String ad_data, final String track_code) {
        // When links are disabled, an URLSpan with an empty URL is used instead of the search
        // handler.
        if (!enabled)
            return new URLSpan("");

        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (activity==null)
                    return;

                startNewsSearch(activity, gl);

                // For promoted posts, the reported link is the hashtag with any domain appended,
                // for example "#cats@club".
                if (is_ad){
                    String link=gl.link;
                    if (!TextUtils.isEmpty(gl.domain))
                        link+=gl.domain;
                    AdEvents.reportPostLinkClick(statistics, post_ids, ad_data, track_code, link);
                }
            }
        };
    }

    private static void startNewsSearch(final Activity activity, GroupLink gl) {
        // With a domain, the wall search is opened for that domain without its leading '@', so
        // "@club" becomes "club". Without one, news search is opened. In both cases the hashtag is
        // passed with its '#'.
        Intent i;
        if (!TextUtils.isEmpty(gl.domain)){
            i=new Intent(activity, SearchWallActivity.class);
            i.putExtra("com.elvaza.kate.domain", gl.domain.substring(1));
        }
        else {
            i=new Intent(activity, SearchActivity.class);
            i.putExtra("com.elvaza.kate.search_news", true);
        }
        i.putExtra("com.elvaza.kate.hashtag", gl.link);
        activity.startActivity(i);
    }


    /**
     * Asks for confirmation, then deletes on a worker thread. The local "ad" in this method is the
     * dialog builder and hides the ad field.
     */
    private void removePost(final String post_id, final String wall_owner_id){
        final Long _post_id=Long.parseLong(post_id);
        final Long _wall_owner_id=Long.parseLong(wall_owner_id);
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The local copy is removed and RESULT_OK is set only after the server reports the
                // post deleted. A failure shows an error dialog.
                final Callback removed = new Callback(WallMessageActivity.this) {
                    @Override
                    public void ready(Object result) {
                        // Only a result that is exactly Boolean.TRUE deletes the local copy and
                        // closes the screen.
                        if (!Boolean.TRUE.equals(result))
                            return;
                        KApplication.db.deleteWallPost(_post_id, _wall_owner_id);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void error(Throwable ex) {
                        BaseActivity.show_error_dialog_non_static(WallMessageActivity.this, ex);
                    }
                };
                Thread th = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // For reposts, a negative wall owner is turned into a positive group
                            // id, so "-15" is sent as 15, while a repost on a user's wall sends
                            // null. Other posts send the wall owner id unchanged.
                            if (tag!=null && tag.copy_owner_id != null && tag.copy_owner_id != 0) {
                                //репост на стене группы
                                if (wall_owner_id.startsWith("-")) {
                                    Long copy_owner_id = Long.parseLong(wall_owner_id);
                                    KApplication.session.removeWallPost(-copy_owner_id, _post_id, removed, WallMessageActivity.this);
                                } else {
                                    //репост на стене пользователя
                                    KApplication.session.removeWallPost(null, _post_id, removed, WallMessageActivity.this);
                                }
                            } else {
                                KApplication.session.removeWallPost(_wall_owner_id, _post_id, removed, WallMessageActivity.this);
                            }
                        } catch (final Throwable ex) {
                            BaseActivity.show_error_dialog_non_static(WallMessageActivity.this, ex);
                        }
                    }
                });//end Thread
                th.start();
            }
        };//end listener

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, ocl)
                .setNegativeButton(R.string.no, null).create().show();
    }

    /**
     * Bookmarks the post on a worker thread and shows the done toast only when the server returns
     * true.
     */
    private void addToFaves(String post_id, String wall_owner_id){
        final Long _post_id=Long.parseLong(post_id);
        final Long _wall_owner_id=Long.parseLong(wall_owner_id);
        Thread th=new Thread(()->{
            Callback cb=new Callback(WallMessageActivity.this) {
                @Override
                public void ready(Object obj) {
                    boolean res=(boolean)obj;
                    if (res)
                        displayToast(R.string.done);
                }
            };
            KApplication.session.faveAddPost(_wall_owner_id, _post_id, cb, this);
        });
        th.start();
    }


    private void checkOriginalPostIdsAndShow(){
        // Only the first copy_history entry is used, and only when its post_type is 0. Otherwise
        // the original ids stay as they were.
        if (wall!=null && wall.copy_history!=null && wall.copy_history.size()>0){
            WallMessage copy = wall.copy_history.get(0);
            if (copy!=null && copy.post_type==0){
                original_post_id = wall.copy_history.get(0).id;
                original_owner_id = wall.copy_history.get(0).to_id;
                if (show_original_post){
                    showOriginalPost(null, null);
                }
            }
        }
    }

    /**
     * When the original's ids are known and opening was requested, the flag is cleared first, so
     * later refreshes through callback do not open it again. Otherwise, given ids, the post is
     * reloaded through callback, which calls checkOriginalPostIdsAndShow.
     */
    private void showOriginalPost(final String post_id, final String wall_owner_id){
        if (original_post_id!=null && original_owner_id!=null && show_original_post){
            show_original_post=false;
            Helper.showWallPost(original_post_id, original_owner_id, false, false, this);
            return;
        }
        if (post_id==null || wall_owner_id==null)
            return;

        showProgressBar(true);

        Thread th=new Thread(){
            public void run(){
                ArrayList<String> posts=new ArrayList<>();
                posts.add(wall_owner_id+"_"+post_id);
                KApplication.session.getWallMessage(posts, callback, WallMessageActivity.this);
            }
        };
        th.start();
    }

    /**
     * Makes the post text selectable for partial copying, which also removes the menu item. It
     * does nothing when there was no text view to show.
     */
    private void enableCopyPartText(){
        if (tv_wall_text!=null) {
            tv_wall_text.setTextIsSelectable(true);
            textIsSelectable = true;
            displayToast(R.string.toast_select_text);
        }
    }

    //true чтобы открыть комментарии
    private void closeOpenComments(final boolean open_comments){
        // The stored flag is set to the requested state in ready. The progress bar is hidden after
        // the session call returns on this worker thread.
        final Callback cb=new Callback(this) {
            @Override
            public void ready(Object obj) {
                wall.comment_can_post=open_comments;
            }
        };

        showProgressBar(true);

        Thread th=new Thread(){
            public void run(){
                if (open_comments)
                    KApplication.session.wallOpenComments(wall.to_id, wall.id, cb, WallMessageActivity.this);
                else
                    KApplication.session.wallCloseComments(wall.to_id, wall.id, cb, WallMessageActivity.this);
                showProgressBar(false);
            }
        };
        th.start();
    }

    /**
     * Reads the post's current comment setting from the server and stores it on wall. It then
     * opens the dialog on the UI thread with the box checked when comments are closed.
     */
    private void getCommentCanPost() {
        if (wall==null)
            return;
        final Callback cb=new Callback(WallMessageActivity.this) {
            @Override
            public void ready(Object obj) {
                ArrayList<WallMessage> posts = (ArrayList<WallMessage>) obj;
                final boolean comment_can_post=posts.get(0).comment_can_post;
                wall.comment_can_post = comment_can_post;
                runOnUiThread(()-> showCloseCommentsDialog(!comment_can_post));
            }
        };
        showProgressBar(true);

        Thread th=new Thread(){
            public void run(){
                ArrayList<String> posts=new ArrayList<>(Arrays.asList(wall.to_id+"_"+wall.id));
                KApplication.session.getWallMessage(posts, cb, WallMessageActivity.this);
                showProgressBar(false);
            }
        };
        th.start();
    }

    private void showCloseCommentsDialog(final boolean comments_closed){
        // Skipped when the activity is finishing, because the server answer can arrive after the
        // screen has closed.
        if (isFinishing())
            return;
        final CharSequence[] items={getText(R.string.close_comments)};
        final boolean[] state={comments_closed};
        // Acts only when the checkbox differs from the starting state. For example, starting open
        // (false) and checking the box calls closeOpenComments(false), which closes comments.
        DialogInterface.OnClickListener ocl= (dialogInterface,i)->{
            boolean comments_closed_check = ((AlertDialog) dialogInterface).getListView().isItemChecked(0);
            if (comments_closed_check != comments_closed){
                 closeOpenComments(!comments_closed_check);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(WallMessageActivity.this)
                .setMultiChoiceItems(items, state, null)
                .setPositiveButton(R.string.ok, ocl)
                .setNegativeButton(R.string.label_cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
