/*
 * Builds the action menu of a track from MenuItemDetails entries whose codes 1 to 11 onMenuItem
 * dispatches. Playing goes through the static play, which drives PlaybackService by intent actions
 * and its static fields. Server changes go through request, which runs the session call on a new
 * thread and toasts on the UI thread. activity and on_change are held until destroy clears them;
 * after that, building a menu or handling an item does nothing.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.AdEvents;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Plays tracks and shows the menu of a track. on_change (may be null) runs on the UI thread after
 * the track was deleted from the list it was shown in.
 */
public class AudioClickHelper {
    private Activity activity;
    private Runnable on_change;

    public AudioClickHelper(Activity activity, Runnable on_change) {
        this.activity = activity;
        this.on_change = on_change;
    }

    public void destroy() {
        // A request already running keeps its own reference to the activity, captured when it
        // started.
        activity = null;
        on_change = null;
    }

    /** A track without a url can't be played (removed, or not available in the region). */
    public static boolean restricted(Audio audio) {
        return TextUtils.isEmpty(audio.url);
    }

    /**
     * The current track pauses or resumes; any other starts playing, with audios as the queue.
     */
    static void play(Context context, Audio audio, ArrayList<Audio> audios, int source) {
        if (restricted(audio)) {
            Toast.makeText(context, R.string.title_content_is_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(context, PlaybackService.class);
        Audio e = PlaybackService.episode;
        Player p = PlaybackService.player;
        // The same track (equal aid and owner_id) with player state 0 or 1 only toggles: state 1
        // sends "resume" and state 0 sends "pause". Anything else makes the track the episode and
        // sends "play".
        if (e != null && e.aid == audio.aid && e.owner_id == audio.owner_id && p != null && (p.state == 0 || p.state == 1))
            intent.setAction(p.state == 1 ? "resume" : "pause");
        else {
            PlaybackService.episode = audio;
            // The check is by identity. When audios is not the service's own queue, the queue
            // becomes a new list, so later changes to the caller's list don't reach it.
            if (audios != PlaybackService.audios)
                PlaybackService.setAudios(new ArrayList<>(audios));
            PlaybackService.source = source;
            intent.setAction("play");
        }
        context.startService(intent);
    }

    public static void searchSongArtist(Activity activity, String artist) {
        Intent intent = new Intent(activity, AudioActivity2.class);
        // The artist search runs in the user's own audio screen, with the artist as the query.
        intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("search_query", artist);
        activity.startActivity(intent);
    }

    public void CreateContextMenu(Audio audio, boolean is_my, ArrayList<Audio> audios, boolean select, int source) {
        // Shorter form: no playlist, no queue removal, play-next allowed, group 0, no ad data, and
        // similar and lyrics shown; edit and delete follow is_my.
        CreateContextMenu(audio, is_my, audios, select, null, false, true, source, 0, null, null, null, true, true, is_my, is_my);
    }

    public void createPodcastMenu(Audio audio, ArrayList<Audio> audios, int source, String accounts, String attachments, String attachments_tag) {
        // in_queue holds only when audios is the queue object itself. Play-next is offered only
        // outside the queue; is_my true hides the add item, and no similar, lyrics, edit or delete
        // items appear.
        boolean in_queue = audios == PlaybackService.audios;
        CreateContextMenu(audio, true, audios, false, null, in_queue, !in_queue, source, 0, accounts, attachments, attachments_tag, false, false, false, false);
    }

    /**
     * is_my: the track is in the user's list (else it can be added, to group_id when not 0);
     * select: the track can be returned to the caller as "audios"; playlist_id: the user's
     * playlist the list shows; in_queue: the list is the play queue; accounts, attachments and
     * attachments_tag are the ad data of the post it came from.
     */
    public void CreateContextMenu(final Audio audio, boolean is_my, final ArrayList<Audio> audios, boolean select, final Long playlist_id,
                                  boolean in_queue, boolean play_next, final int source, final long group_id, final String accounts,
                                  final String attachments, final String attachments_tag, boolean similar, boolean lyrics,
                                  boolean edit, boolean delete) {
        if (activity == null)
            return;
        final ArrayList<MenuItemDetails> items = new ArrayList<>();
        if (select)
            items.add(new MenuItemDetails(R.string.attach, 1));
        items.add(new MenuItemDetails(R.string.play_video, 2));
        // Play-next needs an existing queue and a list that isn't that queue.
        if (play_next && PlaybackService.audios != null && audios != PlaybackService.audios)
            items.add(new MenuItemDetails(R.string.play_next, 3));
        if (in_queue)
            items.add(new MenuItemDetails(R.string.remove_from_queue, 4));
        if (!is_my && !audio.isPodcast())
            items.add(new MenuItemDetails(R.string.add_to_my_audio, 5));
        // lyrics_id is boxed, so null is checked before the comparison unboxes it.
        if (lyrics && audio.lyrics_id != null && audio.lyrics_id > 0)
            items.add(new MenuItemDetails(R.string.label_song_text, 6));
        if (similar)
            items.add(new MenuItemDetails(R.string.recommendations, 7));
        if (!audio.isPodcast())
            items.add(new MenuItemDetails(R.string.label_search_artist, 8));
        if (edit)
            items.add(new MenuItemDetails(R.string.label_edit, 9));
        if (playlist_id != null && is_my)
            items.add(new MenuItemDetails(R.string.remove_from_playlist, 10));
        if (delete)
            items.add(new MenuItemDetails(R.string.delete, 11));
        new AlertDialog.Builder(activity).setTitle(audio.artist + " - " + audio.title)
                .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onMenuItem(items.get(which).code, audio, audios, playlist_id, source, group_id, accounts, attachments, attachments_tag);
                    }
                }).show();
    }

    private void onMenuItem(int code, final Audio audio, ArrayList<Audio> audios, final Long playlist_id, int source, final long group_id,
                            String accounts, String attachments, String attachments_tag) {
        // The dialog may be answered after destroy, so a cleared activity ends handling here.
        if (activity == null)
            return;
        Intent intent;
        switch (code) {
            case 1:
                intent = new Intent();
                // The result names the track as "audio" + owner + "_" + aid, e.g. owner 5 and aid
                // 10 give "audio5_10", owner -5 gives "audio-5_10".
                intent.putExtra("audios", "audio" + audio.owner_id + "_" + audio.aid);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                break;
            case 2:
                // The ad start is reported only when the track came with attachment data.
                if (!TextUtils.isEmpty(attachments))
                    AdEvents.reportAudioStart(accounts, attachments, attachments_tag);
                play(activity, audio, audios, source);
                break;
            case 3:
                PlaybackService.playNext(audio);
                break;
            case 4:
                PlaybackService.deleteFromQueue(audio);
                break;
            case 5:
                request(new Request() {
                    public void run(Callback c) {
                        // group_id 0 becomes null, so the track goes to the user's own list.
                        // changed is false because the shown list is unchanged and on_change isn't
                        // needed.
                        KApplication.session.addAudio(audio.aid, audio.owner_id, group_id != 0 ? group_id : null, null, c, activity);
                    }
                }, false);
                break;
            case 6:
                intent = new Intent(activity, LyricsActivity.class);
                intent.putExtra("com.elvaza.kate.lyrics_id", audio.lyrics_id);
                intent.putExtra("audio_id", audio.aid);
                intent.putExtra("owner_id", audio.owner_id);
                activity.startActivity(intent);
                break;
            case 7:
                intent = new Intent(activity, AudioActivity2.class);
                intent.putExtra("target_audio", audio.getRawId());
                activity.startActivity(intent);
                break;
            case 8:
                searchSongArtist(activity, audio.artist);
                break;
            case 9:
                intent = new Intent(activity, EditAudioActivity.class);
                intent.putExtra("com.elvaza.kate.audio_id", audio.aid);
                intent.putExtra("com.elvaza.kate.audio_owner_id", audio.owner_id);
                activity.startActivity(intent);
                break;
            case 10:
                request(new Request() {
                    public void run(Callback c) {
                        // Community tracks have a negative owner id, so owner -42 gives gid 42; a
                        // user's own track gives 0.
                        long gid = audio.owner_id < 0 ? -audio.owner_id : 0;
                        KApplication.session.removeFromAudioAlbum(String.valueOf(audio.aid), gid, playlist_id, c, activity);
                    }
                }, true);
                break;
            case 11:
                request(new Request() {
                    public void run(Callback c) {
                        ArrayList<Long> ids = new ArrayList<>();
                        ids.add(audio.aid);
                        KApplication.session.deleteAudios(ids, audio.owner_id, c, activity);
                    }
                }, true);
                break;
        }
    }

    private interface Request {
        void run(Callback c);
    }

    /**
     * Runs the request off the UI thread; on success toasts, and with changed calls on_change.
     */
    private void request(final Request request, final boolean changed) {
        // The activity is captured now, so the callback can still toast after destroy; on_change
        // is read only when the UI runnable runs, and after destroy it is null and skipped.
        final Activity a = activity;
        final Callback callback = new Callback(a) {
            @Override
            public void ready(Object result) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast and on_change run only from ready, on the UI thread.
                        Toast.makeText(a, R.string.done, Toast.LENGTH_SHORT).show();
                        if (changed && on_change != null)
                            on_change.run();
                    }
                });
            }
        };
        new Thread() {
            @Override
            public void run() {
                // Each request gets its own thread, so the session call never blocks the UI
                // thread.
                request.run(callback);
            }
        }.start();
    }
}
