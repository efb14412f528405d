/*
 * Shows one community's profile screen. It first draws the group record already stored in the
 * local database, then fetches fresh details and the wall post count over the network, writes them
 * back to the database and redraws. Most actions are click listeners or menu items that start
 * another activity with the group id, often negated to form an owner id. Network calls run on
 * plain threads, and the callbacks post view updates with runOnUiThread. The fields g, contacts,
 * links, status_audio, is_favorite and is_messages_blocked are shared state: displayData and the
 * refresh callback fill them, and listeners and the options menu read them. Results from child
 * screens come back through onActivityResult under request codes 0 to 5.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.Contact;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.history.History;
import com.elvaza.kate.photoupload.AvatarUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.ShortcutHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.WallSubscriptions;

import java.net.URLEncoder;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class GroupActivity extends BaseActivity {
    /**
     * Group record as last read from the local database by displayData. It stays null until a
     * stored record exists, so listeners that read it check for null first.
     */
    private Group g;
    /**
     * Contact list taken only from the latest network response; displayData never reloads it from
     * the database, so it is null until the first refresh returns.
     */
    private ArrayList contacts;
    /**
     * Same lifecycle as contacts, and also replaced directly when the links editor returns with
     * request code 4.
     */
    private ArrayList links;
    /**
     * Positive community id read from the intent. Owner ids for walls, photos, audio, docs and
     * stories are formed by negating it, e.g. 42 becomes -42.
     */
    private Long group_id = null;
    /**
     * Current account id, parsed from the session in onCreate; every membership and role lookup in
     * the database pairs it with group_id.
     */
    private Long user_id = null;
    /**
     * Whether the local database records the user as a member. Set by displayData; it controls the
     * join button, the leave menu item and whether inviting is offered.
     */
    private boolean is_join_group = false;
    /**
     * True when the group's is_closed code is 1 or 2; it decides whether joining sends a request
     * or joins at once.
     */
    private boolean is_closed = false;
    /**
     * Bookmark flag from the server, 1 when bookmarked. It is null until the refresh arrives, and
     * while null neither bookmark menu item is added.
     */
    private Integer is_favorite;
    private ImageView photo, coverView;
    private TextView tv_members_count, tv_contacts_count, tv_links_count, tv_videos_count, tv_topics_count, label_status, tv_photos_count, tv_albums_count,
            tv_docs_count, tv_audios_count, tv_wall_count, tv_podcasts_count;
    /**
     * Docs row and its separator are kept as fields because displayData hides them for public
     * pages.
     */
    private View docs_separator;
    private View docs;
    /**
     * Audio attached to the community status, taken from the latest response. When present, the
     * status label gains an emoji prefix and tapping it opens an audio menu instead of the status
     * text.
     */
    private Audio status_audio;

    /**
     * Receives the getGroups response. It writes membership and the group to the database before
     * redrawing, because displayData rereads the group from the database, not from this response.
     */
    private Callback callback = new Callback(this) {
        public void ready(Object data) {
            showProgressBar(false);
            ArrayList<Group> groups = (ArrayList<Group>) data;
            if (groups != null && groups.size() > 0){
                Group group = groups.get(0);
                // A membership row, with admin flag and level, is created only when the local
                // state did not already record the user as a member. A non-member response removes
                // any stored row.
                if (group.is_member && !is_join_group)
                    KApplication.db.createUserGroup(user_id, group_id, group.is_admin, group.admin_level);
                else if (!group.is_member)
                    KApplication.db.deleteUserGroup(user_id, group_id);

                // Must come before displayDataOnUiThread, or the redraw would show the old stored
                // record.
                KApplication.db.createOrUpdateGroup(groups.get(0), true);
                // These values live only in fields, so they are assigned before the redraw to feed
                // the counts, the status prefix and the menu items.
                contacts = groups.get(0).contacts;
                links = groups.get(0).links;
                status_audio = groups.get(0).status_audio;
                is_favorite = groups.get(0).is_favorite;
                is_messages_blocked = groups.get(0).is_messages_blocked;
                displayDataOnUiThread();
                
                // A ban dialog appears only when the response carries an end date; the comment and
                // reason are optional parts of it.
                Long ban_info_end_date = group.ban_info_end_date;
                if (ban_info_end_date != null)
                	displayBanInfoInUiThread(ban_info_end_date, group.ban_info_comment, group.ban_info_reason);
            }
        };
        // The spinner is hidden on failure too, before the base error handling runs.
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        };
    };
    /**
     * Whether the user blocked messages from the group: 1 means blocked, other values allowed,
     * null unknown. Only the menu reads it; allowMessages and denyMessages update it after a
     * successful reply.
     */
    Integer is_messages_blocked = null;
    
    /**
     * Stores the wall post count in the database and shows it. Failures are ignored, so the stored
     * count stays on screen.
     */
    private Callback callback_wall_count = new Callback(this) {
        public void ready(Object data) {
            Integer wall_count = (Integer) data;
            KApplication.db.updateGroupWallCount(group_id, wall_count);
            displayWallCountInUiThread(wall_count);
        };
        public void error(Throwable e) {
        };
    };
    
    /**
     * The topic list gets the positive group id as a string, unlike most screens here, which take
     * the negated owner id.
     */
    private OnClickListener topicClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, GroupTopicsActivity.class);
            intent.putExtra("com.elvaza.kate.gid", Long.toString(group_id));
            startActivity(intent);
        }
    };
    
    private OnClickListener goodsClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, MarketAlbumsActivity.class);
            intent.putExtra("group_id", group_id);
            startActivity(intent);
        }
    };    
    
    /**
     * The wall opens with the negated id as its user id; is_suggest is passed along so that
     * non-admins of public pages get the suggestion mode.
     */
    private OnClickListener wallClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, WallActivity2.class);
            intent.putExtra("com.elvaza.kate.user_id", Long.toString(group_id * -1));
            intent.putExtra("com.elvaza.kate.is_suggest", is_suggest);
            startActivity(intent);
        }
    };
    
    private OnClickListener audioClickListener = new OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowAudioAcivity(GroupActivity.this, group_id * -1);
        }
    };

    private OnClickListener albumsClickListener = new OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowAlbumsAcivity(GroupActivity.this, group_id * -1);
        }
    };
    
    private OnClickListener allPhotosClickListener = new OnClickListener() {
        public void onClick(View v) {
            // The photo list takes the negated id as a string, e.g. group 42 is passed as "-42".
            Helper.showAllPhotos(GroupActivity.this, Long.toString(-group_id));
        }
    };

    private OnClickListener videoClickListener = new OnClickListener() {
        public void onClick(View v) {
            ProfileFragment.ShowVideosAcivity(GroupActivity.this, group_id * -1);
        }
    };
    
    /**
     * Opens the community wiki page in the in-app web viewer. Nothing happens until a group that
     * has a wiki page is loaded; the page name is URL-encoded into the query.
     */
    private OnClickListener groupMenuClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (g != null && g.wiki_page != null){
            String link = "https://vk-mirror.example/pages?oid=-" + g.gid + "&p="+URLEncoder.encode(g.wiki_page);
            Helper.showWebActivity(link, getString(R.string.group_menu), GroupActivity.this);
            }
        }
    };

    /**
     * True only for public pages (type 1) where the user is neither admin nor editor, as set by
     * getIsSuggest.
     */
    private boolean is_suggest;

    private OnClickListener joinClickListener = new OnClickListener() {
        public void onClick(View vv) {
            showJoinDialog();
        }
    };

    private OnClickListener membersClickListener = new OnClickListener() {
        public void onClick(View vv) {
            showGroupMembers();
        }
    };

    /**
     * Does nothing when there are no contacts, which includes the time before the first refresh
     * returns.
     */
    private OnClickListener contactsClickListener = new OnClickListener() {
        public void onClick(View vv) {            
            if (contacts!=null && contacts.size() > 0) {
                showGroupContacts();
            } 
        }
    };

    /**
     * Admins reach the links screen even with an empty list; showGroupLinks then waits for a
     * result from it.
     */
    private OnClickListener linksClickListener = new OnClickListener() {
        public void onClick(View vv) {
            if ((links!=null && links.size() > 0) || KApplication.db.isAdminInGroup(user_id, group_id))
                showGroupLinks();
        }
    };
    

    private OnClickListener podcastsClickListener = new OnClickListener() {
        public void onClick(View v) {
            showPodcasts();
        }
    };

    private OnClickListener docsClickListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(GroupActivity.this, DocsActivity2.class);
            intent.putExtra("owner_id", -group_id);
            startActivity(intent);
        }
    };

    /**
     * Stories take the negated id as owner id. onCreate wires this listener only if the layout has
     * a stories button.
     */
    private OnClickListener storiesClickListener = v -> {
        Intent intent = new Intent(GroupActivity.this, StoriesActivity.class);
        intent.putExtra("owner_id", -group_id);
        startActivity(intent);
    };

    /**
     * The server answers "1" on success. For a closed group that only sends a request, so no local
     * membership is recorded. An open group is recorded as a non-admin membership at level 0 and
     * the screen is redrawn, which hides the join button.
     */
    private Callback join_callback = new Callback(this) {
        public void ready(Object data) {
            showProgressBar(false);
            String success = (String) data;
            if (success != null && success.equals("1")) {
                if (is_closed) {
                    displayToast(R.string.toast_group_request_sent);
                } else {
                    displayToast(R.string.toast_group_joined);
                    KApplication.db.createUserGroup(user_id, group_id, false, 0);
                    displayDataOnUiThread();
                }
            }
        };

        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        };
    };

    /**
     * On success the membership row is deleted and the screen redrawn, so the join button comes
     * back and the leave menu item is gone on the next menu build.
     */
    private Callback leave_callback = new Callback(this) {
        public void ready(Object data) {
            showProgressBar(false);
            String success = (String) data;
            if (success != null && success.equals("1")) {
                displayToast(R.string.toast_group_leaved);
                KApplication.db.deleteUserGroup(user_id, group_id);
                displayDataOnUiThread();
            }
        };

        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        };
    };


    /**
     * A long press on the description offers to copy its text; toString drops the link spans.
     */
    private OnLongClickListener descriptionLongClickListener = new OnLongClickListener() {
        public boolean onLongClick(View v) {
            TextView text = (TextView) v;
            if (text != null) {
                Helper.createCopyTextContextMenu(text.getText().toString(), GroupActivity.this);
                return true;
            }
            return false;
        }
    };
    
    private OnClickListener photoClickListener = new OnClickListener() {
        public void onClick(View v) {
            downloadAvatarsAlbum();
        }
    };
    
    /**
     * Receives the avatar album and opens it. There is no error override, so failures go to the
     * base Callback handling.
     */
    private Callback avatars_photos_callback = new Callback(this) {
        public void ready(Object data) {
            showAvatarImage((ArrayList<Photo>) data);
        };
    };    
 
    /**
     * Three cases, in order. An admin or editor with no status audio edits the status (request
     * code 3). Any status audio opens the audio context menu over a one-item list. Otherwise a
     * non-empty status text is shown in a dialog.
     */
    private OnClickListener statusClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) && status_audio == null)
                showStatusAcivity();
            else if (status_audio != null){
                ArrayList<Audio> album_audios = new ArrayList<Audio>();
                album_audios.add(status_audio);
                new AudioClickHelper(GroupActivity.this, null).CreateContextMenu(status_audio, false, album_audios, false, 11);
            }
            else if (g != null && Helper.isNotEmpty(g.status))
                showStatusDialog();
        }
    };
    
    private OnClickListener messageClick = new OnClickListener() {
        public void onClick(View v) {
            showMessageThread();
        }
    };
    
    /**
     * If a session for the group already exists, the dialogs open directly. Otherwise admins log
     * in for a group token (request code 5), and other users are asked to paste one.
     */
    private OnClickListener messagesReadClick = new OnClickListener() {
        public void onClick(View v) {
            if (KApplication.getSession(group_id) != null){
                startDialogs();
                return;
            }
            if (KApplication.db.isAdminInGroup(user_id, group_id)){
                //СОздание прав
                Intent intent = new Intent();
                intent.setClass(GroupActivity.this, LoginActivity.class);    
                intent.putExtra("group_id", group_id);
                startActivityForResult(intent, 5);
            } else {
                showGroupTokenDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session==null){
            finish();
            return;
        }
        
        // The preference picks the old or new layout. Several separator views exist only in the
        // old one, which is why displayData touches them only when isOldUI is true.
        setContentView(isOldUI() ? R.layout.group_old : R.layout.group);

        setHeaderTitle(R.string.group);
        setupMenuButton();
        setupRefreshButton();

        // Defaults to 0 when the extra is missing.
        group_id = getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        String synchronic_string = KApplication.session.getMid();
        user_id = Long.parseLong(synchronic_string);

        findViewById(R.id.topic).setOnClickListener(topicClickListener);
        findViewById(R.id.goods).setOnClickListener(goodsClickListener);
        findViewById(R.id.wall).setOnClickListener(wallClickListener);
        findViewById(R.id.audio).setOnClickListener(audioClickListener);
        findViewById(R.id.albums).setOnClickListener(albumsClickListener);
        findViewById(R.id.all_photos).setOnClickListener(allPhotosClickListener);
        findViewById(R.id.video).setOnClickListener(videoClickListener);
        findViewById(R.id.join_group_text).setOnClickListener(joinClickListener);
        findViewById(R.id.ll_members).setOnClickListener( membersClickListener);
        findViewById(R.id.ll_contacts).setOnClickListener(contactsClickListener  );
        findViewById(R.id.ll_links).setOnClickListener(linksClickListener );
        findViewById(R.id.podcasts).setOnClickListener(podcastsClickListener);
        docs = findViewById(R.id.docs);
        docs.setOnClickListener(docsClickListener);
        docs_separator = findViewById(R.id.docs_separator);
        findViewById(R.id.group_menu).setOnClickListener(groupMenuClickListener);
        photo = (ImageView) findViewById(R.id.photo);
        photo.setOnClickListener(photoClickListener);
        
        tv_members_count = (TextView) findViewById(R.id.tv_members_count);
        tv_contacts_count = (TextView) findViewById(R.id.tv_contacts_count);
        tv_links_count = (TextView) findViewById(R.id.tv_links_count);
        label_status = (TextView) findViewById(R.id.label_status);
        label_status.setOnClickListener(statusClickListener);
        tv_videos_count = (TextView) findViewById(R.id.tv_videos_count);
        tv_topics_count = (TextView) findViewById(R.id.tv_topics_count);
        tv_photos_count = (TextView) findViewById(R.id.tv_photos_count);
        tv_albums_count = (TextView) findViewById(R.id.tv_albums_count);
        tv_audios_count = (TextView) findViewById(R.id.tv_audios_count);
        tv_docs_count = (TextView) findViewById(R.id.tv_docs_count);
        tv_wall_count = (TextView) findViewById(R.id.tv_wall_count);
        tv_podcasts_count = (TextView) findViewById(R.id.tv_podcasts_count);

        coverView = findViewById(R.id.cover);

        View storiesButton = findViewById(R.id.stories);
        if (storiesButton != null)
            storiesButton.setOnClickListener(storiesClickListener);
        // Must run after coverView has been found.
        adjustCoverViewSize();

        // Stored data is drawn first so the screen fills without waiting; the network refresh then
        // redraws it.
        displayData(); //из базы данных
        refreshInThread(); //загрузка данных с сервера
        setButtonsBg();
        // g here is the stored record, which can still be null on a first visit.
        History.addGroup(g);
        coverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                coverClick();
            }
        });
    }

    /**
     * Opens the cover in the photo viewer as a single photo, using the 800 and 400 versions as the
     * large and normal sources. Ignored before a group is loaded.
     */
    private void coverClick() {
        if (g == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, PhotoViewerActrivity.class);
        ArrayList<Photo> array = new ArrayList<Photo>();
        Photo photo = new Photo();
        photo.src_big = g.cover_800;
        photo.src = g.cover_400;
        array.add(photo);
        intent.putExtra("com.elvaza.kate.photos", array);
        startActivity(intent);
    }

    /**
     * The cover height is a fraction of the screen. Phones use the shorter side / 4 and tablets
     * the longer side / 6: a 1080x1920 phone gives 270 px, a 1200x1920 tablet gives 320 px. The
     * value is written into the existing layout params before the first layout pass.
     */
    private void adjustCoverViewSize() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenSize = KApplication.isTablet ?
                Math.max(display.getWidth(), display.getHeight())
                : Math.min(display.getWidth(), display.getHeight());
        int width = screenSize / (KApplication.isTablet ? 2 * 3 : 4);
        ViewGroup.LayoutParams coverViewParams = coverView.getLayoutParams();
        coverViewParams.height = width;
    }
    
    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    
    /**
     * Rebuilds the screen from the database copy plus the network-only fields. It runs from
     * onCreate and after each refresh, join or leave, so states that can change, such as
     * membership, messaging and market, are shown or hidden on each pass. Any exception is
     * reported and swallowed, which can leave the screen partly drawn.
     */
    private void displayData(){
    	try{
        g = KApplication.db.fetchGroupFull(group_id);
        // Nothing stored yet: the layout defaults stay until the refresh callback saves the group
        // and calls back here.
        if (g == null){
            return;
        }
        
        getIsSuggest();
        
        // is_closed codes: 0 is open; 1 and 2 both count as closed here.
        is_closed = g.is_closed == 1 || g.is_closed == 2;
        
        // Заголовок сообщества
        TextView name = findViewById(R.id.name);
        // The two trailing spaces give the icon a slot, because the image span covers only the
        // last character. E.g. "Cats" becomes "Cats  " of length 6 and the span covers 5 to 6. The
        // content description gives screen readers the name instead of the image.
        if (g.verified != null && g.verified == 1) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(g.name).append("  ");
            int icon_resource_id = ThemeColorsHelper.isLightTheme() ? R.drawable.ic_verified : R.drawable.ic_verified2;
            ImageSpan span = new ImageSpan(this, icon_resource_id, ImageSpan.ALIGN_BASELINE);
            text.setSpan(span, text.length() - 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            name.setText(text);
            name.setContentDescription(g.name + ", страница подтверждена");
        } else
            name.setText(g.name);
        // Тип сообщества : Публичное, открытое, частное, событие
        TextView tv_group_type = findViewById(R.id.tv_group_type);
        // See getStringTypeGroup for how type and closed code map to a label.
        tv_group_type.setText(getStringTypeGroup(this, g.type, g.is_closed));
        // Дата события
        TextView tv_start_date = findViewById(R.id.tv_start_date);
        // The start date is shown only for events (type 2) with a positive timestamp.
        if (g.type != null && g.type == 2 && g.start_date != null && g.start_date > 0){
            tv_start_date.setVisibility(View.VISIBLE);
            tv_start_date.setText(Helper.getStringDate(g.start_date, this));
        }

        // Кнопка подписки
        is_join_group = KApplication.db.isJoinGroup(group_id, user_id);
        // The join row is offered exactly when the user is not a member; this also feeds the
        // buttons-row check further down.
        boolean can_join_group = !is_join_group; // показывать ли поле "присоединиться к группе"
        View view_join_fl_button_bg = findViewById(R.id.fl_button_bg2);
        view_join_fl_button_bg.setVisibility(is_join_group ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.join_group_text)).setText(is_closed ? R.string.label_request_for_join_group
                : R.string.label_join_group);

        // Аватарка
        KApplication.getImageLoader().DisplayImage(g.photo_medium, photo, true, 90, Helper.getAvaStubId(), true);

        // Описание сообщества
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && g.description != null)
            g.description = g.description.replace("\u00ad", "-");
        // The description counts as present only when it is non-empty, after the Android 6.0
        // soft-hyphen replacement above.
        final boolean is_description = (g.description != null && g.description.length() > 0);
        if (is_description) {
            findViewById(R.id.ll_description).setVisibility(View.VISIBLE);
            findViewById(R.id.group_separator).setVisibility(View.VISIBLE);
            // Web links and in-app links are turned into spans on a copy, and LinkMovementMethod
            // makes them tappable. The long-press listener still copies the plain text.
            SpannableStringBuilder s = new SpannableStringBuilder(g.description);
            Linkify.addWebLinks(s);
            NewsCursorAdapter.spannableLink(s, this, true);
            ((TextView) findViewById(R.id.tv_description)).setText(s);
            ((TextView) findViewById(R.id.tv_description)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) findViewById(R.id.tv_description)).setOnLongClickListener(descriptionLongClickListener);
        }

        // Меню сообщества
        if (g.wiki_page == null) {
            // Without a wiki page the menu row is hidden, and in the old layout so is the
            // separator.
            findViewById(R.id.group_menu).setVisibility(View.GONE);
            if (isOldUI())
                findViewById(R.id.group_separator).setVisibility(View.GONE);
        } else {
            findViewById(R.id.group_menu).setVisibility(View.VISIBLE);
            if (isOldUI())
                findViewById(R.id.group_separator).setVisibility(View.VISIBLE);
        }

        // Количество участников, контактов, ссылок
        tv_contacts_count.setText(contacts != null && contacts.size() > 0 ? String.valueOf(contacts.size()) : "0");
        // The count set just above reads the network-only contacts field, so it shows 0 until a
        // refresh has returned.
        tv_contacts_count.setVisibility(View.VISIBLE);

        // The members label is null-checked before use.
        if (g.members_count != null && tv_members_count != null){
                tv_members_count.setText(String.valueOf(g.members_count));
                tv_members_count.setVisibility(View.VISIBLE);
        }
        
        // Links use the same rule as contacts: 0 when the list is null or empty.
        tv_links_count.setText(links != null && links.size() > 0 ? String.valueOf(links.size()) : "0");
        tv_links_count.setVisibility(View.VISIBLE);
        
        //статус
        updateLabelStatus(g.status);

        // Количество видео
        
        if (g.videos_count != null) {
            // Each counter is shown only when the stored group has a value; a null count leaves
            // the label as the layout or an earlier pass left it.
            tv_videos_count.setText(String.valueOf(g.videos_count));
            tv_videos_count.setVisibility(View.VISIBLE);
        }
        
        if (g.topics_count != null) {
            tv_topics_count.setText(String.valueOf(g.topics_count));
            tv_topics_count.setVisibility(View.VISIBLE);
        }
        
        if (g.photos_count != null) {
            tv_photos_count.setText(String.valueOf(g.photos_count));
            tv_photos_count.setVisibility(View.VISIBLE);
        }
        
        if (g.albums_count != null) {
            tv_albums_count.setText(String.valueOf(g.albums_count));
            tv_albums_count.setVisibility(View.VISIBLE);
        }
        
        if (g.audios_count != null) {
            tv_audios_count.setText(String.valueOf(g.audios_count));
            tv_audios_count.setVisibility(View.VISIBLE);
        }
        
        // For groups that are not public pages and have a docs count, the count is shown. For
        // public pages (type 1) the docs row, and in the old layout its separator, are hidden. A
        // non-public group with no count leaves the row unchanged.
        if ((g.type == null || g.type != 1) && g.docs_count != null) {
            tv_docs_count.setText(String.valueOf(g.docs_count));
            tv_docs_count.setVisibility(View.VISIBLE);
        } else if (g.type != null && g.type == 1) {
            docs.setVisibility(View.GONE);
            if (isOldUI())
                docs_separator.setVisibility(View.GONE);
        }
        
        // The podcasts row appears only for a positive count; its separator is null-checked before
        // use.
        if (g.podcasts_count != null && g.podcasts_count>0) {
            findViewById(R.id.podcasts).setVisibility(View.VISIBLE);
            tv_podcasts_count.setText(String.valueOf(g.podcasts_count));
            
            View separator = findViewById(R.id.podcasts_separator);
            if (separator!=null)
                separator.setVisibility(View.VISIBLE);
        }
        
        // Shows the stored post count; the network count replaces it later through
        // displayWallCountInUiThread.
        displayWallCount(g.posts_count);
        
        // "написать сообщение"
        boolean can_message = g.can_message != null && g.can_message;
        // The write button's first child takes the click. While it is visible, the join button
        // gets an 8 dp right margin to keep the two apart; otherwise the margin is 0.
        View view_write_fl_button_bg = findViewById(R.id.fl_button_bg);
        if (can_message) {
            view_write_fl_button_bg.setVisibility(View.VISIBLE);
            ViewGroup vg = (ViewGroup) view_write_fl_button_bg;
            vg.getChildAt(0).setOnClickListener(messageClick);
            ((LinearLayout.LayoutParams) view_join_fl_button_bg.getLayoutParams()).rightMargin = Helper.getDIP(8.0);
        } else {
            view_write_fl_button_bg.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) view_join_fl_button_bg.getLayoutParams()).rightMargin = 0;
        }

        // если не показать ни одного поля - убираем разделитель
        View view_buttons = findViewById(R.id.buttons);
        // The whole buttons row is hidden when the user is already a member and cannot message the
        // group.
        if ((!can_join_group) && (!can_message)) {
            view_buttons.setVisibility(View.GONE);
        } else {
            view_buttons.setVisibility(View.VISIBLE);
        }

        // "прочитать сообщения"
        View view_messages_read = findViewById(R.id.messages_read);
        View read_messages_separator = findViewById(R.id.read_messages_separator);
        // The read-messages row is shown only to admins and editors of groups that accept
        // messages.
        if (g.can_message != null && g.can_message && KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            view_messages_read.setOnClickListener(messagesReadClick);
            view_messages_read.setVisibility(View.VISIBLE);
            if (isOldUI())
                read_messages_separator.setVisibility(View.VISIBLE);
        } else {
            view_messages_read.setVisibility(View.GONE);
            if (isOldUI())
                read_messages_separator.setVisibility(View.GONE);
        }
        
        // The market row follows market_enabled; a null value hides it.
        if (g.market_enabled != null && g.market_enabled){
            findViewById(R.id.goods).setVisibility(View.VISIBLE);
            if (isOldUI())
                findViewById(R.id.goods_separator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.goods).setVisibility(View.GONE);
            if (isOldUI())
                findViewById(R.id.goods_separator).setVisibility(View.GONE);            
        }

        // The cover is shown only when the URL for the chosen size is non-empty.
        String coverUrl = getCoverUrl();
        if (!TextUtils.isEmpty(coverUrl)) {
            coverView.setVisibility(View.VISIBLE);
            KApplication.getImageLoader().DisplayImage(coverUrl, coverView, true, 800, Helper.getSquareStubId(), false);
        } else {
            coverView.setVisibility(View.GONE);
        }
    	}catch(Throwable ex){
    		Helper.reportError(ex);
    		ex.printStackTrace();
    	}
    }

    /**
     * Picks the cover size from a third of a screen side, the shorter side on phones and the
     * longer one on tablets. A 1080 px side gives 360, so cover_400; a 1920 px tablet side gives
     * 640, so cover_800.
     */
    private String getCoverUrl(){
        Display display = getWindowManager().getDefaultDisplay();
        int screenSize = KApplication.isTablet ?
                Math.max(display.getWidth(), display.getHeight())
                : Math.min(display.getWidth(), display.getHeight());
        int coverWidth = screenSize / 3;

        return coverWidth > 400 ? g.cover_800 : g.cover_400;
    }
    
    /**
     * An empty status hides the label. Status audio adds an emoji marker before the text, and
     * SmileHelper renders any smileys.
     */
    private void updateLabelStatus(String status_str){
        if (Helper.isNotEmpty(status_str)){
            label_status.setVisibility(View.VISIBLE);
            CharSequence smiledText = SmileHelper.getSmiledText(this, status_audio!=null ? "\uD83D\uDCE2 " + status_str : status_str );
            label_status.setText(smiledText);            
        }
        else
            label_status.setVisibility(View.GONE);
    }

    /**
     * Maps type and closed code to a label. Null type gives an empty string. Type 1 is a public
     * page. Type 2 is an event: 0 open, 1 closed, otherwise a plain event. Any other type is a
     * group: 0 open, 1 closed, 2 private, otherwise a plain group. E.g. type 0 with code 2 gives
     * the private-group label.
     */
    public static String getStringTypeGroup(Activity act, Integer type, Integer is_closed){
        if (type==null)
            return "";
        
        if (type==1)
            return act.getString(R.string.label_public);
        else if (type==2)
        {
            if (is_closed!=null && is_closed==0)
                return act.getString(R.string.label_open_event);
            else if (is_closed!=null && is_closed==1)
                return act.getString(R.string.label_closed_event);
            else 
                return act.getString(R.string.label_event);
        }
        else
        {
            if (is_closed!=null && is_closed==0)
                return act.getString(R.string.label_open_group);
            else if (is_closed!=null && is_closed==1)
                return act.getString(R.string.label_closed_group);
            else if (is_closed!=null && is_closed==2)
                return act.getString(R.string.label_private_group);
            else
                return act.getString(R.string.group);
        }
    }

    /**
     * Sets is_suggest only for public pages (type 1) whose user is neither admin nor editor; in
     * all other cases the field is left unchanged.
     */
    private void getIsSuggest(){
        if (g.type==null || 1!=g.type)
            return;
        
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id))
            return;

        is_suggest = true;
    }

    /**
     * Network callbacks hop to the UI thread here, and the hop is skipped once the activity is
     * finishing, so no views are touched after it closes.
     */
    private void displayDataOnUiThread() {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                displayData();
            }
        });
    }

    /**
     * The spinner is shown on the calling thread before the worker thread starts.
     */
    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                refresh();
            }
        }.start();
    }

    /**
     * Runs on a worker thread. It requests the full field set for this one group, then the wall
     * count; the two results arrive in separate callbacks.
     */
    private void refresh() {
        showProgressBar(true);
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(group_id);
        KApplication.session.getGroups(ids, "description,wiki_page,can_see_all_posts,contacts,members_count,"
                + "links,start_date,status,counters,is_favorite,ban_info,verified,can_message,market,"
                + "cover,is_messages_blocked", callback, this);
        // The wall-count request is skipped if the session has been cleared in the meantime.
        if (KApplication.session == null)
        	return;
        // The second argument of the wall-count request is true only for one hard-coded group id.
        boolean top_post = group_id == 26062647;
        KApplication.session.getWallCount(group_id *-1, top_post, callback_wall_count, this);
    }
    
    private void displayBanInfoInUiThread(final long ban_end_date, final String ban_comment, final Integer ban_reason) {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
            	displayBanInfo(ban_end_date, ban_comment, ban_reason);
            }
        });
    }

	/**
	 * Builds one message from a fixed heading plus optional lines. The reason line is added only
	 * for a reason above 0, looked up by index in the reason array; the end-date line only for a
	 * date above 0; the comment line only for a non-empty comment. E.g. reason 2 with end date 0
	 * gives the heading and the reason line.
	 */
	private void displayBanInfo(long ban_end_date, String ban_comment, Integer ban_reason) {
		String text = getString(R.string.toast_group_ban_list) + "\n";
		if (ban_reason != null && ban_reason > 0) {
			String[] reasons = getResources().getStringArray(R.array.ban_reason_values);
			text += "\n" + getString(R.string.label_ban_reason) + ": " + reasons[ban_reason];
		}
		if (ban_end_date > 0)
			text += "\n" + getString(R.string.blocked_till) + " " + Helper.getDate(ban_end_date);
		if (ban_comment != null && ban_comment.length() > 0)
			text += "\n" + getString(R.string.text_comment) + ": " + ban_comment;
		    
    	AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
		builder.setMessage(text)
				.setPositiveButton("OK", null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
    
    /**
     * Same UI-thread hop as displayDataOnUiThread, with the same finishing check.
     */
    private void displayWallCountInUiThread(final Integer wall_count) {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                displayWallCount(wall_count);
            }
        });
    }

    /**
     * A null count leaves the label as it was.
     */
    @SuppressLint("SetTextI18n")
    private void displayWallCount(Integer wall_count){
        if (wall_count != null) {
            tv_wall_count.setText(Integer.toString(wall_count));
            tv_wall_count.setVisibility(View.VISIBLE);
        }
    }
    
    private void showPodcasts() {
        Intent intent = new Intent();
        intent.setClass(this, PodcastsActivity.class);
        intent.putExtra("com.elvaza.kate.owner_id", group_id * -1);
        startActivity(intent);
    }
    
    /**
     * Events get the is_event extra; the group id is passed positive here.
     */
    private void showGroupMembers() {
        Intent intent = new Intent();
        intent.setClass(this, GroupMembersActivity.class);
        intent.putExtra("com.elvaza.kate.gid", group_id);
        if (g!=null && g.type!=null && g.type==2)
            intent.putExtra("com.elvaza.kate.is_event", true);

        startActivity(intent);
    }

    private void showGroupContacts() {
        Intent intent = new Intent();
        intent.setClass(this, GroupContactsActivity.class);
        intent.putExtra("com.elvaza.kate.contacts", contacts);
        startActivity(intent);
    }
    
    /**
     * For admins the links screen is started with request code 4, so edited links come back
     * through onActivityResult.
     */
    private void showGroupLinks() {
        Intent intent = new Intent();
        intent.setClass(this, GroupLinksActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        intent.putExtra("com.elvaza.kate.links", links);
        if (KApplication.db.isAdminInGroup(user_id, group_id))
            startActivityForResult(intent, 4);
        else
            startActivity(intent);
    }

    /**
     * Confirmation dialog; joinGroup runs only when the user presses yes.
     */
    private void showJoinDialog() {    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.join_group_confirm).setTitle(R.string.label_join_group)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        joinGroup();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The join call runs on a worker thread; join_callback hides the spinner and handles the
     * reply.
     */
    private void joinGroup() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.joinGroup(group_id, null, join_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * The menu is rebuilt on each open, so it follows state that changed since the last build:
     * membership, bookmark flag, blocked messages and wall subscription.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids are matched in onOptionsItemSelected; the order values fix each item's position.
     */
    protected boolean fillMenuItems(Menu menu) {
        menu.add(Menu.NONE, 3, 1001, R.string.refresh);
        menu.add(Menu.NONE, 4, 1002, R.string.label_copy_video_link);
        if (is_join_group)
            menu.add(Menu.NONE, 2, 1003, R.string.label_leave_group);
        menu.add(Menu.NONE, 1000, 1005, R.string.label_open_profile_web);
                
        // Inviting is offered to members of regular groups (type null or 0) or of events that have
        // not started, comparing start_date in seconds with the current time in seconds. In a
        // closed group only moderators may invite. g is non-null here because displayData sets
        // is_join_group only after loading a non-null g.
        if (is_join_group && ((g.type == null || g.type ==0) || (g.type ==2 && g.start_date!=null && g.start_date > System.currentTimeMillis()/1000)))
            if (KApplication.db.isModerInGroup(user_id, group_id) || !is_closed)
                menu.add(Menu.NONE, 14, 1015, R.string.label_invite_friends);
        
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id))
            menu.add(Menu.NONE, 16, 1017, R.string.title_community_statistics);

        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) || KApplication.db.isModerInGroup(user_id, group_id))
            menu.add(Menu.NONE, 10, 1111, R.string.label_my_groups);

        // No bookmark item appears until the refresh has filled is_favorite.
        if (is_favorite!=null) {
            if (is_favorite == 1)
                menu.add(Menu.NONE, 1024, 7023, R.string.label_remove_from_bookmarks);
            else
                menu.add(Menu.NONE, 1023, 7023, R.string.label_add_to_bookmarks);
        }
        // The disable item is offered only when the user is subscribed and regular refresh is on;
        // every other case shows the enable item.
        if (WallSubscriptions.getInstance().subscribed(-group_id) && UpdateService.regularRefreshEnabled())
            menu.add(Menu.NONE, 1026, 7024, R.string.wall_notify_disable);
        else
            menu.add(Menu.NONE, 1025, 7024, R.string.wall_notify_enable);
        // Allow or deny is shown only when the group can be messaged and the blocked state is
        // known.
        if (g != null && g.can_message != null && g.can_message && is_messages_blocked != null){
            if (is_messages_blocked == 1)
                menu.add(Menu.NONE, 1027, 7030, R.string.allow_messages);
            else
                menu.add(Menu.NONE, 1028, 7030, R.string.deny_messages);
        }
        menu.add(Menu.NONE, 1029, 7040, R.string.add_shortcut_for_group);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
        case 3:
            refreshInThread();
            return true;
            
        case 4:
            Helper.copyGroupLink(group_id, this);
            return true;
            
        case 2:
            showLeaveDialog();
            return true;
        case 1000:
            // Opens the community page in the external browser, at an address built from the
            // positive group id.
            String link = "https://vk-mirror.example/club" + group_id;
            Helper.openUrlInBrowser(link, this);
            return true;               
        case 10:
            showEditOptionsDialog();
            return true;
        case 14:
            showMembersActivity();
            return true;
        case 16:
            showStatsActivity();
            return true;
        case 1023:
            faveAddGroup();            
            return true;
        case 1024:
            faveRemoveGroup();            
            return true;
        case 1026:
            WallSubscriptions.getInstance().unsubscribe(-group_id);
            WallSubscriptions.disableRegularRefreshIfRequired();
            displayToast(R.string.wal_notifications_disabled);
            return true;
        case 1025:
            // Admins and editors of public pages choose between all posts and suggested posts;
            // everyone else subscribes with type 0.
            if (!KApplication.db.isAdminOrEditorInGroup(user_id, group_id) || g.type == null || g.type != 1) {
                subscribe(0);
            } else {
                choseSubscriptionType();
            }
            return true;
        case 1027:
            allowMessages();
            return true;
        case 1028:
            denyMessages();
            return true;
        case 1029:
            ShortcutHelper.createGroupShortcutIcon(this, group_id);
            // The shortcut case leaves the switch with break, so the base handler still runs.
            break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The call and both spinner toggles run on the worker thread. A reply of 1 sets the local flag
     * to 1 so the next menu build shows the allow item; other replies and errors leave it
     * unchanged.
     */
    private void denyMessages() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.denyMessagesFromGroup(
                        group_id,
                        new Callback(GroupActivity.this) {
                            @Override
                            public void ready(Object data) {
                                Integer result = (Integer) data;
                                if (result != null && result == 1) {
                                    is_messages_blocked = 1;
                                }
                            }
                        }, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Mirror of denyMessages: a reply of 1 sets the flag to 0, so the next menu shows the deny
     * item.
     */
    private void allowMessages() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.allowMessagesFromGroup(
                        group_id,
                        new Callback(GroupActivity.this) {
                            @Override
                            public void ready(Object data) {
                                Integer result = (Integer) data;
                                if (result != null && result == 1) {
                                    is_messages_blocked = 0;
                                }
                            }
                        }, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }


    /**
     * Index 0 subscribes to all posts (type 0) and index 1 to suggested posts (type 1).
     */
    private void choseSubscriptionType() {
        CharSequence[] menuItems = new CharSequence[] { getText(R.string.menu_all_posts), getText(R.string.menu_suggested_posts) };
        Dialog dialog = new AlertDialog.Builder(GroupActivity.this)
            .setTitle(R.string.wall_notify_enable)
            .setItems(menuItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case 0:
                        subscribe(0);
                        break;
                    case 1:
                        subscribe(1);
                        break;
                    }
                }
            }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The subscription is keyed by the negated owner id, and regular refresh is enabled alongside
     * it.
     */
    private void subscribe(int type) {
        WallSubscriptions.getInstance().subscribe(-group_id, type);
        WallSubscriptions.ensureRegularRefreshEnabled();
        displayToast(R.string.wall_notifications_enabled);
    }
    
    /**
     * The list is built from the user's roles, so an item's position does not identify its action;
     * the handler reads each item's code instead. Avatar and status go to admins and editors,
     * settings and management to admins, and requests and the black list to moderators.
     */
    private void showEditOptionsDialog() {
        final ArrayList<MenuItemDetails> menu_items = new ArrayList<MenuItemDetails>();
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id))
            menu_items.add(new MenuItemDetails(R.string.edit_avatar, 11));
        if (KApplication.db.isAdminInGroup(user_id, group_id)) {
            menu_items.add(new MenuItemDetails(R.string.title_community_settings, 12));
            menu_items.add(new MenuItemDetails(R.string.title_management, 18));
        }
        if (KApplication.db.isModerInGroup(user_id, group_id)) {
            // Join requests are listed only for regular groups (type null or 0) whose closed code
            // is not 0.
            if (g != null && (g.type == null || g.type == 0) && g.is_closed != 0)
                menu_items.add(new MenuItemDetails(R.string.label_requests, 17));
            menu_items.add(new MenuItemDetails(R.string.label_black_list, 8)); // Чёрный список
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id))
            menu_items.add(new MenuItemDetails(R.string.label_menu_status, 19));

        Dialog dialog = new AlertDialog.Builder(GroupActivity.this)
                .setTitle(R.string.label_my_groups)
                .setItems(MenuItemDetails.toArray(menu_items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int selected_code = menu_items.get(which).code;
                        switch (selected_code) {
                        case 8:
                            showGroupBlackList();
                            break;
                        case 11:
                            // The picker result comes back through PhotoChooser.onActivityResult
                            // and photoChooserCallback, which opens the upload options screen with
                            // request code 0.
                            PhotoChooser.requestPhoto(GroupActivity.this, null, false, false, false, null);
                            break;
                        case 12:
                            showGroupSettingsActivity();
                            break;
                        case 17:
                            showRequestsToGroupActivity();
                            break;
                        case 18:
                            showManagementActivity();
                            break;
                        case 19:
                            showStatusAcivity();
                            break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Only contacts linked to a user account (non-null user_id) are passed on. Before the first
     * refresh, contacts is null and no contact extra is sent.
     */
    private void showManagementActivity(){
        Intent intent = new Intent();
        intent.setClass(this, GroupManagementActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        if (contacts!=null){
            ArrayList<Contact> verified_contacts = new ArrayList<>();
            for (Contact one : (ArrayList<Contact>) contacts){
                if (one.user_id==null)
                    continue;
                verified_contacts.add(one);
            }
            intent.putExtra("com.elvaza.kate.contacts", verified_contacts);
        }
        startActivity(intent);
    }
    
    private void showGroupBlackList() {
        Intent intent = new Intent();
        intent.setClass(this, GroupBannedActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        startActivity(intent);
    }

    /**
     * Confirmation dialog; leaveGroup runs only when the user presses yes.
     */
    private void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.leave_group_confirm).setTitle(R.string.label_leave_group)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        leaveGroup();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void leaveGroup() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.leaveGroup(group_id, leave_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Dispatch by request code: 0 upload options then avatar upload, 1 invite picks, 2 settings
     * saved then refresh, 3 new status, 4 edited links, 5 group login token. PhotoChooser sees
     * every result first.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Only the first chosen URI is uploaded, with the chosen resize option (default 2) and
            // rotation (default 0), as the avatar of the negated group id.
            ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
            int orientation = data.getIntExtra("resize_option", 2);
            int rotate = data.getIntExtra("rotate", 0);
            AvatarUploader avatarUploader = new AvatarUploader(this, uris.get(0), orientation, uploadCallback, rotate);
            avatarUploader.upload(-group_id);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK){
            refreshInThread();
        }
        
        // Picked user ids arrive as strings and are parsed to longs before the invite call.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) { // выбраны друзья для приглашения
            ArrayList<String> result = data.getStringArrayListExtra("com.elvaza.kate.user_ids");
            if (result != null) {
                ArrayList<Long> user_ids = new ArrayList<>();
                for (String str : result)
                    user_ids.add(Long.parseLong(str));
                groupsInvite(user_ids);
            }
        }
        
        // после редактирования статуса сообщества
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            // The new status is shown at once without a refresh, and a non-empty one also opens
            // the publish-status dialog for the group's owner id.
            g.status = data.getStringExtra("new_status");
            updateLabelStatus(g.status);

            if (Helper.isNotEmpty(g.status)) {
                Helper.showPublishStatusDialog(this, group_id * -1, g.status, true);
            }
        }
        
        // The editor returns the new list when it has one; without data the screen refreshes from
        // the server instead.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            if (data != null){
                ArrayList result = (ArrayList) data.getSerializableExtra("links");
                if (result != null) {
                    links = result;
                    tv_links_count.setText(String.valueOf(result.size()));
                }
            }
            else
                refreshInThread();
        }
        
        // The token from the login result is registered for this group before the dialogs open.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            KApplication.addGroupToken(data.getStringExtra("access_token"), group_id);
            startDialogs();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Sends the chosen images to the options screen, whose result arrives with request code 0.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }
    
    /**
     * Only the picked-files path is handled; cancel and picks from an album do nothing.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void canceled() {
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> longUids) {
        }
    };
    
    /**
     * After a successful avatar upload the group is fetched again so the new photo shows.
     */
    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList<Photo> photos) {
            refreshInThread();
        };
    };

    
    /**
     * A null or empty album falls back to one photo built from photo_big, or from photo_medium
     * when photo_big is null.
     */
    private void showAvatarImage(ArrayList<Photo> data){
        if (isFinishing())
            return;
        
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, PhotoViewerActrivity.class);
        if (data==null)
            data = new ArrayList<>();
        if (data.size()==0){//не сработало или ошибка, просто открываем маленькое изображение
            Photo p = new Photo();
            if (g.photo_big!=null)
                p.src_big = g.photo_big;
            else
                p.src_big = g.photo_medium;
            data.add(p);
        }
        intent.putExtra("com.elvaza.kate.photos", data);
        startActivity(intent);
    }
    
    /**
     * Fetches the group's avatar album on a worker thread for the negated group id. The spinner is
     * hidden after the call returns, and the result goes to avatars_photos_callback.
     */
    private void downloadAvatarsAlbum(){
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.getPhotos(-group_id, -6L, null, null, true, avatars_photos_callback, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();        
    }
    
    /**
     * Shows the status text with a close button and a button that copies the text.
     */
    private void showStatusDialog() {
        Dialog dialog = new AlertDialog.Builder(GroupActivity.this)
                .setMessage(g.status)
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.label_copy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.copyText(g.status, GroupActivity.this);
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Opens the friend picker in invite mode; the picked ids return with request code 1.
     */
    private void showMembersActivity() {
        Intent intent = new Intent();
        intent.setClass(this, CheckMembersActivity.class);
        intent.putExtra("com.elvaza.kate.friends_invite", true);
        startActivityForResult(intent, 1);
    }

    /**
     * With a single invitee an error is reported as usual; with several, the success toast is
     * shown even on error.
     */
    private void groupsInvite(final ArrayList<Long> user_ids) {
        Callback invite_callback = new Callback(this) {
            public void ready(Object data) {
                displayToast(R.string.toast_invite_sent);
            }

            @Override
            public void error(Throwable error) {
                if (user_ids.size() == 1)
                    super.error(error);
                else
                    displayToast(R.string.toast_invite_sent);
            }
        };

        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.groupsInvite(group_id, user_ids, invite_callback, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }
    
    private void showStatsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, StatsActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        startActivity(intent);
    }
    
    /**
     * The group type is passed when known. Request code 2 makes a successful save trigger a
     * refresh.
     */
    private void showGroupSettingsActivity() {
        Intent intent = new Intent(this, EditGroupActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        if (g != null && g.type != null)
            intent.putExtra("com.elvaza.kate.group_type", g.type.intValue());
        startActivityForResult(intent, 2);
    }

    private void showRequestsToGroupActivity() {
        Intent intent = new Intent(this, RequestsToGroupActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        startActivity(intent);
    }
    
    /**
     * A reply of 1 sets the bookmark flag to 1, so the next menu shows the remove item. Errors
     * only hide the spinner, and replies are ignored once the activity is finishing.
     */
    private void faveAddGroup() {
        Callback fave_add_group_callback = new Callback(this) {
            public void ready(Object data) {
                if (isFinishing())
                    return;
                showProgressBar(false);
                Integer succes = (Integer) data;
                if (succes != null && succes == 1) {
                    is_favorite = 1;
                    displayToast(R.string.toast_bookmark_added);
                }
            };

            public void error(Throwable e) {
                showProgressBar(false);
            };

        };
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.faveAddPage(null, group_id, fave_add_group_callback, GroupActivity.this);
            }
        }.start();
    }
    
    /**
     * Mirror of faveAddGroup: a reply of 1 sets the flag to 0, so the add item shows again.
     */
    private void faveRemoveGroup() {
        Callback fave_remove_group_callback = new Callback(this) {
            public void ready(Object data) {
                if (isFinishing())
                    return;
                showProgressBar(false);
                Integer succes = (Integer) data;
                if (succes != null && succes == 1) {
                    is_favorite = 0;
                    displayToast(R.string.toast_bookmark_removed);
                }
            };

            public void error(Throwable e) {
                showProgressBar(false);
            };
        };

        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.faveRemovePage(null, group_id, fave_remove_group_callback, GroupActivity.this);
            }
        }.start();
    }
    
    /**
     * Started with request code 3, so the edited status comes back through onActivityResult.
     */
    private void showStatusAcivity(){
        Intent intent = new Intent();
        intent.setClass(this, StatusActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        startActivityForResult(intent, 3);
    }
    
    /**
     * The message thread is addressed by a virtual user id that User.groupIdToVirtualUserId
     * derives from the group id.
     */
    protected void showMessageThread(){
        Intent intent = new Intent();
        intent.setClass(this, MessageThreadActivity.class);
        intent.putExtra("com.elvaza.kate.message_uid", User.groupIdToVirtualUserId(group_id));
        startActivity(intent);        
    }
    
    /**
     * Asks for a group token typed by hand. Input shorter than 50 characters is ignored and the
     * dialog just closes; a longer one is registered for this group and the dialogs open.
     */
    private void showGroupTokenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this); 
        builder.setTitle(R.string.group_messages);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.group_messages_token, null);
        final EditText input = (EditText) view.findViewById(R.id.token);
        builder.setView(view);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String token = input.getText().toString();
                if (token.length() < 50)
                    return;
                //нужно централизовать событие
                KApplication.addGroupToken(token, group_id);
                startDialogs();        
            }
        });
        
        builder.setNegativeButton(R.string.label_cancel, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Opens the dialogs screen for this group, reached only after a group session or token exists.
     */
    private void startDialogs(){
        Intent intent = new Intent();
        intent.setClass(this, DialogsActivity.class);
        intent.putExtra("group_id", group_id);
        startActivity(intent);        
    }

    /**
     * Read from the default shared preferences on each call; false by default, which selects the
     * new layout.
     */
    static boolean isOldUI() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("old_group_1", false);
    }
}
