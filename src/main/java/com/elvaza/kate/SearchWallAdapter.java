/*
 * Binds wall posts to news-style rows built by NewsCursorAdapter. displayNewData copies the posts.
 * getView reuses or creates a row, looks up the author in the user or group cache by the sign of
 * from_id, and fills the row's NewsItemTag. It then fills the text, repost, counters, attachments,
 * signer and source. A failure while binding is reported and the row is still returned.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.HashSet;

import su.ynd.kate81.R;

/**
 * Rows of wall posts. adapter_type 1 is a user's wall, 2 a community's, where the signer is
 * shown. Each row's NewsItemTag carries the ids the menus need.
 */
public class SearchWallAdapter extends BaseAdapter {
    private Activity activity;
    private final int adapter_type;
    private ArrayList<WallMessage> items = new ArrayList<>();
    private final UserCache user_cache = new UserCache();
    private final GroupCache group_cache = new GroupCache();
    /**
     * Read once at construction and used for both new rows and attachments.
     */
    private final boolean big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
    /**
     * Passed to cropLongText with each post id and kept for the adapter's life, so what it records
     * outlives recycled rows.
     */
    private final HashSet open_news = new HashSet();
    private AttachmentsHelper attachmentsHelper;

    public SearchWallAdapter(Activity activity, int adapter_type) {
        this.activity = activity;
        this.adapter_type = adapter_type;
        // The activity must be a BaseActivity; the cast fails otherwise.
        attachmentsHelper = new AttachmentsHelper((BaseActivity) activity, big_photos, 0, false, 0, 20, adapter_type);
    }

    public void displayNewData(ArrayList wall_messages) {
        // The copy keeps later changes to the caller's list out of the rows; a null list throws.
        items = new ArrayList<WallMessage>(wall_messages);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The post id doubles as the row id.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows come from createView with a NewsItemTag holding the ViewHolder; recycled rows
        // keep theirs.
        View v = convertView != null ? convertView : NewsCursorAdapter.createView(activity, parent, big_photos, R.layout.posts_news_item);
        NewsItemTag tag = (NewsItemTag) v.getTag();
        ViewHolder h = tag.view_holder;
        try {
            WallMessage m = items.get(position);
            String name = "", photo = null;
            // A positive from_id is a user, any other a community looked up by the same id; a
            // cache miss leaves the name empty and no photo.
            if (m.from_id > 0) {
                User u = user_cache.get(m.from_id);
                if (u != null) {
                    name = u.first_name + " " + u.last_name;
                    photo = u.photo_medium_rec;
                }
            } else {
                Group g = group_cache.get(m.from_id);
                if (g != null) {
                    name = g.name;
                    photo = g.photo_medium;
                }
            }
            NewsCursorAdapter.displayProfile(h, name, m.from_id, user_photo_OnClickListener, photo);
            tag.type = "post";
            tag.post_id = String.valueOf(m.id);
            tag.wall_owner_id = String.valueOf(m.to_id);
            tag.post_owner_id = m.from_id;
            tag.user_id = String.valueOf(m.from_id);
            tag.text = m.text;
            tag.copy_owner_id = m.copy_owner_id;
            tag.copy_text = m.copy_text;
            tag.i_like = m.user_like;
            tag.comment_can_post = m.comment_can_post;
            // post_type 3 marks a suggested post and 2 a postponed one, whose date becomes the
            // publish date; other types leave publish_date null.
            tag.is_suggested = m.post_type == 3;
            tag.publish_date = m.post_type == 2 ? m.date : null;
            tag.signer_id = m.signer_id;
            tag.copyright_link = m.copyright_link;

            View show_more = v.findViewById(R.id.show_more);
            // Hidden on every bind, since a recycled row may still show it; cropLongText may turn
            // it on again.
            show_more.setVisibility(View.GONE);
            if (m.text != null && m.text.length() > 0) {
                SpannableStringBuilder text = new SpannableStringBuilder(m.text);
                Linkify.addWebLinks(text);
                NewsCursorAdapter.spannableLink(text, activity, false);
                NewsCursorAdapter.cropLongText(text, show_more, open_news, m.id, this, tag);
                h.tv_posts_news_text.setText(SmileHelper.getSmiledText(activity, text));
                h.tv_posts_news_text.setVisibility(View.VISIBLE);
            } else
                h.tv_posts_news_text.setVisibility(View.GONE);
            NewsCursorAdapter.displayRetweet(h, m.copy_owner_id, group_cache, user_cache, tag, m.copy_text, false, activity);
            h.tv_posts_news_ago.setText(Helper.getAgo(activity, m.date));
            if (h.tv_post_type != null) {
                // Shown for post types 2 and above: 2 reads as postponed, any higher type as
                // suggested.
                h.tv_post_type.setVisibility(m.post_type >= 2 ? View.VISIBLE : View.GONE);
                if (m.post_type >= 2)
                    h.tv_post_type.setText(m.post_type == 2 ? R.string.label_postponed_post : R.string.label_suggested_post);
            }
            NewsCursorAdapter.displayCommentsCount(h, m.comment_count, true);
            NewsCursorAdapter.displayLikeCount(m.like_count, m.user_like, h.likes_view, h.tv_posts_news_like_count, h.likes_heart, true);
            NewsCursorAdapter.displayRepostsCount(h, m.reposts_count, true, m.user_reposted);
            NewsCursorAdapter.displayViews(m.views, h);
            attachmentsHelper.displayAttachments(null, tag, h, tag.post_id, tag.wall_owner_id, m.attachments, activity, h.photo_container,
                    h.links_container, (ViewGroup) v.findViewById(R.id.audio_attachments), (ViewGroup) v.findViewById(R.id.gift_attachments), null);
            TextView signer = v.findViewById(R.id.signer);
            // Only community walls show the signer.
            if (adapter_type == 2)
                NewsCursorAdapter.displaySigner(m.signer_id, signer, user_cache, null, null, null);
            else
                signer.setVisibility(View.GONE);
            NewsCursorAdapter.displaySource(m.copyright_name, (TextView) v.findViewById(R.id.source), activity);
        } catch (Throwable ex) {
            // Catching here keeps one bad post from breaking the whole list; the row comes back
            // partly filled.
            Helper.reportError(ex);
            ex.printStackTrace();
        }
        return v;
    }

    private final View.OnClickListener user_photo_OnClickListener = view -> NewsCursorAdapter.profileClick(view, activity);

    public void destroy() {
        activity = null;
        // The helper is destroyed before its reference is dropped.
        attachmentsHelper.destroy();
        attachmentsHelper = null;
    }
}
