/*
 * Builds and handles the action menu for one video. display works out from its flags which entries
 * to list and tags each with a numeric code. The dialog's click listener switches on that code.
 * Attach returns the ids to the calling activity, play goes through VideoLogic, and details opens
 * VideoDetailsActivity. The cache entries call VideoCache. Delete, add and remove-from-album go
 * through request. request runs the matching session call on a new thread. On success it shows a
 * toast and runs on_change, except after an add, which does not take the video off the list.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Video;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.video_cache.VideoCache;
import com.elvaza.utils.AdEvents;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Plays a video and shows the menu of one. album_id (may be null) is the user's album the video
 * is listed in; on_change (may be null) runs on the UI thread after the video left the list.
 */
public class VideoMenu {
    /**
     * Used for dialogs, toasts and callbacks; the attach entry also sets its result and finishes
     * it.
     */
    private final Activity activity;
    private final Long album_id;
    private final Runnable on_change;

    public VideoMenu(Activity activity, Long album_id, Runnable on_change) {
        this.activity = activity;
        this.album_id = album_id;
        this.on_change = on_change;
    }

    /** accounts, attachments and attachments_tag are the ad data of the post it came from. */
    public void playVideo(Video video, String accounts, String attachments, String attachments_tag) {
        // The ad start is reported only when the post carried attachment ad data; playback always
        // prefers an outside player app.
        if (!TextUtils.isEmpty(attachments))
            AdEvents.reportVideoStart(accounts, attachments, attachments_tag);
        VideoLogic.fetchAndPlay(video.vid, video.owner_id, video.access_key, activity, false);
    }

    /**
     * select: the video can be returned to the caller (video_id, owner_id); mine: it is the
     * user's, so it can be deleted, else added (null: the owner decides); details: offers the
     * details screen; cached: it is saved offline (null: looked up). title and video may be null.
     */
    public void display(String title, final Long video_id, final Long owner_id, final String access_key, boolean select, Boolean mine,
                        boolean details, Boolean cached, final Video video, final String accounts, final String attachments,
                        final String attachments_tag) {
        // Unknown ownership is settled by comparing the owner id with the signed-in user's id as
        // strings. owner_id is unboxed here, so it must not be null.
        if (mine == null)
            mine = Long.toString(owner_id).equals(KApplication.session.getMid());
        // The offline state is read from the database only when the caller did not pass it.
        if (cached == null)
            cached = KApplication.db.isVideoCached(video_id, owner_id);
        // Entries are added in display order, and the click index maps back through this list to
        // each entry's code, so the switch does not depend on positions.
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        if (select)
            items.add(new MenuItemDetails(R.string.attach, 1));
        items.add(new MenuItemDetails(R.string.play_video, 2));
        if (details)
            items.add(new MenuItemDetails(R.string.label_show_info, 3));
        // Exactly one of delete (4) or add (5) is always offered.
        items.add(new MenuItemDetails(mine ? R.string.delete : R.string.add_to_my_videos, mine ? 4 : 5));
        if (album_id != null)
            items.add(new MenuItemDetails(R.string.remove_from_album, 6));
        // The cache entries need the full Video object, which VideoCache.add takes; without one
        // neither is listed.
        if (video != null)
            items.add(new MenuItemDetails(cached ? R.string.remove_from_cache : R.string.save_video_offline, cached ? 7 : 8));
        if (title == null && video != null)
            title = video.title;
        new AlertDialog.Builder(activity).setTitle(title).setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (items.get(which).code) {
                    case 1:
                        Intent intent = new Intent();
                        // The casts unbox the ids, so a null id throws here.
                        intent.putExtra("video_id", (long) video_id);
                        intent.putExtra("owner_id", (long) owner_id);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                        break;
                    case 2:
                        if (!TextUtils.isEmpty(attachments))
                            AdEvents.reportVideoStart(accounts, attachments, attachments_tag);
                        VideoLogic.fetchAndPlay(video_id, owner_id, access_key, activity, false);
                        break;
                    case 3:
                        intent = new Intent(activity, VideoDetailsActivity.class);
                        intent.putExtra("com.elvaza.kate.video_id", (long) video_id);
                        intent.putExtra("com.elvaza.kate.owner_id", (long) owner_id);
                        activity.startActivity(intent);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        // The entry's own code tells request which server call to make.
                        request(items.get(which).code, video_id, owner_id);
                        break;
                    case 7:
                        VideoCache.remove(video_id, owner_id);
                        break;
                    case 8:
                        VideoCache.add(video);
                        Toast.makeText(activity, R.string.label_video_download, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }).show();
    }

    /**
     * Only menu codes 4, 5 and 6 reach here. 4 deletes and 5 adds; any other code removes the
     * video from album_id.
     */
    private void request(final int code, final long video_id, final long owner_id) {
        final Callback callback = new Callback(activity) {
            @Override
            public void ready(Object result) {
                // The toast and on_change are posted to the UI thread because ready may arrive on
                // the worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.done, Toast.LENGTH_SHORT).show();
                        if (code != 5 && on_change != null)
                            on_change.run();
                    }
                });
            }
        };
        new Thread() {
            @Override
            public void run() {
                if (code == 4)
                    KApplication.session.deleteVideo(video_id, owner_id, 0, callback, activity);
                else if (code == 5)
                    KApplication.session.addVideo(owner_id, video_id, null, callback, activity);
                else
                    KApplication.session.removeVideoFromAlbum(owner_id, video_id, album_id, null, callback, activity);
            }
        }.start();
    }
}
