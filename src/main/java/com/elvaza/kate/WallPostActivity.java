/*
 * Builds a new wall post, or edits an existing one, and sends it through the session on a
 * background thread. onCreate reads the wall owner, post id, post options and starting text from
 * the intent. When editing, it fills the attachment list from the cached post, and it may add a
 * photo handed in by the caller. Two parallel lists hold each attachment's API string and, at the
 * same index, its Photo or a type word; every add and remove touches both, and
 * updateAttachmentsCount refreshes the counter after changes. Pickers report back through
 * onActivityResult by request code, photo uploads through uploadCallback, and send posts text,
 * attachments and settings together.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.photoupload.WallUploader;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.UUID;

import su.ynd.kate81.R;

/**
 * A new post on the wall of extra com.elvaza.kate.owner_id (mine without it), with photos, audio,
 * video and documents, from the community or signed, for friends only, or at a publish date. With
 * extra post_id it edits that post; extra com.elvaza.kate.photo attaches a photo.
 */
public class WallPostActivity extends BaseActivity {
    /**
     * owner_id is the wall being posted to and defaults to the signed-in account. A negative value
     * marks a community wall, which decides the from_group default, the first settings item and
     * the community photo upload. A post_id of 0 means a new post; anything else means an edit.
     */
    private long owner_id, post_id;
    private EditText text;
    private TextView tv_attachments_count;
    private View ff_attachments_count_placeholder;
    private Button btn_save;
    /**
     * The API strings of the attachments, and the Photo or type of each at the same index.
     */
    private final ArrayList<String> attachments = new ArrayList<>();
    /**
     * Same length and order as attachments at all times. showAttachmentsDialog removes the same
     * index from both lists, so an entry added to only one of them would shift every later
     * pairing.
     */
    private final ArrayList<Object> attachments_objects = new ArrayList<>();
    /**
     * from_group only reaches the server on a community wall, and friends_only is read from the
     * settings dialog only on a personal wall, matching the first item of that dialog.
     */
    private boolean from_group, signed, friends_only;
    /**
     * Scheduled publish time in Unix seconds, or null to publish at once. A 0 from the intent, or
     * a value of 0 or less from the date picker, is stored as null.
     */
    private Long publish_date;
    /**
     * Created once per activity instance and passed with every createWallPost call from this
     * screen, so a retry after an error sends the same value.
     */
    private final String guid = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_comment_layout);
        // The session keeps the account id as text. It is parsed here to serve as the default
        // owner and as the account key for the database lookup below.
        long account_id = Long.parseLong(KApplication.session.getMid());
        owner_id = getIntent().getLongExtra("com.elvaza.kate.owner_id", account_id);
        post_id = getIntent().getLongExtra("post_id", 0);
        setHeaderTitle(post_id != 0 ? R.string.label_edit : R.string.wall_post);
        text = findViewById(R.id.tb_new_comment_text);
        btn_save = findViewById(R.id.btn_new_comment_save);
        btn_save.setOnClickListener(v -> send());
        tv_attachments_count = findViewById(R.id.tv_attachments_count);
        ff_attachments_count_placeholder = findViewById(R.id.ff_attachments_count_placeholder);
        findViewById(R.id.btn_add_attachment).setOnClickListener(v -> showAddAttachmentDialog());
        findViewById(R.id.btn_attachments).setOnClickListener(v -> showAttachmentsDialog());
        findViewById(R.id.btn_post_settings).setOnClickListener(v -> showSettingsDialog());

        // Without an explicit extra, a post on a community wall defaults to being from the
        // community.
        from_group = getIntent().getBooleanExtra("from_group", owner_id < 0);
        signed = getIntent().getBooleanExtra("signed", false);
        friends_only = getIntent().getBooleanExtra("friends_only", false);
        long date = getIntent().getLongExtra("publish_date", 0);
        // A missing extra reads as 0, which means no scheduled date.
        publish_date = date != 0 ? date : null;
        String s = getIntent().getStringExtra("text");
        if (s != null) {
            text.setText(s);
            // Runs on the editor's live Editable after setText has filled it, so the result shows
            // in the field itself.
            SmileHelper.insertSmiles(this, s, text.getText(), false);
        }
        if (post_id != 0) {
            // The post is read from the local database with the account id, not fetched from the
            // server. If it is not there, the attachment list starts empty.
            WallMessage post = KApplication.db.fetchWallPostFull(post_id, owner_id, account_id);
            if (post != null)
                attachmentsToStrings(post.attachments, attachments, attachments_objects);
        }
        Photo photo = (Photo) getIntent().getSerializableExtra("com.elvaza.kate.photo");
        // Photo attachments use the form photo<owner>_<id>: owner -5 and pid 17 give "photo-5_17".
        // The Photo object itself goes into the parallel list.
        if (photo != null)
            addAttachment("photo" + photo.owner_id + "_" + photo.pid, photo);
        // Sets the counter once for the attachments loaded or passed in above, hiding the
        // placeholder when there are none.
        updateAttachmentsCount();

        smileKeyboard = new SmileKeyboard();
        smileKeyboard.init(this, findViewById(R.id.add_smile), new SmilePagerAdapter.SmileSelectedListener() {
            @Override
            public void selected(String smile) {
                SpannableStringBuilder add = new SpannableStringBuilder(smile);
                SmileHelper.insertSmiles(WallPostActivity.this, smile, add, false);
                // The smile is inserted at the end of the selection, so any selected text stays
                // and the smile follows it.
                text.getText().insert(text.getSelectionEnd(), add);
            }

            @Override
            public void backspace() {
                SmileHelper.sendBackspace(text);
            }
        }, false);
        smileKeyboard.registerEditText(text);
    }

    /**
     * Fills the API strings of src into attachments and, at the same index, the Photo or the type
     * into objects.
     */
    public static void attachmentsToStrings(ArrayList src, ArrayList attachments, ArrayList objects) {
        // A null list, as for a post without attachments, leaves both output lists unchanged.
        if (src == null)
            return;
        // Fields are checked in this order, and each attachment adds at most one entry to each
        // list, so the two lists stay the same length. An attachment with none of the six fields
        // set is skipped. A video with owner 3 and vid 9 gives "video3_9" with the word "video"; a
        // link is stored as its bare URL.
        for (Attachment a : (ArrayList<Attachment>) src) {
            if (a.photo != null) {
                attachments.add("photo" + a.photo.owner_id + "_" + a.photo.pid);
                objects.add(a.photo);
            } else if (a.video != null) {
                attachments.add("video" + a.video.owner_id + "_" + a.video.vid);
                objects.add("video");
            } else if (a.audio != null) {
                attachments.add("audio" + a.audio.owner_id + "_" + a.audio.aid);
                objects.add("audio");
            } else if (a.document != null) {
                attachments.add("doc" + a.document.owner_id + "_" + a.document.id);
                objects.add("doc");
            } else if (a.poll != null) {
                attachments.add("poll" + a.poll.owner_id + "_" + a.poll.id);
                objects.add("poll");
            } else if (a.link != null) {
                attachments.add(a.link.url);
                objects.add("link");
            }
        }
    }

    /**
     * Every addition in this class goes through here or attachmentsToStrings, which keeps each
     * string and its object at the same index.
     */
    private void addAttachment(String attachment, Object object) {
        attachments.add(attachment);
        attachments_objects.add(object);
    }

    private void updateAttachmentsCount() {
        tv_attachments_count.setText(String.valueOf(attachments.size()));
        ff_attachments_count_placeholder.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showAddAttachmentDialog() {
        // Nothing opens when checkLimitAttachments returns true for the current count; the limit
        // and any message are handled there.
        if (Helper.checkLimitAttachments(this, attachments.size(), false, true))
            return;
        // The order of these items fixes the value of which below: 0 photo, 1 audio, 2 video, 3
        // document.
        CharSequence[] items = {getText(R.string.label_photo), getText(R.string.title_audio_info), getText(R.string.title_videos_info),
                getText(R.string.str_document)};
        // Audio, video and documents are picked from the signed-in user's own lists, not from the
        // wall owner's.
        long my_id = Long.parseLong(KApplication.session.getMid());
        new AlertDialog.Builder(this).setTitle(R.string.attach).setItems(items, (dialog, which) -> {
            Intent intent = new Intent();
            if (which == 0) {
                // Photos skip the intent. PhotoChooser starts its own flow, told whether this is a
                // community wall and which owner it is, and its result comes back through
                // PhotoChooser.onActivityResult.
                PhotoChooser.requestPhoto(this, null, true, true, owner_id < 0, owner_id);
                return;
            } else if (which == 1) {
                intent.setClass(this, AudioActivity2.class);
                intent.putExtra("com.elvaza.kate.owner_id", my_id);
                intent.putExtra("com.elvaza.kate.select_audio", true);
            } else if (which == 2) {
                intent.setClass(this, VideoActivity2.class);
                intent.putExtra("com.elvaza.kate.user_id", my_id);
                intent.putExtra("com.elvaza.kate.select_video", true);
            } else {
                intent.setClass(this, DocsActivity2.class);
                intent.putExtra("owner_id", my_id);
                intent.putExtra("select", true);
            }
            // Request codes are 0 for audio, 3 for video and 9 for documents. onActivityResult
            // branches on these same numbers, and also on 7 for upload options and 11 for the
            // publish date, so any change must be made in both places.
            startActivityForResult(intent, which == 1 ? 0 : which == 2 ? 3 : 9);
        }).show();
    }

    /**
     * A tap removes that attachment.
     */
    private void showAttachmentsDialog() {
        // Items are the raw API strings. Tapping item which removes that index from both lists and
        // updates the counter.
        new AlertDialog.Builder(this).setTitle(R.string.title_attachments).setItems(attachments.toArray(new CharSequence[0]), (dialog, which) -> {
            attachments.remove(which);
            attachments_objects.remove(which);
            updateAttachmentsCount();
        }).show();
    }

    private void showSettingsDialog() {
        // The first item means "from community" on a community wall and "friends only" on a
        // personal one; checked below reads the matching field.
        final CharSequence[] items = {getText(owner_id < 0 ? R.string.label_from_group : R.string.label_friends_only), getText(R.string.label_signed),
                getText(R.string.label_publish_date)};
        // checked is a working copy that the listener edits. The fields change only when OK is
        // pressed, so Cancel leaves every setting as it was.
        final boolean[] checked = {owner_id < 0 ? from_group : friends_only, signed, publish_date != null};
        new AlertDialog.Builder(this).setTitle(R.string.title_post_options)
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (owner_id < 0)
                        from_group = checked[0];
                    else
                        friends_only = checked[0];
                    signed = checked[1];
                    // Unchecking clears the date, and checking keeps a date that is already set.
                    // Only when no date is set does PublishDateActivity open, seeded with now plus
                    // one hour in seconds: 1,000,000 becomes 1,003,600. Its answer comes back as
                    // request 11.
                    if (!checked[2])
                        publish_date = null;
                    else if (publish_date == null) {
                        Intent intent = new Intent(this, PublishDateActivity.class);
                        intent.putExtra("com.elvaza.kate.publish_date", System.currentTimeMillis() / 1000 + 3600);
                        startActivityForResult(intent, 11);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to PhotoChooser first, before the resultCode check, because it
        // recognises its own request codes. Picked images go on to PhotoUploadOptionsActivity as
        // request 7; photos chosen from an album are added straight away by their strings.
        PhotoChooser.onActivityResult(this, requestCode, resultCode, data, new PhotoChooser.Callback() {
            @Override
            public void selected(ArrayList<Uri> uris) {
                Intent intent = new Intent(WallPostActivity.this, PhotoUploadOptionsActivity.class);
                intent.putExtra("uris", uris);
                startActivityForResult(intent, 7);
            }

            @Override
            public void selectedFromAlbum(ArrayList<String> urls) {
                // Album picks are stored with the word "photo" rather than a Photo object.
                for (String url : urls)
                    addAttachment(url, "photo");
                updateAttachmentsCount();
            }
        });
        // A cancelled result, or one without data, ends here, before the counter update at the
        // bottom.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == 0) {
            String audios = data.getStringExtra("audios");
            // The picker returns a comma-separated string, so "a,b" adds two audio entries; an
            // empty string adds none.
            if (audios != null && audios.length() > 0)
                for (String audio : audios.split(","))
                    addAttachment(audio, "audio");
        } else if (requestCode == 3) {
            // Missing extras read as 0, which gives "video0_0"; the same holds for documents
            // below.
            addAttachment("video" + data.getLongExtra("owner_id", 0) + "_" + data.getLongExtra("video_id", 0), "video");
        } else if (requestCode == 9) {
            addAttachment("doc" + data.getLongExtra("owner_id", 0) + "_" + data.getLongExtra("doc_id", 0), "doc");
        } else if (requestCode == 11) {
            long date = data.getLongExtra("publish_date", 0);
            // A date of 0 or less turns scheduling off.
            publish_date = date > 0 ? date : null;
        } else if (requestCode == 7) {
            displayToast(R.string.photo_upload_started);
            // One WallUploader runs per chosen image, with resize option 2 and rotation 0 when the
            // extras are missing. Each finished upload reports through uploadCallback and is
            // attached there, not here.
            for (Object uri : (ArrayList) data.getSerializableExtra("uris"))
                new WallUploader(this, (Uri) uri, owner_id, data.getIntExtra("resize_option", 2), uploadCallback, data.getIntExtra("rotate", 0), null).upload();
        }
        updateAttachmentsCount();
    }

    /**
     * Called when a wall upload finishes. Only the first returned photo is attached, and the list
     * change, counter and toast run on the UI thread, which owns the two lists and the views.
     */
    private final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList<Photo> photos) {
            if (photos.isEmpty())
                return;
            final Photo photo = photos.get(0);
            runOnUiThread(() -> {
                addAttachment("photo" + photo.owner_id + "_" + photo.pid, photo);
                updateAttachmentsCount();
                displayToast(R.string.image_attached);
            });
        }
    };

    private void send() {
        final String message = text.getText().toString();
        // Sending needs text or at least one attachment; either alone is enough.
        if (message.length() == 0 && attachments.isEmpty()) {
            displayToast(R.string.message_empty);
            return;
        }
        // The button stays disabled until error turns it back on, so a second tap cannot start a
        // second request; on success the screen closes instead.
        btn_save.setEnabled(false);
        showProgressBar(true);
        final Callback callback = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                runOnUiThread(() -> {
                    // RESULT_OK tells the caller that the post was created or edited.
                    setResult(RESULT_OK);
                    finish();
                });
            }

            @Override
            public void error(Throwable ex) {
                // After the base error handling, the progress bar is hidden and the button is
                // enabled again so the user can retry; the retry sends the same guid.
                super.error(ex);
                showProgressBar(false);
                runOnUiThread(() -> btn_save.setEnabled(true));
            }
        };
        // The request runs on a new thread. A non-zero post_id calls editWallPost with text,
        // attachments, publish date and signature. Otherwise createWallPost is called; it also
        // gets from_group (sent true only on a community wall), friends_only and the guid.
        new Thread(() -> {
            if (post_id != 0)
                KApplication.session.editWallPost(owner_id, post_id, message, attachments, null, null, 0, publish_date, signed, null, callback, this);
            else
                KApplication.session.createWallPost(owner_id, message, attachments, null, owner_id < 0 && from_group, signed, friends_only,
                        null, null, publish_date, 0, guid, callback, this);
        }).start();
    }
}
