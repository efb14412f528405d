/*
 * Renders a list of pending attachment descriptor strings as rows with an icon, title, subtitle
 * and duration. For each row, getView sorts the string into a numeric type by looking for
 * keywords. getChunkDataByType then strips the keyword, and the remainder is split on underscores
 * into an owner ID and an object ID. When both IDs parse, details come from the local cache in
 * KApplication.db and, for photos, from the parallel attachments_objects list; otherwise only
 * fixed labels are shown. getStubByType supplies the placeholder icon that a photo or video
 * thumbnail may later replace.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.AudioAlbum;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Video;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class AttachmentsAdapter extends BaseAdapter {
    /**
     * Holds the attachment descriptors; getView casts each entry at a position to String.
     */
    private ArrayList attachments;
    private Activity activity;
    /**
     * Prefix that marks a forwarded-messages entry; it is used both to classify the entry and to
     * strip it.
     */
    final private String forward_messages_str = NewMessageActivity.FORWARD_MESSAGES_PREFIX;
    /**
     * Parallel to attachments: the entry at the same position may hold a Photo whose src serves as
     * a thumbnail when the cache has no match.
     */
    private ArrayList attachments_objects;

    public AttachmentsAdapter(Activity a, ArrayList attachments, ArrayList attachments_objects) {
        this.attachments = attachments;
        this.activity = a;
        this.attachments_objects = attachments_objects;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        // A position equal to the size returns null instead of throwing; a larger position still
        // reaches get and throws.
        if (position == attachments.size())
            return null;
        return attachments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Same boundary as getItem, returning -1 there; otherwise the position itself serves as
        // the ID.
        if (position == attachments.size())
            return -1;
        return position;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries the previous row's text and image, so every view below is
        // reset before it is filled.
        View vi = convertView;
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.attachments_item, parent, false);
        }
        // -1 means unrecognised: the text is not stripped and the icon stub is 0.
        int layout_type = -1;

        String data = (String) attachments.get(position);
        // The first match wins, so longer keywords are tested before the ones they contain
        // ("audio_playlist" and "audio_message" before "audio"). The order also decides mixed
        // strings: an http link containing "video" becomes type 2, not 7.
        if (data.contains("audio_playlist"))
            layout_type = 10;
        else if (data.contains("photo"))
            layout_type = 0;
        else if (data.contains("audio_message"))
            layout_type = 13;
        else if (data.contains("audio"))
            layout_type = 1;
        else if (data.contains("video"))
            layout_type = 2;
        else if (data.contains("location:"))
            layout_type = 3;
        else if (data.contains("wall"))
            layout_type = 4;
        else if (data.contains(forward_messages_str))
            layout_type = 5;
        else if (data.contains("doc"))
            layout_type = 6;
        else if (data.startsWith("http") || data.equals("link"))
            layout_type = 7;
        else if (data.contains("poll"))
            layout_type = 8;
        else if (data.contains("album"))
            layout_type = 9;
        else if (data.contains("podcast"))
            layout_type = 11;
        else if (data.startsWith("story"))
            layout_type = 12;

        // Example: "photo-12_34" is type 0, is stripped to "-12_34" and splits into owner -12 and
        // object 34.
        data = getChunkDataByType(data, layout_type);
        String[] chunks = data.split("_");
        Long owner_id = null;
        Long object_id = null;
        String artist;
        // Location and poll entries are never parsed as IDs. A failed parse is ignored; if only
        // the first chunk parses, owner_id is set but object_id stays null, so the row takes the
        // label-only branch.
        if (layout_type != 3 && chunks.length >= 2 && layout_type != 8) {
            try {
                owner_id = Long.parseLong(chunks[0]);
                object_id = Long.parseLong(chunks[1]);
            } catch (Exception ignored) {
            }
        }
        String thumb_url = null;
        ImageView iv_icon = vi.findViewById(R.id.iv_attachments_icon);
        // Resetting to the stub replaces any image left from a recycled row; a thumbnail, if one
        // is found, is requested afterwards.
        iv_icon.setImageResource(getStubByType(layout_type));


        TextView tv_title = vi.findViewById(R.id.tv_attachments_title);
        // The raw descriptor is the default title; the type branches below overwrite it where they
        // have a better label.
        tv_title.setText((String) attachments.get(position));
        TextView tv_artist = vi.findViewById(R.id.tv_attachments_artist);
        tv_artist.setText("");
        TextView tv_duration = vi.findViewById(R.id.tv_attachments_duration);
        tv_duration.setText("");

        // Cache lookups need both IDs. A type with no case here, such as 5 or 7 whose text happens
        // to parse as two numbers, keeps the raw descriptor as its title.
        if (owner_id != null && object_id != null) {
            if (layout_type == 0) {
                tv_title.setText(activity.getText(R.string.label_photo));
                // The cached photo wins. Otherwise the Photo at the same position in
                // attachments_objects is tried; a missing, out-of-range or non-Photo entry leaves
                // no thumbnail.
                Photo p = KApplication.db.fetchPhotoFull(object_id, owner_id);
                if (p != null) {
                    tv_artist.setText(p.phototext);
                    thumb_url = p.src;
                } else {
                    try {
                        Photo p_attach = (Photo) attachments_objects.get(position);
                        thumb_url = p_attach.src;
                    } catch (Exception ignored) {
                    }
                }
            }
            else if (layout_type == 1 || layout_type == 11) // audio
            {
                Audio a = KApplication.db.fetchAudio(object_id, owner_id);
                if (a != null) {
                    tv_title.setText(a.title);
                    artist = a.artist;
                    // For podcasts, the podcast label and a colon are put in front of the artist.
                    if (a.isPodcast()){
                        artist = activity.getString(R.string.podcast) + ": " + artist;
                    }
                    tv_artist.setText(artist);
                    if (a.duration > 0) {
                        tv_duration.setText(Helper.getDurationTextBySeconds(a.duration));
                    }
                }
                else if (layout_type == 11){
                    tv_title.setText(activity.getText(R.string.podcast));
                } else {
                    tv_title.setText(activity.getText(R.string.title_audio_info));
                }
            } else if (layout_type == 2) // video
            {
                Video v = KApplication.db.fetchVideo(object_id, owner_id);
                if (v != null) {
                    tv_title.setText(v.title);
                    tv_artist.setText(v.description);
                    long duration = v.duration;
                    if (duration > 0) {
                        tv_duration.setText(Helper.getDurationTextBySeconds(duration));
                    }
                    thumb_url = v.image;
                } else {
                    tv_title.setText(activity.getText(R.string.title_videos_info));
                }
            } else if (layout_type == 4) // wall
            {
                tv_title.setText(activity.getText(R.string.wall_post));
            } else if (layout_type == 6) // doc
            {
                tv_title.setText(R.string.str_document);

                Document d = KApplication.db.fetchDoc(object_id, owner_id);
                if (d != null)
                    tv_artist.setText(d.title);
                else
                    tv_artist.setText("");
            } else if (layout_type == 9) {
                Album a = KApplication.db.fetchAlbum(object_id, owner_id);
                if (a != null) {
                    tv_title.setText(a.title);
                    tv_artist.setText(a.description);
                } else {
                    tv_title.setText(activity.getText(R.string.label_album));
                    tv_artist.setText("");
                }
            } else if (layout_type == 10) {
                AudioAlbum album = KApplication.db.fetchAudioAlbum(owner_id, object_id);
                if (album != null) {
                    tv_title.setText(album.title);
                    tv_artist.setText(activity.getText(R.string.audio_playlist));
                } else
                    tv_title.setText(activity.getText(R.string.audio_playlist));
            } else if (layout_type == 12) {
                tv_title.setText(activity.getText(R.string.stories));
                tv_artist.setText("");
            } else if (layout_type == 13) {
                tv_title.setText(activity.getText(R.string.record_audio));
                tv_artist.setText("");
            }

            // Only the photo and video branches set thumb_url; every other type keeps its stub
            // icon.
            if (thumb_url != null) {
                KApplication.getImageLoader().DisplayImage(thumb_url, iv_icon, true, 90, R.drawable.no_photo, false);
            }
        } else {
            // Reached by location and poll entries, and by any entry whose IDs did not both parse.
            if (layout_type == 3)// location
            {
                tv_title.setText(activity.getText(R.string.label_my_location));
                tv_artist.setText("");
            } else if (layout_type == 5) {
                // Here data is the text left after the forward prefix is removed; it is shown in
                // parentheses after the label.
                tv_title.setText(activity.getText(R.string.forwarded_messages) + "(" + data + ")");
                tv_artist.setText("");
            } else if (layout_type == 7) {
                tv_title.setText(activity.getText(R.string.link));
                // The subtitle shows the full link text, because type 7 is never stripped.
                tv_artist.setText((String) attachments.get(position));
            } else if (layout_type == 8) {
                tv_title.setText(activity.getText(R.string.poll));
                tv_artist.setText("");
            }
        }
        return vi;
    }

    /**
     * Removes the type keyword so that only the ID part remains. String.replace removes every
     * occurrence, not just the prefix; type 7 and -1 return the text unchanged.
     */
    private String getChunkDataByType(String data, int type) {
        if (type == 0)
            return data.replace("photo", "");
        if (type == 1)
            return data.replace("audio", "");
        if (type == 2)
            return data.replace("video", "");
        if (type == 3)
            return data.replace("location:", "");
        if (type == 4)
            return data.replace("wall", "");
        if (type == 5)
            return data.replace(forward_messages_str, "");
        if (type == 6)
            return data.replace("doc", "");
        if (type == 8)
            return data.replace("poll", "");
        if (type == 9)
            return data.replace("album", "");
        if (type == 10)
            return data.replace("audio_playlist", "");
        if (type == 11)
            return data.replace("podcast", "");
        if (type == 12)
            return data.replace("story", "");
        if (type == 13)
            return data.replace("audio_message", "");

        return data;
    }

    /**
     * Maps a type to its placeholder icon. All audio-like types (1, 10, 11, 13) share the themed
     * audio icon, and -1 falls through to 0, which names no resource.
     */
    private int getStubByType(int type) {
        if (type == 0)
            return R.drawable.no_photo;
        if (type == 1 || type == 10 || type == 11 || type == 13)
            return AudioListAdapter.getAudioIconByTheme(true);
        if (type == 2)
            return R.drawable.no_photo;
        if (type == 3)
            return R.drawable.geo_location_icon;
        if (type == 4)
            return R.drawable.no_photo;
        if (type == 5)
            return R.drawable.no_photo;
        if (type == 6)
            return R.drawable.doc_stub;
        if (type == 7)
            return R.drawable.links_icon;
        if (type == 8)
            return R.drawable.poll_icon;
        if (type == 9)
            return R.drawable.no_photo;
        if (type == 12)
            return R.drawable.no_photo;

        return 0;
    }
}
