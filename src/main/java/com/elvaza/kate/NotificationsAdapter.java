/*
 * Binds a list of notifications to list rows, using one of two row layouts per notification.
 * getView chooses a display method from the notification's type string. Those methods share
 * helpers that show a preview image (photo, video or market item), the quoted parent text, the
 * acting people and the relative time. Authors are looked up in the profiles and groups lists of
 * the same Notifications object: positive ids mean users, and negated negative ids mean groups.
 * Click listeners read the object or id stored in each view's tag, so every display method sets a
 * tag together with its listener.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.GroupTopic;
import com.elvaza.kate.api.IdsPair;
import com.elvaza.kate.api.MarketItem;
import com.elvaza.kate.api.Notification;
import com.elvaza.kate.api.Notifications;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.utils.SmileHelper;

import java.util.ArrayList;
import java.util.HashSet;

import su.ynd.kate81.R;

public class NotificationsAdapter extends BaseAdapter {

    /**
     * Starts as an empty Notifications so the adapter has an object to read before displayNewData
     * is first called. getUser and getGroup search the profiles and groups of whatever object this
     * field holds at the time.
     */
    private Notifications notifications = new Notifications();
    /**
     * The hosting screen; it is the context for inflating rows, formatting times and loading text
     * helpers, and it starts every activity opened from a click.
     */
    BaseActivity activity;

    public NotificationsAdapter(BaseActivity act) {
        activity=act;
    }

    /**
     * Keeps the given object itself, not a copy, then asks the list to rebind the visible rows.
     * Entries in openned_items are kept across this call.
     */
    public void displayNewData(Notifications new_feed) {
        notifications = new_feed;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notifications.notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than a notification and
        // changes meaning whenever displayNewData changes the order or contents.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The two types map to notification_item_0 and notification_item_1 through
        // getLayoutByViewType. The list only hands back a convertView inflated for the same type,
        // which lets getView skip inflating a reused row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 covers notifications about several people acting on one thing, and all their
        // display methods fill the row through displayUsers. Type 1 covers notifications carrying
        // one comment or post, whose methods fill a single author block and the comment view.
        Notification n = notifications.notifications.get(position);

        if(n.type.equals("like_photo") || n.type.equals("copy_photo") || n.type.equals("like_video") ||
                n.type.equals("like_post") || n.type.equals("copy_post") || n.type.equals("copy_video")
                || n.type.equals("like_comment")|| n.type.equals("like_comment_photo")||n.type.equals("like_comment_video")||n.type.equals("like_comment_topic")
                || n.type.equals("follow")
                || n.type.equals("friend_accepted")) {
            return 0;
        } else {
            // Every string in this list has a matching branch in getView. A new notification type
            // of this kind must be added both here and there, or it falls through to the type 0
            // layout.
            if (n.type.equals("comment_photo") || n.type.equals("comment_video")
                    || n.type.equals("comment_post") || n.type.equals("reply_comment")|| n.type.equals("reply_comment_photo")
                    || n.type.equals("reply_comment_video")|| n.type.equals("reply_comment_market")|| n.type.equals("wall")||n.type.equals("wall_publish")
                    ||n.type.equals("mention")|| n.type.equals("mention_comments")||n.type.equals("mention_comment_photo")
                    ||n.type.equals("mention_comment_video")|| n.type.equals("reply_topic")) {
                return 1;
            }
        }
        // Any type in neither list gets type 0. For example, an unlisted "some_type" is inflated
        // with notification_item_0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the previous notification's data. Each display method
        // therefore resets every view it owns, which is why many of them call displayPhoto(v,
        // null), displayOriginalText(v, null) or clearAuthor instead of leaving a view untouched.
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(activity).inflate(getLayoutByViewType(getItemViewType(position)),
                    parent, false);
        }
        // Any exception thrown while binding is printed and reported, and the row is still
        // returned as far as it was filled. This includes a failed cast of parent or feedback to
        // the class a method expects.
        try {
            Notification n = notifications.notifications.get(position);

            // Dispatches on the exact type string. Each method expects the views of the layout
            // that getItemViewType chose for the same string.
            if(n.type.equals("like_photo")){
                displayLikePhoto(v, n);
            }else if (n.type.equals("copy_photo")) {
                displayCopyPhoto(v, n);
            } else if(n.type.equals("copy_video")){
                displayCopyVideo(v, n);
            } else if(n.type.equals("like_post")) {
                displayLikePost(v, n);
            } else if(n.type.equals("copy_post")){
                displayCopyPost(v, n);
            } else if(n.type.equals("follow")){
                displayFollow(v, n);
            } else if(n.type.equals("friend_accepted")){
                displayFriendAccepted(v, n);
            } else if (n.type.equals("comment_photo")) {
                displayCommentPhoto(v, n);
            } else if (n.type.equals("comment_post")) {
                displayCommentPost(v, n);
            } else if (n.type.equals("wall")) {
                displayWall(v, n);
            } else if (n.type.equals("wall_publish")) {
                displayWallPublish(v, n);
            } else if (n.type.equals("comment_video")) {
                displayCommentVideo(v, n);
            } else if(n.type.equals("reply_comment")){
                displayReplyComment(v, n);
            } else if(n.type.equals("reply_comment_photo")){
                displayReplyCommentPhoto(v, n);
            } else if(n.type.equals("mention_comment_photo")){
                displayMentionCommentPhoto(v, n);
            } else if(n.type.equals("mention_comment_video")){
                displayMentionCommentVideo(v, n);
            } else if(n.type.equals("reply_comment_video")){
                displayReplyCommentVideo(v, n);
            }else if(n.type.equals("reply_comment_market")){
                displayReplyCommentMarket(v, n);
            }else if(n.type.equals("reply_topic")){
                displayReplyTopic(v, n);
            }else if(n.type.equals("like_comment")){
                displayLikeComment(v, n);
            }else if(n.type.equals("like_comment_photo")){
                displayLikeCommentPhoto(v, n);
            }else if(n.type.equals("like_comment_video")){
                displayLikeCommentVideo(v, n);
            }else if(n.type.equals("like_comment_topic")){
                displayLikeCommentTopic(v, n);
            }else if(n.type.equals("like_video")){
                displayLikeVideo(v, n);
            }else if(n.type.equals("mention")){
                displayMention(v, n);
            }else if(n.type.equals("mention_comments")){
                displayMentionInComment(v, n);
            }
        }
        catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }


        return v;
    }

    /**
     * For a liked comment, parent is cast to Comment. Its first photo attachment, if any, becomes
     * the preview, and its message, with profile links removed, becomes the quoted text.
     * n.feedback is passed to displayUsers as the list of actor ids.
     */
    private void displayLikeComment(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_your_comment);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        // The parent is read without a null check, so a missing parent throws here and is handled
        // by getView's catch.
        Comment comment = (Comment) n.parent;
        Photo photo = getAttachedPhoto(comment.attachments);
        displayPhoto(v, photo);
        displayOriginalText(v, CommentListAdapter.removeProfileLinks(comment.message));
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * Unlike displayLikeComment, the preview comes from n.photo rather than from the comment's
     * attachments.
     */
    private void displayLikeCommentPhoto(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_your_photo_comment);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        Comment comment = (Comment) n.parent;
        Photo photo =n.photo;
        String message="";
        // A null parent leaves the message empty, which displayOriginalText turns into a hidden
        // text view instead of an exception.
        if (comment!=null)message=comment.message;
        displayPhoto(v, photo);
        displayOriginalText(v, CommentListAdapter.removeProfileLinks(message));
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    private void displayLikeCommentTopic(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_your_topic_comment);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        Comment comment = (Comment) n.parent;
        // Topic comments have no preview, and the image view is hidden explicitly so a reused row
        // does not keep an earlier picture.
        displayPhoto(v, null);
        displayOriginalText(v, CommentListAdapter.removeProfileLinks(comment.message));
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }
    /**
     * For a liked video comment, the preview is n.video and the parent Comment supplies the quoted
     * text.
     */
    private void displayLikeCommentVideo(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_your_video_comment);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        displayVideo(v, n.video);
        // This message is shown as is, without removeProfileLinks, unlike the photo and topic
        // variants.
        displayOriginalText(v, ((Comment) n.parent).message);
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * For a topic reply, parent is the GroupTopic whose title is quoted, and feedback is the reply
     * Comment that supplies the author and the comment text.
     */
    private void displayReplyTopic(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.replied_topic);
        GroupTopic topic = (GroupTopic) n.parent;
        displayPhoto(v, null);
        displayOriginalText(v, topic.title);
        Comment comment = (Comment) n.feedback;
        ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        String url_photo = "";
        String user_name = "";
        // A positive from_id is a user id; otherwise the negated value is a group id. For example,
        // from_id -42 looks up group 42 and stores 42 as the tag, so groupClickListener receives a
        // positive id. The listener and tag are set even when the lookup fails; the name and
        // avatar URL then stay empty.
        if (comment.from_id > 0) {
            User u = getUser(comment.from_id);
            if (u != null) {
                user_name = u.first_name + " " + u.last_name;
                url_photo = u.photo;
            }
            img_user.setOnClickListener(user_photo_OnClickListener);
            img_user.setTag(comment.from_id);
        } else {
            Group g = getGroup(-comment.from_id);
            if (g != null) {
                user_name = g.name;
                url_photo = g.photo;
            }
            img_user.setOnClickListener(groupClickListener);
            img_user.setTag(-comment.from_id);
        }

        ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
        // The avatar is loaded with Helper.getAvaStubId as its stub argument whether or not a user
        // or group was found.
        KApplication.getImageLoader()
                .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
        img_user.setContentDescription(user_name);

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        // The comment view is made visible every time because the variants that handle a null
        // feedback hide it, and a reused row may come from one of them.
        tv_comment.setVisibility(View.VISIBLE);
        // Attachments are summarized after the message before profile links are stripped and
        // smileys rendered, so the summary passes through both steps too.
        String txt=attachmentsToText(comment.attachments, comment.message);
        tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
    }

    /**
     * Works like displayReplyTopic, except that the parent is a Comment whose message, with
     * profile links removed, is the quoted text.
     */
    private void displayReplyComment(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.replied_comment);
        Comment comment_parent = (Comment) n.parent;
        displayPhoto(v, null);
        displayOriginalText(v, CommentListAdapter.removeProfileLinks(comment_parent.message));
        Comment comment = (Comment) n.feedback;
        ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        String url_photo = "";
        String user_name = "";
        if (comment.from_id > 0) {
            User u = getUser(comment.from_id);
            if (u != null) {
                user_name = u.first_name + " " + u.last_name;
                url_photo = u.photo;
            }
            img_user.setOnClickListener(user_photo_OnClickListener);
            img_user.setTag(comment.from_id);
        } else {
            Group g = getGroup(-comment.from_id);
            if (g != null) {
                user_name = g.name;
                url_photo = g.photo;
            }
            img_user.setOnClickListener(groupClickListener);
            img_user.setTag(-comment.from_id);
        }

        ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
        KApplication.getImageLoader()
                .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
        img_user.setContentDescription(user_name);

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        tv_comment.setVisibility(View.VISIBLE);
        String txt=attachmentsToText(comment.attachments, comment.message);
        tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
    }

    private void displayReplyCommentPhoto(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.replied_comment_photo);
        Comment comment_parent = (Comment) n.parent;
        // The preview comes from n.photo, not from the parent, so a row can show the photo even
        // when the parent comment is absent.
        Photo photo = n.photo;
        String message = "";
        if (comment_parent!=null)message=comment_parent.message;
        displayPhoto(v, photo);
        displayOriginalText(v, CommentListAdapter.removeProfileLinks(message));
        Comment comment = (Comment) n.feedback;
        // When there is no reply comment, the author block is cleared and the comment text is hidden.
        if (comment!=null){
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            String url_photo = "";
            String user_name = "";
            if (comment.from_id > 0) {
                User u = getUser(comment.from_id);
                if (u != null) {
                    user_name = u.first_name + " " + u.last_name;
                    url_photo = u.photo;
                }
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(comment.from_id);
            } else {
                Group g = getGroup(-comment.from_id);
                if (g != null) {
                    user_name = g.name;
                    url_photo = g.photo;
                }
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(-comment.from_id);
            }

            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setContentDescription(user_name);
        } else {
            clearAuthor(v);
        }
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        if (comment!=null){
            TextView tv_comment = (TextView) v.findViewById(R.id.comment);
            tv_comment.setVisibility(View.VISIBLE);
            String txt=attachmentsToText(comment.attachments, comment.message);
            tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
        } else {
            v.findViewById(R.id.comment).setVisibility(View.GONE);
        }
    }

    /**
     * For a mention in a photo comment, parent is the Photo itself, so there is no quoted text.
     * The label is a literal string set directly rather than a string resource.
     */
    private void displayMentionCommentPhoto(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText("Упомянул(а) вас в комментарии");
        Photo photo = (Photo) n.parent;
        displayPhoto(v, photo);
        displayOriginalText(v, null);
        Comment comment = (Comment) n.feedback;
        // A missing feedback comment clears the author block here and hides the comment view
        // below.
        if (comment!=null){
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            String url_photo = "";
            String user_name = "";
            if (comment.from_id > 0) {
                User u = getUser(comment.from_id);
                if (u != null) {
                    user_name = u.first_name + " " + u.last_name;
                    url_photo = u.photo;
                }
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(comment.from_id);
            } else {
                Group g = getGroup(-comment.from_id);
                if (g != null) {
                    user_name = g.name;
                    url_photo = g.photo;
                }
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(-comment.from_id);
            }

            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setContentDescription(user_name);
        } else {
            clearAuthor(v);
        }
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        if (comment!=null){
            TextView tv_comment = (TextView) v.findViewById(R.id.comment);
            tv_comment.setVisibility(View.VISIBLE);
            String txt=attachmentsToText(comment.attachments, comment.message);
            tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
        } else {
            v.findViewById(R.id.comment).setVisibility(View.GONE);
        }
    }

    /**
     * For a liked photo, parent is the Photo shown as preview, and feedback is the list of ids of
     * those who liked it.
     */
    private void displayLikePhoto(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_photo);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        Photo photo = (Photo) n.parent;
        displayPhoto(v, photo);
        displayOriginalText(v, null);
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }
    /**
     * For a copied photo, feedback is a list of IdsPair rather than plain ids.
     */
    private void displayCopyPhoto(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.copied_photo);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.retweeted_icon);
        Photo photo = (Photo) n.parent;
        displayPhoto(v, photo);
        displayOriginalText(v, null);
        // Only the owner_id of each pair is kept, which gives the id list that displayUsers
        // expects. For example, pairs with owner ids 5 and -9 become [5, -9]: one user and one
        // group.
        ArrayList<Long>users_ids=new ArrayList<Long>();
        // The unchecked cast is not verified until the loop reads an element. A null feedback
        // throws at the for statement.
        ArrayList<IdsPair>ids_pairs=(ArrayList<IdsPair>) n.feedback;
        for (IdsPair idp:ids_pairs){
            users_ids.add(idp.owner_id);
        }
        displayUsers(v, users_ids,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * Same steps as displayCopyPhoto, but the parent is a Video previewed through displayVideo.
     */
    private void displayCopyVideo(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.copied_video);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.retweeted_icon);
        Video video = (Video) n.parent;
        displayVideo(v, video);
        displayOriginalText(v, null);
        ArrayList<Long>users_ids=new ArrayList<Long>();
        ArrayList<IdsPair>ids_pairs=(ArrayList<IdsPair>) n.feedback;
        for (IdsPair idp:ids_pairs){
            users_ids.add(idp.owner_id);
        }
        displayUsers(v, users_ids,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * For a liked post, the parent WallMessage is passed to DataHelper.repostCompatibilityHack
     * before its attachments and text are read.
     */
    private void displayLikePost(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_post);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        WallMessage wm = (WallMessage) n.parent;
        DataHelper.repostCompatibilityHack(wm);
        Photo photo = getAttachedPhoto(wm.attachments);
        Video video = getAttachedVideo(wm.attachments);
        // A photo attachment takes precedence over a video one. With neither, the preview is
        // hidden.
        if(photo!=null){
            displayPhoto(v, photo);
        }  else if (video!=null){
            displayVideo(v, video);
        }else {
            displayPhoto(v, null);
        }
        String txt=wm.text;
        // When the post text is empty and its video has a title, the title is quoted instead. For
        // example, text "" with a video titled "Trip" shows "Trip".
        if (video!=null && !TextUtils.isEmpty(video.title) && TextUtils.isEmpty(txt)){
            txt=video.title;
        }

        displayOriginalText(v, cropLongText(txt));
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }


    /**
     * Text over 200 characters is cut to its first 199 characters and "..." is appended, so a
     * 250-character text becomes 202 characters. Text of 200 characters or fewer is returned
     * unchanged. The argument is dereferenced, so it must not be null.
     */
    private String cropLongText(String s) {
        if (s.length() > 200)
            return s.substring(0, 199) + "...";
        else
            return s;
    }

    /**
     * Both null and empty text hide the quoted-text view, which is why callers pass null when a
     * notification has nothing to quote. Otherwise the view is shown with smileys rendered.
     */
    private void displayOriginalText(View v, String text) {
        TextView v_text = (TextView) v.findViewById(R.id.tv_posts_news_text);
        if (!TextUtils.isEmpty(text)) {
            v_text.setVisibility(View.VISIBLE);
            v_text.setText(SmileHelper.getSmiledText(activity, text));
        } else
            v_text.setVisibility(View.GONE);

    }

    /** Empties the author block of a reused row whose author is unknown. */
    private void clearAuthor(View v) {
        ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText("");
        // The avatar is reloaded from an empty URL with the stub image id, and its click listener
        // is removed, so a tap on an unknown author does nothing.
        KApplication.getImageLoader()
                .DisplayImage("", img_user, true, 90, Helper.getAvaStubId(), true);
        img_user.setOnClickListener(null);
        img_user.setContentDescription("");
    }

    /**
     * Photo, video and market previews all share the R.id.photo view. Each helper sets the tag and
     * the listener together, because each listener casts the tag to its own class.
     */
    private void displayPhoto(View v, Photo photo) {
        ImageView iv_photo = (ImageView) v.findViewById(R.id.photo);
        if (photo == null) {
            iv_photo.setVisibility(View.GONE);
        } else {
            iv_photo.setVisibility(View.VISIBLE);
            KApplication.getImageLoader()
                    .DisplayImage(photo.src, iv_photo, true, 130, R.drawable.no_photo2, false);
            // photoClickListener reads this Photo back from the tag when the preview is tapped.
            iv_photo.setTag(photo);
            iv_photo.setOnClickListener(photoClickListener);
        }
    }

    /**
     * Same as displayPhoto, but shows the video's image and stores the Video for videoClick.
     */
    private void displayVideo(View v, Video video) {
        ImageView iv_photo = (ImageView) v.findViewById(R.id.photo);
        if (video == null) {
            iv_photo.setVisibility(View.GONE);
        } else {
            iv_photo.setVisibility(View.VISIBLE);
            KApplication.getImageLoader()
                    .DisplayImage(video.image, iv_photo, true, 130, R.drawable.no_photo2, false);
            iv_photo.setTag(video);
            iv_photo.setOnClickListener(videoClick);
        }
    }

    /**
     * Shows the item's thumb_photo. A tap opens item.url through marketClick.
     */
    private void displayMarketItem(View v, MarketItem item) {
        ImageView iv_photo = (ImageView) v.findViewById(R.id.photo);
        if (item == null) {
            iv_photo.setVisibility(View.GONE);
        } else {
            iv_photo.setVisibility(View.VISIBLE);
            KApplication.getImageLoader()
                    .DisplayImage(item.thumb_photo, iv_photo, true, 130, R.drawable.no_photo2, false);
            iv_photo.setTag(item);
            iv_photo.setOnClickListener(marketClick);
        }
    }

    /**
     * Returns the first photo attachment in list order, or null when the list is null or holds
     * none; later photos are ignored. Each attachment's type must be non-null for the equals call.
     */
    private Photo getAttachedPhoto(ArrayList<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment a : attachments) {
                if (a.type.equals("photo")) {
                    return a.photo;
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getAttachedPhoto, for the first attachment typed "video".
     */
    private Video getAttachedVideo(ArrayList<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment a : attachments) {
                if (a.type.equals("video")) {
                    return a.video;
                }
            }
        }
        return null;
    }

    /**
     * Holds the notifications whose actor list was expanded by tapping the "+N" entry. Membership
     * follows Notification's equals and hashCode. Nothing in this class removes entries, so an
     * expansion persists while an equal notification is shown.
     */
    HashSet<Notification>openned_items=new HashSet<Notification>();
    @SuppressLint("SetTextI18n")
    private void displayUsers(View v, Object ids, Notification notification) {
        @SuppressWarnings("unchecked")
        ArrayList<Long>users_ids=(ArrayList<Long>) ids;
        ViewGroup user_container = (ViewGroup) v.findViewById(R.id.user_container);
        // A reused row's container still holds the previous notification's entries, so it is
        // emptied before new ones are added.
        user_container.removeAllViews();
        if (users_ids != null)
            for (int i = 0; i < users_ids.size(); i++) {
                long id=users_ids.get(i);

                // Each id gets its own freshly inflated user_in_notification view, whose avatar is
                // R.id.user1.
                ViewGroup user = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.user_in_notification,
                        user_container, false);
                ImageView img_user = (ImageView) user.findViewById(R.id.user1);
                String url_photo = "";
                String user_name = "";
                // Only the first two users are shown until the item is expanded
                if(i==2 && !openned_items.contains(notification)){
                    ((TextView) user.findViewById(R.id.tv_posts_news_user_name)).setText("+"+(users_ids.size()-2));
                    // Worked case: with 5 ids and the item not expanded, entries 0 and 1 show real
                    // people. The third entry reads "+3" (5 minus 2), and the method returns, so
                    // ids 2 to 4 are not shown. With 2 ids or fewer the loop never reaches this
                    // branch.
                    img_user.setImageResource(Helper.getAvaStubId());
                    // Tapping the counter marks the notification as expanded and rebinds the list.
                    // On the next getView the check above fails, and every id gets its own entry.
                    user.setOnClickListener(v1 -> {
                        openned_items.add(notification);
                        notifyDataSetChanged();
                    });
                    user_container.addView(user);
                    return;
                }

                // Same sign rule as the single-author blocks: positive ids are users, and any
                // other id is negated to look up a group and stored that way as the tag.
                if (id > 0) {
                    User u = getUser(id);
                    if (u != null) {
                        user_name = u.first_name + " " + u.last_name;
                        url_photo = u.photo;
                    }
                    img_user.setTag(id);
                    img_user.setOnClickListener(user_photo_OnClickListener);
                } else {
                    Group g = getGroup(-id);
                    if (g != null) {
                        user_name = g.name;
                        url_photo = g.photo;
                    }
                    img_user.setTag(-id);
                    img_user.setOnClickListener(groupClickListener);
                }

                ((TextView) user.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
                KApplication.getImageLoader()
                        .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
                img_user.setContentDescription(user_name);


                user_container.addView(user);
            }
    }



    /**
     * Same IdsPair conversion as displayCopyPhoto. Unlike displayLikePost, only a photo attachment
     * is previewed, with no video fallback.
     */
    private void displayCopyPost(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.copied_post);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.retweeted_icon);
        WallMessage wm = (WallMessage) n.parent;
        DataHelper.repostCompatibilityHack(wm);
        Photo photo = getAttachedPhoto(wm.attachments);
        displayPhoto(v, photo);
        // The post text goes through cropLongText, so posts over 200 characters are shortened.
        displayOriginalText(v, cropLongText(wm.text));

        ArrayList<Long>users_ids=new ArrayList<Long>();
        ArrayList<IdsPair>ids_pairs=(ArrayList<IdsPair>) n.feedback;
        for (IdsPair idp:ids_pairs){
            users_ids.add(idp.owner_id);
        }

        displayUsers(v, users_ids,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * A follow has nothing to preview or quote, so both views are hidden and only the actor list
     * from feedback is shown.
     */
    private void displayFollow(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.subscribed_you);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.friend_icon);
        displayPhoto(v, null);
        displayOriginalText(v, null);
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }
    /**
     * Identical to displayFollow except for the label text.
     */
    private void displayFriendAccepted(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.accepted_friend);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.friend_icon);
        displayPhoto(v, null);
        displayOriginalText(v, null);
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * For a liked video, parent is the Video shown as preview, and feedback is the list of actor
     * ids.
     */
    private void displayLikeVideo(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.liked_your_video);
        ((ImageView) v.findViewById(R.id.left_icon)).setImageResource(R.drawable.heart_icon);
        Video v_video = (Video) n.parent;
        displayVideo(v, v_video);
        displayOriginalText(v, null);
        displayUsers(v, n.feedback,n);
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
    }

    /**
     * Static so it needs only a view and an activity. It reads the Photo from the tag, wraps it in
     * a one-element list and opens PhotoViewerActrivity at index 0 of that list.
     */
    public static void photoClick(View v, Activity a) {
        Photo photo = (Photo) v.getTag();

        ArrayList<Photo> photos=new ArrayList<Photo>();
        photos.add(photo);
        Intent intent = new Intent(a, PhotoViewerActrivity.class);
        intent.putExtra("com.elvaza.kate.position", 0);
        intent.putExtra("com.elvaza.kate.photos", photos);
        a.startActivity(intent);
    }

    /**
     * Any type other than 1 maps to notification_item_0, matching the fallback in getItemViewType.
     */
    private int getLayoutByViewType(int type) {
        if (type != 1)
            return R.layout.notification_item_0;
        return R.layout.notification_item_1;
    }

    View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoClick(v, activity);
        }
    };

    View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a Long user id. A user missing from the current profiles list opens
            // nothing.
            long user_id = (Long) v.getTag();
            User user = getUser(user_id);
            if (user != null)
                activity.startActivity(Helper.getUserOpenIntent(activity, user_id));
        }
    };

    private View.OnClickListener videoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Video video = (Video) v.getTag();

            // Only the Video from the tag is supplied; the other arguments are passed as null.
            new VideoMenu(activity, null, null).playVideo(video, null, null, null);
        }
    };

    private View.OnClickListener marketClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // item.url is parsed as it stands and handed to whichever app handles ACTION_VIEW for
            // it.
            MarketItem item = (MarketItem) v.getTag();
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item.url));
            activity.startActivity(intent);
        }
    };

    View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a positive group id, as set by the display methods.
            long group_id = (Long) v.getTag();
            // As with users, nothing opens when the group is missing from the current groups list.
            Group group = getGroup(group_id);
            if (group != null)
                activity.startActivity(Helper.getGroupOpenIntent(activity, group_id));
        }
    };

    /**
     * Linear search over profiles on each call, returning null when no uid matches. displayUsers
     * calls it once per actor, so binding cost grows with profiles times actors.
     */
    private User getUser(Long user_id) {
        for (User u : notifications.profiles)
            if (u.uid == user_id)
                return u;
        return null;
    }

    /**
     * Same linear search over groups. Callers pass the positive group id, negating the author id
     * first.
     */
    private Group getGroup(Long group_id) {
        for (Group g : notifications.groups)
            if (g.gid == group_id)
                return g;
        return null;
    }

    /**
     * For a commented photo, parent is the Photo previewed, and feedback is the Comment supplying
     * the author and text.
     */
    private void displayCommentPhoto(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.commented_your_photo);

        Photo photo = (Photo) n.parent;
        displayPhoto(v, photo);
        displayOriginalText(v, null);
        displayOriginalText(v, null);
        Comment comment = (Comment) n.feedback;
        Long from_id = comment.from_id;
        ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        String url_photo = "";
        String user_name = "";
        // Unlike displayReplyComment, the listener and tag are set only when the user or group is
        // found, and the tag comes from the found object's uid or gid.
        if (from_id > 0) {
            User u = getUser(from_id);
            if (u != null) {
                user_name = u.first_name + " " + u.last_name;
                url_photo = u.photo;
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(u.uid);
            }
        } else {
            Group g = getGroup(-from_id);
            if (g != null) {
                user_name = g.name;
                url_photo = g.photo;
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(g.gid);
            }

        }

        ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
        KApplication.getImageLoader()
                .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
        img_user.setContentDescription(user_name);

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        tv_comment.setVisibility(View.VISIBLE);
        String txt=attachmentsToText(comment.attachments, comment.message);
        // The comment text here keeps profile links; only smileys are rendered.
        tv_comment.setText(SmileHelper.getSmiledText(activity, txt));
    }

    /**
     * For a commented post, the parent WallMessage gives the photo preview and the cropped quoted
     * text, and feedback is the Comment.
     */
    private void displayCommentPost(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.commented_your_post);
        WallMessage wm = (WallMessage) n.parent;
        DataHelper.repostCompatibilityHack(wm);
        Photo photo = getAttachedPhoto(wm.attachments);
        displayPhoto(v, photo);
        String text = cropLongText(wm.text);
        displayOriginalText(v, text);
        Comment comment = (Comment) n.feedback;
        Long from_id = comment.from_id;
        ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        String url_photo = "";
        String user_name = "";
        // A positive from_id is a user; otherwise -from_id names the group. For example, -15 looks
        // up group 15.
        if (from_id > 0) {
            User u = getUser(from_id);
            if (u != null) {
                user_name = u.first_name + " " + u.last_name;
                url_photo = u.photo;
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(u.uid);
            }
        } else {
            Group g = getGroup(-from_id);
            if (g != null) {
                user_name = g.name;
                url_photo = g.photo;
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(g.gid);
            }
        }
        ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
        KApplication.getImageLoader()
                .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
        img_user.setContentDescription(user_name);

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        tv_comment.setVisibility(View.VISIBLE);
        String txt=attachmentsToText(comment.attachments, comment.message);
        tv_comment.setText(SmileHelper.getSmiledText(activity, txt));
    }

    /**
     * If DialogsAdapter.getAttachmnetsText returns "photo", message "Nice" becomes "Nice (photo)"
     * and an empty message becomes "(photo)". A null or empty list returns the message unchanged.
     */
    private String attachmentsToText(ArrayList<Attachment> attachments, String comment){
        if (attachments!=null && attachments.size()>0){
            String att_text=DialogsAdapter.getAttachmnetsText(activity, attachments);
            // The space is added only when there is a message, so an empty message does not get a
            // leading blank.
            if (!TextUtils.isEmpty(comment))comment+=" ";
            comment=comment+"("+att_text+")";
        }
        return comment;
    }


    /**
     * For a mention in a post comment, the parent WallMessage is previewed and quoted as in
     * displayCommentPost. The comment text additionally has profile links removed, and the label
     * is a literal string.
     */
    private void displayMentionInComment(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText("Упомянул(а) вас в комментарии");
        WallMessage wm = (WallMessage) n.parent;
        DataHelper.repostCompatibilityHack(wm);
        Photo photo = getAttachedPhoto(wm.attachments);
        displayPhoto(v, photo);
        String text = cropLongText(wm.text);
        displayOriginalText(v, text);
        Comment comment = (Comment) n.feedback;
        Long from_id = comment.from_id;
        ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        String url_photo = "";
        String user_name = "";
        if (from_id > 0) {
            User u = getUser(from_id);
            if (u != null) {
                user_name = u.first_name + " " + u.last_name;
                url_photo = u.photo;
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(u.uid);
            }
        } else {
            Group g = getGroup(-from_id);
            if (g != null) {
                user_name = g.name;
                url_photo = g.photo;
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(g.gid);
            }
        }
        ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
        KApplication.getImageLoader()
                .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
        img_user.setContentDescription(user_name);

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        tv_comment.setVisibility(View.VISIBLE);
        String txt=attachmentsToText(comment.attachments, comment.message);
        tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
    }

    @SuppressLint("SetTextI18n")
    private void displayWall(View v, Notification n) {
        // For a wall post, feedback is the posted WallMessage itself. Its attachments give the
        // preview and its text goes in the comment view, so no quoted text is shown.
        WallMessage comment = (WallMessage) n.feedback;

        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.added_post_to_your_wall);
        Photo photo = getAttachedPhoto(comment.attachments);
        Video video = getAttachedVideo(comment.attachments);
        if (photo!=null) {
            displayPhoto(v, photo);
        }  else if (video!=null){
            displayVideo(v, video);
        } else {
            displayPhoto(v, null);
        }
        displayOriginalText(v, null);

        Long from_id = comment.from_id;
        // The author is looked up among users first, then among groups. When neither matches, the
        // name and avatar views are cleared.
        User u = getUser(from_id);
        if (u != null) {
            String user_name = u.first_name + " " + u.last_name;
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);

            String url_photo = u.photo;
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setOnClickListener(user_photo_OnClickListener);
            img_user.setTag(u.uid);
            img_user.setContentDescription(u.first_name + " " + u.last_name);
        } else {
            // The group fallback sets groupClickListener and the tag -from_id even when no group
            // is found, leaving the name and image URL empty.
            Group g = getGroup(-from_id);
            String name = g != null ? g.name : "";
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(name);
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            KApplication.getImageLoader()
                    .DisplayImage(g != null ? g.photo : "", img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setOnClickListener(groupClickListener);
            // For a group author with from_id -15, the tag is 15.
            img_user.setTag(-from_id);
            img_user.setContentDescription(name);
        }

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        // The post text is cropped by the 200-character rule and rendered with smileys, without
        // removeProfileLinks.
        String txt=cropLongText(comment.text);
        tv_comment.setText(SmileHelper.getSmiledText(activity, txt));
        tv_comment.setVisibility(View.VISIBLE);
    }

    /**
     * For an approved wall post, only a group author is expected: from_id is negated, so -15 looks
     * up group 15. A missing group clears the author block.
     */
    private void displayWallPublish(View v, Notification n) {
        WallMessage comment = (WallMessage) n.feedback;

        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.approved_wall_post);
        Photo photo = getAttachedPhoto(comment.attachments);
        Video video = getAttachedVideo(comment.attachments);
        if (photo!=null) {
            displayPhoto(v, photo);
        }  else if (video!=null){
            displayVideo(v, video);
        } else {
            displayPhoto(v, null);
        }
        displayOriginalText(v, null);

        Group group = getGroup(-comment.from_id);
        if (group != null) {
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(group.name);
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            KApplication.getImageLoader()
                    .DisplayImage(group.photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setOnClickListener(groupClickListener);
            // The tag is the found group's gid, which groupClickListener reads as the id to open.
            img_user.setTag(group.gid);
            img_user.setContentDescription(group.name);
        } else {
            clearAuthor(v);
        }

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        String txt=cropLongText(comment.text);
        tv_comment.setText(SmileHelper.getSmiledText(activity, txt));
        tv_comment.setVisibility(View.VISIBLE);
    }

    /**
     * For a commented video, the author is looked up the same way as in displayWall: first among
     * users by from_id, then among groups by -from_id.
     */
    @SuppressLint("SetTextI18n")
    private void displayCommentVideo(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.commented_your_video);
        Video video = (Video) n.parent;
        displayVideo(v, video);
        displayOriginalText(v, null);

        Comment comment = (Comment) n.feedback;
        Long from_id = comment.from_id;
        // A user author is looked up first, then a group author.
        User u = getUser(from_id);
        if (u != null) {
            String user_name = u.first_name + " " + u.last_name;
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);

            String url_photo = u.photo;
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setOnClickListener(user_photo_OnClickListener);
            img_user.setTag(u.uid);
            img_user.setContentDescription(u.first_name + " " + u.last_name);
        } else {
            Group g = getGroup(-from_id);
            String name = g != null ? g.name : "";
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(name);
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            KApplication.getImageLoader()
                    .DisplayImage(g != null ? g.photo : "", img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setOnClickListener(groupClickListener);
            img_user.setTag(-from_id);
            img_user.setContentDescription(name);
        }

        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        tv_comment.setVisibility(View.VISIBLE);
        // Attachments are appended in parentheses, but profile links are not removed from this
        // comment.
        String txt=attachmentsToText(comment.attachments, comment.message);
        tv_comment.setText(SmileHelper.getSmiledText(activity, txt));
    }

    /**
     * For a mention in a video comment, parent is the Video. A null feedback is handled the same
     * way as in displayMentionCommentPhoto.
     */
    private void displayMentionCommentVideo(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText("Упомянул(а) вас в комментарии");
        Video video = (Video) n.parent;
        displayVideo(v, video);
        displayOriginalText(v, null);
        Comment comment = (Comment) n.feedback;
        if (comment!=null){
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            String url_photo = "";
            String user_name = "";
            if (comment.from_id > 0) {
                User u = getUser(comment.from_id);
                if (u != null) {
                    user_name = u.first_name + " " + u.last_name;
                    url_photo = u.photo;
                }
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(comment.from_id);
            } else {
                Group g = getGroup(-comment.from_id);
                if (g != null) {
                    user_name = g.name;
                    url_photo = g.photo;
                }
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(-comment.from_id);
            }

            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setContentDescription(user_name);
        } else {
            clearAuthor(v);
        }
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        if (comment!=null){
            TextView tv_comment = (TextView) v.findViewById(R.id.comment);
            tv_comment.setVisibility(View.VISIBLE);
            String txt=attachmentsToText(comment.attachments, comment.message);
            tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
        } else {
            v.findViewById(R.id.comment).setVisibility(View.GONE);
        }
    }

    /**
     * For a reply under a video comment, the preview comes from n.video. The quoted text comes
     * from the parent Comment, which is read without a null check.
     */
    private void displayReplyCommentVideo(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.replied_comment_video);
        Video video = n.video;
        displayVideo(v, video);
        // The parent's message is quoted without removeProfileLinks, unlike
        // displayReplyCommentPhoto.
        displayOriginalText(v,  ((Comment)n.parent).message);
        Comment comment = (Comment) n.feedback;
        if (comment!=null){
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            String url_photo = "";
            String user_name = "";
            if (comment.from_id > 0) {
                User u = getUser(comment.from_id);
                if (u != null) {
                    user_name = u.first_name + " " + u.last_name;
                    url_photo = u.photo;
                }
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(comment.from_id);
            } else {
                Group g = getGroup(-comment.from_id);
                if (g != null) {
                    user_name = g.name;
                    url_photo = g.photo;
                }
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(-comment.from_id);
            }
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setContentDescription(user_name);
        } else {
            clearAuthor(v);
        }
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        if (comment!=null){
            TextView tv_comment = (TextView) v.findViewById(R.id.comment);
            tv_comment.setVisibility(View.VISIBLE);
            String txt=attachmentsToText(comment.attachments, comment.message);
            tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
        } else {
            v.findViewById(R.id.comment).setVisibility(View.GONE);
        }
    }

    /**
     * For a reply under a market comment, the preview comes from n.market through
     * displayMarketItem. The label reuses R.string.replied_comment.
     */
    private void displayReplyCommentMarket(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.replied_comment);
        MarketItem market = n.market;
        displayMarketItem(v, market);
        displayOriginalText(v,  ((Comment)n.parent).message);
        Comment comment = (Comment) n.feedback;
        if (comment!=null){
            ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
            String url_photo = "";
            String user_name = "";
            if (comment.from_id > 0) {
                User u = getUser(comment.from_id);
                if (u != null) {
                    user_name = u.first_name + " " + u.last_name;
                    url_photo = u.photo;
                }
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(comment.from_id);
            } else {
                Group g = getGroup(-comment.from_id);
                if (g != null) {
                    user_name = g.name;
                    url_photo = g.photo;
                }
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(-comment.from_id);
            }
            ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);
            KApplication.getImageLoader()
                    .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
            img_user.setContentDescription(user_name);
        } else {
            clearAuthor(v);
        }
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        if (comment!=null){
            TextView tv_comment = (TextView) v.findViewById(R.id.comment);
            tv_comment.setVisibility(View.VISIBLE);
            String txt=attachmentsToText(comment.attachments, comment.message);
            tv_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(txt)));
        } else {
            v.findViewById(R.id.comment).setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void displayMention(View v, Notification n) {
        ((TextView) v.findViewById(R.id.notification_type)).setText(R.string.mentioned_you);
        // For a mention, feedback is a WallMessage. Its first photo attachment is the preview, and
        // its text fills the comment view.
        WallMessage comment = (WallMessage) n.feedback;

        Photo photo = getAttachedPhoto(comment.attachments);
        displayPhoto(v, photo);
        displayOriginalText(v, null);

        Long from_id = comment.from_id;
        // The split by sign happens before any lookup. A user or group that cannot be found clears
        // the author block, so no stale listener stays on a reused row.
        if (from_id>0){
            User u = getUser(from_id);
            if (u != null) {
                String user_name = u.first_name + " " + u.last_name;
                ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(user_name);

                String url_photo = u.photo;
                ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
                KApplication.getImageLoader()
                        .DisplayImage(url_photo, img_user, true, 90, Helper.getAvaStubId(), true);
                img_user.setOnClickListener(user_photo_OnClickListener);
                img_user.setTag(u.uid);
                img_user.setContentDescription(u.first_name + " " + u.last_name);
            } else {
                clearAuthor(v);
            }
        }else{
            Group group = getGroup(-from_id);
            if (group != null) {
                ((TextView) v.findViewById(R.id.tv_posts_news_user_name)).setText(group.name);
                ImageView img_user = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
                KApplication.getImageLoader()
                        .DisplayImage(group.photo, img_user, true, 90, Helper.getAvaStubId(), true);
                img_user.setOnClickListener(groupClickListener);
                img_user.setTag(group.gid);
                img_user.setContentDescription(group.name);
            } else {
                clearAuthor(v);
            }
        }
        String ago = Helper.getAgo(activity, n.date);
        ((TextView) v.findViewById(R.id.tv_posts_news_ago)).setText(ago);
        TextView tv_comment = (TextView) v.findViewById(R.id.comment);
        // Profile links are removed before cropping, so the 200-character limit applies to the
        // cleaned text. The result is set as plain text, without smiley rendering.
        String txt = cropLongText(CommentListAdapter.removeProfileLinks(comment.text));
        tv_comment.setText(txt);
        tv_comment.setVisibility(View.VISIBLE);
    }

}
