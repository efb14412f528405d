/*
 * Binds a list of comment-page entries to list rows. Real comments get an avatar, author name,
 * linked and smiley-decorated text, likes, age, attachments, a reply line and an indent for nested
 * replies. The other entry kinds share one placeholder layout whose single text shows "load page",
 * "loading" or "show all replies". The static helpers scan comment text for bracketed profile-link
 * tags, either to fill a comment's reply fields or to swap each tag for its display name. Destroy
 * releases the activity and the attachments helper, and no row should be bound after it.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.data.PageCommentList;
import com.elvaza.utils.GroupCache;
import com.elvaza.utils.Linkify;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.UserCache;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

public class CommentListAdapter extends BaseAdapter {
    Activity com;
    /**
     * Raw list whose elements are cast to PageCommentList.CommentData by getItemViewType, getItem
     * users and getView alike.
     */
    ArrayList list;
    boolean big_photos;
    AttachmentsHelper attachments_helper;
    String name_click_hint;
    /**
     * Author and reply names come from these caches by id; a miss leaves the name empty and shows
     * the stub avatar.
     */
    UserCache u_cache = new UserCache();
    GroupCache g_cache = new GroupCache();

    public CommentListAdapter(ArrayList list, BaseActivity com) {
        this.big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
        this.com = com;
        this.list = list;
        // The attachment indent uses the same grouped offset as nested comment rows, so
        // attachments line up with them.
        attachments_helper = new AttachmentsHelper(com, big_photos,0+getGroupedOffset(),true,0,21,8);
        attachments_helper.linkMargins=false;
        // Prefix for the avatar's content description, which becomes this text plus the author
        // name.
        name_click_hint=KApplication.current.getString(R.string.label_menu_profile)+" ";
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Comment rows and placeholder rows use different layouts, so the list must recycle them
     * separately.
     */
    public int getViewTypeCount(){
        return 2;
    }
    /**
     * Only COMMENT entries map to type 0; every other entry kind shares type 1 and the placeholder
     * layout.
     */
    public int getItemViewType(int position)   {
        if(((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.COMMENT)
            return 0;
        else
            return 1;
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids are stable only while the list is not reordered.
        return position;
    }

    @SuppressLint("SetTextI18n")
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);
        PageCommentList.CommentData cd= (PageCommentList.CommentData) list.get(position);
        // A recycled view is reused as is; this relies on the list giving back only views of the
        // same type.
        if(convertView==null)
            if(type==0){
                view = LayoutInflater.from(com).inflate(R.layout.comment_item, parent, false);
            }
            else{
                view = LayoutInflater.from(com).inflate(R.layout.comment_item_empty, parent, false);
            }
        else
            view=convertView;
        try {
            if(((PageCommentList.CommentData)list.get(position)).type== PageCommentList.CommentData.ItemType.COMMENT){
                Comment c = cd.comment;
                String name_click = "";
                Long from_id = c.from_id;

                ImageView user_photo=((ImageView)view.findViewById(R.id.img_comment_photo));
                //first name of the author, used in the tag
                String first_name="";
                // Deleted comments show a fixed label and avatar and never look up the author.
                if(c.deleted){
                    name_click = com.getString(R.string.comment_has_been_deleted);
                    user_photo.setImageBitmap(Helper.getDeletedAva());
                }
                else{
                    // Positive ids are users and all other ids are groups; the group cache is
                    // queried with the negative id unchanged.
                    if (from_id > 0){
                        User p=u_cache.get(from_id);
                        if(p!=null){
                            KApplication.getImageLoader().DisplayImage(p.photo_medium_rec, user_photo, true,90, Helper.getAvaStubId(),true);
                            first_name = p.first_name;
                            name_click=first_name+" "+p.last_name;
                        }
                        else{
                            user_photo.setImageResource(Helper.getAvaStubId());
                        }
                    } else {
                        Group g=g_cache.get(from_id);
                        if(g!=null){
                            name_click=g.name;
                            KApplication.getImageLoader().DisplayImage(g.photo_medium, user_photo, true,90, Helper.getAvaStubId(),true);
                        }
                        else{
                            user_photo.setImageResource(Helper.getAvaStubId());
                        }
                    }
                }
                ((TextView)view.findViewById(R.id.tv_comment_name)).setText(name_click);
                user_photo.setContentDescription(name_click_hint+name_click);

                String message = c.message;

                String msg_msg = message;

                TextView message_view = ( ((TextView)view.findViewById(R.id.tv_comment_message)));

                SpannableStringBuilder spannableHtmlString = new SpannableStringBuilder(msg_msg);

                Linkify.addWebLinks(spannableHtmlString);
                NewsCursorAdapter.spannableLink(spannableHtmlString, com, false);
                message_view.setText(SmileHelper.getSmiledText(com,spannableHtmlString));

                // An empty message hides the text view, so rows with only attachments take no
                // extra space.
                if(TextUtils.isEmpty(msg_msg))
                    message_view.setVisibility(View.GONE);
                else
                    message_view.setVisibility(View.VISIBLE);

                // Deleted rows clear both the listener and the id tag, so a recycled row cannot
                // open the previous author's page.
                if(c.deleted){
                    user_photo.setOnClickListener(null);
                    user_photo.setTag(R.id.img_posts_news_user_photo, null);
                }
                else{
                    user_photo.setOnClickListener(user_photo_OnClickListener);
                    user_photo.setTag(R.id.img_posts_news_user_photo, from_id);
                }

                {
                    TextView tv_like_count = ( (TextView)view.findViewById(R.id.tv_posts_news_like_count) );
                    View view_likes = view.findViewById(R.id.likes_view);
                    ImageView img_heart = (ImageView)view.findViewById(R.id.likes_heart);
                    NewsCursorAdapter.displayLikeCount(c.like_count, c.user_like,view_likes,tv_like_count, img_heart, true);

                    Long post_id = c.cid;

                    // The row tag is rebuilt on every bind, so it always matches the comment now
                    // shown, including the author's first name (empty if the cache missed).
                    CommentTag auth = new CommentTag();
                    auth.comment_id=post_id;
                    auth.user_id = from_id;
                    auth.user_name = first_name;
                    auth.message = message;
                    auth.like = c.user_like;
                    auth.comment=c;

                    view.setTag(auth);

                }

                {
                    TextView tv_ago = ((TextView)view.findViewById(R.id.tv_message_ago));
                    long date_l = c.date;
                    tv_ago.setText(Helper.getAgo(com,date_l));
                }

                ViewGroup photo_attachments=(ViewGroup)view.findViewById(R.id.photo_attachments);
                LinearLayout link_attachments=(LinearLayout)view.findViewById(R.id.link_attachments);
                ViewGroup audio_attachments=(ViewGroup)view.findViewById(R.id.audio_attachments);
                ViewGroup gift_attachments=(ViewGroup)view.findViewById(R.id.gift_attachments);
                attachments_helper.displayAttachments(null,null,null,null,null,c.attachments,com,photo_attachments, link_attachments,audio_attachments,gift_attachments,null);

                {
                    TextView ans_view=(TextView)view.findViewById(R.id.reply);
                    long reply_id=c.reply_to_uid;
                    // A zero reply_to_uid hides the reply line. Otherwise the sign picks the user
                    // or group cache, following the same rule parseProfileLinks uses to set it.
                    if(reply_id!=0){
                        String owner_name="";
                        if(reply_id>0){
                            User p=u_cache.get(reply_id);
                            if(p!=null)
                                owner_name=p.first_name+" "+p.last_name;
                        }
                        else{
                            Group g=g_cache.get(reply_id);
                            if(g!=null)
                                owner_name=g.name;
                        }
                        String text=com.getText(R.string.reply_to)+": "+owner_name;
                        ans_view.setText(text);
                        ans_view.setVisibility(View.VISIBLE);
                    }
                    else
                        ans_view.setVisibility(View.GONE);
                }

                //nested comments get a left indent
                if(cd.offset > 0){
                    int px=Helper.getDIP(getGroupedOffset());
                    view.setPadding(px, 0, 0, 0);
                }
                else {
                    view.setPadding(0, 0, 0, 0);
                }
            }
            else if(((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.EMPTY_PAGE){
                TextView tv = ((TextView)view.findViewById(R.id.load_more));
                // page_number is zero-based, so an entry with page_number 0 reads as page 1.
                tv.setText(com.getString(R.string.load_page, cd.page_number + 1));
            }else if(((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.LOADING_PAGE){
                TextView tv = ((TextView)view.findViewById(R.id.load_more));
                tv.setText(R.string.loading_page);
            }
            else if(((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.SHOW_ALL_REPLIES){
                TextView tv = ((TextView)view.findViewById(R.id.load_more));
                tv.setText(R.string.show_all_replies);
            }
        }
        catch (Throwable e) {
        	e.printStackTrace();
            Helper.reportError(e);
        }
        return view;
    }

    int getGroupedOffset(){
        // Indent in dp, 30 on tablets and 20 elsewhere; getView converts it with Helper.getDIP.
        return KApplication.isTablet?30:20;
    }

    // this pattern should match 'id' links and group links, optionally with a comment id:
    // [id123|Name], [club123|Group] and [id123:bp-1_456|Name]
    private static Pattern pattern=Pattern.compile("\\[(id|club)(\\d*)(:bp-\\d*_(\\d*))?\\|(.*?)\\]");
    /**
     * Fills the reply fields of the comment from links with a comment id. When there are several,
     * the earlier ones are collected into replyCids and replyUsers.
     * @param c полученный комментарий с потенциальными линками
     */
    public static void parseProfileLinks(final Comment c) {
        try {
            if (TextUtils.isEmpty(c.message))
                return;
            // Example: for "[id5:bp-1_10|Ann] [club7:bp-1_20|Club]" the first tag sets uid 5, cid
            // 10 and Ann. The second stores "10" and "Ann" in the lists, then sets uid -7, cid 20
            // and Club. Tags without a comment suffix, such as [id5|Ann], change nothing.
            boolean isFirst=true;
            Matcher m=pattern.matcher(c.message);
            while(m.find()){
                // only links to a comment count as replies
                if(!TextUtils.isEmpty(m.group(3))){
	                if(isFirst){
                            isFirst=false;
	                }
	                else{
	                    // keep the previous reply before it is overwritten
	                    if(c.replyCids==null){
	                        c.replyCids=new ArrayList<String>();
	                        c.replyUsers=new ArrayList<String>();
	                    }
	                    if(c.reply_to_cid!=0&&c.reply_to_user_name!=null){
	                        c.replyCids.add(Long.toString(c.reply_to_cid));
	                        c.replyUsers.add(c.reply_to_user_name);
	                    }

	                }
	                // An empty number group makes parseLong throw. The catch below reports it and
	                // keeps whatever fields were already set.
	                c.reply_to_uid = Long.parseLong(m.group(2));
					// если реплай на комментарий группы
	                if("club".equals(m.group(1))) {
	                    c.reply_to_uid*=-1;
	                }

	                // если адресовали конкретному сообщению
	                if(!TextUtils.isEmpty(m.group(4))){
	                    c.reply_to_cid=Long.parseLong(m.group(4));
	                }

	                c.reply_to_user_name = m.group(5);
                }
            }

        } catch (Throwable e) {
        	e.printStackTrace();
            Helper.reportError(e);
        }
    }
    /**
     * заменяет теги ссылок на отображаемые имена
     * @param message
     * @return
     */
    public static String parseProfileLinks(String message) {
        try {
            if (TextUtils.isEmpty(message)) 
				return message;
			// The matcher keeps scanning the original text, so the replacements never shift match
			// positions. String.replace swaps every copy of a tag at once, so "[id1|Bob] hi"
			// becomes "Bob hi".
			Matcher m = pattern.matcher(message);
            while (m.find()) {
				message = message.replace(m.group(0), m.group(5));
            }
        } catch (Throwable e) {
        	e.printStackTrace();
            Helper.reportError(e);
        }
        return message;
    }
    /**
     * а эта функция чистит сообщения
     * @param message
     * @return
     */
    public static String removeProfileLinks(String message) {
        try {
            if (TextUtils.isEmpty(message)) 
            	return message;
			// Same replacement as parseProfileLinks(String): each whole tag becomes its group-5
			// name.
			Matcher m = pattern.matcher(message);
            while(m.find()){
                message=message.replace(m.group(0), m.group(5));
            }
        }
        catch (Throwable e) {
        	e.printStackTrace();
            Helper.reportError(e);
        }
        return message;
    }


    View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is set only on rows that are not deleted, and those also carry this
            // listener. A positive id opens a profile; otherwise the negated id opens a group.
            Long user_id = (Long) view.getTag(R.id.img_posts_news_user_photo);
            if (user_id > 0)
                NewsCursorAdapter.ShowProfile(Long.toString(user_id), com);
            else {
                NewsCursorAdapter.ShowGroup(-user_id, com);
            }
        }
    };

    /**
     * After this call com is null and getView would fail, so the list must stop using this
     * adapter.
     */
    public void Destroy(){
        com=null;
        attachments_helper.destroy();
    }
}
