/*
 * Builds and refreshes the attachment views of a post or message. displayAttachments sorts raw
 * attachments into photos, videos and previewed documents (placed as a mosaic by calculateMosaic),
 * audio rows, gifts, stickers, an expanded forwarded-message block and a column of one-line text
 * entries, then hands each list to its display method. Views are reused between calls, either by
 * growing a group's children and hiding the extras, or by returning children to per-kind pools
 * before the group is rebuilt. Click listeners read back values stored in view tags and start
 * viewer activities, menus or playback. Music state comes from PlaybackService through a
 * registered callback, while voice messages play on a static Player shared by all instances; a
 * one-second task and both callbacks repaint the audio rows, and destroy unregisters them.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Geo;
import com.elvaza.kate.api.Gift;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Link;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Page;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Sticker;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.VkPoll;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.AdEvents;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.SeekBarHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.UserCache;
import com.elvaza.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import su.ynd.kate81.R;

/**
 * One instance serves one activity; its view pools and its list of audio rows build up across
 * displayAttachments calls and are released in destroy.
 */
public class AttachmentsHelper {

    private static final String LOG_TAG = "Kate.AttachmentsHelper";
    /**
     * Target length in pixels of the longer side of a preview before calculateMosaic rescales it;
     * getPreviewSize uses it when big_photos is set and small_photo_width_px otherwise.
     */
    public static int big_photo_width_px = 604;

    /**
     * Every audio row this helper has inflated, kept even while the row waits in audioPool, so
     * displayAudioPlayersStates can repaint them all; rows whose tag is null are skipped there.
     */
    ArrayList audioViews = new ArrayList();

    public static int small_photo_width_px = 130;
    /**
     * Pixel width that mosaic rows and gift images are fitted to; computed once by
     * calculateBigPhotoSize.
     */
    public int available_width;
    BaseActivity activity;
    /**
     * Runs the refresh task on the thread that created this helper.
     */
    Handler h = new Handler();
    UserCache user_cache = new UserCache();
    GroupCache group_cache = new GroupCache();
    boolean big_photos;
    /**
     * Gap between neighbouring tiles in a mosaic row, and (next field) between rows; both are
     * added by calculateMosaic.
     */
    private static int hor_margin = Helper.getDIP(1);
    private static int vert_margin = Helper.getDIP(1);
    /**
     * Read from preferences in the constructor; when false calculateMosaic puts every tile in its
     * own row.
     */
    private boolean mosaic_enabled = true;
    private boolean show_transcript = true;
    /**
     * When false, displayAttachments zeroes the link group's margins after filling it, which
     * requires that group to carry LinearLayout params.
     */
    public boolean linkMargins = true;

    /**
     * Maps a link's preview Photo to its Link, so displayPhotos can send a tap on that tile to the
     * URL instead of the photo viewer, and isSnippet can recognise the URL.
     */
    private HashMap linkPreviews = new HashMap();
    /**
     * Views detached from photoGroup and audioGroup wait in these queues, one per kind, until the
     * next display call polls them; destroy empties them.
     */
    LinkedList videoPool=new LinkedList();
    LinkedList docPool=new LinkedList();
    LinkedList photoPool=new LinkedList();
    LinkedList audioPool=new LinkedList();


    /**
     * left_pane_offset is stored before calculateBigPhotoSize runs because that method reads the
     * field. The mosaic and transcript preferences are read only here, so a later preference
     * change takes effect only in a new helper.
     */
    public AttachmentsHelper(BaseActivity activity, boolean big_photos, int left_pane_offset, boolean has_right_pane, int inner_margin, int outer_margin, int source) {
        this.activity = activity;
        LeakDetector.getInstance().monitorObject(this);

        // audioHelper builds the track menu for AudioClickListener; it is destroyed and nulled in
        // destroy.
        audioHelper = new AudioClickHelper(this.activity, null);
        // Paired with removeCallback in destroy; without that call PlaybackService keeps a
        // reference to this helper and its activity.
        PlaybackService.addCallback(playerCallback);
        this.big_photos = big_photos;
        this.left_pane_offset = left_pane_offset;
        mosaic_enabled = isMosaicEnabled();
        show_transcript = isTranscriptEnabled();
        calculateBigPhotoSize(activity, has_right_pane, inner_margin, outer_margin);
        this.source = source;

        //resume voice
        if (voicePlayer != null) {
            // voicePlayer and voice are static, so a voice message started from an earlier screen
            // may still be loaded; this instance subscribes to it and, when its state is 0, starts
            // the one-second refresh so the row shows progress.
            voicePlayer.callbacks.add(playerCallbackVoice);
            if (voicePlayer.state == 0)
                h.postDelayed(task, 1000);
        }
    }

    /**
     * Starts from the shorter display side so the result is the same in both orientations (a
     * 1080x1920 display starts from 1080), then subtracts the outer margin, an allowance for a
     * right pane (70 dip on tablets, 45 otherwise), the left pane offset and the inner margin,
     * each passed through Helper.getDIP.
     */
    private void calculateBigPhotoSize(BaseActivity activity, boolean has_right_pane, int inner_margin, int outer_margin) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Log.i(LOG_TAG, "width=" + display.getWidth() + " height=" + display.getHeight());
        available_width = Math.min(display.getWidth(), display.getHeight());
        available_width -= Helper.getDIP(outer_margin);
        if (has_right_pane) {
            if (KApplication.isTablet)
                available_width -= Helper.getDIP(70);
            else
                available_width -= Helper.getDIP(45);
        }
        available_width -= Helper.getDIP(left_pane_offset);
        available_width -= Helper.getDIP(inner_margin);
    }

    /**
     * Variant without owner id, ad strings and the conversation list; those arrive as null.
     */
    public void displayAttachments(ArrayList photos, NewsItemTag tag, ViewHolder h, String accounts, String audios, ArrayList attachments, Activity activity, ViewGroup photoGroup, ViewGroup linkGroup, ViewGroup audioGroup, ViewGroup giftGroup, ViewGroup wallMessageGroup) {
        displayAttachments(photos, tag, h, accounts, audios, attachments, activity, photoGroup, linkGroup, audioGroup, giftGroup, wallMessageGroup, null, null, null, null, null);
    }

    /**
     * Stores messages_all for getNextVoice, then splits attachments into per-kind lists and
     * renders each group. Photos passed in separately come first, so they lead the mosaic ahead of
     * photo attachments.
     */
    public void displayAttachments(ArrayList photos, NewsItemTag tag, ViewHolder h, String accounts, String audios, ArrayList attachments, Activity activity, ViewGroup photoGroup, ViewGroup linkGroup, ViewGroup audioGroup, ViewGroup giftGroup, ViewGroup wallMessageGroup, Long owner_id, String comments, String all_photos, String attachments_tag, ArrayList messages_all) {
        this.messages_all = messages_all;
        ArrayList photos_all = new ArrayList();
        if (photos != null)
            photos_all.addAll(photos);
        ArrayList messages = new ArrayList();
        ArrayList other_attachments = new ArrayList();
        ArrayList audios_all = new ArrayList();
        ArrayList videos_thumbs = new ArrayList();
        ArrayList docs = new ArrayList();
        ArrayList gifts = new ArrayList();
        ArrayList stickers = new ArrayList();
        // Branch order matters: the first matching type wins, and an audio or video with a null
        // payload, or a document with an empty thumb, falls through to the text list.
        if (attachments != null)
            for (Attachment att : (ArrayList<Attachment>) attachments) {
                //photo or posted_photo
                if (att.type.equals("photo") || att.type.equals("posted_photo")) {
                    photos_all.add(att.photo);
                } else if (att.type.equals("link") && att.link.photo != null && photos_all.isEmpty()) {
                    photos_all.add(att.link.photo);
                    linkPreviews.put(att.link.photo, att.link);
                    other_attachments.add(att);
                } else if (att.type.equals("message")) {
                    messages.add(att);
                } else if (att.type.equals("audio") && att.audio != null) {
                    audios_all.add(att.audio);
                } else if (att.type.equals("video") && att.video != null) {
                    videos_thumbs.add(att.video);
                } else if (att.type.equals("doc") && !TextUtils.isEmpty(att.document.thumb)) {
                    docs.add(att.document);
                } else if (att.type.equals("gift")) {
                    gifts.add(att.gift);
                } else if (att.type.equals("sticker")) {
                    stickers.add(att.sticker);
                } else
                    other_attachments.add(att);
            }
        // Forwarded messages get the expanded block only when a group exists for them and
        // cantExpand allows it; otherwise the whole list becomes one entry of other_attachments,
        // shown as a single forwarded-messages line.
        if (wallMessageGroup != null) {

            if (cantExpand(messages)) {
                other_attachments.add(messages);
                wallMessageGroup.setVisibility(View.GONE);
            } else {
                displayMessagesExpanded(wallMessageGroup, messages, activity);
                wallMessageGroup.setVisibility(View.VISIBLE);
            }
        }


        // The last three strings are not used for layout; they travel in view tags to the click
        // handlers, which pass them to ad reporting and openers.
        displayPhotos(photoGroup, photos_all, videos_thumbs, docs, activity, comments, all_photos, attachments_tag);

        displayAudios(audioGroup, audios_all, activity, owner_id, comments, all_photos, attachments_tag);

        displayGifts(giftGroup, gifts, activity);

        // Called only when stickers exist, so the visibility displayPhotos chose for photoGroup
        // stands otherwise; displayStickers forces the group visible.
        if (stickers.size() > 0)
            displayStickers(photoGroup, stickers, activity);

        // The link group only grows: missing link_item views are inflated here, and children
        // beyond the current count are hidden in the loop below.
        int views_count = other_attachments.size();
        int additional_views_count = views_count - linkGroup.getChildCount();
        for (int i = 0; i < additional_views_count; i++) {
            View view = LayoutInflater.from(activity).inflate(R.layout.link_item, linkGroup, false);
            linkGroup.addView(view);
        }

        // Every child must be a TextView from link_item. An entry is either an Attachment,
        // dispatched on its type string, or the forwarded-message list added above.
        for (int i = 0; i < linkGroup.getChildCount(); i++) {
            TextView tv = (TextView) linkGroup.getChildAt(i);
            if (i < other_attachments.size()) {
                tv.setVisibility(View.VISIBLE);
                Object att_obj = other_attachments.get(i);
                if (att_obj instanceof Attachment) {
                    Attachment att = (Attachment) att_obj;
                    if (att.type.equals("link"))
                        displayLink(tv, att.link.url, att.link.title, activity, comments, all_photos, attachments_tag);
                    if (att.type.equals("note"))
                        displayNote(tv, att.note.nid, Long.toString(att.note.owner_id), att.note.title, activity);
                    if (att.type.equals("poll"))
                        displayPollAttachment(tv, att.poll, activity);
                    if (att.type.equals("geo"))
                        displayGeo(tv, att.geo, activity);
                    if (att.type.equals("doc"))
                        displayDocument(tv, att.document, activity);
                    if (att.type.equals("wall"))
                        displayWallMessage(tv, att, activity);
                    if (att.type.equals("page"))
                        displayPage(tv, att.page, activity, comments, all_photos, attachments_tag);
                    if (att.type.equals("album"))
                        displayAlbum(tv, att.album, activity);
                    if (att.type.equals("wall_reply"))
                        displayWallComment(tv, att, activity);
                }
                if (att_obj instanceof ArrayList)
                    displayForwardMessages(tv, (ArrayList) att_obj, activity);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        if (!linkMargins) {
            // The cast assumes the link group sits in a LinearLayout; margins are set to zero only
            // on this path and are not restored when linkMargins is true again.
            LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams) linkGroup.getLayoutParams();
            lp.setMargins(0,0,0,0);
            linkGroup.requestLayout();
        }
    }

    /**
     * Returns true when there are more than 10 messages, when any entry has a null message, or
     * when reading them throws (for example an element that is not an Attachment); an empty list
     * returns false.
     */
    private boolean cantExpand(ArrayList messages) {
        try {
            if (messages.size()>10)
                return true; //maximum
            for (Object message : messages)
                if (((Attachment) message).message == null)
                    return true;
        } catch (Throwable ex) {
            return true;
        }
        return false;
    }


    /**
     * Rebuilds photoGroup from scratch on each call: current children are pooled, then tiles are
     * added with absolute positions from calculateMosaic. Photos enter the mosaic before videos
     * and documents, and rows keep input order, so the n-th photo tile matches index n-1 of
     * photos, which photoClick relies on.
     */
    @SuppressLint("SetTextI18n")
    public void displayPhotos(ViewGroup photoGroup, ArrayList photos, ArrayList videos, ArrayList documents, Activity activity, String accounts, String attachments, String attachments_tag) {
        // The group is hidden when all three lists are empty, and the loop below still empties it.
        boolean v=photos.size()>0 || videos.size()>0 || documents.size()>0;
        photoGroup.setVisibility(v ?View.VISIBLE:View.GONE);

        //return the current views to the pools for reuse
        for(int i=0;i<photoGroup.getChildCount();i++){
            // Each child is passed to the loader queue's Clean, then pooled by the kind tag it got
            // when created; a child carrying none of the three tags is dropped.
            View view = photoGroup.getChildAt(i);
            KApplication.getImageLoader().photosQueue.Clean(view);
            if("v".equals(view.getTag(R.id.iv_ph_tag_border))) {
                videoPool.add(view);
            }
            if("d".equals(view.getTag(R.id.iv_ph_tag_border))) {
                docPool.add(view);
            }
            if("p".equals(view.getTag(R.id.iv_ph_tag_border))) {
                photoPool.add((ImageView)view);
            }
        }
        // Pooled views must be detached before addView reuses them, since an Android view can have
        // only one parent.
        photoGroup.removeAllViews();

        ArrayList total = new ArrayList();
        for (Object object : photos) {
            PhotoPlace place = new PhotoPlace((Photo) object);
            total.add(place);
        }
        for (Object object : videos) {
            PhotoPlace place = new PhotoPlace((Video) object);
            total.add(place);
        }
        for (Object object : documents) {
            PhotoPlace place = new PhotoPlace((Document) object);
            total.add(place);
        }

        // Each PhotoPlace comes back with width, height, x and y set; only those values are used
        // below, the row grouping is just walked in order.
        ArrayList rows = calculateMosaic(total, big_photos, available_width, mosaic_enabled, Helper.getScale());
        int raw_number = 0;
        for (Object raw : rows)
            for (PhotoPlace place : (ArrayList<PhotoPlace>) ((PhotoRow) raw).photos) {
                // Type 0 tiles are photos; they come from photoPool or are created and tagged "p"
                // so they can be pooled next time.
                if (place.type == 0) {
                    ImageView imageView = (ImageView) photoPool.poll();
                    if(imageView==null) {
                        imageView = new ImageView(activity);
                        imageView.setTag(R.id.iv_ph_tag_border, "p");
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    // raw_number counts only photo tiles, giving labels 1, 2, 3 and, through
                    // raw_number - 1, the zero-based viewer position.
                    imageView.setContentDescription(
                            KApplication.current.getText(R.string.label_photo)+ " " + ++raw_number);
                    AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
                    lp.width = place.width;
                    lp.height = place.height;
                    lp.x = place.x;
                    lp.y = place.y;
                    photoGroup.addView(imageView, lp);
                    imageView.setVisibility(View.VISIBLE);
                    // These three strings are read back by photoClick for ad reporting.
                    imageView.setTag(R.id.accounts, accounts);
                    imageView.setTag(R.id.action_audio, attachments);
                    imageView.setTag(R.id.action_faves,attachments_tag);
                    // A link preview tile gets the URL as its plain tag and opens the link; other
                    // photos carry the whole photos list and their index for photoClick.
                    if (!linkPreviews.containsKey(place.photo)) {
                        imageView.setTag(R.id.action_all, raw_number - 1);
                        imageView.setTag(R.id.action_comments, photos);
                        imageView.setOnClickListener(photoClickListener);
                    } else {
                        Link link = (Link) linkPreviews.get(place.photo);
                        imageView.setTag(link.url);
                        imageView.setOnClickListener(linkClickListener);
                    }
                    // Loads src_big for big previews and src otherwise, sized to the computed
                    // cell, with the theme placeholder from getResIdForNoPhoto4.
                    String photoUrl = big_photos ? place.photo.src_big : place.photo.src;
                    int id = getResIdForNoPhoto4();
                    KApplication.getImageLoader().DisplayImage(photoUrl, imageView, true, place.width, place.height, id, true, false, false);
                }
                // Type 1 tiles are videos built from video_item_attachment; the inner preview and
                // title are resized to the cell, since the inflated layout's own sizes do not
                // follow the computed tile size.
                if (place.type == 1) {
                    View view = (View) videoPool.poll();
                    if(view==null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.video_item_attachment, photoGroup, false);
                        view.setTag(R.id.iv_ph_tag_border, "v");
                    }
                    AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
                    lp.width = place.width;
                    lp.height = place.height;
                    lp.x = place.x;
                    lp.y = place.y;
                    photoGroup.addView(view, lp);
                    Video video = place.video;
                    ImageView preview = (ImageView) view.findViewById(R.id.image);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) preview.getLayoutParams();
                    flp.width = place.width;
                    flp.height = place.height;
                    preview.requestLayout();
                    FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) title.getLayoutParams();
                    lps.width = place.width;
                    title.requestLayout();
                    // The caption is the duration text, prefixed by the platform name and a middle
                    // dot when a platform is set.
                    String t = Helper.getDurationTextBySeconds(video.duration);
                    if (!TextUtils.isEmpty(video.platform))
                        t = video.platform + " · " + t;
                    ((TextView) view.findViewById(R.id.duration)).setText(t);
                    title.setText(video.title);
                    KApplication.getImageLoader().DisplayImage(video.image_big, preview, true, place.width, place.height, R.drawable.d_solid_background_dark, true, false, false);
                    // Tag keys differ between the tile and its play button: the tile keeps the ad
                    // strings under action_comments, action_audio and action_faves plus vid,
                    // owner_id and access_key under albums, accounts and action_all for
                    // videoClick, while the button keeps the first ad string under accounts for
                    // videoPlayClick.
                    view.setTag(R.id.action_comments, accounts);
                    view.setTag(R.id.action_audio, attachments);
                    view.setTag(R.id.action_faves, attachments_tag);
                    view.setOnClickListener(this::videoClick);
                    view.setTag(video);
                    view.setTag(R.id.albums, video.vid);
                    view.setTag(R.id.accounts, video.owner_id);
                    view.setTag(R.id.action_all,video.access_key);
                    View playBtn = view.findViewById(R.id.play);
                    playBtn.setOnClickListener(videoPlayClick);
                    playBtn.setTag(video);
                    playBtn.setTag(R.id.accounts, accounts);
                    playBtn.setTag(R.id.action_audio, attachments);
                    playBtn.setTag(R.id.action_faves, attachments_tag);
                }
                // Type 2 tiles are documents that have a thumb, built from doc_preview_attachment
                // and tagged "d".
                if (place.type == 2) {
                    View view = (View) docPool.poll();
                    if(view==null) {
                        view = LayoutInflater.from(activity).inflate(R.layout.doc_preview_attachment, photoGroup, false);
                        view.setTag(R.id.iv_ph_tag_border, "d");
                    }
                    AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
                    lp.width = place.width;
                    lp.height = place.height;
                    lp.x = place.x;
                    lp.y = place.y;
                    photoGroup.addView(view, lp);
                    Document doc = place.doc;
                    ImageView preview = (ImageView) view.findViewById(R.id.image);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) preview.getLayoutParams();
                    flp.width = place.width;
                    flp.height = place.height;
                    preview.requestLayout();
                    FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) title.getLayoutParams();
                    lps.width = place.width;
                    title.requestLayout();
                    // The caption is the title followed by the display size in parentheses.
                    String t = Helper.getDocumentDisplaySize(doc.size);
                    title.setText(doc.title + " (" + t + ")");
                    // Graffiti documents show no caption and load their full url instead of a
                    // thumb.
                    if(PhotoViewerActrivity.isGraffiti(doc.title))
                        title.setVisibility(View.GONE);
                    else
                        title.setVisibility(View.VISIBLE);
                    // thumb_o is preferred; thumb is used when thumb_o is empty.
                    String pu=TextUtils.isEmpty(doc.thumb_o)?doc.thumb:doc.thumb_o;
                    if(PhotoViewerActrivity.isGraffiti(doc.title))
                        pu=doc.url;
                    KApplication.getImageLoader().DisplayImage(pu, preview, true, place.width, place.height, getResIdForNoPhoto4(), true, false, false);

                    // A tap opens the viewer and a long press opens PhotoViewerActrivity's dialog;
                    // both read the Document from the plain tag set next.
                    view.setOnClickListener(documentWithPreviewClickListener);
                    view.setOnLongClickListener(documentWithPreviewLongClickListener);
                    view.setTag(doc);
                }
            }
    }


    /**
     * Shows each sticker as a fixed 128-dip square placed at 0,0 of the absolute layout. Child
     * views are added only when there are fewer than stickers; children past the last sticker are
     * hidden and their bitmap cleared.
     */
    public void displayStickers(ViewGroup stickerGroup, ArrayList stickers, Activity activity) {
        int stickersCount = stickers.size();
        stickerGroup.setVisibility(View.VISIBLE);
        int additional_views_count = stickersCount - stickerGroup.getChildCount();
        for (int i = 0; i < additional_views_count; i++) {
            ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.FIT_START);
            view.setContentDescription(KApplication.current.getText(R.string.sticker));
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(1, 1, 1, 1);
            stickerGroup.addView(view, lp);
        }
        int n = 0;
        int pix = Helper.getDIP(128d);
        for (Object s : stickers) {
            Sticker sticker = (Sticker) s;
            ImageView imageView = (ImageView) stickerGroup.getChildAt(n);
            AbsoluteLayout.LayoutParams rp = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
            rp.width = pix;
            rp.height = pix;
            rp.x = 0;
            rp.y = 0;
            imageView.requestLayout();
            imageView.setVisibility(View.VISIBLE);
            // A new listener per sticker captures that sticker and opens its 512 variant in the
            // photo viewer.
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(activity, PhotoViewerActrivity.class);
                    intent.putExtra("com.elvaza.kate.url", sticker.photo_512);
                    activity.startActivity(intent);
                }
            });
            // The size variant follows pix: above 64 picks photo_128, above 128 picks photo_256,
            // otherwise photo_64.
            String imageUrl = sticker.photo_64;
            if (pix > 64) imageUrl = sticker.photo_128;
            if (pix > 128) imageUrl = sticker.photo_256;
            // On a theme that is not light, "b" is appended to the chosen URL.
            if(!ThemeColorsHelper.isLightTheme())
                imageUrl+="b";
            int id = getResIdForNoPhoto4();
            KApplication.getImageLoader().DisplayImage(imageUrl, imageView, true, pix, pix, id, true, false, false);
            n++;
        }
        for (int i = n; i < stickerGroup.getChildCount(); i++) {
            ImageView view = (ImageView) stickerGroup.getChildAt(i);
            view.setVisibility(View.GONE);
            view.setImageBitmap(null);
        }
    }

    /**
     * Fetches a URL through ProxyManager with 5-second connect and read timeouts and returns the
     * body as a string, or null when the response code is -1 or anything throws; an opened
     * connection is disconnected in both cases.
     */
    public static String getServerResponse(String urlString) {
        String jsonString;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = ProxyManager.getConnection(url);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Gzip is requested, but the body is unzipped below only when the reply's
            // Content-Encoding says gzip, so plain replies are read as they are.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            UserAgent.set(connection);
            int repCode = connection.getResponseCode();
            if (repCode == -1) return null;
            InputStream stream = connection.getInputStream();

            BufferedInputStream bis=new BufferedInputStream(stream);
            InputStream is;
            if ("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(bis);
            } else {
                is=bis;
            }
            jsonString = Utils.convertStreamToString(is);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return jsonString;
    }


    /**
     * Works in two passes: first each PhotoPlace gets a row and a preview size, then each row is
     * brought to one height, scaled to fill available_width without exceeding maxPhotoScale, and
     * given x and y. The PhotoPlace objects are changed in place and the list of PhotoRow is
     * returned; with empty input it holds a single empty row.
     */
    public static ArrayList calculateMosaic(ArrayList photos_from_all, boolean big_photos, int available_width, boolean mosaic_enabled, float kate_scale) {

        float maxPhotoScale = getMaxPhotoScale(kate_scale);

        //make rows
        ArrayList rows = new ArrayList();
        PhotoRow current_row = new PhotoRow();
        rows.add(current_row);
        for (int i = 0; i < photos_from_all.size(); i++) {
            PhotoPlace af = (PhotoPlace) photos_from_all.get(i);
            current_row = (PhotoRow) rows.get(rows.size() - 1);
            // The first row holds at most 2 tiles, later rows at most 3.
            int max_in_row = rows.size() == 1 ? 2 : 3;

            // With exactly three items, while still on the first row, any item that is not a
            // vertical photo lowers the limit to 1; e.g. a vertical photo followed by a landscape
            // one can push the landscape one to row two.
            if (photos_from_all.size() == 3 && rows.size() == 1) {
                if (af.type != 0 || !isVertical(af.photo))
                    max_in_row = 1;
            }
            // A video arriving at a row that already holds two tiles also caps the limit at 2, so
            // it can start a new row.
            if (current_row.photos.size() == 2 && af.type == 1)
                max_in_row = 2;
            int width = 0;
            int height = 0;
            // Photos get their size from getRatio and getPreviewSize; graffiti documents use
            // 130x130, other documents 400x300, and videos 320x240.
            if (af.type == 0) {
                Photo photo = af.photo;
                width = photo.width;
                height = photo.height;
                af.ratio = getRatio(width, height);
                int[] size = getPreviewSize(big_photos, af.ratio, width, height);
                width = size[0];
                height = size[1];
            }else if (af.type == 2) {
                if(PhotoViewerActrivity.isGraffiti(af.doc.title)) {
                    width = 130;
                    height = 130;
                }else{
                    width = 400;
                    height = 300;
                }
            }else {
                width = 320;
                height = 240;
            }

            af.width = width;
            af.height = height;
            int current_row_width = current_row.getWidth();

            // A new row starts only when the current one is full, already at least available_width
            // wide at maxPhotoScale, and this is not the last item. The last item always joins the
            // current row, and rows of narrow tiles keep growing: one 320-wide video at scale 2.3
            // is 736 px, under a width of 1000, so the next item joins it whatever the limit.
            boolean need_new_raw = current_row.photos.size() >= max_in_row && (current_row_width * maxPhotoScale) >= available_width && i != photos_from_all.size() - 1;

            // With mosaic off even the first item starts a new row, leaving the initial row empty;
            // the second pass then skips it without moving y.
            if (!mosaic_enabled)
                need_new_raw = true;
            if (need_new_raw) {
                current_row = new PhotoRow();
                rows.add(current_row);
            }
            current_row.photos.add(af);
        }

        //convert to widths
        int width = 0;
        int height = 0;
        int x = 0;
        int y = 0;

        for (int k = 0; k < rows.size(); k++) {
            PhotoRow pr = (PhotoRow) rows.get(k);

            //heights
            int min_height = 700;

            for (PhotoPlace ph : (ArrayList<PhotoPlace>) pr.photos)
                if (ph.height < min_height)
                    min_height = ph.height;

            for (PhotoPlace ph : (ArrayList<PhotoPlace>) pr.photos) {
                float k1 = ((float) ph.height) / min_height;
                ph.height = min_height;
                ph.width = Math.round((ph.width / k1));
            }

            int width_sum = 0;

            for (PhotoPlace ph : (ArrayList<PhotoPlace>) pr.photos)
                width_sum += ph.width;

            // The scale fills available_width minus one margin per gap and is capped at
            // maxPhotoScale, so a short row is not enlarged further. E.g. tiles 604 and 340 wide,
            // 453 high, width 1000 and a 2 px margin: 998/944≈1.057 gives 639x479 and 360x479
            // (ceil), at x 0 and 641.
            float scale = (float) (available_width - (hor_margin * (pr.photos.size() - 1))) / width_sum;

            if (scale >= maxPhotoScale)
                scale = maxPhotoScale;
            for (int i = 0; i < pr.photos.size(); i++) {
                PhotoPlace ph = (PhotoPlace) pr.photos.get(i);
                ph.width = (int) Math.ceil(ph.width * scale);
                ph.height = (int) Math.ceil(ph.height * scale);
            }

            x = 0;
            width = 0;
            // Each x is the previous tile's x plus its width plus hor_margin; y is the previous
            // row's first-tile y plus its height, with vert_margin added for every row after the
            // first.
            for (int i = 0; i < pr.photos.size(); i++) {
                PhotoPlace afc = (PhotoPlace) pr.photos.get(i);
                afc.x = x + width;
                if (i != 0)
                    afc.x += hor_margin;
                x = afc.x;
                width = afc.width;
                afc.y = y + height;
                if (k != 0)
                    afc.y += vert_margin;
            }

            // Only non-empty rows advance y, so an empty row adds no space.
            if (pr.photos.size() > 0) {
                y = ((PhotoPlace) pr.photos.get(0)).y;
                height = ((PhotoPlace) pr.photos.get(0)).height;
            }

        }
        return rows;
    }

    /**
     * Strictly taller than wide; a square photo is not vertical.
     */
    private static boolean isVertical(Photo photo) {
        return photo.height > photo.width;
    }

    /**
     * Grows the gift group to at least the gift count, gives every used view the same square size
     * from getImageViewSizeGift, and hides the extra children with their bitmap cleared.
     */
    public void displayGifts(ViewGroup giftGroup, ArrayList gifts, Activity activity) {
        int giftsCount = gifts.size();
        int additional_views_count = giftsCount - giftGroup.getChildCount();
        for (int i = 0; i < additional_views_count; i++) {
            ImageView view = new ImageView(activity);
            view.setScaleType(ImageView.ScaleType.FIT_START);
            // Each new view gets 3-dip top and bottom margins; its 1x1 size is replaced below.
            view.setContentDescription("Подарок");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
            int margin = Helper.getDIP(3);
            lp.setMargins(0, margin, 0, margin);
            giftGroup.addView(view, lp);
        }
        int[] size=getImageViewSizeGift(available_width, Helper.getScale());
        int width = size[0];
        int height=size[1];
        for (int n = 0; n < giftGroup.getChildCount(); n++) {
            ImageView imageView = (ImageView) giftGroup.getChildAt(n);
            if (n < gifts.size()) {
                Gift gift = (Gift) gifts.get(n);
                LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                rp.width = width;
                rp.height = height;
                imageView.requestLayout();
                imageView.setVisibility(View.VISIBLE);
                imageView.setOnClickListener(giftClickListener);
                imageView.setTag(gift);
                int id = getResIdForNoPhoto4();
                KApplication.getImageLoader().DisplayImage(gift.thumb_256, imageView, true, width, height, id, true, false, false);
            } else {
                imageView.setVisibility(View.GONE);
                imageView.setImageBitmap(null);
            }

        }
    }

    /**
     * Fits the photo into the target length along its longer side using ratio, width over height,
     * but keeps the real size when both real sides are smaller; zero sizes skip that check. E.g.
     * big 1280x960 gives 604x453, a 960x1280 photo 453x604, and 300x200 first gives 604x402 (ratio
     * 1.5) and then, being smaller on both sides, stays 300x200.
     */
    static int[] getPreviewSize(boolean big_photos, float ratio, int photo_width, int photo_height) {

        int targetImageViewWidth = big_photos ? big_photo_width_px : small_photo_width_px;
        int targetImageViewHeight = (int) (targetImageViewWidth / ratio);

        if (photo_height > photo_width) {
            targetImageViewHeight = big_photos ? big_photo_width_px : small_photo_width_px;
            targetImageViewWidth = (int) (targetImageViewHeight * ratio);
        }

        if (photo_width != 0 && photo_height != 0 && photo_width < targetImageViewWidth && photo_height < targetImageViewHeight) {
            targetImageViewWidth = photo_width;
            targetImageViewHeight = photo_height;
        }

        return new int[]{targetImageViewWidth, targetImageViewHeight};

    }

    /**
     * Makes a square that fills available_width, scaling the 256-px image by at most
     * maxPhotoScale; e.g. width 700 at scale 2 gives 700/256≈2.73, capped to 2.3, so 588x588.
     */
    static public int[] getImageViewSizeGift(int available_width, float kate_scale) {
        int targetImageViewWidth = available_width;
        double maxPhotoScale = getMaxPhotoScale(kate_scale);
        double kl = targetImageViewWidth / 256.;
        if (kl >= maxPhotoScale)
            kl = maxPhotoScale;
        int width = (int) (256 * kl);
        int height = width;
        return new int[]{
                width,height};

    }
    /**
     * The label is "poll" when the URL contains "/poll", "stories" when it contains "/story",
     * otherwise "link", followed by the title or, when that is null or empty, the URL. The URL is
     * the plain tag and the last three strings are stored under the keys linkClickListener reads.
     */
    public void displayLink(TextView link, final String url, String title, Activity activity,  String attachments_tag, String audios, String comments) {
        String ss = activity.getText(url.contains("/poll") ? R.string.poll : R.string.link).toString();
        if(url.contains("/story"))
            ss = activity.getString(R.string.stories);
        if (title != null && !title.equals("")) {
            link.setText(ss + ": " + title);
        } else
            link.setText(ss + ": " + url);
        link.setTag(url);
        link.setTag(R.id.accounts, attachments_tag);
        link.setTag(R.id.action_audio, audios);
        link.setTag(R.id.action_faves, comments);
        link.setOnClickListener(linkClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the page URL from group_id and id and opens it through linkClickListener like any
     * other link.
     */
    public void displayPage(TextView link, Page page, Activity activity,  String attachments_tag, String audios, String comments) {
        String ss = activity.getString(R.string.page);
        link.setText(ss + ": " + page.title);
        String url = "https://social.example/page-" +page.group_id+"_"+page.id;
        link.setTag(url);
        link.setTag(R.id.accounts, attachments_tag);
        link.setTag(R.id.action_audio, audios);
        link.setTag(R.id.action_faves, comments);
        link.setOnClickListener(linkClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * The Album itself is the tag, read back by albumClickListener.
     */
    public void displayAlbum(TextView link, Album album, Activity activity) {
        String ss = activity.getText(R.string.label_menu_photoalbum).toString();
        link.setText(ss + ": " + album.title);
        link.setTag(album);
        link.setOnClickListener(albumClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only a fixed label; the Geo in the tag gives the coordinates when tapped.
     */
    public void displayGeo(TextView link, Geo geo, Activity activity) {
        link.setText(activity.getText(R.string.place).toString());
        link.setTag(geo);
        link.setOnClickListener(geoClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * The caption is the title with the display size in parentheses; a tap downloads and opens the
     * file.
     */
    public void displayDocument(TextView link, Document doc, Activity activity) {
        String t = Helper.getDocumentDisplaySize(doc.size);
        link.setText(activity.getString(R.string.document) + ": " + doc.title+" ("+t+")");
        link.setTag(doc);
        link.setOnClickListener(documentClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * Newlines become spaces; the attachment summary is appended only when the text is under 70
     * characters, and then anything over 70 is cut to 70 plus "..." (a 60-character text with a
     * long summary is cut too). A null wall message gives just the label.
     */
    public void displayWallMessage(TextView link, Attachment attm, Activity activity) {
        String body = "";
        if (attm.wallMessage != null) {
            body = Helper.removeBrokenChar(attm.wallMessage.text).replace('\n', ' ');
            if (body.length() < 70) {
                if (attm.wallMessage.attachments != null && attm.wallMessage.attachments.size() > 0)
                    body += " (" + DialogsAdapter.getAttachmnetsText(activity, attm.wallMessage.attachments) + ")";
            }
        }
        String title = body.length() > 70 ? body.substring(0, 70) + "..." : body;
        link.setText(activity.getString(R.string.wall_post) + ": " + title);
        link.setTag(attm);
        link.setOnClickListener(wallMessageClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * Same 70-character cut as wall posts, applied to the comment text; comment.message must not
     * be null.
     */
    public void displayWallComment(TextView link, Attachment attm, Activity activity) {
        String body = attm.comment.message.replace('\n', ' ');
        String title = body.length() > 70 ? body.substring(0, 70) + "..." : body;
        link.setText(activity.getString(R.string.text_comment) + ": " + title);
        link.setTag(attm);
        link.setOnClickListener(wallCommentClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * The tag is the list of Attachment entries, turned into messages when tapped.
     */
    public void displayForwardMessages(TextView link, ArrayList messages, Activity activity) {
        link.setText(activity.getString(R.string.forwarded_messages));
        link.setTag(messages);
        link.setOnClickListener(forwardedMessageClickListener);
        link.setVisibility(View.VISIBLE);
    }

    /**
     * The tag is "nid,owner_id" as one string, which noteClick splits back into its two parts.
     */
    @SuppressLint("SetTextI18n")
    public void displayNote(TextView link, Long nid, String owner_id, String title, Activity activity) {
        link.setVisibility(View.VISIBLE);
        link.setText(activity.getText(R.string.note) + ": " + title);
        link.setTag(nid + "," + owner_id);
        link.setOnClickListener(notesClickListener);
    }

    /**
     * The poll id, owner and board flag are stored under albums, accounts and action_all, which
     * pollClickListener reads back as Long, Long and Boolean.
     */
    @SuppressLint("SetTextI18n")
    public void displayPollAttachment(TextView link, VkPoll poll, Activity activity) {
        link.setVisibility(View.VISIBLE);
        link.setText(activity.getText(R.string.poll) + ": " + poll.question);
        link.setOnClickListener(pollClickListener);
        link.setTag(R.id.albums, poll.id);
        link.setTag(R.id.accounts, poll.owner_id);
        link.setTag(R.id.action_all, poll.is_board);
    }


    /**
     * Reads the tags set on a video tile's play button and plays the video through VideoMenu.
     */
    private View.OnClickListener videoPlayClick = new View.OnClickListener() {
        public void onClick(View v) {
            Video video = (Video) v.getTag();
            String accounts = (String) v.getTag(R.id.accounts);
            String attachments = (String) v.getTag(R.id.action_audio);
            String attachments_tag = (String) v.getTag(R.id.action_faves);
            VideoMenu vm = new VideoMenu(activity, null, null);
            vm.playVideo(video, accounts, attachments, attachments_tag);
        }
    };

    View.OnClickListener pollClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Long poll=(Long) view.getTag(R.id.albums);
            Long owner_id=(Long) view.getTag(R.id.accounts);
            Boolean is_board = (Boolean) view.getTag(R.id.action_all);
            Intent intent = new Intent();
            intent.setClass(activity, VoteActivity.class);
            intent.putExtra("com.elvaza.kate.poll", poll);
            intent.putExtra("com.elvaza.kate.owner_id", owner_id);
            intent.putExtra("com.elvaza.kate.is_board", is_board);
            activity.startActivity(intent);
        }
    };

    /**
     * The URL is the plain tag; the three strings go to MainActivity.openUrl.
     */
    View.OnClickListener linkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String url = (String) v.getTag();

            String s1=(String) v.getTag(R.id.accounts);
            String s2=(String) v.getTag(R.id.action_audio);
            String s3=(String) v.getTag(R.id.action_faves);
            MainActivity.openUrl(activity, url, true, s1,s2,s3);
        }
    };

    View.OnClickListener geoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Geo g = (Geo) v.getTag();
            Helper.openMap(g.lat, g.lon, activity);
        }
    };

    /**
     * Opens the album's photos; the access key passed is always the empty string.
     */
    View.OnClickListener albumClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Album a = (Album) v.getTag();
            Intent intent = new Intent();
            intent.setClass(activity, ShowPhotosActivity.class);
            String access_key = "";
            intent.putExtra("com.elvaza.kate.album", a.aid);
            intent.putExtra("com.elvaza.kate.album_uid", Long.toString(a.owner_id));
            intent.putExtra("com.elvaza.kate.access_key", access_key);
            activity.startActivity(intent);
        }
    };

    View.OnClickListener documentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Document doc = (Document) v.getTag();
            DownloadAndOpenHelper.openDocument(activity, doc);
        }
    };

    /**
     * Used for tiles with a preview; text-line documents use documentClickListener instead.
     */
    View.OnClickListener documentWithPreviewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Document doc = (Document) v.getTag();
            Intent intent = new Intent();
            intent.putExtra("com.elvaza.kate.doc", doc);
            intent.setClass(activity, PhotoViewerActrivity.class);
            activity.startActivity(intent);
        }
    };

    /**
     * The boolean passed to getDialog is true when there is no document or it is not graffiti;
     * returning true consumes the long press.
     */
    private View.OnLongClickListener documentWithPreviewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Document doc = (Document) view.getTag();
            Dialog d = PhotoViewerActrivity.getDialog(activity, doc == null || !PhotoViewerActrivity.isGraffiti(doc.title), doc.url);
            d.show();
            return true;
        }
    };

    View.OnClickListener giftClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Gift gift = (Gift) v.getTag();
            Intent intent = new Intent();
            intent.setClass(activity, PhotoViewerActrivity.class);
            intent.putExtra("com.elvaza.kate.url", gift.thumb_256);
            activity.startActivity(intent);
        }
    };

    View.OnClickListener wallMessageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Attachment att = (Attachment) v.getTag();
            Intent intent = new Intent();
            intent.setClass(activity, WallMessageActivity.class);
            intent.putExtra("post", att.wallMessage);
            activity.startActivity(intent);
        }
    };

    /**
     * Opens the post's comments at its last page, starting from this comment's cid, with comment
     * type 1.
     */
    View.OnClickListener wallCommentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Attachment att = (Attachment) v.getTag();
            Intent intent = new Intent();
            intent.setClass(activity, CommentsActivity.class);
            intent.putExtra("com.elvaza.kate.current_photo_pid", att.comment.post.id);
            intent.putExtra("com.elvaza.kate.current_owner_id", att.comment.post.to_id);
            intent.putExtra("com.elvaza.kate.comment_type", 1);
            intent.putExtra("last_page", true);
            intent.putExtra("start_comment_id", att.comment.cid);
            activity.startActivity(intent);
        }
    };

    /**
     * The tag holds Attachment entries; their messages are collected and shown in the messages
     * screen.
     */
    View.OnClickListener forwardedMessageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ArrayList<Message> messages = new ArrayList<Message>();
            for (Object att : (ArrayList) v.getTag())
                messages.add(((Attachment) att).message);
            PhotoViewerActrivity.ShowMessagesActivity(messages, activity);
        }
    };

    View.OnClickListener notesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            noteClick(v, activity);
        }
    };

    View.OnClickListener photoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AttachmentsHelper.photoClick(v, activity);
        }
    };

    /**
     * Static so other screens can use it with a view tagged the same way. Each entry of the tagged
     * list is replaced in place by its database copy when one exists, keeping the original
     * access_key, then the viewer opens at the tagged position; the ad event is reported only when
     * the attachments string is non-empty.
     */
    public static void photoClick(View v, Activity a) {
        ArrayList<Photo> photos = (ArrayList<Photo>) v.getTag(R.id.action_comments);
        // The session id is parsed as a long and passed to every database lookup.
        long uid = Long.parseLong(KApplication.session.getMid());
        for (int i = 0; i < photos.size(); i++) {
            long pid = photos.get(i).pid;
            long owner_id = Long.parseLong(photos.get(i).owner_id);
            Photo photo = KApplication.db.fetchPhoto(pid, owner_id, uid);
            if (photo != null) {
                photo.access_key = photos.get(i).access_key;
                photos.set(i, photo);
            }
        }
        int position = (Integer) v.getTag(R.id.action_all);
        Intent intent = new Intent();
        intent.setClass(a, PhotoViewerActrivity.class);
        intent.putExtra("com.elvaza.kate.position", position);
        intent.putExtra("com.elvaza.kate.photos", photos);
        a.startActivity(intent);

        String accounts = (String) v.getTag(R.id.accounts);
        String attachments = (String) v.getTag(R.id.action_audio);
        String attachments_tag = (String) v.getTag(R.id.action_faves);
        if (!TextUtils.isEmpty(attachments))
            AdEvents.reportPhotoOpen(accounts, attachments, attachments_tag);
    }

    /**
     * Reads the tile tags written by displayPhotos and opens the video menu for that video.
     */
    void videoClick(View v) {
        Long vid = (Long) v.getTag(R.id.albums);
        Long oid = (Long) v.getTag(R.id.accounts);
        String key = (String) v.getTag(R.id.action_all);
        Video video = (Video) v.getTag();
        String accounts = (String) v.getTag(R.id.action_comments);
        String attachments = (String) v.getTag(R.id.action_audio);
        String attachments_tag = (String) v.getTag(R.id.action_faves);
        VideoMenu vm = new VideoMenu(activity, null, null);
        vm.display(null, vid, oid, key, false, Boolean.FALSE, false, Boolean.FALSE, video, accounts, attachments, attachments_tag);
    }

    /**
     * A null tag returns, and a tag that does not split into exactly two comma-separated parts is
     * ignored.
     */
    public static void noteClick(View v, Activity a) {
        String s = (String) v.getTag();
        if (s == null)
            return;
        String tt[] = s.split(",");
        if (tt.length == 2) {
            String nid = tt[0];
            String uid = tt[1];
            ShowNoteActivity(uid, nid, a);
        }
    }

    public static void ShowNoteActivity(String uid, String nid, Activity activity) {
        Intent intent_position = new Intent();
        intent_position.setClass(activity, NoteActivity.class);
        intent_position.putExtra("com.elvaza.kate.uid", uid);
        intent_position.putExtra("com.elvaza.kate.nid", nid);
        activity.startActivity(intent_position);
    }

    /**
     * Linear scan of the link previews; true when any previewed Link has exactly this URL.
     */
    final boolean isSnippet(String url) {
        for (Object oo : linkPreviews.entrySet())
            if (url.equals(((Map.Entry<Photo, Link>) oo).getValue().url))
                return true;
        return false;
    }


    /**
     * activity is cleared so that callbacks arriving later return early in
     * displayAudioPlayersStates. Only this instance's callback is removed from the static
     * voicePlayer, which keeps playing. After destroy the helper must not display anything, since
     * activity and audioHelper are null.
     */
    public void destroy() {
        PlaybackService.removeCallback(playerCallback);
        activity = null;
        audioHelper.destroy();
        audioHelper = null;
        if(voicePlayer!=null)
            voicePlayer.callbacks.remove(playerCallbackVoice);
        h.removeCallbacks(task);
        videoPool.clear();
        docPool.clear();
        photoPool.clear();
        audioPool.clear();
        seekBarChangeListener=null;
    }

    /**
     * Every current row goes back to audioPool with its tag cleared, so displayAudioStatus skips
     * pooled rows still listed in audioViews; the group is then refilled from the pool or by
     * inflating. Each row is bound by the sign of aid: positive is a track with a menu and play
     * button, negative a voice message with a seek bar, and zero gets neither menu, artist nor
     * seek bar but the voice button.
     */
    @SuppressLint("SetTextI18n")
    public void displayAudios(ViewGroup audioGroup, ArrayList audios_all, Activity activity, Long owner_id, String accounts, String attachments, String attachments_tag) {
        int audios_count;
        for(int i=0;i<audioGroup.getChildCount();i++){
            View audioView = audioGroup.getChildAt(i);
            audioPool.add(audioView);
            audioView.setTag(null);
        }
        audioGroup.removeAllViews();


        audios_count = audios_all.size();
        // The group was just emptied, so delta equals the number of audios.
        int delta = audios_count - audioGroup.getChildCount();
        for (int i = 0; i < delta; i++) {
            View audioView = (View)audioPool.poll();
            if(audioView==null) {
                audioView = LayoutInflater.from(activity).inflate(R.layout.audio_attachment_item, audioGroup, false);
                // Only freshly inflated rows enter audioViews, so each row appears there once
                // however often it is reused.
                audioViews.add((ViewGroup)audioView);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = Helper.getDIP(3);
            lp.setMargins(margin, margin, margin, margin);
            audioGroup.addView(audioView, lp);
        }
        // The episode loaded in PlaybackService, or 0 and 0 when there is none; used to pick each
        // row's icon.
        long aid = 0;
        long owner = 0;
        if (PlaybackService.episode != null) {
            aid = PlaybackService.episode.aid;
            owner = PlaybackService.episode.owner_id;
        }
        for (int i = 0; i < audioGroup.getChildCount(); i++) {
            ViewGroup audioView = (ViewGroup)audioGroup.getChildAt(i);
            if (i < audios_all.size()) {
                Audio audio = (Audio) audios_all.get(i);
                audioView.setVisibility(View.VISIBLE);
                // Rows with an empty url are drawn at 20% opacity.
                audioView.setAlpha(TextUtils.isEmpty(audio.url)?0.2f:1.0f);

                audioView.setTag(audio);
                if (audio.aid > 0)
                    audioView.setOnClickListener(new AudioClickListener(audios_all, accounts, attachments, attachments_tag));
                else
                    audioView.setOnClickListener(null);
                // The shared Audio object is changed: a voice message's title and artist are
                // replaced with the record label.
                if (audio.aid < 0) {
                    //voice
                    audio.title = activity.getString(R.string.record_audio);
                    audio.artist = activity.getString(R.string.record_audio);
                }

                TextView artist = (TextView) audioView.findViewById(R.id.artist);
                String sartist = audio.artist;
                // A podcast gets the podcast label before its artist.
                if (audio.isPodcast()) sartist = activity.getString(R.string.podcast) + ": " + sartist;
                artist.setText(sartist);
                if (audio.aid > 0)
                    artist.setVisibility(View.VISIBLE);
                else
                    artist.setVisibility(View.GONE);

                TextView title = (TextView) audioView.findViewById(R.id.title);

                String time = Helper.getDurationTextBySeconds(audio.duration);
                // The title is followed by the duration in parentheses.
                title.setText(audio.title + " (" + time + ")");

                TextView text = (TextView) audioView.findViewById(R.id.text);
                // The transcript line shows only when it is non-empty and the transcript
                // preference is on.
                if (audio.transcript == null || audio.transcript.length() == 0 || !show_transcript)
                    text.setVisibility(View.GONE);
                else {
                    text.setText(audio.transcript);
                    text.setVisibility(View.VISIBLE);
                }

                ImageView button = (ImageView) audioView.findViewById(R.id.button);
                if (audio.aid > 0)
                    button.setOnClickListener(new AudioPlayClickListener(audios_all, audio, owner_id, accounts, attachments, attachments_tag));
                else {
                    button.setOnClickListener(new VoicePlayClickListener(audio));
                }
                SeekBar seekBar = (SeekBar) audioView.findViewById(R.id.SeekBar01);
                if (audio.aid < 0) {
                    seekBar.setVisibility(View.VISIBLE);
                    // The seek bar carries the Audio and the shared listener, which seeks the
                    // voice player when released.
                    seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                    seekBar.setTag(audio);
                    SeekBarHelper.setSeekBarColor(seekBar,BaseActivity.Theme);
                } else
                    seekBar.setVisibility(View.GONE);
                displayAudioStatus(audioView, aid, owner);
            } else {
                audioView.setVisibility(View.GONE);
                audioView.setTag(null);
            }
        }

    }

    /**
     * Seeks only when the thumb is released and only once a voice has been chosen; the progress
     * scale is the one displayAudioStatus sets, with voice.duration as the maximum.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (voice != null)
                getVoicePlayer().seek(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

    };
    /**
     * The speed is saved first so a voice player created later starts with it, then applied to an
     * existing player.
     */
    public void setVoiceSpeed(float value) {
        saveVoiceSpeed(value);
        if(voicePlayer!=null)
            voicePlayer.setVoiceSpeed(value);
    }

    /**
     * Pauses music by sending the "pause" action to PlaybackService rather than touching its
     * player.
     */
    final void pauseAudio() {
        Intent intent = new Intent(activity, PlaybackService.class);
        intent.setAction("pause");
        activity.startService(intent);
        Log.i(LOG_TAG, "pauseAudio");
    }

    /**
     * voice is set before play so displayAudioStatus and getNextVoice already match the new
     * message; a null argument does nothing.
     */
    final void playVoice(Audio voice1) {
        if (voice1 == null)
            return;
        voice = voice1;
        getVoicePlayer().play(voice.url);
    }

    /**
     * Finds the message holding the current voice by aid, then looks only at the next message and
     * returns its first audio with a negative aid, or null. E.g. messages A (with the voice), B
     * (text only), C (voice): B has none, so nothing plays after A.
     */
    final Audio getNextVoice() {
        if (messages_all == null)
            return null;
        boolean found = false;
        for (Object d : messages_all) {
            Message m = (Message) d;
            if (!found) {
                for (Attachment att : m.attachments) {
                    Audio audio_att = att.audio;
                    if (audio_att != null && audio_att.aid == voice.aid)
                        found = true;
                }
                continue;
            }
            //the message right after the current voice
            for (Attachment att : m.attachments) {
                if (att.type.equals("audio")) {
                    Audio audio_att = att.audio;
                    if (audio_att.aid < 0)
                        return audio_att;
                }
            }
            break;
        }
        return null;
    }

    /**
     * The voice message last given to the voice player; static, so it is shared by every instance.
     */
    static Audio voice;
    /**
     * Repaints all audio rows every second and keeps reposting itself only while voicePlayer's
     * state is 0.
     */
    Runnable task = new Runnable() {
        public void run() {
            displayAudioPlayersStates();
            if (voicePlayer != null && voicePlayer.state == 0)
                h.postDelayed(this, 1000);
        }
    };

    /**
     * Created lazily by getVoicePlayer and kept across instances and screens.
     */
    static Player voicePlayer;
    /**
     * Registered with PlaybackService for music; every event except buffering and position changes
     * repaints the rows.
     */
    Player.PlayerCallback playerCallback = new Player.PlayerCallback() {

        public void onPrepared() {
            displayAudioPlayersStates();
        }

        public void onCompletion() {
            displayAudioPlayersStates();
        }

        public void onTotalDurationChanged(long total_ms) {
            displayAudioPlayersStates();
        }

        public void onStateChanged() {
            displayAudioPlayersStates();
        }

        public void onStartBuffering() {
        }

        public void onError() {
            displayAudioPlayersStates();
        }

        public void onNextEpisode() {
            displayAudioPlayersStates();
        }

        public void onPositionChanged(int position,int total) {
        }
    };

    /**
     * Callbacks of the voice player; unlike the music callback, position changes also repaint so
     * the seek bar moves.
     */
    Player.PlayerCallback playerCallbackVoice = new Player.PlayerCallback() {

        public void onPrepared() {
            displayAudioPlayersStates();
        }

        public void onCompletion() {
            //continue with the next voice message, if any
            final Audio voice1 = getNextVoice();
            if (activity == null || activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (voice1 != null)
                        playVoice(voice1);
                    displayAudioPlayersStates();
                }
            });
        }

        public void onTotalDurationChanged(long total_ms) {
            displayAudioPlayersStates();
        }

        public void onStateChanged() {
            displayAudioPlayersStates();
        }

        public void onStartBuffering() {
        }

        public void onError() {
            displayAudioPlayersStates();
        }

        public void onNextEpisode() {
            displayAudioPlayersStates();
        }

        public void onPositionChanged(int position,int total) {
            displayAudioPlayersStates();
        }
    };
    ArrayList messages_all;
    AudioClickHelper audioHelper;
    /**
     * Repaints every audio row this helper has inflated with the current music episode; returns at
     * once after destroy or while the activity finishes.
     */
    final void displayAudioPlayersStates() {
        if(activity==null || activity.isFinishing()) return;
        long playing_aid = 0;
        long playing_owner = 0;
        if (PlaybackService.episode != null) {
            playing_aid = PlaybackService.episode.aid;
            playing_owner = PlaybackService.episode.owner_id;
        }
        for (Object o : audioViews)
            displayAudioStatus((ViewGroup)o, playing_aid, playing_owner);
    }


    /**
     * Shows the pause icon when the row matches the music episode and PlaybackService's player
     * state is 0 or 3, or matches the current voice and voicePlayer's state is 0 or 3; otherwise
     * the play icon. The seek bar shows the voice position when the voice matches and the state is
     * 0, 1 or 3, and is reset to 0 otherwise.
     */
    void displayAudioStatus(ViewGroup audio_wrapper, long playing_aid, long playing_owner) {
        Audio audio = (Audio) audio_wrapper.getTag();
        if (audio == null)
            return;
        ImageView button = (ImageView) audio_wrapper.findViewById(R.id.button);
        long playing_aid_voice = 0;
        long playing_owner_voice = 0;
        if (voice != null) {
            playing_aid_voice = voice.aid;
            playing_owner_voice = voice.owner_id;

        }
        if ((audio.aid == playing_aid && audio.owner_id == playing_owner) && (PlaybackService.player != null && (PlaybackService.player.state == 0 || PlaybackService.player.state == 3))) {
            button.setImageResource(AudioListAdapter.getAudioIconByTheme(false));
            button.setContentDescription(activity.getText(R.string.pause));
        } else if ((audio.aid == playing_aid_voice && audio.owner_id == playing_owner_voice) && voicePlayer != null && (voicePlayer.state == 0 || voicePlayer.state == 3)) {
            button.setImageResource(AudioListAdapter.getAudioIconByTheme(false));
            button.setContentDescription(activity.getText(R.string.pause));
        } else {
            button.setImageResource(AudioListAdapter.getAudioIconByTheme(true));
            button.setContentDescription(activity.getText(R.string.play_video));
        }
        ProgressBar pb = (ProgressBar) audio_wrapper.findViewById(R.id.SeekBar01);
        if (audio.aid == playing_aid_voice && audio.owner_id == playing_owner_voice && voicePlayer != null && (voicePlayer.state == 0 || voicePlayer.state == 3 || voicePlayer.state == 1)) {
            pb.setMax((int) voice.duration);
            pb.setProgress(voicePlayer.getCurrentPosition());
        } else {
            pb.setProgress(0);

        }
    }

    /**
     * Collects the messages of the given attachments and marks each one read; an entry without a
     * message is reported with the list size and its type and left out.
     */
    final ArrayList attachmenttsToMessages(ArrayList list) {
        ArrayList result = new ArrayList();
        for (Object o : list) {
            Attachment a = (Attachment) o;
            if (a.message == null) {
                Helper.reportError(new NullPointerException(),"size=" +list.size()+",type="+a.type );
                continue;
            }
            result.add(a.message);
            a.message.read_state = true;
        }
        return result;
    }

    /**
     * Maps the current theme to its placeholder drawable; both green themes share one, as do the
     * two holo-style ones, and any other theme gets the default.
     */
    public static int getResIdForNoPhoto4() {
        int resource;
        switch (BaseActivity.Theme) {
            case R.style.KateLightGreen:
                resource =R.drawable.d_no_photo4_green;
                break;
            case R.style.KateDark:
                resource= R.drawable.d_no_photo4_dark;
                break;
            case R.style.KateGreen:
                resource= R.drawable.d_no_photo4_green;
                break;
            case R.style.KatePink:
                resource= R.drawable.d_no_photo4_pink;
                break;
            case R.style.KateMetal:
                resource= R.drawable.d_no_photo4_metal;
                break;
            case R.style.KateTransparent:
                resource= R.drawable.item_transparent_bg;
                break;
            case R.style.KateOrange:
                resource= R.drawable.d_no_photo4_orange;
                break;
            case R.style.KateMaterialDark:
                resource= R.drawable.d_no_photo4_holo;
                break;
            case R.style.KateHolo:
                resource= R.drawable.d_no_photo4_holo;
                break;
            case R.style.KateCoffee:
                resource= R.drawable.d_no_photo4_coffee;
                break;
            default:
                resource= R.drawable.d_no_photo4;
        }
        return resource;
    }

    int left_pane_offset;
    /**
     * Passed to the track menu and play call; for sources 1 and 2, AudioPlayClickListener replaces
     * it using the post owner.
     */
    int source;

    /**
     * Preference "download_voice", false by default.
     */
    public static boolean downloadVoiceEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(
                "download_voice", false);
    }

    /**
     * Preference "key_mosaic", true by default.
     */
    boolean isMosaicEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(
                "key_mosaic", true);
    }

    /**
     * Preference "transcript", true by default.
     */
    boolean isTranscriptEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(
                "transcript", true);
    }

    /**
     * The group gets the message list as its tag, so a tap anywhere opens all of them, and grows
     * to the message count; extra children are hidden. Each row shows the sender's avatar, name
     * and relative time and the body with smileys, followed by an attachment summary in
     * parentheses.
     */
    public void displayMessagesExpanded(ViewGroup messages_group, ArrayList messages, Activity activity) {
        long t1=System.nanoTime();
        messages_group.setTag(messages);
        messages_group.setOnClickListener(forwardedMessageClickListener);
        int messages_coun = messages.size();
        int additional_views_count = messages_coun - messages_group.getChildCount();
        for (int i = 0; i < additional_views_count; i++) {
            View view = LayoutInflater.from(activity).inflate(R.layout.message_item_fwd, messages_group, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = Helper.getDIP(3);
            lp.setMargins(margin, 0, margin, 0);
            messages_group.addView(view, lp);
        }

        for (int i = 0; i < messages_group.getChildCount(); i++) {
            ViewGroup message_group = (ViewGroup) messages_group.getChildAt(i);
            if (i < messages.size()) {
                Message m = ((Attachment) messages.get(i)).message;
                message_group.setVisibility(View.VISIBLE);
                long uid = m.uid;
                // Outgoing messages show the current account, whose id comes from the session.
                if (m.is_out)
                    uid = Long.parseLong(KApplication.session.getMid());
                ImageView photo = (ImageView) message_group.findViewById(R.id.photo_fwd);
                String url = null;
                String user_name = null;
                // Virtual user ids are looked up in the group cache, others in the user cache; a
                // miss leaves the avatar URL and name null.
                boolean is_user = !User.isVirtualUser(uid);
                if (is_user) {
                    User u = user_cache.get(uid); //u == null to prevent crashes
                    if (u != null) {
                        url = u.photo_medium_rec;
                        user_name=u.first_name+" "+u.last_name;
                    }
                } else {
                    Group g = group_cache.get(uid); //g == null to prevent crashes
                    if (g != null) {
                        url = g.photo_medium;
                        user_name=g.name;
                    }
                }
                int ava_stub_id = Helper.getAvaStubId();
                KApplication.getImageLoader().DisplayImage(url, photo, true, 90, ava_stub_id, true);

                String time = Helper.getAgo(activity, m.date);

                TextView textview_time = (TextView) message_group.findViewById(R.id.time);
                // The sender name, when known, precedes the time: "name, time".
                if(!TextUtils.isEmpty(user_name))
                    time = user_name + ", " + time;
                textview_time.setText(time);
                TextView textview = (TextView) message_group.findViewById(R.id.text);
                SpannableStringBuilder ssb = new SpannableStringBuilder(m.body);
                SmileHelper.getSmiledText(KApplication.current, ssb);

                String attachment_text = DialogsAdapter.getAttachmnetsText(activity, m.attachments);
                // The summary is separated from a non-empty body by a space.
                if (attachment_text.length() > 0) {
                    if (ssb.length() > 0)
                        ssb.append(" ");
                    ssb.append("(" + attachment_text + ")");
                }
                textview.setText(ssb);
            } else {
                message_group.setVisibility(View.GONE);
            }
        }

        long t2=System.nanoTime();


        // The duration is logged in milliseconds, and only when there were messages.
        if (messages.size() > 0)
            Log.i(LOG_TAG, "displayMessagesExpanded=" + ((t2 - t1) / 1000000) + " ms");
    }

    /**
     * Creates the shared voice player once, with the saved speed and the voice flag; later calls
     * return the same player. It needs a live activity when it first creates the player.
     */
    final Player getVoicePlayer() {
        if (voicePlayer == null) {
            voicePlayer = new Player(playerCallbackVoice);
            voicePlayer.setVoiceSpeed(getVoiceSpeed());
            voicePlayer.isVoice=true;
            // With the speakerphone preference on, voice is routed to the voice-call stream only
            // when neither a wired headset nor A2DP Bluetooth is connected; this is checked once,
            // at creation.
            if(voiceOverSpeakerphoneEnabled()) {
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (!am.isWiredHeadsetOn() && !am.isBluetoothA2dpOn())
                    voicePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
        }
        return voicePlayer;
    }
    
    public static boolean voiceOverSpeakerphoneEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(
                "voice_speakerphone", false);
    }

    /**
     * Saved with apply, so the write finishes in the background.
     */
    private static void saveVoiceSpeed(float f) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
        editor.putFloat("voice_speed", f);
        editor.apply();
    }

    /**
     * Preference "voice_speed", 1.0 by default.
     */
    public static float getVoiceSpeed() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getFloat(
                "voice_speed", 1.0f);
    }

    /**
     * E.g. scale 3 gives 3.45, 2 gives 2.3, 1.5 gives 1.5 and 1 gives 1.0.
     */
    private static float getMaxPhotoScale(float kate_scale) {
        return kate_scale >= 3 ? kate_scale * 1.15f : kate_scale >= 2 ? 2.3f
                : kate_scale >= 1.3 ? 1.5f : 1.0f;
    }

    /**
     * Width over height, or 1.5 when either side is 0; e.g. 1280x960 gives 1.333.
     */
    private static float getRatio(int photo_width, int photo_height) {
        boolean isValidSize = photo_width != 0 && photo_height != 0;
        return isValidSize ? (float) photo_width / (float) photo_height : 1.5f;
    }

    /** A tap on a track row opens its menu. */
    class AudioClickListener implements View.OnClickListener {
        private final ArrayList audios;
        private final String accounts, attachments, attachments_tag;

        AudioClickListener(ArrayList audios, String accounts, String attachments, String attachments_tag) {
            this.audios = audios;
            this.accounts = accounts;
            this.attachments = attachments;
            this.attachments_tag = attachments_tag;
        }

        public void onClick(View v) {
            Audio audio = (Audio) v.getTag();
            // A track counts as the user's own when its owner id, as text, equals the session id;
            // that flag goes to several menu options.
            boolean is_my = Long.toString(audio.owner_id).equals(KApplication.session.getMid());
            audioHelper.CreateContextMenu(audio, is_my, audios, false, null, false, true, source, 0, accounts, attachments, attachments_tag, true, true, is_my, is_my);
        }
    }

    /** The play button of a track: plays it with the post's tracks as the queue, or pauses it. */
    class AudioPlayClickListener implements View.OnClickListener {
        private final ArrayList audios;
        private final Audio audio;
        private final Long owner_id;
        private final String accounts, attachments, attachments_tag;

        AudioPlayClickListener(ArrayList audios, Audio audio, Long owner_id, String accounts, String attachments, String attachments_tag) {
            this.audios = audios;
            this.audio = audio;
            this.owner_id = owner_id;
            this.accounts = accounts;
            this.attachments = attachments;
            this.attachments_tag = attachments_tag;
        }

        /**
         * The start is reported for ads only when the attachments string is non-empty.
         */
        public void onClick(View v) {
            if (!TextUtils.isEmpty(attachments))
                AdEvents.reportAudioStart(accounts, attachments, attachments_tag);
            // on a wall the post owner tells a user's wall (1) from a community's (2)
            int s = (source == 1 || source == 2) && owner_id != null ? (owner_id > 0 ? 1 : 2) : source;
            AudioClickHelper.play(activity, audio, audios, s);
        }
    }

    /** The button of a voice message: plays it (pausing music) or pauses and resumes it. */
    class VoicePlayClickListener implements View.OnClickListener {
        private final Audio audio;

        VoicePlayClickListener(Audio audio) {
            this.audio = audio;
        }

        /**
         * Pauses the same voice when its state is 0 or 3 and resumes it when the state is 1;
         * otherwise music is paused when its player's state is 0 and this voice starts. The
         * refresh task is then restarted so only one copy is queued.
         */
        public void onClick(View v) {
            Player p = getVoicePlayer();
            if (voice != null && voice.aid == audio.aid && voice.owner_id == audio.owner_id && (p.state == 0 || p.state == 3))
                p.pause();
            else if (voice != null && voice.aid == audio.aid && voice.owner_id == audio.owner_id && p.state == 1)
                p.resume();
            else {
                if (PlaybackService.player != null && PlaybackService.player.state == 0)
                    pauseAudio();
                playVoice(audio);
            }
            h.removeCallbacks(task);
            h.postDelayed(task, 1000);
            displayAudioPlayersStates();
        }
    }
}
