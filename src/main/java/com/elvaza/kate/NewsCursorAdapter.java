/*
 * Binds news feed rows from a database cursor into list item views. newView inflates a layout and
 * attaches a NewsItemTag that holds a ViewHolder; bindView then reads the current row to fill the
 * author, text, repost, counters, attachments, embedded comments, signer, source, view count and
 * promo title. Post text goes through web links, [id|name] markup, hashtags, cropping and smileys
 * in that order. State shared across binds is an attachments cache keyed by row _id, emptied on
 * notifyDataSetChanged, and a set of expanded post ids that the read-more click fills before it
 * asks for a rebind. Click listeners read ids back from view tags set during binding to open
 * profiles, groups and post pages, and to like or repost.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.LocalLinkMovementMethod;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.SpamHelper;
import com.elvaza.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.ynd.kate81.R;

/**
 * Rows must carry every column that bindView reads by name. The false passed to the CursorAdapter
 * constructor turns off automatic requery.
 */
public class NewsCursorAdapter extends CursorAdapter{
	BaseActivity activity;
	/**
	 * Character limit for collapsed post text: cropLongText cuts longer text to exactly this many
	 * characters, so a 500-character post keeps only characters 0 to 279 until it is expanded.
	 */
	public static int MAX_TEXT_LENGTH = 280;

	/**
	 * Held weakly so the adapter does not keep the fragment reachable. repostsClickListener passes
	 * whatever get() returns, which becomes null once the fragment is collected.
	 */
	WeakReference fragment;
	AttachmentsHelper attachmentsHelper;
	/**
	 * Parsed from the session in the constructor and passed to attachment deserialization.
	 */
	long account_id;

	/**
	 * Matches markup such as [id1|Ann] or [club5:bp-5_10|Topic]. Group 1 is the link target (id1,
	 * club5), the optional group 2 is a :bp- suffix that is dropped, and group 3 is the display
	 * text. The class that excludes brackets keeps group 1 from running into another bracket pair.
	 */
	private static String pattern_string = "\\[([^\\]\\[]*?)(:bp-\\d*_\\d*)?\\|(.*?)\\]";
	static Pattern pattern = Pattern.compile(pattern_string);

	/**
	 * Evaluated by the field initializer before the constructor body runs, so AttachmentsHelper
	 * and newView see the photo size preference as it was at creation.
	 */
	boolean big_photos = shouldDisplayBigPhotos();
	
	//Кеш на текущий массив вложений (постов)
	HashMap attachments_cache = new HashMap();

    /**
     * The initial value is replaced in the constructor by the key_collapse_news preference.
     */
    boolean collapse_news = true;
    /**
     * Row _id values of posts the reader expanded with show more. cropLongText skips these, and
     * readMoreClick adds to the set through a view tag. Nothing in this class removes entries, so
     * an expanded post stays expanded for the adapter's lifetime.
     */
    HashSet open_news = new HashSet();
	boolean old_style_news = false;
	/**
	 * While true, counters stay visible at zero and get click listeners in bindView. The display
	 * helpers receive its negation as hide_if_empty.
	 */
	boolean is_clickable_count_views = true;
    boolean card_style_news = false;
	/**
	 * Used for repost owners, commenters, signers and comment authors. The code treats a null
	 * result as a miss and falls back to empty or hidden fields.
	 */
	GroupCache groupCache = new GroupCache();
	UserCache userCache = new UserCache();

    /**
     * Reads the style preferences once. The padding pair passed to AttachmentsHelper depends on
     * both the old-style flag and the card-style flag.
     */
    public NewsCursorAdapter(BaseActivity context, Cursor c, Fragment r) {
    	super(context, c, false);

		this.activity = context;
        this.fragment = new WeakReference(r);
        // Long.parseLong throws if the session mid is null or not numeric, so a session with a
        // numeric mid must exist before construction.
        account_id = Long.parseLong(KApplication.session.getMid());

        // Passed to AttachmentsHelper: the minimum left pane width on tablet UI, 0 otherwise.
        int left_pane_width = (KApplication.isTabletUi)?KApplication.LEFT_PANE_NEWS_MIN_WIDTH:0;
        // Рассчитываем внешние и нутренние отступы
        int card_content_padding = (getCardStyleFlag(activity))?20:0;
        // Worked values: card style on with old style off gives content padding 20 and bottom
        // padding 0; old style on gives 0 and 12 whatever the card flag; both off gives 0 and 0.
        int content_padding = (getOldStyleFlag(activity))?0:card_content_padding;
        int bottom_padding = (getOldStyleFlag(activity))?12:0;
        this.attachmentsHelper = new AttachmentsHelper(activity, big_photos, left_pane_width, getOldStyleFlag(activity), content_padding, bottom_padding, 3);
        collapse_news = isCollapseNewsEnabled();
		old_style_news = getOldStyleFlag(activity);
        card_style_news = getCardStyleFlag(activity);
    }

    /**
     * Uses the application context's default preferences; an unset key means collapsed.
     */
    public static boolean isCollapseNewsEnabled() {
        Context context = KApplication.current;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("key_collapse_news", true);
    }

	/**
	 * Defaults to false when the preference is missing.
	 */
	public static boolean getOldStyleFlag(Activity activity) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return sp.getBoolean(activity.getString(R.string.key_old_style_news), false);
	}

    /**
     * Card style needs both the preference (default true) and a theme listed in this switch. Any
     * other theme disables it even when the preference is on.
     */
    public static boolean getCardStyleFlag(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean pref_card_style = sp.getBoolean(activity.getString(R.string.key_card_style_news), true);

        boolean theme_supported;
        switch (BaseActivity.Theme) {
            case R.style.KateDark:
            case R.style.KateTransparent:
            case R.style.KateHolo:
            case R.style.KateLight:
            case R.style.KateIndigo:
            case R.style.KateMaterialDark:
                theme_supported = true;
                break;
            default:
                theme_supported = false;
        }

        return pref_card_style && theme_supported;
    }

    /**
     * Themes with no case of their own, including KateLight and KateIndigo, fall back to the
     * default card drawable.
     */
    public static int getCardBgByTheme() {
	    switch (BaseActivity.Theme) {
            case R.style.KateDark:
                return R.drawable.ds_item_card_bg_black;
            case R.style.KateTransparent:
                return R.drawable.ds_item_card_bg_transparent;
            case R.style.KateHolo:
                return R.drawable.ds_item_card_bg_holo_dark;
            case R.style.KateMaterialDark:
                return R.drawable.ds_item_card_bg_material_dark;
            default:
                return R.drawable.ds_item_card_bg;
        }
	}
    
	/**
	 * Fills a new or recycled row for the cursor's current position. Every visibility, text and
	 * listener is set again on each pass because views are reused. The whole body is wrapped so
	 * that a failure is reported and leaves the row partly filled instead of crashing the list.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try{

			NewsItemTag tag = (NewsItemTag) view.getTag();
			// A view without the NewsItemTag made by createView is left untouched.
			if (tag == null)
				return;

			ViewHolder view_holder = tag.view_holder;
			if (view_holder == null)
				return;

			String type = cursor.getString(cursor.getColumnIndex("type"));

			// Keeps the post-type label hidden; this adapter never shows it.
			hideFields(view_holder);

			View show_more = view.findViewById(R.id.show_more);
			// Hidden first; cropLongText shows it again only when the text is actually cut, so a
			// recycled row does not keep a stale button.
			show_more.setVisibility(View.GONE);

			long date = cursor.getLong(cursor.getColumnIndex("date"));
			String text = cursor.getString(cursor.getColumnIndex("text"));
			int is_comments = cursor.getInt(cursor.getColumnIndex("is_comments"));

            // Promoted rows carry ad fields. They are stored in the tag and passed to the link,
            // hashtag and attachment helpers and to profileClick for event reporting.
            boolean is_promoted_post = type.equals("ads");
            
            if (is_promoted_post) {
                tag.ad_data = cursor.getString(cursor.getColumnIndex("ad_data"));
                tag.ad_data_impression = cursor.getString(cursor.getColumnIndex("ad_data_impression"));

                int statIndex = cursor.getColumnIndex("statistics");
                tag.statistics = DataHelper.deserializeStats(cursor.getBlob(statIndex));

                tag.track_code = cursor.getString(cursor.getColumnIndex("track_code"));

                int ads_id1_col = cursor.getColumnIndex("ads_id1");
                int ads_id2_col = cursor.getColumnIndex("ads_id2");
                tag.ads_id1 = cursor.getInt(ads_id1_col);
                tag.ads_id2 = cursor.getInt(ads_id2_col);
            } else {
                // Cleared for ordinary posts so a recycled tag does not report owner clicks as ad
                // events.
                tag.ad_data = null;
            }

            String source_id = cursor.getString(cursor.getColumnIndex("source_id"));
            String post_id = String.valueOf(cursor.getLong(cursor.getColumnIndex("post_id")));
            // post_key has the form owner_post: source -42 and post 7 give -42_7.
            String post_key = source_id + "_" + post_id;

            Long copy_owner_id = cursor.getLong(cursor.getColumnIndex("copy_owner_id"));
			String copy_text = cursor.getString(cursor.getColumnIndex("copy_text"));

			boolean is_spam = false;
            // The spam check runs only while the hide-spam setting is on, and never for promoted
            // posts. Either the post text or the reposted text can flag the row.
            if (SpamHelper.isHideSpamEnabled() && !is_promoted_post){
            	is_spam = SpamHelper.isSpam(text) || SpamHelper.isSpam(copy_text);
            }

            // Local row id. It keys attachments_cache and open_news and is stored in tag._id.
            long post_id_long = cursor.getLong(cursor.getColumnIndex("_id")); // BaseColumns._ID = "_id"

			boolean hide_counts = false;
			// Photo, wall photo, photo tag, friend, audio and video rows show a fixed or empty
			// line instead of post text, and hide all counters.
			if (type.equals("photo")){
				if(is_comments==0){
					view_holder.tv_posts_news_text.setText(R.string.text_photo_added);
				}else{
					view_holder.tv_posts_news_text.setText(R.string.photo_comment_added);
				}
				hide_counts = true;
			}else if (type.equals("wall_photo")){
				view_holder.tv_posts_news_text.setText(R.string.added_wall_photo);
				hide_counts = true;
			}else if (type.equals("photo_tag")){
				view_holder.tv_posts_news_text.setText(R.string.text_photo_tagged);
				hide_counts = true;
			}else if (type.equals("friend")){
				// The friend_ids column is kept in the tag next to the readable name list.
				String friends = getFriendsString(cursor);
				view_holder.tv_posts_news_text.setText(context.getText(R.string.text_added_friends)+": "+ friends);
				tag.friends = friends;
				tag.friend_ids = cursor.getString(cursor.getColumnIndex("friend_ids"));
				hide_counts = true;
			} else if (type.equals("audio")){
				view_holder.tv_posts_news_text.setText("");
				hide_counts = true;
            } else if (type.equals("video")) {
                view_holder.tv_posts_news_text.setText("");
                hide_counts = true;
            } else {
				// On API 23 only, soft hyphens are replaced with plain hyphens before display.
				if (Build.VERSION.SDK_INT == 23)
					text = text.replace("\u00ad", "-");
				text = Helper.removeBrokenChar(text);
				// Spans are added to this builder in a fixed order: web links, then [id|name]
				// markup, then hashtags, then cropping.
				SpannableStringBuilder str = new SpannableStringBuilder(text);
                // Добавляем ссылки
                Linkify.addWebLinks(str, is_promoted_post, tag.statistics, post_key, tag.ad_data, tag.track_code);
                // Ссылки вида [id|имя]
                spannableLink(str, activity, true, tag.statistics, post_key, tag.ad_data, tag.track_code);
                // Hashtag links get the same ad reporting arguments as the web links.
                WallMessageActivity.createHashtagLinks(str, activity, true, is_promoted_post, tag.statistics, post_key, tag.ad_data, tag.track_code);

                // Cropping comes after every link step, so the limit applies to the displayed
                // text, where markup has already shrunk to its display names, and the cut drops
                // any spans past it.
                if (collapse_news) {
                    cropLongText(str, show_more, open_news, post_id_long, this, tag);
                }
                SpannableStringBuilder span = SmileHelper.getSmiledText(activity,str);
                view_holder.tv_posts_news_text.setText(span);
                // Spam rows get no movement method, so their links do not react to taps.
                view_holder.tv_posts_news_text.setMovementMethod(
                        (is_spam) ? null : LocalLinkMovementMethod.getInstance());
    		    view_holder.tv_posts_news_text.setLongClickable(false);
			}
			
			// Types that set empty text, such as audio and video, end up with the text view hidden
			// here.
			if (view_holder.tv_posts_news_text.getText().length()==0){
				view_holder.tv_posts_news_text.setVisibility(View.GONE);
			}
			else{
				view_holder.tv_posts_news_text.setVisibility(View.VISIBLE);
			}
			
			// Positive source ids are users and negative ids are groups; each kind reads its own
			// name and photo columns.
			long uid = Long.parseLong(source_id);

			String user_name;
			String user_photo;
			
			if (uid>0){
				user_name = cursor.getString(cursor.getColumnIndex("first_name")) 
						+ " " + cursor.getString(cursor.getColumnIndex("last_name"));
				user_photo = cursor.getString(cursor.getColumnIndex("photo"));
			}
			else{
				user_name = cursor.getString(cursor.getColumnIndex("name"));
				user_photo = cursor.getString(cursor.getColumnIndex("photo_medium"));
			}
	
			// For comment notifications on posts, the author shown is the commenter, taken from
			// from_id when the user cache has them. A group commenter or a cache miss keeps the
			// post source. uid changes too, so the avatar opens the commenter's profile.
			if (is_comments==1 && type.equals("post")){
				long from_id = cursor.getLong(cursor.getColumnIndex("from_id"));
				User user = (from_id>0) ? userCache.get(from_id) : null;
				if (user!=null){
					user_name = user.first_name + " " + user.last_name;
					user_photo = user.photo;
					uid = from_id;
				}
			}
			displayProfile(view_holder, user_name, uid, user_photo_OnClickListener, user_photo);
			// Repost text in the feed is not made clickable here: group_link is false and no
			// activity is passed.
			displayRetweet(view_holder, copy_owner_id, groupCache, userCache, tag, copy_text, false, null);
			
			String ago_str = Helper.getAgo(activity, date);
			view_holder.tv_posts_news_ago.setText(ago_str);

			// Counters get the negation of is_clickable_count_views as hide_if_empty, so clickable
			// counters stay visible even at zero.
			if (!hide_counts){
				displayCommentsCount(view_holder, cursor.getLong(cursor.getColumnIndex("comment_count")), !is_clickable_count_views);

				long comment_can_post = cursor.getLong(cursor.getColumnIndex("comment_can_post"));
				tag.comment_can_post = comment_can_post==1;

				long like_count = cursor.getLong(cursor.getColumnIndex("like_count"));
				long user_like = cursor.getLong(cursor.getColumnIndex("user_like"));
				tag.i_like = user_like==1;
				displayLikeCount(like_count, tag.i_like, view_holder.likes_view, view_holder.tv_posts_news_like_count, view_holder.likes_heart, !is_clickable_count_views);
				
				long reposts_count = cursor.getLong(cursor.getColumnIndex("reposts_count"));
				long user_reposted = cursor.getLong(cursor.getColumnIndex("user_reposted"));
				boolean i_reposted = user_reposted==1;
				displayRepostsCount(view_holder, reposts_count, !is_clickable_count_views, i_reposted);
			}
			else{
				hideCountViews(view_holder);
			}
			// post_id and wall_owner_id are reset to null here and are filled only after
			// displayAttachments has run below.
			tag.user_id = source_id;
			tag.post_id=null;
			tag.wall_owner_id=null;
			tag.type = type;
			tag.text = text;
			
			// Deserialized attachments are cached per row _id so that a rebind does not reread the
			// blob; notifyDataSetChanged empties the cache. Deserialization is skipped while there
			// is no session.
			ArrayList attachments = (ArrayList)attachments_cache.get(post_id_long); 
			if (attachments==null && KApplication.session!=null){
				byte[] raw_attachments = cursor.getBlob(cursor.getColumnIndex("attachments"));
				attachments = DataHelper.deserializeAttachments(raw_attachments, account_id);
				attachments_cache.put(post_id_long, attachments);
			}

			tag._id = post_id_long;
			
			ArrayList photos = new ArrayList();
			// Photo rows merge the plain photo columns with the *_tag columns. The first photo's
			// owner, album and id go into the tag for the comments screen.
			if (type.equals("photo") || type.equals("photo_tag") || type.equals("wall_photo")){
				ArrayList photos_src = getPhotos(cursor,"photo_srcs","photo_ids", "photo_srcs_big", "album_ids", "owner_ids", "photo_widths","photo_heights");
				photos.addAll(photos_src);
				ArrayList photos_src_tag = getPhotos(cursor,"photo_srcs_tag", "photo_ids_tag", "phototag_srcs_big", "album_ids_tag","owner_ids_tag","photo_tag_widths","photo_tag_heights");
				photos.addAll(photos_src_tag);
				
				if (photos.size()>0){
					Photo photo = (Photo) photos.get(0);
					tag.photo_owner_id = photo.owner_id;
					tag.album_id = String.valueOf(photo.aid);
					tag.photo_id = photo.pid;
				}
			}else{
				// Cleared for other types so values from a photo row bound earlier do not carry
				// into the comments intent.
				tag.photo_owner_id = null;
				tag.album_id = null;
				tag.photo_id=null;
			}
			
			
			ViewGroup artachments_container_audio = (ViewGroup)view.findViewById(R.id.audio_attachments);
			ViewGroup artachments_container_gift = (ViewGroup)view.findViewById(R.id.gift_attachments);

			// Spam rows drop every photo and attachment before display. Because attachments is the
			// cached list itself, this also empties its cache entry.
			if (is_spam){
				//У спама вложения не показываем
				photos.clear();
				attachments.clear();
			}

			// The avatar carries the tag so that profileClick can report owner clicks on promoted
			// posts.
			view_holder.img_posts_news_user_photo.setTag(tag);
			attachmentsHelper.displayAttachments(photos, tag, view_holder, post_id, source_id, attachments, activity, view_holder.photo_container, view_holder.links_container, artachments_container_audio, artachments_container_gift,
                    null, null, post_key, tag.ad_data, tag.track_code, null);

			try{
			//отправляем параметры под onclick
				tag.post_id = post_id;
				tag.wall_owner_id = source_id;
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// A malformed comments array throws to the outer catch; a single bad comment is
			// skipped inside displayComments.
			displayComments(view, context, cursor);

            long signer_id = cursor.getLong(cursor.getColumnIndex("signer_id"));
            TextView signer = (TextView) view.findViewById(R.id.signer);
            displaySigner(signer_id, signer, userCache, post_key, tag.ad_data, tag.track_code);

            String source = cursor.getString(cursor.getColumnIndex("copyright_name"));
            TextView source_view = (TextView) view.findViewById(R.id.source);
            displaySource(source, source_view, context);

			displayOnlineState(view,cursor);

            // The listeners are shared adapter fields, so per-row data travels as keyed view tags.
            // The resource ids here only serve as distinct keys.
            if (!hide_counts && is_clickable_count_views) {
			    //нужно для запуска соответствующих активити
			    view_holder.likes_view.setTag(R.id.view1, tag.post_id);
			    view_holder.likes_view.setTag(R.id.view2, tag.wall_owner_id);
			    view_holder.likes_view.setTag(R.id.view3, tag.i_like);
			    view_holder.likes_view.setTag(R.id.action_audio, is_promoted_post);
			    view_holder.likes_view.setOnClickListener(likesClickListener);

			    view_holder.comments_view.setTag(tag);
			    view_holder.comments_view.setTag(R.id.view1, tag.post_id);
			    view_holder.comments_view.setTag(R.id.view2, tag.wall_owner_id);
			    view_holder.comments_view.setOnClickListener(commentsClickListener);

			    view_holder.reposts_view.setTag(R.id.view1, tag.post_id);
			    view_holder.reposts_view.setTag(R.id.view2, tag.wall_owner_id);
			    view_holder.reposts_view.setTag(R.id.view3, is_promoted_post);
			    view_holder.reposts_view.setOnClickListener(repostsClickListener);
            }

            displayViews(cursor, view_holder);

			// Runs after the signer, source, author and show-more views have been set, because a
			// spam row may hide all of them again.
			displaySpam(view, view_holder, is_spam, old_style_news, signer, source_view);

            // promo_title may be absent from the layout. When present it shows only on promoted
            // rows: title Sale with restriction 18+ reads Sale 18+, and a null restriction leaves
            // the title alone.
            TextView promo_title = (TextView)view.findViewById(R.id.promo_title);
            if (promo_title != null) {
                if (is_promoted_post) {
                    promo_title.setVisibility(View.VISIBLE);
                    String ad_title = cursor.getString(cursor.getColumnIndex("ads_title"));
                    String age_restriction = cursor.getString(cursor.getColumnIndex("age_restriction"));
                    String promo_title_text = (age_restriction != null) ?
                            ad_title + " " + age_restriction : ad_title;
                    promo_title.setText(promo_title_text);
                } else {
                    promo_title.setVisibility(View.GONE);
                }
            }
		}
		catch (Throwable e){
			Helper.reportError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Rows from cursors without an online column are left as they are; otherwise the indicator
	 * shows only when the value is 1.
	 */
	public static void displayOnlineState(View view, Cursor cursor) {
		int onlineColumn = cursor.getColumnIndex("online");
		if (onlineColumn == -1) {
			return;
		}
		int online = cursor.getInt(onlineColumn);
		View onlineView = view.findViewById(R.id.iv_online_status);
		onlineView.setVisibility(online == 1 ? View.VISIBLE : View.GONE);
	}

    /**
     * Truncates in place to MAX_TEXT_LENGTH unless post_id is in open_news, and arms show_more
     * with what readMoreClick needs: the id, the set, the adapter to refresh and the tag. Text at
     * or under the limit is left alone, and show_more keeps the visibility the caller set.
     */
    public static void cropLongText(SpannableStringBuilder str, View show_more,
                                    HashSet open_news, long post_id, BaseAdapter adapter, NewsItemTag tag) {
        try {
            if (str.length()> MAX_TEXT_LENGTH) {
                if (!open_news.contains(post_id)) {
                    str.delete(MAX_TEXT_LENGTH, str.length());
                    show_more.setVisibility(View.VISIBLE);
                    show_more.setTag(R.id.action_audio, post_id);
                    show_more.setTag(R.id.accounts, open_news);
                    show_more.setTag(R.id.action_all, adapter);
                    show_more.setTag(R.id.action_faves, tag);
                    show_more.setOnClickListener(readMoreClick);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    // Отображает автора и текст оригинала репоста.
    public static void displayRetweet(ViewHolder view_holder, Long copy_owner_id, GroupCache groupCache, UserCache userCache, NewsItemTag tag, String copy_text, boolean group_link, Activity activity) {

		// Owner references are reset first so that a recycled tag never keeps the previous row's
		// repost owner.
		tag.copy_owner_group = null;
		tag.copy_owner_user = null;
		// 0 or null means the post is not a repost. Negative ids are looked up as groups and
		// positive ids as users. A cache miss still shows the block, with an empty name, and
		// stores null in the tag.
		if(copy_owner_id == null || copy_owner_id == 0){
			view_holder.original_name_layout.setVisibility(View.GONE);
		}	
		else {
			String user_name = "";
			if(copy_owner_id < 0){
				Group group = groupCache.get(copy_owner_id);
				if (group != null)
					user_name = group.name;
				tag.copy_owner_group = group;
			}
			else {
				User user = userCache.get(copy_owner_id);
				if (user != null)
					user_name = user.first_name + " " + user.last_name;
				tag.copy_owner_user = user;
			}
			view_holder.original_name.setText(user_name); 
			view_holder.original_name_layout.setVisibility(View.VISIBLE);
		}

		if (copy_text == null || copy_text.length()==0){
			view_holder.copy_text.setVisibility(View.GONE);
		}
		else{
			view_holder.copy_text.setVisibility(View.VISIBLE);
            // Full linkification and a clickable movement method apply only when group_link is set
            // and an activity is given. Otherwise only the [id|name] markup is rewritten, with
            // non-intercepting spans, and the smiley pass uses the application context.
            if (group_link && activity != null) {
                SpannableStringBuilder str = new SpannableStringBuilder(copy_text);
                Linkify.addWebLinks(str);
                spannableLink(str, activity, true);
                WallMessageActivity.createHashtagLinks(str, activity, true, false, null, null, null, null);
                SpannableStringBuilder span = SmileHelper.getSmiledText(activity,str);
                view_holder.copy_text.setText(span);
                view_holder.copy_text.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableStringBuilder str = new SpannableStringBuilder(copy_text);
                spannableLink(str, activity, false);
                SpannableStringBuilder span = SmileHelper.getSmiledText(KApplication.current,str);
                view_holder.copy_text.setText(span);
            }
		}
	}
	
	/**
	 * Rebuilds the embedded comments from JSON on every bind. Existing children are removed first
	 * because the container is recycled with the row.
	 */
	@SuppressLint("SetTextI18n")
	private void displayComments(View base_view, Context context, Cursor cursor) throws JSONException {
		ViewGroup comments_container = (ViewGroup)base_view.findViewById(R.id.comments_container);
		comments_container.removeAllViews();

		String comments_json_str = cursor.getString(cursor.getColumnIndex("comments_json"));
		// Null or empty JSON leaves the container empty.
		if (comments_json_str==null || comments_json_str.equals(""))
			return;
		
		JSONArray arr = new JSONArray(comments_json_str);
		int len = arr.length();
		for (int i=0; i<len;++i){
			try{
				JSONObject jo= (JSONObject) arr.get(i);
				Comment comment = Comment.parse(jo);
				View item_view = LayoutInflater.from(context).inflate(R.layout.comment_item,null, false);
				item_view.setBackgroundDrawable(null);

				String html = CommentListAdapter.removeProfileLinks(comment.message);

				// Comments with attachments get a label in parentheses. Text hi with one
				// attachment reads hi (label); empty text gives just (label), with no leading
				// space.
				if (comment.attachments!=null && comment.attachments.size()>0){
					if (!TextUtils.isEmpty(html)){
						html = html + " ";
					}
					html = html + "(" + DialogsAdapter.getAttachmnetsText(activity, comment.attachments) + ")";
				}
				CharSequence smiledText = SmileHelper.getSmiledText(activity, html);
			    ((TextView)item_view.findViewById(R.id.tv_comment_message)).setText(smiledText);

			    ((TextView)item_view.findViewById(R.id.tv_message_ago)).setText(Helper.getAgo(activity, comment.date));

			    //Заполняем автора сообщения
			    User user = null;
			    Group group = null;
			    // A positive from_id is looked up as a user; zero or negative as a group.
			    if (comment.from_id>0){
			    	user = userCache.get(comment.from_id);
			    }else{
			    	group = groupCache.get(comment.from_id);
			    }
			    // A deleted comment gets the deleted label and avatar even when its author is
			    // cached. An uncached author of a comment that is not deleted leaves the name and
			    // avatar as inflated.
			    if(comment.deleted){
			    	((TextView)item_view.findViewById(R.id.tv_comment_name)).setText(activity.getString(R.string.comment_has_been_deleted));
					final ImageView avatar_view = ((ImageView)item_view.findViewById(R.id.img_comment_photo));
					avatar_view.setImageBitmap(Helper.getDeletedAva());
			    }else  if (user!=null || group!=null){
			    	final ImageView avatar_view = ((ImageView)item_view.findViewById(R.id.img_comment_photo));
					avatar_view.setOnClickListener(user_photo_OnClickListener);
					// Boxed as a Long under the same key that displayProfile uses, so profileClick
					// reads both kinds of avatar the same way.
					avatar_view.setTag(R.id.img_posts_news_user_photo, (long)comment.from_id);


			    	if(user != null){
			    		KApplication.getImageLoader().DisplayImage(user.photo, avatar_view,true,90,Helper.getAvaStubId(),true);

				        ((TextView)item_view.findViewById(R.id.tv_comment_name)).setText(user.first_name + " " + user.last_name);
			    	}else{  
			    		KApplication.getImageLoader().DisplayImage(group.photo_medium, avatar_view,true,90,Helper.getAvaStubId(),true);

				        ((TextView)item_view.findViewById(R.id.tv_comment_name)).setText(group.name);
			    	}
			    }				    
			    comments_container.addView(item_view);
			}
			catch (Throwable e){
				e.printStackTrace();
				Helper.reportError(e);
			}
		}
	}
	
	/**
	 * Stores uid under the avatar's own id as the tag key; user_photo_OnClickListener passes it to
	 * profileClick.
	 */
	public static void displayProfile(ViewHolder view_holder, String user_name, long uid, View.OnClickListener user_photo_OnClickListener, String user_photo) {
		String profile_string = KApplication.current.getString(R.string.label_menu_profile) + " ";
		view_holder.tv_posts_news_user_name.setText(user_name);
		view_holder.img_posts_news_user_photo.setContentDescription(profile_string + user_name);
		KApplication.getImageLoader().DisplayImage(user_photo, view_holder.img_posts_news_user_photo,true,90,Helper.getAvaStubId(),true);
		view_holder.img_posts_news_user_photo.setOnClickListener(user_photo_OnClickListener);
		view_holder.img_posts_news_user_photo.setTag(R.id.img_posts_news_user_photo, uid);
	}
	
	/**
	 * Counts of zero or below show empty text. hide_if_empty decides whether the block disappears
	 * or stays visible.
	 */
	public static void displayCommentsCount(ViewHolder view_holder, long comments_count, boolean hide_if_empty) {
		if (comments_count>0){
			view_holder.comments_view.setVisibility(View.VISIBLE);
			view_holder.tv_posts_news_comments_count.setText(String.valueOf(comments_count));
		}
		else{
			view_holder.comments_view.setVisibility(hide_if_empty? View.GONE : View.VISIBLE);
			view_holder.tv_posts_news_comments_count.setText("");
		}
	}

	/**
	 * The heart takes the theme's like color only when the count is positive and the user liked
	 * the post. Zero likes always use the fixed neutral color.
	 */
	public static void displayLikeCount(long like_count, boolean i_like, View likes_view, TextView tv_posts_news_like_count, ImageView heart, boolean hide_if_empty) {
		if (like_count>0){
			likes_view.setVisibility(View.VISIBLE);
			tv_posts_news_like_count.setText(String.valueOf(like_count));			
			if (i_like){
				heart.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
			}else{
				heart.setColorFilter(0xffbbbbbb);
			}
		}
		else{
			likes_view.setVisibility(hide_if_empty? View.GONE : View.VISIBLE);
			heart.setColorFilter(0xffbbbbbb);
			tv_posts_news_like_count.setText("");
		}
	}
	
	/**
	 * Unlike the heart, the repost icon color depends only on i_reposted, even when the count is
	 * zero.
	 */
	public static void displayRepostsCount(ViewHolder view_holder, long reposts_count, boolean hide_if_empty, boolean i_reposted) {
		if (reposts_count>0){
			view_holder.reposts_view.setVisibility(View.VISIBLE);
			view_holder.tv_reposts_count.setText(String.valueOf(reposts_count));
		}
		else{
			view_holder.reposts_view.setVisibility(hide_if_empty? View.GONE : View.VISIBLE);
			view_holder.tv_reposts_count.setText("");
		}
		if (i_reposted){
			view_holder.repost_icon.setColorFilter(ColorTheme.getColorTheme().getLikeColor(), PorterDuff.Mode.SRC_ATOP);
		}else{
			view_holder.repost_icon.setColorFilter(0xffbbbbbb, PorterDuff.Mode.SRC_ATOP);
		}
	}
	

	/**
	 * views_container may be absent from a layout, hence the null check.
	 */
	public static void hideCountViews(ViewHolder view_holder) {
		view_holder.comments_view.setVisibility(View.GONE);
		view_holder.likes_view.setVisibility(View.GONE);
		view_holder.reposts_view.setVisibility(View.GONE);

        final View vc = view_holder.views_container;
        if (vc != null)
            vc.setVisibility(View.GONE);
	}
	
	public static void hideFields(ViewHolder view_holder) {
		final TextView ptt = view_holder.tv_post_type;
		if (ptt != null)
			ptt.setVisibility(View.GONE);
	}

	/**
	 * Picks the old or new layout from the flag read at construction. The card background applies
	 * only to the new layout.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    View item_view = createView(context, parent, big_photos, (old_style_news)?R.layout.posts_news_item2:R.layout.posts_news_item);

        if (!old_style_news && card_style_news) {
            final View card_bg = item_view.findViewById(R.id.root_news_item);
            if (card_bg != null) {
                card_bg.setBackgroundResource(getCardBgByTheme());
            }
        }

		((ViewGroup)item_view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// createView always sets a NewsItemTag, so this cast holds. The text view must be a
		// ScaleTextView in both layouts.
		NewsItemTag base_tag = (NewsItemTag) item_view.getTag();
		ViewHolder holder = base_tag.view_holder;
		ScaleTextView news_text = (ScaleTextView)holder.tv_posts_news_text;
		news_text.dontConsumeNonUrlClicks = true;
		return item_view;
	}

	/**
	 * Looks up each child once and keeps it in a ViewHolder, wrapped in a NewsItemTag set as the
	 * root's tag. An id missing from a layout leaves a null field; callers check for null only on
	 * tv_post_type and views_container.
	 */
	public static View createView(Context context, ViewGroup parent, boolean big_photos, int view_layout_id) {
        View item_view = LayoutInflater.from(context).inflate(view_layout_id, parent, false);
        ViewHolder view_holder = new ViewHolder();
        ((ViewHolder) view_holder).tv_posts_news_user_name = (TextView) item_view.findViewById(R.id.tv_posts_news_user_name);
        ((ViewHolder) view_holder).tv_posts_news_ago = (TextView) item_view.findViewById(R.id.tv_posts_news_ago);
        ((ViewHolder) view_holder).tv_posts_news_text = (TextView) item_view.findViewById(R.id.tv_posts_news_text);
        ((ViewHolder) view_holder).img_posts_news_user_photo = (ImageView) item_view.findViewById(R.id.img_posts_news_user_photo);
        ((ViewHolder) view_holder).tv_posts_news_like_count = (TextView) item_view.findViewById(R.id.tv_posts_news_like_count);
        ((ViewHolder) view_holder).tv_posts_news_comments_count = (TextView) item_view.findViewById(R.id.tv_posts_news_comments_count);
        ((ViewHolder) view_holder).comments_view = item_view.findViewById(R.id.comments_view);
        ((ViewHolder) view_holder).views_container = item_view.findViewById(R.id.views_container);
        ((ViewHolder) view_holder).views_text = (TextView) item_view.findViewById(R.id.views_text);
        
		((ViewHolder) view_holder).photo_container= (ViewGroup)item_view.findViewById(R.id.photo_attachments);
		((ViewHolder) view_holder).links_container= (LinearLayout)item_view.findViewById(R.id.link_attachments);
		
        ((ViewHolder) view_holder).likes_view = item_view.findViewById(R.id.likes_view);
        ((ViewHolder) view_holder).likes_heart = (ImageView)item_view.findViewById(R.id.likes_heart);

        ((ViewHolder) view_holder).original_name = (TextView) item_view.findViewById(R.id.original_name);
        ((ViewHolder) view_holder).original_name_layout = item_view.findViewById(R.id.original_name_layout);
        ((ViewHolder) view_holder).copy_text = (TextView) item_view.findViewById(R.id.copy_text);
        ((ViewHolder) view_holder).reposts_view = item_view.findViewById(R.id.reposts_view);
        ((ViewHolder) view_holder).tv_reposts_count = (TextView) item_view.findViewById(R.id.tv_reposts_count);
        ((ViewHolder) view_holder).repost_icon = (ImageView) item_view.findViewById(R.id.repost_icon);
        ((ViewHolder) view_holder).tv_post_type = (TextView)item_view.findViewById(R.id.tv_post_type);

        NewsItemTag news_item_tag = new NewsItemTag();
        news_item_tag.view_holder = view_holder;
        item_view.setTag(news_item_tag);
		return item_view;
	}

	/**
	 * A tag with the ids of the cursor's current row, as bindView fills them.
	 */
	public NewsItemTag fillItemTag(Cursor cursor, int attachment_col) {
		// Only ids, type and text are read; counters, photo and ad fields stay at their defaults.
		NewsItemTag tag = new NewsItemTag();
		tag._id = cursor.getLong(cursor.getColumnIndex("_id"));
		tag.type = cursor.getString(cursor.getColumnIndex("type"));
		tag.post_id = String.valueOf(cursor.getLong(cursor.getColumnIndex("post_id")));
		tag.wall_owner_id = cursor.getString(cursor.getColumnIndex("source_id"));
		tag.user_id = tag.wall_owner_id;
		tag.text = cursor.getString(cursor.getColumnIndex("text"));
		return tag;
	}

	/**
	 * Joins the comma-separated name columns pairwise: Ann,Bob with Lee,Ray gives Ann Lee, Bob
	 * Ray. A null column gives an empty string.
	 */
	private String getFriendsString(Cursor cursor) {
		String firstnames_string = cursor.getString(cursor.getColumnIndex("friend_first_names"));
		String lastnames_string = cursor.getString(cursor.getColumnIndex("friend_last_names"));
		if (firstnames_string == null || lastnames_string == null){
			return "";
		}
		String[] frirstnames = firstnames_string.split(",");
		String[] lastnames = lastnames_string.split(",");
		String ret = "";
		// Pairs names by position and stops at the shorter list, so extra first names are dropped.
		for (int i = 0; i < frirstnames.length; i++) {
			if (i >= lastnames.length){
				break;
			}
			if (!ret.equals("")){
				ret = ret + ", ";
			}
			ret = ret + frirstnames[i] + " " + lastnames[i];
		}
		return ret;
	}

	/**
	 * Rebuilds Photo objects from parallel comma-separated columns; the same index in each list
	 * describes one photo.
	 */
	private ArrayList getPhotos(Cursor cursor, String colname, String id_col, String big_photo_col, String album_col, String owner_id_col, String photo_width, String photo_height) {
		//Данные во вью - строки с запятой, нужно преобразовать в список строк
		ArrayList srcs = split(cursor.getString(cursor.getColumnIndex(colname)));
		ArrayList pids = split(cursor.getString(cursor.getColumnIndex(id_col)));
		ArrayList big_srcs = split(cursor.getString(cursor.getColumnIndex(big_photo_col)));
		ArrayList aids = split(cursor.getString(cursor.getColumnIndex(album_col)));
		ArrayList owner_ids = split(cursor.getString(cursor.getColumnIndex(owner_id_col)));
		
		ArrayList widths_str = split(cursor.getString(cursor.getColumnIndex(photo_width)));
		ArrayList heights_str = split(cursor.getString(cursor.getColumnIndex(photo_height)));
		
		//Собираем список фото
		ArrayList photos = new ArrayList();
		// The loop is bounded only by the source, id and big-source lists. The album and owner
		// lists must have at least as many entries, while width and height are set only when
		// present at that index.
		for(int i=0; i<srcs.size() && i<pids.size() && i<big_srcs.size(); ++i){
			Photo p = new Photo();
			p.pid = Long.parseLong((String) pids.get(i));
			p.src = (String) srcs.get(i);
			p.src_big = (String) big_srcs.get(i);
			p.aid = Long.parseLong((String) aids.get(i)); 
			p.owner_id = (String) owner_ids.get(i);
			if (widths_str.size()>=i+1){
				p.width = Integer.parseInt((String) widths_str.get(i));
			}
			if (heights_str.size()>=i+1){
				p.height = Integer.parseInt((String) heights_str.get(i));
			}
			photos.add(p);
		}
		return photos;
	}

	/**
	 * Splits on commas and drops empty pieces: 1,,2 gives [1, 2], and null gives an empty list.
	 */
	private ArrayList split(String str) {
		ArrayList array = new ArrayList();
		if(str==null) return array;
		String[] split = str.split(",");
		for(String s : split){
			if (s!=null && !s.equals(""))
				array.add(s);
		}
		return array;
	}
		
	/**
	 * Shared by the post avatar and the comment avatars; the clicked view's uid tag decides the
	 * target.
	 */
	private View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			profileClick(view, activity);
		}
	};

	/**
	 * Reads the uid stored by displayProfile or displayComments.
	 */
	public static void profileClick(View view, Activity activity) {
		Long uid = (Long) view.getTag(R.id.img_posts_news_user_photo);
		// A uid of 0 means there is nothing to open.
		if (uid == 0) {
			return;
		}
		if (uid > 0) {
			ShowProfile(Long.toString(uid), activity);
		} else {
			// Group ids are negative in the tag and positive in the intent: -42 opens group 42.
			ShowGroup(-uid, activity);
		}
		
        // Owner clicks are reported only when the view carries a NewsItemTag with ad_data, as the
        // post avatar of a promoted row does.
        NewsItemTag tag = (NewsItemTag) view.getTag();
        if (tag != null && !TextUtils.isEmpty(tag.ad_data)) {
    	    String post_id = tag.wall_owner_id + "_" + tag.post_id;
    	    AdEvents.reportOwnerClick(tag.statistics, post_id, tag.ad_data, tag.track_code);
        }
	}

	/**
	 * The group id travels as a Long extra, whereas ShowProfile sends the user id as a String.
	 */
	public static void ShowGroup(Long gid, Activity activity){
		Intent intent = new Intent();
	    intent.setClass(activity, GroupActivity.class);
	    intent.putExtra("com.elvaza.kate.group_id", gid);
	    activity.startActivity(intent);
	}
	
	protected static void ShowProfile(String uid, Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, ProfileInfoActivity.class);
		intent.putExtra("com.elvaza.kate.user_id", uid);
		activity.startActivity(intent);
	}

	@Override
	public void notifyDataSetChanged(){
		attachments_cache.clear();
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			return super.getView(position, convertView, parent);
		} catch (Throwable e){
			Helper.reportError(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Preference value 0 (also the default) follows Wi-Fi state, 2 forces big photos, and any
	 * other value turns them off.
	 */
	public static boolean shouldDisplayBigPhotos() {
		Context context = KApplication.current;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String sp_val = sp.getString(context.getApplicationContext().getString(R.string.key_photo_size), "0");
		if (sp_val.equals("0")) {
			return Helper.isWifi();
		}
		else if (sp_val.equals("2")) {
			return true;
		}
		return false;
	}

	/**
	 * Variant without ad reporting arguments.
	 */
	public static void spannableLink(SpannableStringBuilder str, Activity activity, boolean intercept_clicks) {
		spannableLink(str, activity, intercept_clicks, null, null, null, null);
	}
    
    /**
     * Replaces each [target|text] markup with its display text and makes that text a link.
     * [id1|Ann] hi becomes Ann hi, with a span over characters 0 to 3 pointing at id1 under the
     * site address. Any failure is reported with the text and leaves the builder as far as it got.
     */
    public static void spannableLink(SpannableStringBuilder str, Activity activity, boolean intercept_clicks, List statistics, String post_id, String ad_data, String track_code) {
        try{
			ArrayList<GroupLink> links = new ArrayList<GroupLink>();
			Matcher m = pattern.matcher(str.toString());
			while (m.find()){
				GroupLink link = new GroupLink();
				// Searched in the current, already edited text. Earlier matches have been replaced
				// by then, so the first occurrence is this match.
				link.index = str.toString().indexOf(m.group(0));
				link.len = m.group(3).length();
				
				str.replace(link.index, link.index + m.group(0).length(), m.group(3));
				link.link = m.group(1);
				// Targets that do not start with http are appended to a fixed site base address.
				if(!link.link.startsWith("http")) {
					link.link = "https://social.example/" + link.link;
				}
				links.add(link);
			}
			// Spans are set only after every replacement. Each replacement lies to the right of
			// the links found before it, so their indices stay valid.
			for (GroupLink link : links){
				ClickableSpan c = createLinkSpan(activity, link, intercept_clicks, statistics, post_id, ad_data, track_code);
				str.setSpan(c, link.index, link.index + link.len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}catch(Throwable e){
			e.printStackTrace();
			Helper.reportError(e,str.toString());
		}
    }
			
	/**
	 * When intercepting, a tap opens link.link through an ACTION_VIEW intent from the given
	 * activity. Otherwise a URLSpan with an empty address is returned.
	 */
	private static ClickableSpan createLinkSpan(final Activity activity, final GroupLink link, boolean intercept_clicks, List statistics, String post_id, String ad_data, String track_code) {
		if (!intercept_clicks) {
			return new URLSpan("");
		}
		return new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.link));
				activity.startActivity(intent);
			}
		};
	}
    
    /**
     * Releases the attachments helper and the activity. Call it only once the adapter will no
     * longer bind rows.
     */
    public void destroy() {
    	attachmentsHelper.destroy();
    	attachmentsHelper = null;
    	activity = null;
    }
    
	@SuppressLint("SetTextI18n")
	public static void displaySigner(long signer_id, TextView signer, UserCache userCache, String post_id, String ad_data, String track_code) {
		User a_signer = null;
		if (signer_id > 0) {
			a_signer = userCache.get(signer_id);
		}
		if (a_signer != null) {
			signer.setVisibility(View.VISIBLE);
			signer.setText("- " + a_signer.first_name + " " + a_signer.last_name);
		}
		else {
			signer.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("SetTextI18n")
	public static void displaySource(String source, TextView source_view, Context context) {
		if (source_view == null) {
			return;
		}
	
		if (!TextUtils.isEmpty(source)) {
			String source_str = context.getString(R.string.source) + ": " + source;
			source_view.setText(source_str);
			source_view.setVisibility(View.VISIBLE);
		}
		else {
			source_view.setVisibility(View.GONE);
		}
	}

	// is_spam относится к сообщению, при keep_author видимость блока автора не меняется
	public static void displaySpam(View base_view, ViewHolder view_holder, boolean is_spam, boolean keep_author, View signer, View source_view) {
		if (!SpamHelper.isHideSpamEnabled()) {
			return;
		}
		
		// Spam rows keep only two dimmed lines of text and hide the counters, repost block,
		// signer, show more, source and, unless keep_author is set, the author block.
		if (is_spam){
			//Оставляем только приглушённое начало текста
			view_holder.tv_posts_news_text.setMaxLines(2);
			view_holder.tv_posts_news_text.setAlpha(0.5f);
			hideCountViews(view_holder);
			if (!keep_author) {
				base_view.findViewById(R.id.author).setVisibility(View.GONE);
			}
			view_holder.original_name_layout.setVisibility(View.GONE);
			view_holder.copy_text.setVisibility(View.GONE);
			signer.setVisibility(View.GONE);
			base_view.findViewById(R.id.show_more).setVisibility(View.GONE);
			if (source_view != null) {
				source_view.setVisibility(View.GONE);
			}
		}
		else{
			// Rows that are not spam restore full lines and opacity, which matters when the view
			// was last bound to a spam row.
			view_holder.tv_posts_news_text.setMaxLines(Integer.MAX_VALUE);
			view_holder.tv_posts_news_text.setAlpha(1);
			if (!keep_author) {
				base_view.findViewById(R.id.author).setVisibility(View.VISIBLE);
			}
		}
	}

    // Показ количества просмотров записи. Подходит как для посылаемых данных в Cursor,
    // так и для полученных из сериализованных данных.
	static void displayViews(Cursor cursor, ViewHolder view_holder) {
        // A null views value hides the block. The views column must exist in the cursor.
        final int ivc = cursor.getColumnIndex("views");
        final Integer views = (cursor.isNull(ivc)) ? null : cursor.getInt(ivc);
        displayViews(views, view_holder);
    }

    static void displayViews(Integer views, ViewHolder view_holder) {
        final View vc = view_holder.views_container;
        if (vc == null)
            return;

        if (views == null) {
            vc.setVisibility(View.GONE);
        } else {
            vc.setVisibility(View.VISIBLE);

            final String str_views;
            // Integer division truncates: 2500000 gives 2M, 1500 gives 1K, 1000 stays 1000, and
            // exactly 1000000 gives 1000K.
            if (views > 1000000)
                str_views = views / 1000000 + "M";
            else if (views > 1000)
                str_views = views / 1000 + "K";
            else
                str_views = Integer.toString(views);

            view_holder.views_text.setText(str_views);
        }
    }

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

    @Override
    public int getCount() {
        return super.getCount();
    }

	/**
	 * Static and shared by all rows; every piece of state comes from the tags set by cropLongText.
	 * Adding the id and notifying rebinds the list, and the next cropLongText call for that id
	 * leaves the text whole.
	 */
	static View.OnClickListener readMoreClick = new View.OnClickListener() {

	    @Override
	    public void onClick(View view) {
	        Long id = (Long) view.getTag(R.id.action_audio);
	        HashSet open_news = (HashSet) view.getTag(R.id.accounts);
	        open_news.add(id);
            BaseAdapter adapter = (BaseAdapter) view.getTag(R.id.action_all);
            adapter.notifyDataSetChanged();
	    }
	};
    
    /**
     * Reports the repost result to the user through the adapter's activity.
     */
    RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void onSuccess() {
            Utils.showRedTopToast(activity, R.string.repost_copied_to_post);
        }

        @Override
        public void onError() {
            Helper.showOnce(activity, Helper.ONCE_REPOST_ERROR,
                    R.string.report_error_title, R.string.repost_wall_access_error);
        }
    };
	
	/**
	 * Takes the like count from the counter text, or 1 when the text is empty. An unlike passes
	 * that count minus one: 5 shown gives 4.
	 */
	private View.OnClickListener likesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The heart inside the clicked block is handed to the like or unlike task.
			View view = v.findViewById(R.id.likes_heart);
			
			String post_id = (String) v.getTag(R.id.view1);
			String wall_owner_id = (String) v.getTag(R.id.view2);
			boolean i_like = (Boolean) v.getTag(R.id.view3);
			boolean is_promoted_post = (Boolean) v.getTag(R.id.action_audio);

			long likes_count = 1;
			
			TextView tv = (TextView) v.findViewById(R.id.tv_posts_news_like_count);
			if (tv.getText().length() > 0) {
				likes_count = Long.parseLong(tv.getText().toString());
			}

			if(i_like) {
				new UnLikeTask(view, post_id, wall_owner_id, likes_count - 1).executeParallel();
			} else {
				new LikeTask(view, post_id, wall_owner_id, false, null, is_promoted_post, null, null, null).executeParallel();
			}
			
		}
    };

    /**
     * Opens the post screen from the tag and keyed ids set in bindView. The row _id travels under
     * the attachments extra.
     */
    private View.OnClickListener commentsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NewsItemTag tag = (NewsItemTag) v.getTag();
            String post_id = (String) v.getTag(R.id.view1);
            String wall_owner_id = (String) v.getTag(R.id.view2);

            Intent intent = new Intent();
            intent.setClass(activity, WallMessageActivity.class);
            // Long.parseLong throws if either id tag is null or not numeric.
            intent.putExtra("post_id", Long.parseLong(post_id));
            intent.putExtra("owner_id", Long.parseLong(wall_owner_id));
            intent.putExtra("com.elvaza.kate.likes_activity.comment_can_post", tag.comment_can_post);
            intent.putExtra("com.elvaza.kate.likes_activity.i_like", tag.i_like);
            intent.putExtra("com.elvaza.kate.user_id", tag.user_id);
            intent.putExtra("com.elvaza.kate.type", tag.type);
            intent.putExtra("com.elvaza.kate.text", tag.text);
            intent.putExtra("com.elvaza.kate.attachments", tag._id);
            intent.putExtra("com.elvaza.kate.photo_owner_id", tag.photo_owner_id);
            intent.putExtra("com.elvaza.kate.album_id", tag.album_id);
            intent.putExtra("com.elvaza.kate.photo_id", tag.photo_id);
            activity.startActivity(intent);
        }
    };

    private View.OnClickListener repostsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String wall_owner_id = (String) v.getTag(R.id.view2);
            String post_id = (String) v.getTag(R.id.view1);

            boolean is_promoted_post = (Boolean) v.getTag(R.id.view3);

            // fragment.get() may return null once the fragment has been collected.
            RepostHelper.showRepostAction(activity, repostCallback, (Fragment) fragment.get(), wall_owner_id, post_id, is_promoted_post);
        }
    };
}
