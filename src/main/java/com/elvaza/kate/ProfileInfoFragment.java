/*
 * Shows one user's profile in a fragment and offers the actions on it. onCreateView reads the user
 * id from the arguments, loads the cached full user from the local database, resolves city and
 * country names and fills the views. onStart reloads from the database, and userRefreshed takes
 * fresh user data from the host, copies the extra fields into this fragment's state and redraws on
 * the UI thread. Network work runs on new threads through the session or Friends, and the
 * callbacks hide the progress bar and post view updates with runOnUiThread after checking that an
 * activity is attached. Changing the avatar is a chain of activity results: PhotoChooser, then
 * PhotoUploadOptionsActivity, then SinglePhotoViewer in crop mode, then AvatarUploader, each step
 * started from onActivityResult by its request code.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Audio;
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

import su.ynd.kate81.R;

public class ProfileInfoFragment extends BaseFragment {

    /**
     * Item ids that fillMenuItems adds and onOptionsItemSelected switches on. They must all
     * differ, since two equal values would be duplicate case labels and would not compile.
     */
    private static final int MENU_ITEM_DELETE_FRIEND = 34;
    private static final int MENU_ITEM_COPY_LINK = 35;
    private static final int MENU_ITEM_ADD_TO_BLACK_LIST = 36;
    private static final int MENU_ITEM_REMOVE_FROM_BLACK_LIST = 37;
    private static final int MENU_ITEM_SHOW_IN_BROWSER = 1000;
    private static final int MENU_ITEM_ENABLE_ONLINE_NOTIFICATIONS = 1005;
    private static final int MENU_ITEM_DISABLE_ONLINE_NOTIFICATIONS = 1007;
    private static final int MENU_ITEM_COMPLAIN_REPORT = 1013;
    private static final int MENU_ITEM_UNFOLLOW_USER = 1019;
    private static final int MENU_ITEM_MANAGE_LISTS = 1021;
    private static final int MENU_ITEM_FAVE_ADD_USER = 1023;
    private static final int MENU_ITEM_FAVE_REMOVE_USER = 1024;
    private static final int MENU_ITEM_WALL_ENABLE_NOTIFY = 1025;
    private static final int MENU_ITEM_WALL_DISABLE_NOTIFY = 1026;
    private static final int MENU_ITEM_SEND_GIFT = 1027;
    private static final int MENU_ITEM_REGISTRATION_DATE = 1028;
    private static final int MENU_ITEM_SHOW_MENTIONS = 1029;

    /**
     * Request codes passed to startActivityForResult. Each one routes the returned result to its
     * own branch of onActivityResult.
     */
    private static final int PHOTO_OPTIONS_REQUEST_CODE = 0;
    private static final int STATUS_REQUEST_CODE = 1;
    private static final int EDIT_PROFILE_REQUEST_CODE = 2;
    private static final int SQUARE_CROP_REQUEST_CODE = 4;

    private TextView tv_profile_info_user_name;
    private ImageView imv_profile_info_user_photo;
    private TextView tv_profile_info_sex;
    private TextView tv_profile_info_relation;
    private TextView tv_profile_info_country;
    private TextView tv_profile_info_rate;
    private TextView tv_profile_info_birthday;
    private TextView tv_profile_info_id;
    private TextView tv_profile_info_university;
    private LinearLayout ll_profile_place_region;
    private LinearLayout ll_profile_education_region;
    private LinearLayout add_friend_region;
    private LinearLayout replies_region;
    private LinearLayout ll_profile_edit_region;
    /**
     * Read by friendClickListener, which either asks for a request message or sends an empty one
     * at once, and by fillMenuItems, which shows the unfollow item.
     */
    boolean is_follower = false;
    private String uid_str;
    /**
     * Parsed from uid_str in onCreateView. It stays null when parsing fails, and onStart and
     * isFriend check for that before using it.
     */
    Long uid;
    /**
     * Set from userRefreshed and updated by the blacklist callbacks. Only the value 1 makes the
     * menu offer removal; null, which it is before the first refresh, offers adding.
     */
    Integer blacklisted_by_me;
    /**
     * Null hides both bookmark items. A value of 1 offers removal and any other value offers
     * adding.
     */
    Integer is_favorite;
    /**
     * Only its nullness is used, to show the audio icon next to the status text.
     */
    Audio status_audio;
    /**
     * Read when the delayed runnable in displayUser runs. Only the value 0 hides the replies
     * region; null or any other value keeps it visible.
     */
    private Integer can_write_private_message;
    /**
     * True when the id string equals the session's own id. It decides which regions initUiFields
     * shows and which menu items appear, so it must be set before initUiFields runs.
     */
    boolean is_me;
    /**
     * Resolved place names. Null means not known yet, and displayCity and displayCountry then draw
     * nothing.
     */
    String country;
    String city;
    /**
     * The last full user loaded from the local database. It may be null when the user is not
     * cached, and most display methods check for that.
     */
    User u;

    /**
     * The name is stored before the null check. In the UI update displayCity combines the city with
     * the country in the place text. Nothing is drawn once the fragment is detached.
     */
    Callback callback_city = new CallbackBase(getActivity()) {

        @Override
        public void success(final Object result) {
            // Takes the name of the first city in the list, so an empty list leaves city null.
            // View work is then posted with runOnUiThread, because views may only be changed on
            // the main thread.
            city = result == null || ((ArrayList<com.elvaza.kate.api.City>) result).isEmpty() ? null : ((ArrayList<com.elvaza.kate.api.City>) result).get(0).name;
            if (result != null) {

                Activity a = getActivity();
                if(a==null)
                    return;

                a.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        displayCity(u);
                        setVisiblePlaceRegion(true);
                    }
                });

            }

        }

    };

    Callback callback_country = new CallbackBase(getActivity()) {

        @Override
        public void success(final Object result) {
            // Mirrors callback_city for the country: it keeps the first country's name, or null
            // for an empty list. displayCountry then writes "country, city" when both names are
            // known.
            country = result == null || ((ArrayList<com.elvaza.kate.api.Country>) result).isEmpty() ? null : ((ArrayList<com.elvaza.kate.api.Country>) result).get(0).name;
            if (result != null) {

                Activity a = getActivity();
                if(a==null)
                    return;

                a.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        displayCountry(u);
                        setVisiblePlaceRegion(true);
                    }
                });

            }

        }

    };

    private View.OnClickListener photoClick = new View.OnClickListener() {

        // When the ShowProfileImage setting is on, or when there is no big photo, a chooser dialog
        // opens. Otherwise the photo viewer opens directly.
        public void onClick(View v) {
            if(getActivity()==null)
                return;
            if (Settings.get().getShowProfileImage() || u==null || u.photo_big==null) {
                showAvatarDialog();
            } else {
                showProfileImage();
            }
        }
    };

    private View.OnClickListener Edit_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Attached only to the edit region, which initUiFields shows only on one's own
            // profile.
            showOptionsDialog();
        }
    };

    private View.OnClickListener statusClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Taps on the status are ignored on other users' profiles. On one's own profile they
            // open StatusActivity, whose result comes back under STATUS_REQUEST_CODE.
            if (!is_me) {
                return;
            }

            showStatusAcivity();
        }
    };
    Callback avatars_photos_callback = new CallbackBase(getActivity()) {

        // The result is ignored here; downloadAvatarsAlbum passes this callback only to issue the
        // session request.
        @Override
        public void success(final Object result) {
        }
    };
    /**
     * Copied from the user in userRefreshed. While it is non-empty, fillMenuItems does not offer
     * the item that enables wall notifications.
     */
    String deactivated = null;
    private View.OnClickListener repliesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showMessageThread();
        }
    };
    private View.OnClickListener friendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A user who is not a follower gets a dialog to type a message with the request. A
            // follower is sent a request with an empty message at once.
            if(!is_follower)
                showAddDialog();
            else
                addFriend("");
        }
    };

    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {

        @Override
        public void selected(final ArrayList<Uri> uris) {
            // Only the first chosen photo is kept. For example, three uris give a size of 3, which
            // is more than 1, so a toast is shown and subList(0, 1) keeps the first uri. subList
            // returns a view rather than an ArrayList, so it is copied into a new list.
            int available_photos = 1;
            if (uris.size() <= available_photos) {
                editPhotoBeforeUpload(uris);
            } else {
                displayToast(R.string.warning_only_5_photos);
                editPhotoBeforeUpload(new ArrayList<>(uris.subList(0, available_photos)));
            }
        }
    };

    protected UploadCallback uploadCallback = new UploadCallback() {

        @Override
        public void progress(int percent_progress) {
            // The percent is not read; every progress report only makes sure the progress bar is
            // visible.
            showProgressBar(true);
        }

        @Override
        public void success(String result, String dir_name, int orig_count) {
            // Removes the user from the local database before telling the host activity, which
            // then reacts through onAvatarChanged.
            KApplication.db.removeUser(uid);
            showProgressBar(false);
            listener.onAvatarChanged();
        }

        @Override
        public void failed(String error_description) {
            showProgressBar(false);
            displayErrorOnUiThread(error_description);
        }
    };
    /**
     * Set in onAttach by casting the host activity. A host that does not implement
     * ProfileActivityCallback makes that cast throw a ClassCastException.
     */
    ProfileActivityCallback listener;

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // The third argument is the sort order. For example, copy link at 3900 sorts before open
        // in browser at 5000, and the blacklist item at 6000 sorts after both.
        menu.add(Menu.NONE, MENU_ITEM_COPY_LINK, 3900, R.string.label_copy_video_link);
        // Worked out once from the local database and reused for the delete-friend and
        // friend-lists items.
        boolean is_friend = isFriend();
        if (!is_me && is_friend)
            menu.add(Menu.NONE, MENU_ITEM_DELETE_FRIEND, 1012, R.string.label_delete_friend);
        if (!is_me) {
            // Exactly one of the two blacklist items is added, chosen by the flag that
            // userRefreshed and the blacklist callbacks keep up to date.
            if (blacklisted_by_me != null && blacklisted_by_me == 1)
                menu.add(Menu.NONE, MENU_ITEM_REMOVE_FROM_BLACK_LIST, 6000, R.string.label_delete_from_blacklist);
            else
                menu.add(Menu.NONE, MENU_ITEM_ADD_TO_BLACK_LIST, 6000, R.string.label_to_black_list);
        }
        menu.add(Menu.NONE, MENU_ITEM_SHOW_IN_BROWSER, 5000, R.string.label_open_profile_web);
        if (!is_me) {
            // The toggle shows the opposite of what OnlineNotificationsHelper has stored for this
            // uid.
            if (OnlineNotificationsHelper.isEnabledUser(getActivity(), uid))
                menu.add(Menu.NONE, MENU_ITEM_DISABLE_ONLINE_NOTIFICATIONS, 5005, R.string.label_online_notification_off);
            else
                menu.add(Menu.NONE, MENU_ITEM_ENABLE_ONLINE_NOTIFICATIONS, 5005, R.string.label_online_notification_on);
        }
        if (is_follower) {
            menu.add(Menu.NONE, MENU_ITEM_UNFOLLOW_USER, 7009, R.string.label_unfollow);
        }
        if (!is_me) {
            menu.add(Menu.NONE, MENU_ITEM_COMPLAIN_REPORT, 7013, R.string.label_complain_report);
        }
        if (!is_me && is_friend) {
            menu.add(Menu.NONE, MENU_ITEM_MANAGE_LISTS, 7021, R.string.label_friends_lists);
        }
        if (!is_me && is_favorite != null) {
            if (is_favorite == 1)
                menu.add(Menu.NONE, MENU_ITEM_FAVE_REMOVE_USER, 7023, R.string.label_remove_from_bookmarks);
            else
                menu.add(Menu.NONE, MENU_ITEM_FAVE_ADD_USER, 7023, R.string.label_add_to_bookmarks);
        }
        if (!is_me) {
            // Disabling is offered only when the wall is subscribed and regular refresh is on. A
            // subscribed wall with refresh off falls to the enable item, unless the profile is
            // deactivated, and choosing it subscribes again and turns refresh on.
            if (WallSubscriptions.getInstance().subscribed(uid) && UpdateService.regularRefreshEnabled()) {
                menu.add(Menu.NONE, MENU_ITEM_WALL_DISABLE_NOTIFY, 7024, R.string.wall_notify_disable);
            } else if(TextUtils.isEmpty(deactivated)) {
                menu.add(Menu.NONE, MENU_ITEM_WALL_ENABLE_NOTIFY, 7024, R.string.wall_notify_enable);
            }
        }
        if (!is_me) {
            menu.add(Menu.NONE, MENU_ITEM_SEND_GIFT, 7025, R.string.send_gift);
        }
        // These two items are added for every profile, including one's own.
        menu.add(Menu.NONE, MENU_ITEM_REGISTRATION_DATE, 7035, R.string.registration_date);
        menu.add(Menu.NONE, MENU_ITEM_SHOW_MENTIONS, 7045, R.string.mentions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here fall through to the superclass handler.
        switch (item.getItemId()) {
            case MENU_ITEM_SHOW_IN_BROWSER:
                showProfileFromBrowser();
                return true;
            case MENU_ITEM_COPY_LINK:
                Helper.copyProfileLink(uid_str, getActivity());
                return true;
            case MENU_ITEM_ADD_TO_BLACK_LIST:
                addToBlackList();
                return true;
            case MENU_ITEM_REMOVE_FROM_BLACK_LIST:
                removeFromBlackList();
                return true;
            case MENU_ITEM_DELETE_FRIEND:
                showDeleteDialog();
                return true;
            case MENU_ITEM_ENABLE_ONLINE_NOTIFICATIONS:
                // The toast only warns users about non-friends; the setting is stored either way.
                if (!isFriend())
                    displayToast(R.string.toast_working_only_for_friends);
                OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, true);
                return true;
            case MENU_ITEM_DISABLE_ONLINE_NOTIFICATIONS:
                OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, false);
                return true;
            case MENU_ITEM_FAVE_ADD_USER:
                faveAddUser();
                return true;
            case MENU_ITEM_FAVE_REMOVE_USER:
                faveRemoveUser();
                return true;
            case MENU_ITEM_UNFOLLOW_USER:
                // Unfollow uses the same server call as deleting a friend, but without the
                // confirmation dialog.
                deleteFriend();
                return true;
            case MENU_ITEM_COMPLAIN_REPORT:
                new ReportHelper(getActivity()).showReportUserDialog(uid);
                return true;
            case MENU_ITEM_MANAGE_LISTS:
                FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity)getActivity(), uid);
                return true;
            case MENU_ITEM_WALL_ENABLE_NOTIFY:
                // The wall is subscribed before regular refresh is enabled. Unsubscribing runs the
                // other way round, so the refresh check sees the list without this uid.
                WallSubscriptions.getInstance().subscribe(uid);
                WallSubscriptions.ensureRegularRefreshEnabled();
                displayToast(R.string.wall_notifications_enabled);
                return true;
            case MENU_ITEM_WALL_DISABLE_NOTIFY:
                WallSubscriptions.getInstance().unsubscribe(uid);
                WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.wal_notifications_disabled);
                return true;
            case MENU_ITEM_SEND_GIFT:
                ProfileFragment.sendGift(uid_str, getActivity());
                return true;
            case MENU_ITEM_REGISTRATION_DATE:
                RegistrationDate.getAndShow((BaseActivity)getActivity(), uid_str);
                return true;
            case MENU_ITEM_SHOW_MENTIONS:
                ProfileFragment.showMentions(getActivity(), uid_str);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On success the callback only flips blacklisted_by_me to 1. That flag is what fillMenuItems
     * reads, so later menu builds offer the opposite item.
     */
    private void addToBlackList() {
        BlackListActivity.AddToBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success) blacklisted_by_me = 1;
            }
        });
    }

    private void removeFromBlackList() {
        BlackListActivity.removeFromBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success) blacklisted_by_me = 0;
            }
        });
    }

    final void showStatusAcivity() {
        // Started for a result so that onActivityResult can offer to publish the new status under
        // STATUS_REQUEST_CODE.
        Intent intent = new Intent();
        intent.setClass(getActivity(), StatusActivity.class);
        startActivityForResult(intent, STATUS_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        // PhotoChooser sees every result first and calls photoChooserCallback for the ones it
        // handles. The branches below then match on their own request codes.
        PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, data, photoChooserCallback);
        if (requestCode == PHOTO_OPTIONS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
            // Missing extras fall back to 2 for the resize option and 0 for the rotation. The
            // chosen uri then goes on to the crop step.
            int resize_option = data.getIntExtra("resize_option", 2);
            int rotate = data.getIntExtra("rotate", 0);
            startSquareCrop(uris.get(0), resize_option, rotate);
        }

        if (requestCode == STATUS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Only this branch checks for null data. The photo branches read extras straight from
            // data.
            if(data==null)
                return;
            String new_status = data.getStringExtra("new_status");
            // An empty or missing status text returns without showing the publish dialog.
            if (Helper.isNotEmpty(new_status)) {
                Helper.showPublishStatusDialog(getActivity(), uid, new_status, false);
            }
        }

        if (requestCode == EDIT_PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A saved profile edit reuses onAvatarChanged, so the host handles it the same way as
            // a new avatar.
            listener.onAvatarChanged();
        }

        if (requestCode == SQUARE_CROP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra("uri");
            int resize_option = data.getIntExtra("resize_option", 2);
            int rotate = data.getIntExtra("rotate",0);
            String x_y_w = data.getStringExtra("x_y_w");
            // The crop string from the viewer is passed to the uploader unchanged, and upload
            // progress and results arrive through uploadCallback.
            new AvatarUploader(getActivity(), uri, resize_option, uploadCallback, rotate).setSquareCrop(x_y_w).upload();
        }
    }

    protected void showMessageThread() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MessageThreadActivity.class);
        // The uid goes into the extra as a Long, not as the string form that other screens here
        // receive.
        intent.putExtra("com.elvaza.kate.message_uid", uid);
        startActivity(intent);
    }

    final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Yes runs deleteFriend. No has a null listener, so it only closes the dialog.
        builder.setMessage(R.string.label_confirm_delete)
                .setTitle(R.string.label_delete_friend)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        deleteFriend();
                    }
                }).setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    final void showAddDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.add_friend, null);
        final EditText et_add_friend_text = view.findViewById(R.id.et_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.label_add_friend)
                .setView(view)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The typed text is sent as it is and may be empty.
                        String text = et_add_friend_text.getText().toString();
                        addFriend(text);
                    }
                }).setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    final void deleteFriend() {
        // The progress bar is shown on the calling thread. The network call then runs on a new
        // thread, and delete_friend_callback hides the bar again.
        showProgressBar(true);
        new Thread(){
            public void run() {
                Friends.delete(Long.parseLong(uid_str), delete_friend_callback);
            }
        }.start();

    }

    final void addFriend(final String text) {
        showProgressBar(true);
        new Thread(){
            public void run() {
                // uid_str is parsed inside the worker thread, so a value that cannot be parsed
                // fails there rather than in the click handler.
                Friends.add(Long.parseLong(uid_str), text, add_friend_callback);
            }
        }.start();

    }

    final boolean isFriend() {
        // The session id is parsed on every call, before the null check on uid. A null uid returns
        // false without querying the database.
        long my_uid = Long.parseLong(KApplication.session.getMid());
        if(uid==null)
            return false;
        return KApplication.db.isFriend(my_uid, uid);
    }

    final void displayFriendStatusOnUiThread() {
        Activity a = getActivity();
        if(a==null)
            return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getView may be null by the time this runs. displayFriendStatus does not read its
                // view argument and uses the add_friend_region field instead.
                displayFriendStatus(getView());
            }
        });
    }

    final void displayFriendStatus(View v) {
        // Shows the add-friend region only while the local database does not list this user as a
        // friend.
        if (isFriend()) {
            add_friend_region.setVisibility(View.GONE);
        } else {
            add_friend_region.setVisibility(View.VISIBLE);
        }
    }

    Callback delete_friend_callback = new CallbackBase(getActivity()) {

        @Override
        public void success(final Object result) {
            // A non-null result removes the user from the local database and then re-checks friend
            // status through isFriend on the UI thread. A null result only hides the progress bar.
            if (result != null) {
                KApplication.db.removeUser(uid);
                showProgressBar(false);
                displayFriendStatusOnUiThread();
            } else {
                showProgressBar(false);
            }

        }

        @Override
        public void failed(final String error_description) {
            showProgressBar(false);
            displayErrorOnUiThread(error_description);
        }

    };

    Callback add_friend_callback = new CallbackBase(getActivity()) {

        @Override
        public void success(final Object result) {
            // Same path as delete_friend_callback, so after a successful request the region shown
            // depends on what isFriend now reads from the database.
            if (result != null) {
                KApplication.db.removeUser(uid);
                showProgressBar(false);
                displayFriendStatusOnUiThread();
            } else {
                showProgressBar(false);
            }

        }

        @Override
        public void failed(final String error_description) {
            showProgressBar(false);
            displayErrorOnUiThread(error_description);
        }

    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the upload and edit-profile callbacks, which call onAvatarChanged on it.
        listener = (ProfileActivityCallback) activity;
    }

    public void showEditProfileAcivity(Activity act) {
        Intent intent = new Intent();
        intent.setClass(act, EditProfileActivity.class);
        // act serves only as the Intent context. The result comes back to this fragment under
        // EDIT_PROFILE_REQUEST_CODE.
        startActivityForResult(intent, EDIT_PROFILE_REQUEST_CODE);
    }

    @Override
    protected void onRefreshButton() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null only if inflation itself throws. The catch at the end then returns null.
        View v = null;

        try {
            v = inflater.inflate(R.layout.profile_info, container, false);
            Bundle arguments = getArguments();

            uid_str = arguments.getString("com.elvaza.kate.user_id");
            // Without a user id the bare layout is returned. No fields are bound, and displayUser
            // later returns early because tv_profile_info_id is null.
            if (uid_str == null)
                return v;
            try {
                uid = Long.parseLong(uid_str);
            }
            catch (Throwable ex) {
                Helper.reportError(ex, "uid_str=" + uid_str);
                ex.printStackTrace();
            }

            // Must come before initUiFields, which shows or hides regions and listeners according
            // to is_me.
            is_me = uid_str.equals(KApplication.session.getMid());

            initUiFields(v);

            u = KApplication.db.fetchUserFull(uid);

            // Needs u, so it comes after the database fetch and before displayUser, which draws
            // the names it sets.
            fetchCityAndCountry();

            displayUser(u, v);

            // Friend status and history are only handled for other users. The friend check runs in
            // the background and reports through is_friend_callback.
            if (!is_me) {
                getIsFriendInThread();
                History.addUser(u);
            }
        }
        catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
            // An OutOfMemoryError here also clears the image loader's memory cache, since the
            // avatar image is loaded during setup.
            if (ex instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
        }

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not contribute fillMenuItems entries to the options
        // menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads and redraws on each start, so changes saved while another screen was on top
        // appear here. It is skipped when uid is null.
        if (uid != null) {
            u = KApplication.db.fetchUserFull(uid);
            displayUser(u, getView());
        }
    }

    /**
     * Takes fresh user data from the host. Fields that the database row does not supply are copied
     * into this fragment, then u is reloaded from the database for everything else.
     */
    public void userRefreshed(User user) {
        checkDeactivated(user.deactivated);
        deactivated = user.deactivated;
        relation_partner_id = user.relation_partner_id;
        // Partner names are only replaced when a partner id is present, so with no partner the old
        // names stay but are not drawn.
        if (relation_partner_id != null) {
            relation_partner_first_name = user.relation_partner_first_name;
            relation_partner_last_name = user.relation_partner_last_name;
        }
        status_audio = user.status_audio;
        is_favorite = user.is_favorite;
        can_write_private_message = user.can_write_private_message;
        blacklisted_by_me = user.blacklisted_by_me;
        u = KApplication.db.fetchUserFull(user.uid);
        fetchCityAndCountry();
        // The order matters: local names are resolved first, the redraw is posted, and only names
        // still null are then requested from the server.
        displayUserOnUiThread();
        getCityIfMissing();
        getCountryIfMissing();
        showProgressBar(false);
    }

    final void displayUserOnUiThread() {
        Activity a = getActivity();
        if(a==null)
            return;

        // u is read when the runnable runs, not when it is posted, so the latest reload is the one
        // drawn.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayUser(u, getView());
            }
        });
    }

    private void checkDeactivated(String deactivated) {
        // Null or empty means the profile is active. Values other than deleted and banned show no
        // toast.
        if(Helper.empty(deactivated))
            return;

        if ("deleted".equals(deactivated))
            displayToast(R.string.toast_profile_deleted);
        else if ("banned".equals(deactivated))
            displayToast(R.string.toast_profile_banned);
    }

    /**
     * Binds the views and listeners and hides the optional regions. displayUser shows them again
     * only when it finds data.
     */
    private void initUiFields(View v) {
        imv_profile_info_user_photo = v.findViewById(R.id.imv_profile_info_user_photo);
        imv_profile_info_user_photo.setOnClickListener(photoClick);
        tv_profile_info_user_name = v.findViewById(R.id.tv_profile_info_user_name);
        tv_profile_info_sex = v.findViewById(R.id.tv_profile_info_sex);
        tv_profile_info_relation = v.findViewById(R.id.tv_profile_info_relation);
        tv_profile_info_country = v.findViewById(R.id.tv_profile_info_country);
        tv_profile_info_rate = v.findViewById(R.id.tv_profile_info_rate);
        tv_profile_info_birthday = v.findViewById(R.id.tv_profile_info_birthday);
        tv_profile_info_id = v.findViewById(R.id.tv_profile_info_id);
        tv_profile_info_university = v.findViewById(R.id.tv_profile_info_university);
        ll_profile_place_region = v.findViewById(R.id.ll_profile_place_region);
        ll_profile_education_region = v.findViewById(R.id.ll_profile_education_region);
        add_friend_region = v.findViewById(R.id.add_friend_region);
        replies_region = v.findViewById(R.id.replies_region);
        ll_profile_edit_region = v.findViewById(R.id.ll_profile_edit_region);
        ll_profile_edit_region.setOnClickListener(Edit_ClickListener);
        tv_profile_info_id.setOnClickListener(profileIdClickListener);

        setVisibleBirthdayRegion(false);
        setVisiblePlaceRegion(false);
        setVisibleEducationRegion(false);
        // Replies and add-friend are shown only for other users, and the edit region only for
        // oneself.
        setVisibleFriendsRegionsRegion(!is_me);
        setVisibleEditRegion(is_me);
        if(!is_me) {
            displayFriendStatus(v);
            add_friend_region.setOnClickListener(friendClickListener);
        }
        replies_region.setOnClickListener(repliesClickListener);
        LinearLayout ll_profile_status_region = v.findViewById(R.id.ll_profile_status_region);
        ll_profile_status_region.setOnClickListener(statusClickListener);
    }

    private void setVisibleBirthdayRegion(boolean visible) {
        tv_profile_info_birthday.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    private void setVisibleFriendsRegionsRegion(boolean visible) {
        replies_region.setVisibility(visible ? View.VISIBLE : View.GONE);
        add_friend_region.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setVisibleEditRegion(boolean visible) {
        ll_profile_edit_region.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    private void setVisiblePlaceRegion(boolean visible) {
        ll_profile_place_region.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    private void setVisibleEducationRegion(boolean visible) {
        ll_profile_education_region.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    @SuppressLint("SetTextI18n")
    final void displayUser(final User u, View v) {
        // Returns early when there is no view or when initUiFields never ran. The id line is drawn
        // even when u is null.
        if(v==null)
            return;

        if(tv_profile_info_id==null)
            return;

        tv_profile_info_id.setText("id: " + uid_str);

        if(u==null)
            return;

        // unknown sex is treated like sex 2
        final boolean is_male = u.sex == null || u.sex == 2;

        // At most one of the mobile icon and the bullet is shown while online: the icon for
        // mobile, the bullet otherwise. Offline hides both.
        if (u.online) {
            TextView tv_online = v.findViewById(R.id.online);
            tv_online.setText(R.string.online);
            v.findViewById(R.id.mobile_online).setVisibility(
                    u.online_mobile && u.online ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.bullet).setVisibility(
                    !u.online_mobile && u.online ? View.VISIBLE : View.GONE);
        } else {
            // A last-seen value above zero is shown as formatted text; zero or less shows the
            // plain offline string.
            if (u.last_seen > 0) {
                TextView tv_online = v.findViewById(R.id.online);
                tv_online.setText(Helper.getLastSee(getActivity(),
                        u.last_seen, is_male, u.online_mobile));
            } else {
                TextView tv_online = v.findViewById(R.id.online);
                tv_online.setText(R.string.offline);
            }
            v.findViewById(R.id.bullet).setVisibility(View.GONE);
            v.findViewById(R.id.mobile_online).setVisibility(View.GONE);
        }

        String photo_url = u.photo_200;
        // Prefers photo_200 and falls back to photo_big when it is null or empty.
        if (TextUtils.isEmpty(photo_url))
            photo_url = u.photo_big;
        KApplication.getImageLoader().DisplayImage(photo_url,
                imv_profile_info_user_photo, true,
                200, ProfileFragment.getBigAvaStubId(), true);
        String name = null;
        // A nickname goes between the names, for example "First Nick Last". Without one the result
        // is "First Last".
        if (u.nickname != null && !u.nickname.equals(""))
            name = u.first_name + " " + u.nickname + " " + u.last_name;
        else
            name = u.first_name + " " + u.last_name;
        if (u.verified != null && u.verified == 1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Two spaces are appended and the image span covers only the last one, so the first
            // space separates the name from the icon. For a name of length 10 the builder has
            // length 12 and the span covers 11 to 12.
            ssb.append(name).append("  ");
            int drawable = R.drawable.ic_verified2;
            // The badge drawable follows the theme: ic_verified on a light theme and ic_verified2
            // otherwise.
            if (ThemeColorsHelper.isLightTheme())
                drawable = R.drawable.ic_verified;

            ssb.setSpan(new ImageSpan(getActivity(), drawable, ImageSpan.ALIGN_BASELINE), ssb.length() - 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_profile_info_user_name.setText(ssb);
        }
        else
            tv_profile_info_user_name.setText(name);
        String sex_str = getSex(u.sex);
        // getSex returns an empty string for null or unknown values, and the row is then hidden.
        if (!sex_str.equals("")) {
            tv_profile_info_sex.setText(sex_str);
            tv_profile_info_sex.setVisibility(View.VISIBLE);
        }
        else
            tv_profile_info_sex.setVisibility(View.GONE);
        String relation_str = getRelation(u.relation, u.sex);
        // Visibility is set from the plain relation text before any partner text is appended.
        if (relation_str == null || relation_str.equals("")) {
            tv_profile_info_relation.setVisibility(View.GONE);
        }
        else {
            tv_profile_info_relation.setVisibility(View.VISIBLE);
        }
        if (relation_partner_id != null) {
            try {
                // The text becomes relation, then the joining phrase, then a space and the
                // partner's name. The bold and link spans start at the total length minus the
                // length of the name, so only the name is styled. For example, a 20-character text
                // ending in a 3-character name gives spans from 17 to 20.
                String relation_in_str = getRelationIn(u.relation, u.sex);
                String partner_name = relation_partner_first_name + " " + relation_partner_last_name;
                relation_str = relation_str + relation_in_str + " " + partner_name;
                SpannableString spannableString = new SpannableString(relation_str);
                int idx_partner_start = relation_str.length() - partner_name.length();
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), idx_partner_start, relation_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new URLSpanNoUnderline("https://social.example/id" + relation_partner_id), idx_partner_start, relation_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_profile_info_relation.setText(spannableString);
                // The tag holds the partner id that relation_partner_ClickListener reads to open
                // that profile.
                tv_profile_info_relation.setTag(relation_partner_id);
                tv_profile_info_relation.setOnClickListener(relation_partner_ClickListener);
            }
            catch (Throwable ex) {
                tv_profile_info_relation.setText(relation_str);
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
        else
            tv_profile_info_relation.setText(relation_str);

        TextView tv_profile_info_last_seen = v.findViewById(R.id.tv_profile_info_last_seen);
        // A separate last-seen row, hidden when last_seen is not positive, and independent of the
        // online row above.
        tv_profile_info_last_seen.setVisibility(u.last_seen > 0 ? View.VISIBLE : View.GONE);
        tv_profile_info_last_seen.setText(Helper.getLastSee(getActivity(),
                u.last_seen, is_male, u.online_mobile));

        displayCity(u);
        displayCountry(u);

        // The rate is shown only when present and greater than zero.
        if (u.rate != null && u.rate > 0) {
            String rate_str = getText(R.string.label_rate) + " " + Integer.toString(u.rate);
            tv_profile_info_rate.setText(rate_str);
            tv_profile_info_rate.setVisibility(View.VISIBLE);
        } else
            tv_profile_info_rate.setVisibility(View.GONE);

        // Visibility is only switched on here; initUiFields starts the row hidden. The age text
        // from Helper is appended straight after the date.
        if (u.birthdate != null && u.birthdate.length() > 0) {
            String str = getText(R.string.label_birthday) + " " + u.birthdate + Helper.getStringAge(u.birthdate, getActivity());
            tv_profile_info_birthday.setText(str);
            setVisibleBirthdayRegion(true);
        }
        if (u.university_name != null && !u.university_name.equals("")) {
            // Line breaks in the university name are removed. With a graduation value, an
            // apostrophe, that value, a comma and the faculty name follow the name.
            String str = u.university_name.replace("\r\n", "");
            if (u.graduation != null && !u.graduation.equals(""))
                str += " '" + Integer.toString(u.graduation) + ", " + u.faculty_name;

            tv_profile_info_university.setText(str);
            setVisibleEducationRegion(true);
        }
        final LinearLayout ll_profile_status_region = v.findViewById(R.id.ll_profile_status_region);
        if (u.status != null && !u.status.equals("")) {
            ll_profile_status_region.setVisibility(View.VISIBLE);
            TextView tv_status_label = v.findViewById(R.id.label_status);
            // The status is turned into smiley-rendered text. The audio icon shows when
            // status_audio is set.
            CharSequence status_spanned = SmileHelper.getSmiledText(getActivity(), u.status);
            tv_status_label.setText(status_spanned);
            v.findViewById(R.id.iv_status_audio_icon).setVisibility(status_audio != null ? View.VISIBLE : View.GONE);
        } else {
            ll_profile_status_region.setVisibility(View.GONE);
        }
        // The Handler is bound to the current thread's looper, which is the UI thread for every
        // caller here. can_write_private_message is read after the one-second delay, so a refresh
        // that lands within that second is taken into account.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                replies_region.setVisibility(can_write_private_message != null && can_write_private_message == 0 ? View.GONE : View.VISIBLE);
            }
        }, 1000);
    }

    @SuppressLint("SetTextI18n")
    private void displayCountry(User u) {
        // displayCountry and displayCity write the same TextView in the order "country, city", so
        // whichever name resolves last produces the combined text. For example, country "X" first
        // and city "Y" later give "X, Y".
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

    private String getSex(Integer sex){
        String sex_str = "";

        // Values other than 1 and 2 fall through and return an empty string, like null.
        if (sex == null)
            return sex_str;

        if (sex == 1)
            sex_str = getText(R.string.label_sex) + " " + getText(R.string.label_sex_1);
        else if (sex == 2)
            sex_str = getText(R.string.label_sex) + " " + getText(R.string.label_sex_2);
        return sex_str;
    }

    public String relation_partner_first_name;
    public String relation_partner_last_name;
    public Long relation_partner_id;

    /**
     * Relations 1, 2, 3, 4 and 7 have sex-specific texts, with a neutral text for a sex of null or
     * 0. Relations 5, 6 and 8 have one text each. Any other relation, or a sex-dependent relation
     * with a sex other than 0, 1 or 2, falls through and returns an empty string.
     */
    private String getRelation(Integer relation, Integer sex){
        String relation_str = "";

        if (relation == null)
            return relation_str;

        if (relation == 1) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1);
            if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1_1);
            if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1_2);
        }
        if (relation == 2) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2);
            // For relation 2 a known partner id picks its own text ahead of the sex-specific ones,
            // but only after the neutral case for a sex of null or 0.
            if(relation_partner_id!=null)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_3);
            if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_1);
            if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_2);
        }
        if (relation == 3) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3);
            if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3_1);
            if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3_2);
        }
        if (relation == 4) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4);
            if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4_1);
            if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4_2);
        }
        if (relation == 5) {
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation5);
        }
        if (relation == 6) {
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation6);
        }
        if (relation == 7) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7);
            if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7_1);
            if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7_2);
        }

        if (relation == 8) {
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation8);
        }

        return relation_str;
    }

    /**
     * Returns the phrase that joins the relation text to the partner's name, always with a leading
     * space. A null relation, a sex of null or 0, or any relation other than 2, 3, 4 or 7 gives an
     * empty string. Relation 4 also needs sex 1 or 2.
     */
    private String getRelationIn(Integer relation, Integer sex){
        String relation_str = "";

        if (relation == null)
            return relation_str;

        if (sex == null || sex == 0)
            return relation_str;

        if (relation == 2) {
            return " " + getText(R.string.label_relation_in2);
        }
        if (relation == 3) {
            return " " + getText(R.string.label_relation_in3);
        }
        if (relation == 4) {
            if (sex == 1)
                return " " + getText(R.string.label_relation_in4_1);
            if (sex == 2)
                return " " + getText(R.string.label_relation_in4_2);
        }
        if (relation == 7) {
            return " " + getText(R.string.label_relation_in7);
        }

        return relation_str;
    }

    private void getCityIfMissing(){

        // Asks the server only when the user has a non-zero city id and the local lookup left city
        // null. The single-id list is answered through callback_city.
        if(u.city!=null&&u.city!=0)
            if(city==null) {
                ArrayList<Long>cids = new ArrayList<>();
                cids.add((long) u.city);
                KApplication.session.getCities(cids, callback_city,
                        getActivity());
            }
    }

    private void getCountryIfMissing(){

        // Same as getCityIfMissing, using callback_country. A country id of 0 is skipped here,
        // while fetchCityAndCountry still looks it up locally.
        if(u.country!=null&&u.country!=0)
            if(country==null){
                ArrayList<Long>cids = new ArrayList<>();
                cids.add((long)u.country);
                KApplication.session.getCountries(cids,callback_country,
                        getActivity());
            }

    }

    private void fetchCityAndCountry(){
        if(u==null)
            return;
        // A missing id resets the name to null, so a name from an earlier load is not kept.
        if(u.city!=null&&u.city!=0)
            city = KApplication.db.fetchCity(u.city);
        else
            city=null;
        if(u.country!=null)
            country = KApplication.db.fetchCountry(u.country);
        else
            country=null;
    }

    protected void showProfileFromBrowser() {
        if(u==null)
            return;

        // The profile's web address is built from u.uid, and nothing happens when the user is not
        // loaded.
        Helper.openUrlInBrowser("https://social.example/id" + u.uid, getActivity());
    }

    final void showProfileImage() {
        if(u==null||u.photo_big==null)
            return;

        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoViewerActrivity.class);

        // The own id is parsed for the local photo query below.
        long my_vk_id = Long.parseLong(KApplication.session.getMid());

        // -6 is the avatars album
        ArrayList<Photo>photos = KApplication.db.getPhotos(KApplication.db.fetchPhotos(-6L, uid, my_vk_id));
        if(photos==null)
            photos = new ArrayList<>();

        // When no album photos are cached, a single Photo is built. It uses photo_400_orig when
        // that is non-empty and big photos are enabled, and photo_big otherwise.
        if(photos.size()==0){
            Photo p = new Photo();
            if(!TextUtils.isEmpty(u.photo_400_orig)&&NewsCursorAdapter.shouldDisplayBigPhotos())
                p.src_big = u.photo_400_orig;
            else
                p.src_big = u.photo_big;
            photos.add(p);
        }

        intent.putExtra("com.elvaza.kate.photos", photos);
        startActivity(intent);
    }

    private void downloadAvatarsAlbum() {
        Thread t = new Thread() {

            @Override
            public void run() {

                // Runs on its own thread; the answer goes to avatars_photos_callback.
                KApplication.session.getPhotos(uid, -6L, null, null, true, avatars_photos_callback, getActivity());


            }
        };

        t.start();
    }

    final void showAvatarsAlbum() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotosActivity.class);
        // The album id goes in as a Long and the user id as a string.
        intent.putExtra("com.elvaza.kate.aid", -6L);
        intent.putExtra("com.elvaza.kate.uid", uid_str);
        startActivity(intent);
    }

    protected void showAvatarDialog() {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(R.string.this_photo, 1));
        items.add(new MenuItemDetails(R.string.all_avatars, 2));
        Dialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_options)
                .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The list position is used, not the numbers given to MenuItemDetails:
                        // position 0 is this photo and position 1 is all avatars.
                        if (item == 0)
                            showProfileImage();
                        else
                            showAvatarsAlbum();
                    }
                }).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        // The album request starts right after the dialog is shown, whichever option is later
        // chosen.
        downloadAvatarsAlbum();
    }

    protected void showOptionsDialog() {
        ArrayList<MenuItemDetails> items = new ArrayList<>();
        items.add(new MenuItemDetails(R.string.label_edit_profile, 3));
        items.add(new MenuItemDetails(R.string.edit_avatar, 1));
        items.add(new MenuItemDetails(R.string.label_menu_status, 2));
        Dialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_edit)
                .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Positions follow the order of the list above: 0 edits the profile, 1
                        // changes the avatar and 2 edits the status. Reordering the list changes
                        // what each tap does.
                        if (item==0) {
                            showEditProfileAcivity(getActivity());
                        }
                        if (item == 1) {
                            // Pending uploads only trigger a warning; the photo chooser opens
                            // anyway.
                            if(!UploadItem.isEmpty())
                                displayToast(R.string.warning_have_photos_to_upload);
                            PhotoChooser.requestPhoto(getActivity(), ProfileInfoFragment.this, true, false, false, null);
                        }
                        if (item == 2) {
                            showStatusAcivity();
                        }
                    }
                }).create();

        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    final void editPhotoBeforeUpload(ArrayList<Uri>uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        // The options screen returns under PHOTO_OPTIONS_REQUEST_CODE, and onActivityResult then
        // starts the square crop.
        startActivityForResult(intent, PHOTO_OPTIONS_REQUEST_CODE);
    }

    private View.OnClickListener relation_partner_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag set by displayUser gives the partner id, which is passed on as a string like
            // the fragment's own id argument.
            Long partner_id = (Long) v.getTag();
            Intent intent = new Intent();
            intent.setClass(getActivity(), ProfileInfoActivity.class);
            intent.putExtra("com.elvaza.kate.user_id", partner_id.toString());
            startActivity(intent);
        }
    };

    private void getIsFriendInThread() {
        Thread t = new Thread() {

            @Override
            public void run() {

                // The friendship code comes back through is_friend_callback, which forwards it to
                // displayFriendStatusOnUiThread2.
                KApplication.session.isFriend(Long.parseLong(uid_str), null,
                        is_friend_callback, getActivity());
            }
        };

        t.start();
    }

    Callback is_friend_callback = new CallbackBase(getActivity()) {

        public void success(final Object result) {
            // The result is unboxed to an int friendship code before being posted to the UI
            // thread.
            int res = (Integer) result;
            displayFriendStatusOnUiThread2(res);

        }
    };

    final void displayFriendStatusOnUiThread2(final int res) {
        Activity a = getActivity();
        if(a==null)
            return;

        a.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayFriendStatus2(getView(), res);
            }
        });
    }

    final void displayFriendStatus2(View v, int res) {
        // Codes 0 and 2 show the add-friend region, and every other code hides it. With a view,
        // code 1 shows label_you_are_following, code 2 shows label_following_you, and other codes
        // hide the status line. For example, code 2 shows the region and the following-you text.
        // With no view, only the region is updated.
        boolean not_friend = res == 0 || res == 2;
        if (not_friend)
            add_friend_region.setVisibility(View.VISIBLE);
        else
            add_friend_region.setVisibility(View.GONE);

        if(v!=null){
            LinearLayout ll_profile_friend_status = v.findViewById(R.id.ll_profile_friend_status);
            TextView tv_profile_friends_status = v.findViewById(R.id.tv_profile_friends_status);
            if(res==1||res==2){
                ll_profile_friend_status.setVisibility(View.VISIBLE);
                tv_profile_friends_status.setText(res==1?R.string.label_you_are_following: R.string.label_following_you);
            }
            else
                ll_profile_friend_status.setVisibility(View.GONE);
        }
    }

    private void faveAddUser() {

        // A non-null result shows the faved toast and null shows the not-faved toast. is_favorite
        // is not changed here, so the menu keeps its item until userRefreshed sets the flag again.
        final Callback callback = new CallbackBase(getActivity()) {

            public void success(final Object result) {
                if (result != null)
                    displayToast(R.string.label_faved);
                else
                    displayToast(R.string.label_not_faved);

                showProgressBar(false);
            }

            @Override
            public void failed(final String error_description) {
                showProgressBar(false);
                displayErrorOnUiThread(error_description);
            }
        };

        // Shown before the thread starts; both callback paths hide it again.
        showProgressBar(true);

        Thread t = new Thread() {

            @Override
            public void run() {
                KApplication.session.faveAddPage(uid, null, callback, getActivity());

            }
        };
        t.start();
    }

    private void faveRemoveUser() {
        // Only a non-null result shows a toast. Like faveAddUser, it leaves is_favorite unchanged.
        final Callback callback = new CallbackBase(getActivity()) {

            public void success(final Object result) {
                if (result != null)
                    displayToast(R.string.label_succes);

                showProgressBar(false);
            }

            @Override
            public void failed(final String error_description) {
                showProgressBar(false);
                displayErrorOnUiThread(error_description);
            }
        };

        showProgressBar(true);

        Thread t = new Thread() {

            @Override
            public void run() {
                KApplication.session.faveRemovePage(uid, null, callback, getActivity());

            }
        };
        t.start();
    }

    private View.OnClickListener profileIdClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Copies the full label text, including the "id: " prefix that displayUser puts before
            // the number.
            Helper.copyText(tv_profile_info_id.getText().toString(), getActivity());
            displayToast(R.string.toast_profile_id_copied);
        }
    };

    private void startSquareCrop(Uri uri, int res_option, int rotate) {
        Intent intent = new Intent(getActivity(), SinglePhotoViewer.class);
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", res_option);
        intent.putExtra("rotate", rotate);
        // The crop flag makes the viewer return a crop string with the uri and options under
        // SQUARE_CROP_REQUEST_CODE.
        intent.putExtra("crop", true);
        startActivityForResult(intent, SQUARE_CROP_REQUEST_CODE);
    }

    // link span drawn without underline
    static class URLSpanNoUnderline extends URLSpan {

        URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass sets the link colour and underline first. Turning the underline off
            // afterwards keeps the colour; in the other order the underline would come back.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
