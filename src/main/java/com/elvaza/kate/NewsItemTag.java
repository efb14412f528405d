package com.elvaza.kate;

import android.text.TextUtils;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;

import java.util.List;

/**
 * Tag of a news or wall row: its views and the ids the click handlers and menus read. Ids are kept
 * as strings where the callers parse them.
 */
public class NewsItemTag {
    public ViewHolder view_holder;
    public long _id;
    public String type;
    public String post_id;
    public String wall_owner_id;
    public String user_id;
    public long from_id;
    public long group_id;
    public Long post_owner_id;
    public long comment_id;
    public String text;
    public String copy_text;
    public String friends;
    public String friend_ids;
    public boolean comment_can_post;
    public boolean i_like;
    public String photo_owner_id;
    public String album_id;
    public Long photo_id;
    public User copy_owner_user;
    public Group copy_owner_group;
    public Long copy_owner_id;
    public String oncommented_oid = "";
    public String oncommented_pid = "";
    public boolean is_graffiti;
    public String read_more_id;
    public String post_hash;
    public boolean is_suggested;
    public Long publish_date;
    public long signer_id;
    public String copyright_link;
    public String ad_data;
    public String ad_data_impression;
    public List<String[]> statistics;
    public String track_code;
    public int ads_id1;
    public int ads_id2;

    /**
     * The links in the post text, one per line.
     */
    public String getAttachedLinks() {
        if (text == null)
            return "";
        return TextUtils.join("\n", Helper.extractUrl(text, true));
    }
}
