/*
 * Shows one photo's details: its caption with clickable links, its upload date, its owner's name
 * and its album title. onCreate reads the ids from the intent extras into fields, and every later
 * method and click listener reads those fields. displayData reads the photo from the local
 * database. A positive owner id is looked up as a user and a negative one as a group. When the
 * owner is not cached, it is fetched on a worker thread and the lookup is then repeated on the UI
 * thread. The album title is requested through the session on a worker thread and arrives in
 * album_callback.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import su.ynd.kate81.R;

public class PhotoDetailsActivity extends BaseActivity {
    private long photo_id;
    private long photo_owner_id;
    private long photo_album_id;
    private String owner_id;
    private TextView tv_phototext;
    private TextView tv_upload_data_label;
    private TextView tv_upload_data;
    private TextView tv_sender_label;
    private TextView tv_sender;
    private TextView tv_album;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_details);
        setHeaderTitle(R.string.title_photo_info);

        tv_phototext = (TextView) findViewById(R.id.tv_phototext);
        tv_upload_data_label = (TextView) findViewById(R.id.tv_upload_data_label);
        tv_upload_data = (TextView) findViewById(R.id.tv_upload_data);
        tv_sender_label = (TextView) findViewById(R.id.tv_sender_label);
        tv_sender = (TextView) findViewById(R.id.tv_sender);
        tv_sender.setOnClickListener(sender_OnClickListener);
        tv_album = (TextView) findViewById(R.id.tv_album);
        tv_album.setOnClickListener(album_OnClickListener);

        // Each missing extra defaults to 0, and a 0 owner id later means no sender row is shown.
        photo_owner_id = getIntent().getLongExtra("com.elvaza.kate.photo_owner_id", 0);
        photo_id = getIntent().getLongExtra("com.elvaza.kate.photo_id", 0);
        photo_album_id = getIntent().getLongExtra("com.elvaza.kate.album_id", 0);
        // Kept as a string and parsed where needed, so a missing extra stays null rather than
        // failing here.
        owner_id = getIntent().getStringExtra("com.elvaza.kate.owner_id");
        displayData();
    }

    @SuppressLint("SimpleDateFormat")
    private void displayData() {
        try {
            // If owner_id is null or not numeric, parseLong throws, the catch below reports it,
            // and neither the owner nor the album is shown.
            Photo p = KApplication.db.fetchPhotoFull(photo_id, Long.parseLong(owner_id));
            // Each section is revealed only when its data exists; the layout is expected to start
            // with these views hidden.
            if (p != null && p.phototext != null && p.phototext.length() > 0) {
                tv_phototext.setVisibility(View.VISIBLE);
                // Web links are added to a spannable copy of the caption, and the movement method
                // set below makes those spans respond to taps.
                SpannableStringBuilder spannable = new SpannableStringBuilder(p.phototext);
                Linkify.addWebLinks(spannable);
                NewsCursorAdapter.spannableLink(spannable, this, true);
                tv_phototext.setText(spannable);
                tv_phototext.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // A created value of 0 or less is treated as unknown, so the date row stays hidden.
            if (p != null && p.created > 0) {
                tv_upload_data_label.setVisibility(View.VISIBLE);
                tv_upload_data.setVisibility(View.VISIBLE);
                // The pattern gives the day, the full month name, the year and 24-hour time in the
                // default locale.
                SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy H:mm");
                // The fixed value is taken as seconds and multiplied by the long 1000L to get the
                // milliseconds Date expects, without int overflow.
                String s = format.format(new Date(TimeFix.fix(p.created) * 1000L));
                tv_upload_data.setText(s);
            }
            if (photo_owner_id != 0) {
                displayPhotoOwner();
            }
            displayAlbum();
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Also re-run after a background fetch, so the second pass reads whatever the fetch stored in
     * the database.
     */
    private void displayPhotoOwner() {
        if (photo_owner_id > 0) {
            User u = KApplication.db.fetchUser(photo_owner_id);
            if (u != null) {
                showSenderName(u.first_name + ' ' + u.last_name);
            } else {
                getUserInThread();
            }
        } else {
            // Group ids are stored as positive values, so an owner of -42 is looked up as group
            // 42.
            Group g = KApplication.db.fetchGroup(photo_owner_id * -1);
            if (g != null) {
                showSenderName(g.name);
            } else {
                getGroupInThread();
            }
        }
    }

    private void showSenderName(String name) {
        tv_sender_label.setVisibility(View.VISIBLE);
        tv_sender.setVisibility(View.VISIBLE);
        tv_sender.setText(name);
    }

    private View.OnClickListener sender_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An owner id of 0 makes the click do nothing.
            if (photo_owner_id > 0) {
                openProfile(String.valueOf(photo_owner_id));
            } else if (photo_owner_id < 0) {
                openGroup(photo_owner_id);
            }
        }
    };

    private void openProfile(String id) {
        Intent intent = new Intent();
        intent.setClass(this, ProfileInfoActivity.class);
        intent.putExtra("com.elvaza.kate.user_id", id);
        startActivity(intent);
    }

    private void openGroup(long id) {
        Intent intent = new Intent(this, GroupActivity.class);
        // The caller passes the negative owner id, so the group screen receives the positive id;
        // -42 becomes 42.
        intent.putExtra("com.elvaza.kate.group_id", id * -1);
        startActivity(intent);
    }

    /**
     * The lookup runs on a new thread so the UI thread is not blocked; the result is shown by
     * re-running displayPhotoOwner.
     */
    private void getUserInThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Long> users = new ArrayList<Long>();
                users.add(photo_owner_id);
                KApplication.getMissingUsers(users);
                displayPhotoOwnerInUIThread();
            }
        });
        thread.start();
    }

    private void getGroupInThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Long> groups = new ArrayList<Long>();
                // Negated for the same reason as the group lookup in displayPhotoOwner.
                groups.add(photo_owner_id * -1);
                KApplication.getMissingGroups(groups);
                displayPhotoOwnerInUIThread();
            }
        });
        thread.start();
    }

    private void displayPhotoOwnerInUIThread() {
        // Skips the UI update if the activity is closing while the worker thread was running.
        if (this.isFinishing()) return;
        // Views may only be touched on the main thread, so the worker posts the lookup there.
        this.runOnUiThread(new Runnable() {
            public void run() {
                displayPhotoOwner();
            }
        });
    }

    // Album
    private void displayAlbum() {
        // The title is requested only for positive album ids or one of the three listed negative
        // ids; any other album id leaves the album row hidden.
        if (owner_id != null && (photo_album_id > 0 || photo_album_id == -7 || photo_album_id == -6 || photo_album_id == -15)) {
            tv_album.setVisibility(View.VISIBLE);
            getAlbumInThread();
        }
    }

    private View.OnClickListener album_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Helper.ShowAlbum(String.valueOf(owner_id), photo_album_id, PhotoDetailsActivity.this);
        }
    };

    private void getAlbumInThread() {
        // The progress bar shown here is hidden again in both the ready and the error branch of
        // album_callback.
        showProgressBar(true);
        Thread thread = new Thread() {
            public void run() {
                ArrayList<Long> albums = new ArrayList<Long>();
                albums.add(photo_album_id);
                // Only one album id is requested, so at most the first returned album is used.
                KApplication.session.getAlbums(Long.parseLong(owner_id), albums, null, null, null, album_callback, PhotoDetailsActivity.this);
            }
        };
        thread.start();
    }

    private Callback album_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            // A null or empty result leaves the album row without a title but still clickable.
            ArrayList<Album> albums = (ArrayList<Album>) result;
            if (albums != null && albums.size() > 0) {
                updateAlbumTitleOnUiThread(albums.get(0).title);
            }
        }

        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
        };
    };

    private void updateAlbumTitleOnUiThread(String album_title) {
        if (this.isFinishing()) return;
        // The text is built before posting, so the UI thread only sets it; it reads as the album
        // label, a colon, then the title.
        final String text = getText(R.string.label_album)+": "+album_title;
        runOnUiThread(new Runnable() {
            public void run() {
                tv_album.setText(text);
            }
        });
    }
}
