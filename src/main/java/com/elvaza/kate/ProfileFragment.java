/*
 * Shows one user's profile screen. It first draws a cached copy of the user from the local
 * database, then refreshes that user from the server on a background thread and redraws when the
 * reply arrives. Server callbacks share state with the UI through fields such as u, deactivated,
 * is_favorite and blacklisted_by_me, and they post view updates back with runOnUiThread after
 * checking that the fragment still has an activity. City and country names are looked up locally
 * first, requested from the server only when missing, and then saved. Taps and menu items open
 * other screens keyed by the user id, and an avatar change runs through a chain of activity
 * results that ends in an upload and a refresh.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.City;
import com.elvaza.kate.api.Country;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.history.History;
import com.elvaza.kate.photoupload.AvatarUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.FriendsListsHelper;
import com.elvaza.utils.OnlineNotificationsHelper;
import com.elvaza.utils.RegistrationDate;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.WallSubscriptions;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import su.ynd.kate81.R;

public class ProfileFragment extends BaseFragment {

	/**
	 * The user being shown. It is replaced first by the database copy and later by the server
	 * reply in callback_profile, and it stays null until one of those succeeds.
	 */
	User u;
	
	/**
	 * The raw id from the fragment arguments. When it is null, onCreateView returns the bare
	 * layout and no view fields are bound.
	 */
	String uid_str;
	/**
	 * The parsed form of uid_str. It stays null if parsing fails, and most loaders and handlers
	 * then return early or pass null on.
	 */
	Long uid;

    /**
     * Partner name parts shown in the relation line. They are only read when relation_partner_id
     * is non-null.
     */
    public String relation_partner_first_name,relation_partner_last_name;
	/**
	 * When non-null, the relation line gets a bold link to this id, and getRelation picks a
	 * partner-specific text for relation code 2.
	 */
	public Long relation_partner_id;
	/**
	 * Resolved country name. It is null until found in the database or returned by
	 * callback_country.
	 */
	String country;
	/**
	 * Resolved city name. It is null when the user has no city id or the name is not yet known.
	 */
	String city;
    /**
     * True when the shown id equals the signed-in account's id. It decides which regions and menu
     * items appear.
     */
    boolean is_me; 
    /**
     * Taken from the server reply. It controls the unfollow menu item and is reset by
     * delete_friend_callback.
     */
    boolean is_follower=false;
    /**
     * Read once when the fragment is constructed, so changing the preference only affects
     * fragments created afterwards.
     */
    boolean new_profile=!isOldProfile();
    /**
     * Null means unknown and is treated as allowed. Only 0 disables the message button in
     * displayUser.
     */
    Integer can_write_private_message;
    /**
     * A value of 1 switches the menu between the add-to-blacklist and remove-from-blacklist items.
     * It is flipped locally after a successful call.
     */
    Integer blacklisted_by_me;
    /**
     * Null hides both bookmark menu items. A value of 1 shows remove and any other value shows
     * add.
     */
    Integer is_favorite;
    /**
     * When non-null, the status text gets an extra leading character in displayUser.
     */
    Audio status_audio;
    /**
     * Name of the last tapped item. onDestroy uses a null value to report that nothing was tapped.
     */
    String clicked_item = null;
    /**
     * Deactivation marker from the server. "deleted" and "banned" produce toasts, and any
     * non-empty value hides the enable-wall-notifications menu item.
     */
    String deactivated = null;
	
	private TextView tv_profile_info_user_name,tv_profile_info_sex,tv_profile_info_relation,tv_profile_info_country;
	private TextView tv_profile_info_birthday, tv_profile_info_university,tv_profile_info_id,tv_profile_info_rate;
	private LinearLayout ll_profile_place_region,ll_profile_education_region;
	private View ll_profile_friends_region,ll_profile_photos_region,ll_profile_videos_region;
    private View ll_profile_wall_region,add_friend_region;
    private LinearLayout ll_subscriptions_region,ll_profile_faves_region;
    private LinearLayout ll_followers_region;
	private LinearLayout ll_profile_additional_info;
	private TextView tv_friends_count,tv_albums_count,tv_photo_count,tv_photos_count,tv_audios_count,tv_videos_count;
    private TextView tv_notes_count;
	private View ll_profile_audio_region,replies_region;
	private TextView tv_groups_count,tv_followers_count,tv_gifts_count,tv_wall_count;
	View user_photos, notes_layout;
	View ll_profile_gifts_region;
    private View buttons;
	ImageView imv_profile_info_user_photo;

    /**
     * The preference defaults to false, so the new layouts are used unless the user opts out.
     */
    public static boolean isOldProfile() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_old_profile", false);
    }

	/**
	 * Inflates one of three layouts, binds views, and shows cached data straight away. The network
	 * refresh was already started in onCreate.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=null;
		try{
            // The old layout is used when the old-profile preference is on. Otherwise the
            // wide-avatar preference picks between the two new layouts.
            view = inflater.inflate(!new_profile ? R.layout.profile_info_layout_old : (wideAva() ? R.layout.profile_info_layout_wide_ava : R.layout.profile_info_layout), container, false);
            // No id means onCreate bailed out because there was no session, so the layout is
            // returned without any bindings.
            if (uid_str == null) {
				return view;
			}
			
			initUiFields(view);
			// Cached user from the local database. It may be null for a profile never saved, and
			// displayUser then only fills the id line.
			u = KApplication.db.fetchUserFull(uid);
			// Resolve place names before displayUser so that the place line is drawn on the first
			// pass.
			fetchCityAndCountry();
			displayUser(u,view);
            if (u != null)
                displayNotesCount(u.notes_count);
			
			// The friendship check and history entry only make sense for other people's profiles.
			if(!is_me){
				getIsFriendInThread();
				History.addUser(u);
			}
            // Gives the two action buttons of the new layouts their background.
            if (new_profile)
                setButtonsBg(view, new int[]{R.id.add_friend_region, R.id.replies_region});
            // The fading header is hooked up only outside MainActivity, because it looks up the
            // hosting activity's header view by id.
            if (isTransparentHeader() && !(getActivity() instanceof MainActivity)) {
                scrollView = view.findViewById(R.id.scrollView);
                activity_header = getActivity().findViewById(R.id.ll_header);
                scrollView.getViewTreeObserver().addOnScrollChangedListener(
                        new ScrollChangedListener());
            }
		}catch(Throwable ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
			// After running out of memory, freeing the image cache gives the next screens room to
			// decode bitmaps.
			if(ex instanceof OutOfMemoryError)
				KApplication.getImageLoader().clearMemoryCache();
		}
        return view;
    }
    /**
     * The preference defaults to true, so the wide avatar is used unless it is turned off.
     */
    private static boolean wideAva() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_wide_ava", true);
    }

    /**
     * Parses the target id and starts the server refresh before any view exists. Results that
     * arrive early are kept in fields and drawn later.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session nothing is read, uid_str stays null, and onCreateView shows an empty
		// layout.
		if (KApplication.session == null)
            return;
		setHasOptionsMenu(true);
		uid_str = getArguments().getString("com.elvaza.kate.user_id");
		try {
			// A value that is not a number leaves uid null. The error is reported with the
			// offending string so it can be traced.
			uid = Long.parseLong(uid_str);
		} catch (Throwable e) {
			Helper.reportError(e, "uid_str=" + uid_str);
			e.printStackTrace();
		}
        // Compares the strings, so an id with leading zeros or spaces would not count as the
        // signed-in user.
        is_me = KApplication.session.getMid().equals(uid_str);
		refreshInThread();
	}
	
	/**
	 * Redraws from the database every time the screen comes back, which picks up any data that
	 * callback_profile saved while the screen was hidden.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(uid!=null){
			u = KApplication.db.fetchUserFull(uid);
			displayUser(u,getView());
		}
	}
	
	/**
	 * Runs two server calls one after the other on a new thread. Their callbacks redraw the
	 * profile and the wall counter.
	 */
	void refreshInThread() {
		// There is nothing to ask for without a valid id, and the spinner is not shown.
		if (uid == null)
			return;
		showProgressBar(true);
		Thread t=new Thread() {
			public void run() {
				try {
					// Requests the single user with the field list shared with ProfileLeftFragment
					// and the "nom" name form. The reply goes to callback_profile.
					KApplication.session.getProfiles(new ArrayList<>(java.util.Collections.singletonList(uid)), null, ProfileLeftFragment.FIELDS, "nom", callback_profile, getActivity());
					// The post count comes from a separate call, and callback_wall_count redraws
					// only that counter.
					KApplication.session.getWallCount(uid, false, callback_wall_count, getActivity());
				} catch (Throwable e) {
					Helper.reportError(e);
					e.printStackTrace();
				}
			}
		};
		// The thread is not kept anywhere, so a refresh started twice runs twice and the later
		// reply overwrites u.
		t.start();
	}

	/**
	 * Hops from the callback thread to the UI thread to draw u, stop the spinner, set the wall
	 * count and show any deactivation toast.
	 */
	final void displayUserOnUiThread(){
		if(getActivity()==null)return;//после logout
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The activity can go away between posting and running, so it is checked again
				// inside the runnable.
				if(getActivity()==null)return;//после logout
				displayUser(u,getView());
				showProgressBar(false);
				if(uid!=null)
					displayWallCount(u.posts_count);
				checkDeactivated(deactivated);
			}
		});
	}

	/**
	 * Only the two known markers produce a toast. Other non-empty values are ignored here.
	 */
	final void checkDeactivated(String d){
		if(Helper.empty(d))
			return;
		if(("deleted").equals(d))
			displayToast(R.string.toast_profile_deleted);
		else if(("banned").equals(d))
			displayToast(R.string.toast_profile_banned);
	}



	/**
	 * Looks up every view of the inflated layout, wires click handlers and sets the starting
	 * visibility. It must run before displayUser, which relies on these fields.
	 */
	private void initUiFields(View view)
	{
        imv_profile_info_user_photo = view.findViewById(R.id.imv_profile_info_user_photo);
        imv_profile_info_user_photo.setOnClickListener(photoClick);
        // Round avatars in the narrow layouts get a fixed 120dp square with 10dp margins. The cast
        // requires the avatar's parent in those layouts to be a LinearLayout.
        if (ImageLoader.roundAvatarsEnabled() && !wideAva()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imv_profile_info_user_photo.getLayoutParams();
            params.setMargins(Helper.getDIP(10), Helper.getDIP(10), Helper.getDIP(10), Helper.getDIP(10));
            params.height = Helper.getDIP(120);
            params.width = Helper.getDIP(120);
            imv_profile_info_user_photo.requestLayout();
        }
        tv_profile_info_user_name = view.findViewById(R.id.tv_profile_info_user_name);
        tv_profile_info_sex = view.findViewById(R.id.tv_profile_info_sex);
        tv_profile_info_relation = view.findViewById(R.id.tv_profile_info_relation);
        tv_profile_info_country = view.findViewById(R.id.tv_profile_info_country);
        tv_profile_info_rate = view.findViewById(R.id.tv_profile_info_rate);
        tv_profile_info_birthday = view.findViewById(R.id.tv_profile_info_birthday);
        tv_profile_info_id = view.findViewById(R.id.tv_profile_info_id);
        tv_profile_info_university = view.findViewById(R.id.tv_profile_info_university);

        ll_profile_place_region = view.findViewById(R.id.ll_profile_place_region);
        ll_profile_education_region = view.findViewById(R.id.ll_profile_education_region);

        ll_profile_friends_region = view.findViewById(R.id.ll_profile_friends_region);
        ll_profile_photos_region = view.findViewById(R.id.ll_profile_photos_region);
        ll_profile_videos_region = view.findViewById(R.id.ll_profile_videos_region);
        ll_profile_wall_region = view.findViewById(R.id.ll_profile_wall_region);
        ll_profile_audio_region = view.findViewById(R.id.ll_profile_audio_region);
        add_friend_region = view.findViewById(R.id.add_friend_region);
        replies_region = view.findViewById(R.id.replies_region);
        ll_subscriptions_region = view.findViewById(R.id.ll_subscriptions_region);
        ll_followers_region = view.findViewById(R.id.ll_followers_region);
        ll_profile_faves_region = view.findViewById(R.id.ll_profile_faves_region);
        ll_profile_additional_info = view.findViewById(R.id.ll_profile_additional_info);
        tv_friends_count = view.findViewById(R.id.tv_friends_count);
        tv_albums_count = view.findViewById(R.id.tv_albums_count);
        tv_photo_count = view.findViewById(R.id.tv_photo_count);
        tv_photos_count = view.findViewById(R.id.tv_photos_count);
        tv_audios_count = view.findViewById(R.id.tv_audios_count);
        tv_videos_count = view.findViewById(R.id.tv_videos_count);
        tv_notes_count = view.findViewById(R.id.tv_notes_count);
        tv_groups_count = view.findViewById(R.id.tv_groups_count);
        tv_followers_count = view.findViewById(R.id.tv_followers_count);
        tv_gifts_count = view.findViewById(R.id.tv_gifts_count);
        tv_wall_count = view.findViewById(R.id.tv_wall_count);


        ll_subscriptions_region.setOnClickListener(subscribersClickListener);
        ll_followers_region.setOnClickListener(followersClickListener);

        ll_profile_friends_region.setOnClickListener(Friends_ClickListener);
        ll_profile_photos_region.setOnClickListener(Photos_ClickListener);
        ll_profile_videos_region.setOnClickListener(Videos_ClickListener);
        ll_profile_wall_region.setOnClickListener(Wall_ClickListener);
        ll_profile_audio_region.setOnClickListener(Audio_ClickListener);
        buttons = view.findViewById(R.id.buttons);

        ll_profile_faves_region.setOnClickListener(faves_ClickListener);
        ll_profile_additional_info.setOnClickListener(additional_info_ClickListener);
        tv_profile_info_id.setOnClickListener(profileIdClickListener);

        view.findViewById(R.id.ll_profile_groups_region).setOnClickListener(Groups_ClickListener);
        user_photos = view.findViewById(R.id.ll_profile_user_photos_region);
        user_photos.setOnClickListener(userPhotosClickListener);
        notes_layout = view.findViewById(R.id.ll_profile_notes_region);
        notes_layout.setOnClickListener(Notes_ClickListener);
        view.findViewById(R.id.ll_profile_all_photos_region).setOnClickListener(allPhotosClickListener);
        ll_profile_gifts_region = view.findViewById(R.id.ll_profile_gifts_region);
        ll_profile_gifts_region.setOnClickListener(giftsClickListener);
        // The documents region is only wired for one's own profile. For others it is hidden
        // together with its separator.
        View docsRegion = view.findViewById(R.id.ll_profile_docs_region);
        if (is_me)
        	docsRegion.setOnClickListener(docsClickListener);
        else {
            docsRegion.setVisibility(View.GONE);
            View docsSeparator = view.findViewById(R.id.docs_separator);
            if (docsSeparator != null) // разделителя может не быть в разметке
            	docsSeparator.setVisibility(View.GONE);
        }
        // Not every layout has a stories view, so it is wired only when present.
        View storiesView = view.findViewById(R.id.stories);
        if (storiesView != null) storiesView.setOnClickListener(storiesClickListener);

        // Birthday, place and education start hidden and are shown by displayUser only when the
        // user has data for them.
        setVisibleBirthdayRegion(false);
        setVisiblePlaceRegion(false);
        setVisibleEducationRegion(false);
        setVisibleFriendsRegionsRegion(!is_me);
        setVisibleFavesRegion(is_me);
        // Friend status from the local database is shown at once, and getIsFriendInThread later
        // corrects it from the server.
        if(!is_me) {
            displayFriendStatus(view);
            // In the new layouts the tappable element is the first child of the region, while in
            // the old layout it is the region itself. The same rule applies to the replies and
            // status views below.
            if (new_profile)
                ((ViewGroup) add_friend_region).getChildAt(0).setOnClickListener(friendClickListener);
            else add_friend_region.setOnClickListener(friendClickListener);
        }
        if (new_profile) ((ViewGroup) replies_region).getChildAt(0).setOnClickListener(repliesClickListener);
        else replies_region.setOnClickListener(repliesClickListener);
        if (new_profile)  view.findViewById(R.id.label_status).setOnClickListener(statusClickListener);
        else view.findViewById(R.id.ll_profile_status_region).setOnClickListener(statusClickListener);
        
	}
	private void setVisibleBirthdayRegion(boolean isvisible)
	{
		if(isvisible)
			tv_profile_info_birthday.setVisibility(View.VISIBLE);
		else
			tv_profile_info_birthday.setVisibility(View.GONE);
	}
	/**
	 * Shows or hides the message and add-friend actions. In the new layouts their common button
	 * bar is toggled too, so that no empty bar remains.
	 */
	private void setVisibleFriendsRegionsRegion(boolean isvisible)
	{
		if(isvisible) {
            replies_region.setVisibility(View.VISIBLE);
            add_friend_region.setVisibility(View.VISIBLE);
            if (new_profile) buttons.setVisibility(View.VISIBLE);
        }
		else {
            replies_region.setVisibility(View.GONE);
            add_friend_region.setVisibility(View.GONE);
            if (new_profile) buttons.setVisibility(View.GONE);
        }
	}
    /**
     * Bookmarks show only on one's own profile and only when the profile-tab preference is "1".
     * The default "0" hides them.
     */
    private void setVisibleFavesRegion(boolean isvisible)
    {
    	boolean show = isvisible && PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("key_profile_tab", "0").equals("1");
    	ll_profile_faves_region.setVisibility(show ? View.VISIBLE : View.GONE);
    }

	private void setVisiblePlaceRegion(boolean isvisible)
	{
		if(isvisible)
			ll_profile_place_region.setVisibility(View.VISIBLE);
		else
			ll_profile_place_region.setVisibility(View.GONE);
	}
	
	private void setVisibleEducationRegion(boolean isvisible)
	{
		if(isvisible)
			ll_profile_education_region.setVisibility(View.VISIBLE);
		else
			ll_profile_education_region.setVisibility(View.GONE);
	}	
	
	private void setVisibleFriendsRegion(boolean isvisible)
	{
		if(isvisible)
			ll_profile_friends_region.setVisibility(View.VISIBLE);
		else
			ll_profile_friends_region.setVisibility(View.GONE);
	}

	/**
	 * Fills every part of the header and the counters from u. It is called from onCreateView,
	 * onStart and after each server refresh, so it must cope with partial data and repeated calls.
	 */
	@SuppressLint("SetTextI18n")
	final void displayUser(User u,View view)
	{
		// After logout or before binding, the view or its fields can be missing, so there is
		// nothing to draw into.
		if(view==null)return;
		if(tv_profile_info_id==null){
			return; //после logout
		}

        // The id line is set before the null-user check, so even an unknown user shows its id.
        tv_profile_info_id.setText("id: " + uid_str);
        if(u==null)
			return;

        // An unknown sex is treated as male when picking the grammatical form of the last-seen
        // text.
        boolean is_male = u.sex == null || u.sex == 2;

        // Online users get either the mobile icon or the bullet. Offline users get a last-seen
        // text when a timestamp exists, or a plain offline label otherwise.
        if (u.online) {
            ((TextView)view.findViewById(R.id.online)).setText(R.string.online);
            view.findViewById(R.id.mobile_online).setVisibility(u.online_mobile && u.online ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.bullet).setVisibility(!u.online_mobile && u.online ? View.VISIBLE : View.GONE);
        } else {
            if (u.last_seen > 0) {
                ((TextView)view.findViewById(R.id.online)).setText(Helper.getLastSee(getActivity(), u.last_seen, is_male, u.online_mobile));
            } else {
                ((TextView)view.findViewById(R.id.online)).setText(R.string.offline);
            }
            view.findViewById(R.id.bullet).setVisibility(View.GONE);
            view.findViewById(R.id.mobile_online).setVisibility(View.GONE);
        }

        // Uses photo_200 when it is present and falls back to photo_big.
        String photo200 = TextUtils.isEmpty(u.photo_200) ? u.photo_big : u.photo_200;
        boolean wideAva = wideAva();
        // The large original is used only with the wide layout, when that URL exists and big
        // photos are allowed. Otherwise the 200px avatar is loaded.
        boolean showBigPhoto = wideAva && !TextUtils.isEmpty(u.photo_400_orig) && NewsCursorAdapter.shouldDisplayBigPhotos();
        String photo_to_load = showBigPhoto ? u.photo_400_orig : photo200;
        // The narrow layout hands the whole job to the image loader, including the round-avatar
        // flag.
        if (!wideAva()) KApplication.getImageLoader().DisplayImage(photo_to_load, imv_profile_info_user_photo, true, wideAva ? 400 : 200, getBigAvaStubId(), !wideAva);
        else {
            // On a cache hit the bitmap is set right away, and registering the view with the
            // loader keeps it bound to this URL. On a miss a PhotoTask loads the image and then
            // applies the crop matrix.
            if (KApplication.getImageLoader().isCachedInMemory(photo_to_load)) {
                KApplication.getImageLoader().imageViews.put(imv_profile_info_user_photo, photo_to_load);
                Bitmap b = KApplication.getImageLoader().getFromMemoryCache(photo_to_load);
                imv_profile_info_user_photo.setImageBitmap(b);
            } else {
                PhotoTask task = new PhotoTask(imv_profile_info_user_photo, photo_to_load);
                KApplication.getImageLoader().displayImage(task);
            }
            // The layout listener is added once per fragment. It re-applies the crop matrix
            // whenever layout changes the avatar's size.
            if (!globalLayoutListenerAdded) {
                globalLayoutListenerAdded = true;
                imv_profile_info_user_photo.getViewTreeObserver().addOnGlobalLayoutListener(new MyObserver());
            }
        }

        // With a nickname the name reads first, nickname, last. Otherwise it is first and last
        // name only.
        String names = (u.nickname != null && !u.nickname.equals("")) ? u.first_name + " " + u.nickname + " " + u.last_name : u.first_name + " " + u.last_name;

        // For verified users two spaces are appended and the last one is replaced by the badge
        // image. For "Ann Lee" the text has 9 characters and the span covers index 8 to 9, so one
        // space still separates name and badge.
        if (u.verified != null && u.verified == 1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(names).append("  ");
            int res = ThemeColorsHelper.isLightTheme() || wideAva ? R.drawable.ic_verified : R.drawable.ic_verified2;
            ssb.setSpan(new ImageSpan(getActivity(), res, ImageSpan.ALIGN_BASELINE), ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_profile_info_user_name.setText(ssb);
            // Gives screen readers a spoken version of the badge.
            tv_profile_info_user_name.setContentDescription(names + ", страница подтверждена");
        } else tv_profile_info_user_name.setText(names);
		// An empty result means an unknown sex code, and the line is hidden.
		String sex=getSex(u.sex);
		if (!sex.equals("")) {
			tv_profile_info_sex.setText(sex);
            tv_profile_info_sex.setVisibility(View.VISIBLE);
        } else tv_profile_info_sex.setVisibility(View.GONE);

		// An empty relation hides the line. With a partner the text is rebuilt below.
		String relation = getRelation(u.relation, u.sex);
        tv_profile_info_relation.setVisibility(relation != null && !relation.equals("") ? View.VISIBLE : View.GONE);
        // Builds relation text, a connecting word, a space and the partner's name, then makes only
        // the name bold and tappable. If the whole text has 20 characters and the name "A B" has
        // 3, the spans cover 17 to 20.
        if(relation_partner_id!=null) {
            try {
                String out = getRelationIn(u.relation, u.sex);
                String name = relation_partner_first_name + " " + relation_partner_last_name;
                out = relation + out + " " + name;
                SpannableString sp = new SpannableString(out);
                int e = out.length();
                int b = e - name.length();
                sp.setSpan(new StyleSpan(Typeface.BOLD), b, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sp.setSpan(new URLSpanNoUnderline("https://social.example/id"+relation_partner_id), b, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_profile_info_relation.setText(sp);
                // The partner id is stored as the tag so that relation_partner_ClickListener can
                // open that profile.
                tv_profile_info_relation.setTag(relation_partner_id);
                tv_profile_info_relation.setOnClickListener(relation_partner_ClickListener);
            } catch (Throwable ex){
                tv_profile_info_relation.setText(relation);
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        } else tv_profile_info_relation.setText(relation);

        // A separate last-seen line is visible only when a timestamp exists, even while the user
        // is online.
        TextView lastView = view.findViewById(R.id.tv_profile_info_last_seen);
        lastView.setVisibility(u.last_seen>0?View.VISIBLE:View.GONE);
        lastView.setText(Helper.getLastSee(getActivity(), u.last_seen, is_male, u.online_mobile));
        displayCounters(u);
        displayCity(u);
        displayCountry(u);	
		
		// The rate line is shown only for positive values.
		if (u.rate!=null && u.rate>0){
			String s= getText(R.string.label_rate)+" "+ Integer.toString(u.rate);
			tv_profile_info_rate.setText(s);
			tv_profile_info_rate.setVisibility(View.VISIBLE);
		}
		else
			tv_profile_info_rate.setVisibility(View.GONE);
		
		// The birthday text is followed by an age suffix worked out by Helper from the same date
		// string.
		if (u.birthdate!=null && u.birthdate.length()>0){
			String s=getText(R.string.label_birthday) + " "+u.birthdate;
			s+=Helper.getStringAge(u.birthdate, getActivity());
			tv_profile_info_birthday.setText(s);
			setVisibleBirthdayRegion(true);
		}
		else
			setVisibleBirthdayRegion(false);
		
		// Line breaks are removed from the university name. Graduation year and faculty are
		// appended after an apostrophe and a comma.
		if (u.university_name!=null && !u.university_name.equals("")){
			String s=u.university_name.replace("\r\n", "");
			if(u.graduation!=null && !u.graduation.equals("")){
				s+=" '"+Integer.toString(u.graduation);
				s+=", "+u.faculty_name;
			}
			tv_profile_info_university.setText(s);
			setVisibleEducationRegion(true);
		}
				
		
		// The friends region is always made visible once a user is known.
		setVisibleFriendsRegion(true);

        // The old layout wraps the status in its own region, while the new layout hides the status
        // label itself.
        View labelStatus = view.findViewById(new_profile ? R.id.label_status : R.id.ll_profile_status_region);

        if (u.status != null && !u.status.equals("")) {
            labelStatus.setVisibility(View.VISIBLE);
            String text = u.status;
            // An attached status audio adds a marker character before the status text.
            if (status_audio != null) text = "\uD83D\uDCE2 " + text;
            // Smiley codes in the status are turned into images.
            CharSequence smiledText = SmileHelper.getSmiledText(getActivity(),text);
            ((TextView)view.findViewById(R.id.label_status)).setText(smiledText);
        } else labelStatus.setVisibility(View.GONE);
        // One second later the message button is enabled unless can_write_private_message is 0.
        // The lambda reads the field when it runs, so a value set in that second is honoured.
        new Handler().postDelayed(() -> ((ViewGroup) replies_region).getChildAt(0).setEnabled(can_write_private_message == null || can_write_private_message != 0), 1000);
	}

	/**
	 * Fills the numeric counters. The friends text differs between one's own profile and others'.
	 */
	@SuppressLint("SetTextI18n")
    private void displayCounters(User u) {
        String s=Integer.toString(u.friends_count);

		// Own profile shows online friends in brackets, for example "120 (5)".
		if(is_me) {
            if (u.online_friends_count != null)
                s = s + " (" + u.online_friends_count + ")";
        }
		else{
			// Other profiles show a non-zero mutual count followed by the first three letters of
			// the lower-cased localized word, such as "120 (7 xxx)". The word must have at least
			// three characters or substring throws.
			if(u.mutual_friends_count!=null && u.mutual_friends_count!=0){
				String mutual=getString(R.string.mutual).toLowerCase();
				mutual=mutual.substring(0, 3);
				s=s+" ("+u.mutual_friends_count+" "+mutual+")";
			}
		}
		tv_friends_count.setText(s);
		tv_albums_count.setText(Integer.toString(u.albums_count));
		// Only some layouts have this counter.
		if(tv_photo_count!=null)
            tv_photo_count.setText(Integer.toString(u.photo_count));
		// Photos of the user and gifts are hidden when their count is 0. The other counters always
		// show, even at zero.
		if (u.user_photos_count==0)
			user_photos.setVisibility(View.GONE);
		else{
			user_photos.setVisibility(View.VISIBLE);
			tv_photos_count.setText(Integer.toString(u.user_photos_count));
		}
		tv_audios_count.setText(Integer.toString(u.audios_count));
		tv_videos_count.setText(Integer.toString(u.videos_count));
		

        tv_groups_count.setText(Integer.toString(u.groups_count));
        tv_followers_count.setText(Integer.toString(u.followers_count));
		
		if (u.gifts_count==0)
			ll_profile_gifts_region.setVisibility(View.GONE);
		else{
			ll_profile_gifts_region.setVisibility(View.VISIBLE);
			tv_gifts_count.setText(Integer.toString(u.gifts_count));
		}
		// The wall count is shown again here, and callback_wall_count replaces it when its own
		// reply arrives.
		displayWallCount(u.posts_count);
	}



	/**
	 * Used from the wall-count callback thread. It does nothing once the activity is gone or
	 * finishing.
	 */
	final void displayWallCountInUiThread(final Integer res){
		if(getActivity()==null || getActivity().isFinishing())
			return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				displayWallCount(res);
			}
		});
	}
	
	@SuppressLint("SetTextI18n")
	final void displayWallCount(Integer count){
		if(tv_wall_count==null)
			return;
		if(count!=null)
			tv_wall_count.setText(Integer.toString(count));

	}

    @SuppressLint("SetTextI18n")
    final void displayNotesCount(int count) {
        if (notes_layout == null || tv_notes_count == null) return;
        if (count == 0 && !is_me) notes_layout.setVisibility(View.GONE);
        else {
            notes_layout.setVisibility(View.VISIBLE);
            tv_notes_count.setText(Integer.toString(count));
        }
    }
	
	@SuppressLint("SetTextI18n")
    private void displayCountry(User u) {
		if(country!=null){
			if(city!=null)
				tv_profile_info_country.setText(country+", "+city);
			else
				tv_profile_info_country.setText(country);
			
			setVisiblePlaceRegion(true);
		}
	}

	@SuppressLint("SetTextI18n")
    private void displayCity(User u) {
		if(city!=null){
			if(country!=null)
				tv_profile_info_country.setText(country+", "+city);
			else
				tv_profile_info_country.setText(city);
			
			setVisiblePlaceRegion(true);			
		}
	}

	

	/**
	 * Codes 1 and 2 get a label. Null or any other value returns an empty string, which hides the
	 * line.
	 */
	private String getSex(Integer sex)
	{
		if(sex==null)return "";
		if(sex==1)
			return (String) getText(R.string.label_sex) +" "+(String) getText(R.string.label_sex_1);
        else if(sex==2)
        	return (String) getText(R.string.label_sex) +" "+(String) getText(R.string.label_sex_2);
        else
        	return "";
	}	
	
	/**
	 * Maps relation codes 1 to 8 to a label. For codes 1, 2, 3, 4 and 7 the form depends on sex:
	 * null or 0 is neutral, and 1 and 2 have their own forms. Any other sex value with these codes
	 * returns an empty string, as do unknown codes.
	 */
	private String getRelation(Integer relation,Integer sex)
	{
		if(relation==null)return "";
		
		if(relation==1){
			if(sex==null||sex==0)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation1);
	        else if(sex==1)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation1_1);
	        else if(sex==2)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation1_2);
		}
		
		// With a partner known and sex not 0 or null, code 2 uses the partner form whatever the
		// sex is.
		if(relation==2){
			if(sex==null||sex==0)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation2);
			else if(relation_partner_id!=null)
				return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation2_3);
	        else if(sex==1)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation2_1);
	        else if(sex==2)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation2_2);
		}	
			
		if(relation==3){
			if(sex==null||sex==0)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation3);
	        else if(sex==1)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation3_1);
	        else if(sex==2)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation3_2);
		}
		if(relation==4){
			if(sex==null||sex==0)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation4);
	        else if(sex==1)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation4_1);
	        else if(sex==2)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation4_2);
		}
		
		// Codes 5, 6 and 8 have a single form for every sex.
		if(relation==5)
        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation5);
        
		if(relation==6)
        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation6);
        
		if(relation==7){
			if(sex==null||sex==0)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation7);
	        else if(sex==1)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation7_1);
	        else if(sex==2)
	        	return (String) getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation7_2);
		}

        if(relation==8)
            return getText(R.string.label_relation) +" "+(String) getText(R.string.label_relation8);

		return "";
	}

    /**
     * Returns the connecting word placed between relation text and partner name, with a leading
     * space. It is empty for an unknown sex and for codes other than 2, 3, 4 and 7.
     */
    private String getRelationIn(Integer relation, Integer sex) {
        if(relation==null)
            return "";
        if( sex==null||sex==0)
            return "";
        if(relation==2)
            return " " + (String) getText(R.string.label_relation_in2);
        if(relation==3)
            return " " + (String) getText(R.string.label_relation_in3);
        // Code 4 has separate forms for sex 1 and 2. Any other sex value falls through to an empty
        // string.
        if(relation==4) {
            if (sex == 1)
                return (" " + (String) getText(R.string.label_relation_in4_1));
            if (sex == 2)
            return (" " + (String) getText(R.string.label_relation_in4_2));
        }
        if(relation==7)
            return " " + (String) getText(R.string.label_relation_in7);

        return "";
    }

	/**
	 * Asks the server for the city name only when the user has a non-zero city id and the local
	 * lookup found nothing. It runs on the thread of callback_profile.
	 */
	final void getCityIfMissing(){
		if(u.city!=null && u.city!=0 && city==null){
			ArrayList<Long> city_ids=new ArrayList<Long>();
			city_ids.add(Long.valueOf(u.city));
			KApplication.session.getCities(city_ids,callback_city,getActivity());
		}
	}
    /**
     * The same rule applies to the country, and the reply is handled by callback_country.
     */
    final void getCountryIfMissing(){
		if(u.country!=null && u.country!=0 && country==null){
			ArrayList<Long> country_ids=new ArrayList<Long>();
			country_ids.add(Long.valueOf(u.country));
			KApplication.session.getCountries(country_ids,callback_country,getActivity());
		}
	}
	/**
	 * Looks up names for the cached ids. A city id of 0 counts as no city, while the country is
	 * looked up for any non-null id.
	 */
	final void fetchCityAndCountry() {
		if(u==null)return;
		if (u.city != null && u.city != 0)
			city=KApplication.db.fetchCity(u.city);
		else
			city=null;

        if (u.country != null)
			country=KApplication.db.fetchCountry(u.country);
		else
			country=null;
	}

    /**
     * Handles the profile reply. It updates the fields and the local database on the reply's
     * thread, then posts drawing to the UI thread.
     */
    Callback callback_profile = new CallbackDecorator<ArrayList<User>>(getActivity()) {

		public void success(ArrayList<User> result) {
			if (getActivity() == null)
                return;

            // The request asked for one id, so the first element is that user. An empty list would
            // throw here.
            u = result.get(0);
            deactivated = u.deactivated;
            // Marks the user data as changed before saving the fresh copy, so later database reads
            // see it.
            KApplication.db.changedUserData = true;
            KApplication.db.updateUsers(result);

            is_follower = u.is_follower;
            can_write_private_message = u.can_write_private_message;
            blacklisted_by_me = u.blacklisted_by_me;
            is_favorite = u.is_favorite;

            // Place names are resolved from the database first, and the server is asked only for
            // those still missing.
            fetchCityAndCountry();
            getCityIfMissing();
            getCountryIfMissing();
            displayUserOnUiThread();
        }

        // Errors go to a toast or dialog on the UI thread and the spinner stops. Known codes
        // combined with matching message text get specific texts.
        public void fail(int code, final String message) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity() == null)
                            return;
                        showProgressBar(false);
                        // Codes 18 and 203 with "blacklisted" in the message show both the generic
                        // error toast and the blacklisted dialog.
                        if ((code == 18 || code == 203) && message != null && message.contains("blacklisted")){
                            displayToast(R.string.internal_error);
                            displayYouBlacklistedInUiThread(getActivity());
                        }
                        else if (code == 15 && message != null && message.contains("page"))
                            displayToast("Страница заблокирована");
                        else if (code == 30 && message != null && message.contains("page"))
                            displayToast("Профиль приватный");
                        else
                        Helper.showError(getActivity(), message);
                    }
                });
            }
        }
    };

    /**
     * Only success is handled here. Failures are left to the decorator's default behaviour.
     */
    Callback callback_wall_count = new CallbackDecorator<Integer>(getActivity()) {
        public void success(Integer result) {
            displayWallCountInUiThread(result);
        }
    };

	/**
	 * Takes the first returned country, draws the place line and saves the names so later database
	 * lookups find them.
	 */
	Callback callback_country=new Callback(getActivity())
	{

		public void success(Object result) {
			final ArrayList<Country> countries=(ArrayList<Country>)result;
			if(getActivity()==null)return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(countries!=null && countries.size()!=0){
						country=countries.get(0).name;
						setVisiblePlaceRegion(true);
						displayCity(u);
						displayCountry(u);
						KApplication.db.saveCountries(countries);
					}
				}
			});
		}
		// Failure shows the server message when there is one and always stops the spinner.
		public void fail(int code, final String message) {
			if(getActivity()==null)return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(message!=null){
						Helper.showError(getActivity(), message);					
					}
					showProgressBar(false);
				}
			});
		}
	};

	/**
	 * Same flow as callback_country, but for the city name.
	 */
	Callback callback_city=new Callback(getActivity())
	{
		public void success(Object result) {
			final ArrayList<City> cities=(ArrayList<City>)result;
			if(getActivity()==null)return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(cities!=null && cities.size()!=0){
						city=cities.get(0).name;
						setVisiblePlaceRegion(true);
						displayCity(u);
						KApplication.db.saveCities(cities);
					}
				}
			});
		}
		public void fail(int code, final String message) {
			if(getActivity()==null)return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(message!=null){
						Helper.showError(getActivity(), message);					
					}
					showProgressBar(false);
				}
			});
		}
	};
	
	/**
	 * Opening the friends list is allowed only when AccessRestriction permits it.
	 */
	private View.OnClickListener Friends_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (AccessRestriction.isAllow(getActivity(), AccessRestriction.ACCESS_NUM_FOR_FRIEND))
				ShowFriendsAcivity();
		}
	};	

	final void ShowFriendsAcivity(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), FriendsActivity2.class);
		intent.putExtra("com.elvaza.kate.user_id", uid_str);
        startActivity(intent);
	}

    /**
     * Opens the web profile for the loaded user. Nothing happens before u is known.
     */
    protected void showProfileFromBrowser() {
        if (u == null)
            return;
        Helper.openUrlInBrowser("https://social.example/id" + u.uid, getActivity());
    }

    /**
     * Opens the photo viewer with the avatar list. A null or empty list is replaced by a single
     * photo built from the current avatar, and the viewer gets an empty list only if u is still
     * null.
     */
    final void showProfileImage(ArrayList photos) {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoViewerActrivity.class);
        if (photos == null)
            photos = new ArrayList<>();
        // без альбома аватарок показываем текущую аватарку
        if (photos.size() == 0 && u != null) {
            Photo photo = new Photo();
            // The large original is used when it exists and big photos are allowed, otherwise
            // photo_big.
            photo.src_big = !TextUtils.isEmpty(u.photo_400_orig) && NewsCursorAdapter.shouldDisplayBigPhotos() ? u.photo_400_orig : u.photo_big;
            photos.add(photo);
        }
        intent.putExtra("com.elvaza.kate.photos", photos);
        startActivity(intent);
    }
	
	private View.OnClickListener Photos_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (AccessRestriction.isAllow(getActivity(), AccessRestriction.ACCESS_NUM_FOR_PHOTO))
				ShowAlbumsAcivity(getActivity(), uid);
		}
	};

    private View.OnClickListener Videos_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            reportClick("videos");
			ShowVideosAcivity(getActivity(), uid);
		}
	};

    private View.OnClickListener Wall_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            reportClick("wall");
            ShowWallAcivity(getActivity(), uid);
        }
    };

    private View.OnClickListener Audio_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            reportClick("music");
			ShowAudioAcivity(getActivity(),uid);
		}
	};
	
	private View.OnClickListener Groups_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			reportClick("groups");
			ShowGroupsAcivity();
		}
	};

    /**
     * Both photo entries open the same activity. The extra "user" flag selects photos of the user
     * rather than all of the owner's photos.
     */
    private View.OnClickListener userPhotosClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            reportClick("user_photos");
            if (AccessRestriction.isAllow(getActivity(), AccessRestriction.ACCESS_NUM_FOR_PHOTO)) {
                Intent intent = new Intent(getActivity(), AllPhotosActivity.class);
                intent.putExtra("owner_id", uid);
                intent.putExtra("user", true);
                startActivity(intent);
            }
        }
    };
    private View.OnClickListener allPhotosClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            reportClick("all_photos");
            if (AccessRestriction.isAllow(getActivity(), AccessRestriction.ACCESS_NUM_FOR_PHOTO)) {
                Intent intent = new Intent(getActivity(), AllPhotosActivity.class);
                intent.putExtra("owner_id", uid);
                startActivity(intent);
            }
        }
    };

    /**
     * Tapping the avatar first downloads the avatar album, and the viewer opens from
     * avatars_photos_callback.
     */
    private View.OnClickListener photoClick = new View.OnClickListener(){
		public void onClick(View v) {
			if (AccessRestriction.isAllow(getActivity(), AccessRestriction.ACCESS_NUM_FOR_PHOTO))
				downloadAvatarsAlbum();
		}
	};
	
	private View.OnClickListener statusClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            if (u != null)
                showStatusDialog();
		}
	};

    private View.OnClickListener Notes_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ShowNotesAcivity();
		}
	};
    private View.OnClickListener giftsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showGiftsAcivity();
		}
	};
	private View.OnClickListener docsClickListener = new View.OnClickListener() {
		public void onClick(View v) {
            reportClick("docs");
			ShowDocsAcivity(getActivity(), uid);
		}
	};
	/**
	 * Reports the click after starting the screen, unlike the other handlers.
	 */
	private View.OnClickListener storiesClickListener = view -> {
        Intent intent = new Intent(getActivity(), StoriesActivity.class);
        intent.putExtra("owner_id", uid);
        startActivity(intent);
        reportClick("stories");
    };

    /**
     * Shows the full status with a close button and a copy button.
     */
    final void showStatusDialog(){
        AlertDialog alert = new AlertDialog.Builder(getActivity())
			.setMessage(u.status)
			.setPositiveButton(R.string.close, null)
            .setNegativeButton(R.string.label_copy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Helper.copyText(u.status, getActivity());
                }
            })
            .create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();	
	}

    private View.OnClickListener friendClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(!is_me)
				showAddDialog();
		}
	};	
	
	private View.OnClickListener faves_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showFaves();
		}
	};
	private View.OnClickListener additional_info_ClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showAdditionalInfo();
		}
	};
    /**
     * The tag is the partner id stored by displayUser. It is unboxed to a long before opening the
     * profile.
     */
    private View.OnClickListener relation_partner_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Helper.ShowProfile((long) (Long) v.getTag(), getActivity());
        }
    };
	private View.OnClickListener profileIdClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Helper.copyProfileLink(uid_str,getActivity());
		}
	};
	private View.OnClickListener subscribersClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showSubscribers();
		}
	};	
	private View.OnClickListener followersClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showFollowers();
		}
	};

	private View.OnClickListener repliesClickListener= new View.OnClickListener() {
		public void onClick(View v) {
			showMessageThread();
		}
	};

    /**
     * The static launchers below are also used by other screens. Each target reads its own extra
     * key and type: the wall receives the id as a string, the others as a Long.
     */
    public static void ShowAlbumsAcivity(Activity activity, Long uid) {
		Intent intent = new Intent();
		intent.setClass(activity, AlbumsActivity2.class);
		intent.putExtra("com.elvaza.kate.owner_id", uid);
		activity.startActivity(intent);
	}

	public static void ShowVideosAcivity(Context context, Long uid) {
		Intent intent = new Intent();
		intent.putExtra("com.elvaza.kate.user_id", uid);
		intent.setClass(context, VideoActivity2.class);
		context.startActivity(intent);
	}
					
	/**
	 * Long.toString unboxes uid, so a null id throws here.
	 */
	public static void ShowWallAcivity(Activity activity, Long uid) {
		Intent intent = new Intent();
        intent.setClass(activity, WallActivity2.class);
        intent.putExtra("com.elvaza.kate.user_id", Long.toString(uid));
        activity.startActivity(intent);
	}
    
    public static void ShowAudioAcivity(Activity activity, Long uid){
        Intent intent = new Intent();
    	intent.setClass(activity, AudioActivity2.class);
    	intent.putExtra("com.elvaza.kate.owner_id", uid);
        activity.startActivity(intent);
    }
	
    public static void ShowDocsAcivity(Activity activity, Long uid) {
        Intent intent = new Intent(activity, DocsActivity2.class);
        intent.putExtra("owner_id", uid);
        activity.startActivity(intent);
    }

    final void ShowGroupsAcivity(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), GroupsActivity2.class);
		intent.putExtra("com.elvaza.kate.user_id", uid);
        startActivity(intent);
	}

    final void ShowNotesAcivity(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), NotesActivity2.class);
        intent.putExtra("com.elvaza.kate.user_id", uid);
        startActivity(intent);
    }
    final void showGiftsAcivity(){
		Intent intent = new Intent();
        intent.setClass(getActivity(), GiftsActivity.class);
        intent.putExtra("com.elvaza.kate.user_id", uid);
        startActivity(intent);
	}
    
    /**
     * Builds the menu from the current flags. Callers that change blacklisted_by_me, is_favorite
     * or is_follower call invalidateOptionsMenu so that this runs again.
     */
    @Override
	protected boolean fillMenuItems(Menu menu){
    	menu.add(Menu.NONE, 17, 1010, R.string.label_menu_new_message);

	    menu.add(Menu.NONE, 35, 3900, R.string.label_copy_video_link);
	    // The remove-friend item is always added and then hidden unless this is someone else's
	    // profile and the local database says they are a friend.
	    menu.add(Menu.NONE, 34, 1012, R.string.label_delete_friend);
		boolean is_my_friend=isFriend(uid);

        // Only one of the two blacklist items is present, chosen by blacklisted_by_me. A null
        // value counts as not blacklisted.
        if (!is_me) {if (blacklisted_by_me != null && blacklisted_by_me == 1) menu.add(Menu.NONE, 37, 6000,R.string.label_delete_from_blacklist);
        else menu.add(Menu.NONE, 36, 6000,R.string.label_to_black_list);}
	    
	    if(!is_me && is_my_friend)
	    	menu.findItem(34).setVisible(true);
	    else
	    	menu.findItem(34).setVisible(false);

	    
	    if(is_me)
	    	menu.findItem(17).setVisible(false);  			//Новое сообщение
	    menu.add(Menu.NONE, 1000, 5000, R.string.label_open_profile_web);

        // Online notifications toggle between on and off based on the saved setting for this id.
        if (!is_me) {
            if (OnlineNotificationsHelper.isEnabledUser(getActivity(), uid))
                menu.add(Menu.NONE, 1007, 5005, R.string.label_online_notification_off);
            else menu.add(Menu.NONE, 1005, 5005, R.string.label_online_notification_on);
        }
	    if(is_follower)
	    	menu.add(Menu.NONE, 1019, 7009, R.string.label_unfollow);

	    if(!is_me)
            menu.add(Menu.NONE, 1013, 7013, R.string.label_complain_report);
	    if(is_me)
            menu.add(Menu.NONE, 1014, 7014, R.string.label_edit);
	    if (!is_me && is_my_friend)
            menu.add(Menu.NONE, 1021, 7021, R.string.label_friends_lists);
	    if (!is_me && is_favorite!=null) {
			if(is_favorite==1)
				menu.add(Menu.NONE, 1024, 7023, R.string.label_remove_from_bookmarks);
			else
				menu.add(Menu.NONE, 1023, 7023, R.string.label_add_to_bookmarks);
		}


        // Disable is offered when subscribed and regular refresh is on. Otherwise enable is
        // offered, but only for pages without a deactivation marker.
        if (!is_me) {
			if (WallSubscriptions.getInstance().subscribed(uid) && UpdateService.regularRefreshEnabled())
				menu.add(Menu.NONE, 1026, 7024, R.string.wall_notify_disable);
			else
				if (TextUtils.isEmpty(deactivated)) menu.add(Menu.NONE, 1025, 7024, R.string.wall_notify_enable);
		}
        if (!is_me) menu.add(Menu.NONE, 1027, 7025, R.string.send_gift);
        menu.add(Menu.NONE, 1028, 7035, R.string.registration_date);
        menu.add(Menu.NONE, 1029, 7045, R.string.mentions);
        menu.add(Menu.NONE, 1030, 7045, R.string.fake_check);
	    return true;
	}
	
	/**
	 * Dispatches by the ids added in fillMenuItems. Unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
        switch (item.getItemId()) {
	    	case 17: //Новое сообщение
	    		showNewMessage(uid_str,getActivity());
	            return true;
	    	case 34: //Удалить из друзей
	    		showDeleteDialog();
	            return true;
			case 35: //Скопировать ссылку на профиль
				Helper.copyProfileLink(uid_str,getActivity());
				return true;
			case 36: //В черный список
				addToBlackList();
				return true;
			case 37: //Убрать из черного списка
				removeFromBlackList();
				return true;
	    	case 1000://Открыть в браузере
	    		showProfileFromBrowser();
	            return true;
	    	case 1007: //отключить уведомления по пользователю
	    		OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, false);
	    		return true;
	    	case 1005: //подписаться на уведомления по пользователю
	    		// The toast only warns that this works for friends. The setting is saved anyway.
	    		if(!isFriend(uid))
	    			displayToast(R.string.toast_working_only_for_friends);
	    		OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, true);
	    		return true;
	    	case 1019: //Отписаться
                // Unfollowing uses the same server call as removing a friend.
                deleteFriend();
                return true;
	    	case 1013: //Пожаловаться
                new ReportHelper(getActivity()).showReportUserDialog(uid);
                return true;
            case 1014:
                showOptionsDialog();
                return true;
            case 1021:
                FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity)getActivity(), uid);
                return true;
	    	case 1023:
	    		faveAddUser();
	    		return true;
	    	case 1024:
	    		faveRemoveUser();
	    		return true;
            // Subscribing also turns on regular refresh, which the disable check in fillMenuItems
            // relies on.
            case 1025 :
                WallSubscriptions.getInstance().subscribe(uid);
                WallSubscriptions.ensureRegularRefreshEnabled();
                displayToast(R.string.wall_notifications_enabled);
                return true;
            case 1026:
                WallSubscriptions.getInstance().unsubscribe(uid);
				WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.wal_notifications_disabled);
                return true;
            case 1027 :
                sendGift(uid_str, getActivity());
                return true;
            case 1028:
                RegistrationDate.getAndShow((BaseActivity) getActivity(), uid_str);
                return true;
            case 1029 :
                showMentions(getActivity(), uid_str);
                return true;
            case 1030:
                fakeCheckInThread();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the server check on a new thread and reports its outcome with one of three toasts. An
     * exception counts as an error, not as a result.
     */
    private void fakeCheckInThread() {
        showProgressBar(true);
        new Thread(){
            @Override
            public void run() {
                boolean noResult = false;
                boolean failed = false;
                try {
                    // If the call throws, an error message is shown instead of a check result.
                    noResult = KApplication.session.checkFakeProfile(uid);
                } catch (Throwable e) {
                    failed = true;
                    e.printStackTrace();
                    Helper.reportError(e);
                }
                // Statistics are sent even after a failure, with the default false value.
                reportFakeCheck(noResult);
                final boolean result = noResult;
                final boolean error = failed;
                // The outcome is dropped if the activity is gone by the time the check returns.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    showProgressBar(false);
                    if (error) displayToast(R.string.internal_error);
                    else if (result) displayToast("Проверка не нашла кражи фото");
                    else displayToast("Сходство фото с каким-то другим фото");
                });
            }
        }.start();
    }

    /**
     * Logs about one check in a hundred, when the nanosecond clock modulo 1000 is below 10.
     */
    public static void reportFakeCheck(boolean noResult) {
        if (System.nanoTime() % 1000L < 10) {
            Map<String, String> map = new TreeMap<>();
            map.put("res", noResult ? "1" : "0");
            FlurryAgent.logEvent("FAKE_CHECK", map);
        }
    }

    /**
     * Opens search in mentions mode with the user id passed as the search tag.
     */
    static void showMentions(Context context, String uid) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("mentions", true);
        intent.putExtra("com.elvaza.kate.hashtag", uid);
        context.startActivity(intent);
    }

    /**
     * On success the flag is set on the UI thread and the menu is rebuilt, so the remove item
     * replaces the add item. Failures show nothing here.
     */
    private void addToBlackList(){
		BlackListActivity.AddToBlackList(uid_str,getActivity(),new BlackListActivity.BlackListCallback() {
    		 public void onCompleted(boolean success) {
    			 final Activity activity = getActivity();
    			 if (success && activity != null) activity.runOnUiThread(new Runnable() {
                 	public void run() {
                 		blacklisted_by_me = 1;
                 		activity.invalidateOptionsMenu();
                 		displayToast(R.string.added_to_blacklist);
                 	}
                 });
    		 }
    	});
	}

    /**
     * The reverse of addToBlackList: it clears the flag and rebuilds the menu.
     */
    private void removeFromBlackList(){
        BlackListActivity.removeFromBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            public void onCompleted(boolean success) {
                final Activity activity = getActivity();
                if (success && activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        blacklisted_by_me = 0;
                        activity.invalidateOptionsMenu();
                        displayToast(R.string.removed_from_blacklist);
                    }
                });
            }
        });
    }

    /**
     * Opens the gift-sending web page for this id in the browser.
     */
    static void sendGift(String uid, Activity activity) {
	    Helper.openUrlInBrowser("https://social.example/gifts" + uid + "?act=send", activity, true);
    }

    /**
     * Request code 1. A new status comes back in onActivityResult and is offered for publishing.
     */
    final void showStatusAcivity(){
		Intent intent = new Intent();
        intent.setClass(getActivity(), StatusActivity.class);
        startActivityForResult(intent, 1);
	}

    public static void showNewMessage(String uid, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, NewMessageActivity.class);
        intent.putExtra("com.elvaza.kate.user_id", uid);
        activity.startActivity(intent);
    }

    /**
     * Request code 3. A successful edit triggers a server refresh.
     */
    public void showEditProfileAcivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, EditProfileActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * PhotoChooser handles its own request codes first. The avatar flow then goes from upload
     * options (code 0) to the square crop (code 4) to AvatarUploader, whose callback refreshes the
     * profile.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, intent, photoChooserCallback);

        // Code 0 expects a non-null intent with at least one URI. Only the first one is cropped,
        // and the default resize option is 2.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ArrayList uris = (ArrayList) intent.getSerializableExtra("uris");
            int resize_option = intent.getIntExtra("resize_option", 2);
            int rotate = intent.getIntExtra("rotate", 0);
            startSquareCrop((Uri)uris.get(0), resize_option, rotate);
        }
		
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if(intent != null){
				String new_status = intent.getStringExtra("new_status");
				if(Helper.isNotEmpty(new_status))
					Helper.showPublishStatusDialog(getActivity(), uid, new_status, false);
			}
		}
        if(requestCode == 3 && resultCode == Activity.RESULT_OK)
            refreshInThread();
        // Code 4 carries the crop area string, which is passed on to the uploader with the same
        // resize and rotate values.
        if(requestCode == 4 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getParcelableExtra("uri");
            int resize_option = intent.getIntExtra("resize_option", 2);
            int rotate = intent.getIntExtra("rotate", 0);
            String x_y_w = intent.getStringExtra("x_y_w");
            new AvatarUploader(getActivity(), uri, resize_option, uploadCallback, rotate).setSquareCrop(x_y_w).upload();
        }
	}

	protected void showMessageThread(){
		Intent intent = new Intent();
        intent.setClass(getActivity(), MessageThreadActivity.class);
		intent.putExtra("com.elvaza.kate.message_uid", uid);
        startActivity(intent);
	}

    /**
     * Asks for confirmation before removing a friend.
     */
    final void showDeleteDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.label_confirm_delete)
               .setTitle(R.string.label_delete_friend)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int id) {
                	   deleteFriend();
                   }
	           })
               .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * The add-friend dialog includes an optional message field whose text is sent with the
     * request.
     */
    final void showAddDialog(){
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View add_view = inflater.inflate(R.layout.add_friend, null);
    	final EditText message=(EditText)add_view.findViewById(R.id.et_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_add_friend)
               .setView(add_view)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int id) {
                	  addFriend(message.getText().toString());
                   }
	           })
               .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    final void deleteFriend(){
    	showProgressBar(true);
    	Thread t=new Thread() {
			public void run() {
				try {
					KApplication.session.deleteFriend(uid,delete_friend_callback,getActivity());
				} catch (Throwable e) {
					Helper.reportError(e);
					e.printStackTrace();
				}
			}
		};
		t.start();
    }

    final void addFriend(final String message){
    	showProgressBar(true);
    	Thread t=new Thread() {
			public void run() {
				try {
					KApplication.session.addFriend(uid, message, null, add_friend_callback, getActivity());
				} catch (Throwable e) {
					Helper.reportError(e);
					e.printStackTrace();
				}
			}
		};
		t.start();		
    }
    /**
     * Checks the local friend table for the signed-in account. The session id must parse as a
     * number, and a null id is never a friend.
     */
    static boolean isFriend(Long uid) {
        long vk_user = Long.parseLong(KApplication.session.getMid());
        if(uid == null)
            return false;
        return KApplication.db.isFriend(vk_user,uid);
    }
	final void displayFriendStatusOnUiThread(){
		if(getActivity()==null)return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				displayFriendStatus(getView());
				showProgressBar(false);
			}
		});
	}
    /**
     * Friend state from the local database: the add button hides for friends. displayFriendStatus2
     * replaces this with the server's answer.
     */
    final void displayFriendStatus(View view){
		if(isFriend(uid))
            add_friend_region.setVisibility(View.GONE);
        else add_friend_region.setVisibility(View.VISIBLE);
	}

    /**
     * Copies the avatar list and opens the viewer on the UI thread. A null list still opens the
     * viewer with the current avatar.
     */
    Callback avatars_photos_callback=new CallbackDecorator<ArrayList<Photo>>(getActivity()){
        public void success(ArrayList<Photo> avatars) {
            final ArrayList<Photo> photos = avatars != null ? new ArrayList<>(avatars) : null;
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showProgressBar(false);
                    showProfileImage(photos);
                }
            });
        }
    };

    /**
     * Requests album -6 of this user on a new thread. The spinner stays on until the callback
     * runs.
     */
    final void downloadAvatarsAlbum() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    KApplication.session.getPhotos(uid, -6L, null, null, true, avatars_photos_callback, getActivity());
                } catch (Throwable e) {
                    Helper.reportError(e);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Lets the signed-in user choose between editing the profile, the avatar or the status. The
     * ids 1 to 3 connect each list entry to its action.
     */
    protected void showOptionsDialog() {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(R.string.label_edit_profile, 3));
        items.add(new MenuItemDetails(R.string.edit_avatar, 1));
        items.add(new MenuItemDetails(R.string.label_menu_status, 2));
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.label_edit)
                .setItems(MenuItemDetails.toArray(items), (dialog1, which) -> {
                    switch (items.get(which).id) {
                        case 1:
                            // Starts the avatar flow. The chosen images come back through
                            // photoChooserCallback.
                            PhotoChooser.requestPhoto(getActivity(), ProfileFragment.this, true, false, false, null);
                            break;
                        case 2: ProfileFragment.this.showStatusAcivity(); break;
                        case 3: ProfileFragment.this.showEditProfileAcivity(getActivity()); break;
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}

	final void showSubscribers(){
		Intent intent = new Intent();
		intent.putExtra("com.elvaza.kate.user_id", uid);
		intent.putExtra("com.elvaza.kate.followers", false);
		intent.setClass(getActivity(), FollowersActivity2.class);
        startActivity(intent);
	}
	/**
	 * Same screen as showSubscribers. The followers flag picks which list is shown.
	 */
	final void showFollowers(){
		Intent intent = new Intent();
		intent.putExtra("com.elvaza.kate.user_id", uid);
		intent.putExtra("com.elvaza.kate.followers", true);
        intent.setClass(getActivity(), FollowersActivity2.class);
        startActivity(intent);
	}
	final void showFaves(){
		Intent intent = new Intent();
		intent.setClass(getActivity(), FavesActivity2.class);
        startActivity(intent);
	}
	final void showAdditionalInfo(){
		Intent intent = new Intent();
        intent.setClass(getActivity(), ExtraProfileActivity2.class);
		intent.putExtra("com.elvaza.kate.user_id", uid_str);
		startActivity(intent);
	}

    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback () {
    	public void selected(ArrayList<Uri> photos_uri) {
    		editPhotoBeforeUpload(photos_uri);
    	}
    };
    /**
     * Request code 0. It opens upload options for the chosen URIs before cropping.
     */
    final void editPhotoBeforeUpload(ArrayList uris){
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }

	/**
	 * A finished avatar upload refreshes the profile so the new avatar appears. A null result is
	 * ignored.
	 */
	protected UploadCallback uploadCallback = new UploadCallback() {
		public void photoUploaded(final Photo result) {
			if(result==null || getActivity()==null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					refreshInThread();
				}
			});
		}
	};
    
    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }
    
	/**
	 * Asks the server for the friend state and leaves drawing to is_friend_callback.
	 */
	private void getIsFriendInThread(){
		Thread t=new Thread() {
			public void run() {
				try {
					KApplication.session.isFriend(uid, null, is_friend_callback, getActivity());
				} catch (Throwable e) {
					Helper.reportError(e);
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
    
	final void displayFriendStatusOnUiThread2(final int is_friend){
		if(getActivity()==null)return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				displayFriendStatus2(getView(),is_friend);
				showProgressBar(false);
			}
		});		
	}

    // 0 - не друг, 1 - заявка отправлена, 2 - входящая заявка
    final void displayFriendStatus2(View view, int is_friend) {
        boolean not_friend = (is_friend == 0 || is_friend == 2);
        if (not_friend) add_friend_region.setVisibility(View.VISIBLE);
        else add_friend_region.setVisibility(View.GONE);
        if (view != null) {
            TextView friends_status = view.findViewById(R.id.tv_profile_friends_status);
            if (is_friend == 1 || is_friend == 2) {
                friends_status.setVisibility(View.VISIBLE);
                friends_status.setText(is_friend == 1 ? R.string.label_you_are_following : R.string.label_following_you);
            } else friends_status.setVisibility(View.GONE);
        }
	}

	/**
	 * On success, a result of 1 means a request was sent and any other value means the user was
	 * added. Failure shows the server message as a toast after the default handling.
	 */
	Callback add_friend_callback=new CallbackDecorator<Long>(getActivity()){
    	public void success(Long result) {
    		final Activity activity = getActivity();
    		if (activity == null) return;
    		final String message = activity.getString(result == 1 ? R.string.friend_request_sent : R.string.added_to_friend_list);
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				displayToast(message);
    				showProgressBar(false);
    			}
    		});
    	}

		public void fail(int code, final String message) {
            super.fail(code, message);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    displayToast(message);
                    showProgressBar(false);
                }
            });
		}
    };

    Callback is_friend_callback=new CallbackDecorator<Integer>(getActivity()){
    	public void success(Integer result) {
			if (result != null)
				displayFriendStatusOnUiThread2(result);
		}
    };
    
    /**
     * A result of 1 means a pending request was withdrawn. It also sets is_follower, shows the add
     * button again and rebuilds the menu.
     */
    Callback delete_friend_callback=new CallbackDecorator<Integer>(getActivity()){
    	public void success(Integer result) {
    		final Activity activity = getActivity();
    		if (activity == null) return;
    		final String message=result==1? activity.getText(R.string.request_to_friend_deleted).toString() : activity.getText(R.string.friend_deleted).toString();
    		activity.runOnUiThread(new Runnable() {
				public void run() {
					if(getActivity()==null)return;
					is_follower=(result == 1);
					getActivity().invalidateOptionsMenu();
                    showProgressBar(false);
	            	displayToast(message);
					add_friend_region.setVisibility(View.VISIBLE);
				}
			});
		}
	};

    /**
     * The callback sets is_favorite before checking the activity, so the flag is updated even when
     * the screen is gone. The menu is rebuilt to swap the bookmark item.
     */
    private void faveAddUser(){
		Callback faveAddUserCallback = new CallbackDecorator<Integer>(getActivity()){
    		public void success(Integer result) {
    			is_favorite=1;
    			final Activity activity = getActivity();
    			if (activity == null) return;
    			activity.runOnUiThread(new Runnable() {
    				public void run() {
    					showProgressBar(false);
				    	displayToast(R.string.added_to_favorites);
				    	activity.invalidateOptionsMenu();
				    }
                });
            }
    	};
        showProgressBar(true);
        new Thread() {
            public void run() {
                try {
                    KApplication.session.faveAddPage(uid, null, faveAddUserCallback, getActivity());
                } catch (Throwable e) {
                    Helper.reportError(e);
                    e.printStackTrace();
                }
            }
        }.start();
    }
	/**
	 * Mirror of faveAddUser, but it clears the flag.
	 */
	private void faveRemoveUser(){
 		Callback faveRemoveUserCallback = new CallbackDecorator<Integer>(getActivity()){
    		public void success(Integer result) {
    			is_favorite=0;
    			final Activity activity = getActivity();
    			if (activity == null) return;
    			activity.runOnUiThread(new Runnable() {
			    	public void run() {
			    		showProgressBar(false);
			    		displayToast(R.string.removed_from_favorites);
			    		activity.invalidateOptionsMenu();
			    	}
				});    		
    		}
    	};
        showProgressBar(true);
        new Thread() {
            public void run() {
                try {
                    KApplication.session.faveRemovePage(uid, null, faveRemoveUserCallback, getActivity());
                } catch (Throwable e) {
                    Helper.reportError(e);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Request code 4. The viewer opens in crop mode with the same resize and rotate options.
     */
    private void startSquareCrop(Uri uri, int resize_option, int rotate) {
        Intent intent = new Intent(getActivity(), SinglePhotoViewer.class);
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", resize_option);
        intent.putExtra("rotate", rotate);
        intent.putExtra("crop", true);
        startActivityForResult(intent, 4);
    }

    /**
     * Loader task for the wide avatar. It decodes at most 400 by 400, stores the result in the
     * memory cache under the task key, and applies the crop matrix when shown.
     */
    private class PhotoTask extends ImageLoader.PhotoToLoad {
    	public ImageView v;
        String url;
        public PhotoTask(ImageView imageView, String url) {
            super(url);
            v = imageView;
            this.url=url;
        }
        View getView() { return v; }
        void setView(View view) { v = (ImageView) view; }
        void load() {
            bmp = KApplication.getImageLoader().getBitmap(url, 400, 400, false, null, false);
            if (bmp != null)
                KApplication.getImageLoader().putToMemoryCache(key, bmp);
        }
        void display() {
            KApplication.getImageLoader().displayBitmap(v, bmp, getBigAvaStubId());
            setMatrix(v, bmp);
        }
    }

    private boolean globalLayoutListenerAdded = false;

    /**
     * The first display can happen before the view has a size, which makes setMatrix return early.
     * Each later layout pass re-applies the matrix to the current bitmap.
     */
    private class MyObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            Drawable drawable = imv_profile_info_user_photo.getDrawable();
            if (drawable instanceof BitmapDrawable)
                setMatrix(imv_profile_info_user_photo, ((BitmapDrawable) drawable).getBitmap());
        }
    }
    /**
     * The round placeholder is used only for round avatars in the narrow layouts.
     */
    public static int getBigAvaStubId() {
        return ImageLoader.roundAvatarsEnabled() && !wideAva() ? R.drawable.no_photo_circle : AttachmentsHelper.getResIdForNoPhoto4();
    }

    /**
     * The transparent header needs the wide avatar, a phone layout and the new profile.
     */
    public static boolean isTransparentHeader() {
        return wideAva() && !KApplication.isTabletUi && !isOldProfile();
    }

    /**
     * add_friend_callback was built during field initialization, before the fragment had an
     * activity, so it is given the activity once attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        add_friend_callback.setActivity(activity);
    }

    /**
     * Always records the item. It logs only when the nanosecond clock modulo 10000 is 9999, about
     * one click in ten thousand.
     */
    final void reportClick(String item) {
        try {
            clicked_item = item;
            // в статистику попадает лишь малая доля кликов
            if (System.nanoTime() % 10000L < 9999L)
                return;
            Map<String, String> map = new TreeMap<>();
            map.put("item", item);
            FlurryAgent.logEvent("CLICK_IN_PROFILE", map);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Reports "none" for screens closed without any tracked tap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clicked_item == null)
            reportClick("none");
    }

    /**
     * Static so that other screens can show the blacklisted dialog from a background thread. It
     * skips finishing activities.
     */
    public static void displayYouBlacklistedInUiThread(final Activity activity) {
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                displayYouBlacklisted(activity);
            }
        });
    }

    static void displayYouBlacklisted(Activity activity) {
        String message = activity.getString(R.string.toast_you_blacklisted);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setPositiveButton("OK", null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Applies the crop matrix only when the view has a width, a bitmap exists and the user with
     * its crop rectangle is known.
     */
    final void setMatrix(ImageView v, Bitmap b) {
        if (v.getWidth() == 0) return;
        if (b == null) return;
        if (u == null) return;
        Matrix m = getMatrix(v.getWidth(), v.getHeight(), b.getWidth(), b.getHeight(), u.crop_photo_rect);
        v.setScaleType(ImageView.ScaleType.MATRIX);
        v.setImageMatrix(m);
    }
    /**
     * Scales the bitmap to cover the view and shifts it up so that the middle of the crop band
     * sits at the view's centre. The shift is limited by the image edges and never goes below the
     * band's top, y1. With a 1080x600 view, a 400x400 bitmap and y1=10, y2=50: s=2.7, the shift is
     * 324-300=24 and stays under the 108 limit.
     */
    static Matrix getMatrix(int viewWidth, int viewHeight, int bWidth, int bHeight, User.Rect rect) {
        // Without a crop rectangle the band is the whole height, so y1 is 0 and the image is
        // pinned to its top.
        double y1 = 0, y2 = 100;
        if (rect != null) {
            y1 = rect.y1;
            y2 = rect.y2;
        }
        Matrix matrix = new Matrix();
        float sy = viewHeight / (float) bHeight;
        float sx = viewWidth / (float) bWidth;
        // Using the larger scale covers the view completely, so one axis may be cropped.
        float s = Math.max(sx, sy);

        matrix.postScale(s, s);
        // центр области обрезки по вертикали, но не выходя за края картинки и не ниже её верхней границы
        float y = (float) (y2 + y1) / 2 * bHeight * s / 100 - viewHeight / 2f;
        if (y < 0) {
            y = 0;
        }
        if (y + viewHeight > bHeight * s) {
            y = bHeight * s - viewHeight;
        }
        if (y > bHeight * s * y1 / 100) y = (float) (bHeight * s * y1 / 100);
        matrix.postTranslate(0, -y);
        return matrix;
    }

    /**
     * Link style for the partner name: no underline, a fixed colour and fake bold.
     */
    class URLSpanNoUnderline extends URLSpan {
        protected URLSpanNoUnderline(String url) {
            super(url);
        }
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(0xff7bbaea);
            ds.setFakeBoldText(true);
        }
    }

    /**
     * Fades in the header background while the avatar scrolls out. With a 600px avatar and a 150px
     * header, scrolling 225px gives alpha 225*255/450 = 127.
     */
    class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

        @Override
        public void onScrollChanged() {
            if (activity_header == null || activity_header.getBackground() == null)
                return;
            int height = imv_profile_info_user_photo.getHeight() - activity_header.getHeight();
            // A header as tall as the avatar leaves no room to fade, and returning early avoids
            // dividing by zero.
            if (height <= 0)
                return;
            // шапка становится непрозрачной по мере прокрутки аватарки
            int alpha = Math.min(255, Math.max(0, scrollView.getScrollY() * 255 / height));
            // mutate keeps the alpha change from affecting other views that share the same
            // drawable.
            activity_header.getBackground().mutate().setAlpha(alpha);
        }
    }

    /**
     * Set only in onCreateView when the transparent header is used, and read by
     * ScrollChangedListener.
     */
    View scrollView;
    View activity_header;
}
