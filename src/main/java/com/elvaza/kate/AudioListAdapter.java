/*
 * Turns a list of Audio into rows showing the title with its duration, the artist (with a prefix
 * for podcasts), the saved state from downloadStates, and a play/pause button. The track counts as
 * current when PlaybackService.episode matches it by both aid and owner_id. The button hands the
 * track, the whole list and source to AudioClickHelper.play.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.theme.ThemeColorsHelper;

import java.util.ArrayList;
import java.util.Map;

import su.ynd.kate81.R;

/**
 * Tracks with a play/pause button. downloadStates (key owner_id_aid, the audio_cache status) adds
 * the saved state; fromPlayer marks the current track of the queue in bold.
 */
public class AudioListAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Passed to AudioClickHelper.play; AudioFragment resets it whenever the shown source changes.
     */
    int source;
    public ArrayList<Audio> audios = new ArrayList<>();
    public boolean fromPlayer = false;
    public Map downloadStates;

    public AudioListAdapter(Activity activity, int source) {
        this.activity = activity;
        this.source = source;
    }

    /**
     * Keeps the caller's list object, so the caller's later changes to it show after the next
     * notifyDataSetChanged.
     */
    public void displayNewData(ArrayList audios) {
        this.audios = audios;
        notifyDataSetChanged();
    }

    /** The play icon, or with play false the pause icon, for the theme. */
    public static int getAudioIconByTheme(boolean play) {
        if (ThemeColorsHelper.isLightTheme())
            return play ? R.drawable.player_play_button_grey : R.drawable.player_pause_button_grey;
        return play ? R.drawable.player_play_button_white : R.drawable.player_pause_button_white;
    }

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int position) {
        return audios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return audios.get(position).aid;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled row views are reused; every field below is set again for each row, so no state
        // carries over from the previous track.
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.audio_attachment_item, parent, false);
        final Audio audio = audios.get(position);
        view.setTag(audio);
        // Restricted tracks stay in the list but are dimmed to 20% opacity.
        view.setAlpha(AudioClickHelper.restricted(audio) ? 0.2f : 1.0f);
        Audio e = PlaybackService.episode;
        boolean current = e != null && e.aid == audio.aid && e.owner_id == audio.owner_id;
        TextView title = view.findViewById(R.id.title);
        title.setText(audio.title + " (" + Helper.getDurationTextBySeconds(audio.duration) + ")");
        title.setTypeface(null, fromPlayer && current ? Typeface.BOLD : Typeface.NORMAL);
        TextView artist = view.findViewById(R.id.artist);
        artist.setText(audio.isPodcast() ? activity.getString(R.string.podcast) + ": " + audio.artist : audio.artist);
        TextView text = view.findViewById(R.id.text);
        // The key joins owner and track, for example owner 5 and aid 7 give "5_7". The stored
        // Integer indexes the cache_states string array.
        Integer state = downloadStates != null ? (Integer) downloadStates.get(audio.owner_id + "_" + audio.aid) : null;
        text.setVisibility(state != null ? View.VISIBLE : View.GONE);
        if (state != null)
            text.setText(activity.getResources().getStringArray(R.array.cache_states)[state]);
        ImageView button = view.findViewById(R.id.button);
        Player p = PlaybackService.player;
        // Counts as playing only for the current track while the player's state is 0 or 3; the
        // button then shows pause instead of play.
        boolean playing = current && p != null && (p.state == 0 || p.state == 3);
        button.setImageResource(getAudioIconByTheme(!playing));
        button.setContentDescription(activity.getText(playing ? R.string.pause : R.string.play_video));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioClickHelper.play(activity, audio, audios, source);
            }
        });
        return view;
    }
}
