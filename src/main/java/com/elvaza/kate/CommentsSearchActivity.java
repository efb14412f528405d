/*
 * Searches the comments of one item (photo, wall post, note, video, topic or market item, picked
 * by the comment_type extra) for the text typed into a search box. Submitting a search filters the
 * locally cached comments first, then downloads the first page from the network on a worker thread
 * and replaces the list, and scrolling near the end fetches further pages. Top-level and thread
 * comments whose lowercased message contains the query are flattened into one list that is handed
 * to the adapter on the UI thread. Tapping a row opens a menu built from authorship, ownership and
 * group roles; each item starts another activity or a session call whose callback updates the
 * local database and filters again.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.User;
import com.elvaza.kate.data.PageCommentList;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class CommentsSearchActivity extends BaseActivity{

    //context menu item codes
    private static final int MENU_CODE_DELETE_COMMENT = 1;
    private static final int MENU_CODE_LINKS = 2;
    private static final int MENU_CODE_COPY_TEXT = 3;
    private static final int MENU_CODE_REPLY = 4;
    private static final int MENU_CODE_LIKE = 5;
    private static final int MENU_CODE_DISLIKE = 6;
    private static final int MENU_CODE_WHO_LIKES = 7;
    private static final int MENU_CODE_EDIT_COMMENT = 8;
    private static final int MENU_CODE_USER_TO_BAN = 9;
    /**
     * Codes only need to be distinct, because the dialog's switch matches them through
     * MenuItemDetails.code; gaps in the numbering have no effect.
     */
    private static final int MENU_CODE_REPORT = 13;
    private static final int MENU_CODE_REPLY_TO_WHO = 15;
    private static final int MENU_CODE_COPY_LINK = 16;
    private static final int MENU_CODE_SEND_TO_FRIEND = 17;

    /**
     * Parsed when the activity object is constructed, so KApplication.session must already exist
     * then; a non-numeric mid throws NumberFormatException during construction.
     */
    private long account_id = Long.parseLong(KApplication.session.getMid());

    /**
     * The branches below use 0 for photos, 1 for wall posts, 2 for videos, 3 for notes, 4 for
     * group topics and 5 for market items.
     */
    private int comment_type;//photo comment, wall post comment, note comment, video comment etc
    private long content_owner_id;//content owner
    private long content_id;//photo_id, post_id, discussion_id, note_id, video_id

    private ListView lv_comment_list;
    private CommentListAdapter comment_list_adapter;
    /**
     * The initial -1 keeps the scroll listener from paging until the first reload sets 0, and
     * because onScroll checks only for 0, states 2 and 3 also stop paging until a new search
     * starts over.
     */
    private int state = -1;//0-current data is valid and can be displayed, not loading now 1-loading now 2-error during loading 3-data is loaded and can be displayed, the end of list has been reached
    /**
     * Handles the page at offset 0: a page shorter than page_size means the end was reached, so
     * with 100 per page a reply of 37 comments gives state 3, while a full 100 gives state 0 and
     * lets scrolling ask for offset 100.
     */
    private Callback callback_reload = new Callback(this){
        @Override
        public void ready(Object data) {
            CommentList commentlist = (CommentList)data;
            state = commentlist.comments.size()<page_size ? 3 : 0;
            // Clears and refills the current list object under the activity's lock instead of
            // swapping the reference, so a filter running on another thread never sees a
            // half-built list.
            synchronized (CommentsSearchActivity.this) {
                CommentsSearchActivity.this.comments.clear();
                CommentsSearchActivity.this.comments.addAll(commentlist.comments);
            }
            // Runs on the callback's thread; requeryOnUiThread filters here and posts only the
            // adapter swap to the UI thread.
            CommentsSearchActivity.this.requeryOnUiThread();
            CommentsSearchActivity.this.showProgressBar(false);
        }
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            CommentsSearchActivity.this.showProgressBar(false);
            // With state 2 the scroll listener stops paging until the next search.
            state = 2;
        }
    };
    /**
     * Set by reply() just before the composer starts, and passed to it as extras.
     */
    String reply_to_cid;
    String reply_to_user_name;
    private static final String TAG = "CommentsSearchActivity";
    /**
     * Raw, unfiltered results: top-level comments with their replies nested in thread_comments.
     * loadFromCache replaces the reference, callback_reload refills it and load_more_callback
     * appends to it.
     */
    ArrayList<Comment> comments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_search);
        setHeaderTitle(R.string.label_menu_search);
        lv_comment_list = (ListView) findViewById(R.id.lv_comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);
        lv_comment_list.setOnScrollListener(scrollListener);
        tb_search = (EditText) findViewById(R.id.tb_search);
        tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts a broad set of IME actions so that keyboards sending Done, Go, Next,
                // Send or no specific action all start the search; returning true consumes the
                // event.
                if(actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO){
                    searchClick();
                    return true;
                }
                return false;
            }});
        Intent intent = getIntent();
        //comments screen gets either a post or a photo to show comments to
        content_owner_id = intent.getLongExtra("com.elvaza.kate.current_owner_id",0);
        // This one extra carries the item id for every comment type; missing extras default to 0,
        // and a missing type defaults to 0, the photo branch.
        content_id = intent.getLongExtra("com.elvaza.kate.current_photo_pid",0);
        comment_type = intent.getIntExtra("com.elvaza.kate.comment_type",0);

        View b_search=findViewById(R.id.btn_search);
        b_search.setOnClickListener(search_OnClickListener);
        // Installs only an empty adapter; nothing is loaded until a search is submitted.
        displayData();
    }
    /**
     * Reads the comments cached for this item and account and swaps the list reference under the
     * lock; later clear() and addAll() calls then work on this new list object.
     */
    private void loadFromCache(){
        ArrayList<Comment> cached = KApplication.db.fetchCommentList(this.content_id,this.comment_type,this.content_owner_id,this.account_id);
        synchronized (this) {
            comments = cached;
        }
    }
    private void displayData() {
        try {
            // Starts empty; requeryOnUiThread later replaces adapter.list as a whole.
            comment_list_adapter=new CommentListAdapter(new ArrayList<>(), this);
            lv_comment_list.setAdapter(comment_list_adapter);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * The ids travel as strings, with the owner sign-corrected for topics. onActivityResult only
     * delegates to the superclass, so the results are not refreshed when the composer returns.
     */
    private void showNewCommentActivity(String reply_to_cid, String reply_to_user_name){
        Intent intent=new Intent();
        intent.setClass(this, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.pid", String.valueOf(content_id));
        intent.putExtra("com.elvaza.kate.owner_id", String.valueOf(getCorrectOwnerId()));
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        //if user replies to comment, pass comment id and user name. New comment will be a thread and associated with an existing comment
        intent.putExtra("com.elvaza.kate.reply_to_cid", reply_to_cid);
        intent.putExtra("com.elvaza.kate.reply_to_user_name", reply_to_user_name);
        startActivityForResult(intent, 0);
    }
    /**
     * Negates the stored owner for topic comments, so 123 becomes -123; other types return it
     * unchanged. The composer, likes, editing and links use this value, while deleting and
     * downloading pass content_owner_id as it is.
     */
    private long getCorrectOwnerId(){
        //topic comments
        if (comment_type==4){
            return -content_owner_id;
        }
        return content_owner_id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Each added entry pairs a label with a code, and the dialog maps the clicked position back
     * through the same list, so the order of the adds is the order shown on screen.
     */
    private void displayContextMenu(final CommentTag commentTag) {
        if (commentTag==null) return;
        try{
            // A boxed local that shadows the field, so the checks below compare ids with
            // Long.equals.
            final Long account_id=Long.parseLong(KApplication.session.getMid());
            boolean bCanDelete=false;
            if (account_id.equals(commentTag.user_id)){
                bCanDelete=true;
            }else if (account_id.equals(content_owner_id)){
                bCanDelete=true;
            }else if (content_owner_id<0 || comment_type==4){
                bCanDelete=true;
            }else if (commentTag.user_id<0 && KApplication.db.isAdminOrEditorInGroup(account_id, -commentTag.user_id)){
                bCanDelete=true;
            }
            final ArrayList<String> urls = Helper.extractUrl(commentTag.message,true);
            final ArrayList<MenuItemDetails> menus = new ArrayList<>();

            if (!(account_id.equals(commentTag.user_id))){//if not mine comment
                // Reply is offered for every type except notes (3), and never on the user's own
                // comment.
                if (comment_type==1 ||
                        comment_type==4 ||
                        comment_type==0 ||
                        comment_type==2 ||
                        comment_type==5)
                    menus.add(new MenuItemDetails(R.string.label_replay,MENU_CODE_REPLY));
            }
            if (comment_type==1 ||
                    comment_type==4 ||
                    comment_type==0 ||
                    comment_type==2 ||
                    comment_type==5){
                // Offers the opposite of the current like state stored in the tag.
                if (!commentTag.like) menus.add(new MenuItemDetails(R.string.i_like,MENU_CODE_LIKE));
                else menus.add(new MenuItemDetails(R.string.i_dont_like,MENU_CODE_DISLIKE));
            }
            menus.add(new MenuItemDetails(R.string.who_likes,MENU_CODE_WHO_LIKES));
            menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, MENU_CODE_SEND_TO_FRIEND));

            // Shown only when the comment answers another comment, which is when reply_to_cid is
            // positive.
            if (commentTag.comment.reply_to_cid>0) menus.add(new MenuItemDetails(R.string.reply_to_who, MENU_CODE_REPLY_TO_WHO));

            // Shown only when extractUrl found at least one URL in the message.
            if (urls.size()>0){
                menus.add(new MenuItemDetails(R.string.links,MENU_CODE_LINKS));
            }
            menus.add(new MenuItemDetails(R.string.copy_text,MENU_CODE_COPY_TEXT));
            menus.add(new MenuItemDetails(R.string.label_copy_video_link, MENU_CODE_COPY_LINK));

            // Edit is allowed for the author, for an admin or editor of a topic's group, for the
            // owning community's admin or editor on a comment posted as that community, and for an
            // admin or editor of the group the comment was posted as.
            if ((account_id.equals(commentTag.user_id)) ||
                    (comment_type==4 && KApplication.db.isAdminOrEditorInGroup(account_id, -getCorrectOwnerId()))
                    || (content_owner_id<0 && content_owner_id==commentTag.user_id && KApplication.db.isAdminOrEditorInGroup(account_id, -getCorrectOwnerId()))
                    || (commentTag.user_id<0 && KApplication.db.isAdminOrEditorInGroup(account_id, -commentTag.user_id)))
            {//own comment, or group admin/editor

                menus.add(new MenuItemDetails(R.string.label_edit,MENU_CODE_EDIT_COMMENT));
            }
            // Ban needs topic or community content, someone else's comment and moderator rights in
            // group -getCorrectOwnerId(): a wall owner of -50 checks group 50, and a topic owner
            // of 50 becomes -50, which again checks group 50.
            if (((comment_type==4)
                    ||(content_owner_id<0))
                    && !(account_id.equals(commentTag.user_id)) && KApplication.db.isModerInGroup(account_id, -getCorrectOwnerId())){
                menus.add(new MenuItemDetails(R.string.label_user_to_ban,MENU_CODE_USER_TO_BAN));
            }
            if (bCanDelete)
                menus.add(new MenuItemDetails(R.string.delete,MENU_CODE_DELETE_COMMENT));
            // Report is offered for photos, wall posts, videos and market items, but not for
            // topics or notes.
            if ((comment_type==1 ||
                    comment_type==0 ||
                    comment_type==2 ||
                    comment_type==5) && account_id!=commentTag.user_id)
            {
                menus.add(new MenuItemDetails(R.string.label_complain_report, MENU_CODE_REPORT));
            }

            // The who-likes, send, copy-text and copy-link items are always added, so this return
            // is never reached.
            if (menus.size()==0) return;

            Dialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position of the tapped item, and the menus list turns it back
                    // into its code.
                    switch ((int)menus.get(which).code) {
                        case MENU_CODE_DELETE_COMMENT:
                            confirmRemoveComment(commentTag.comment_id, commentTag.user_id);
                            break;
                        case MENU_CODE_EDIT_COMMENT:
                            editComment(commentTag.comment_id,commentTag.comment);
                            break;
                        case MENU_CODE_USER_TO_BAN:
                            Helper.showGroupBlockActivity(content_owner_id, commentTag.user_id, CommentsSearchActivity.this);
                            break;
                        case MENU_CODE_REPLY:
                            reply(commentTag);
                            break;
                        case MENU_CODE_COPY_TEXT:
                            Helper.copyText(commentTag.message, CommentsSearchActivity.this);
                            break;
                        case MENU_CODE_LIKE:
                            setLike(commentTag.comment_id, commentTag.comment, true);
                            break;
                        case MENU_CODE_DISLIKE:
                            setLike(commentTag.comment_id, commentTag.comment, false);
                            break;
                        case MENU_CODE_WHO_LIKES:
                            showLikes(commentTag.comment_id);
                            break;
                        case MENU_CODE_LINKS:
                            Helper.displayLinksMenu(urls,CommentsSearchActivity.this);
                            break;
                        case MENU_CODE_REPORT:
                            // Picks the report dialog by type; wall comments (1) take the
                            // post-comment dialog.
                            if (comment_type==0) {
                                new ReportHelper(CommentsSearchActivity.this).showReportPhotoCommentDialog(commentTag.comment_id, content_owner_id);
                            } else if (comment_type==2) {
                                new ReportHelper(CommentsSearchActivity.this).showReportVideoCommentDialog(commentTag.comment_id, content_owner_id);
                            } else if (comment_type==5) {
                                new ReportHelper(CommentsSearchActivity.this).showReportMarketCommentDialog(commentTag.comment_id, content_owner_id);
                            } else {
                                new ReportHelper(CommentsSearchActivity.this).showReportPostCommentDialog(commentTag.comment_id,content_owner_id);
                            }
                            break;
                        case MENU_CODE_REPLY_TO_WHO:
                            replyToWho(commentTag.comment.reply_to_cid);
                            break;
                        case MENU_CODE_COPY_LINK:
                            copyLink(commentTag.comment.cid);
                            break;
                        case MENU_CODE_SEND_TO_FRIEND:
                            sendToFriend(commentTag.comment.cid);
                            break;
                    }
                }
            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }catch(Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }
    /**
     * Receives the comment id from the menu and sends it as item_id with the sign-corrected owner;
     * the type string is topic_comment, photo_comment, video_comment or market_comment, and
     * comment for walls and notes.
     */
    private void showLikes(long user_id) {
        Intent intent=new Intent();
        intent.setClass(this, LikesActivity.class);
        intent.putExtra("com.elvaza.kate.item_id", user_id);
        intent.putExtra("com.elvaza.kate.owner_id", getCorrectOwnerId());
        String type="comment";
        if (comment_type==4) type="topic_comment";
        else if (comment_type==0) type="photo_comment";
        else if (comment_type==2) type="video_comment";
        else if (comment_type==5) type="market_comment";
        intent.putExtra("com.elvaza.kate.item_type", type);
        startActivity(intent);
    }

    /**
     * Only the positive button deletes; the negative button and an outside touch just dismiss.
     */
    void confirmRemoveComment(Long comment_id, long user_id){
        DialogInterface.OnClickListener positive_listener=new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeComment(comment_id, user_id);
            }
        };
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, positive_listener)
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /**
     * The progress bar is shown on the calling thread, the network call runs on a new thread, and
     * the callback hides the bar again. A true result removes the comment from the database and
     * from the in-memory list, then filters again; false leaves everything unchanged.
     */
    protected void removeComment(Long comment_id, long user_id){

        CommentsSearchActivity.this.showProgressBar(true);
        final Callback callback_delete = new Callback(this) {
            @Override
            public void ready(Object data) {
                CommentsSearchActivity.this.showProgressBar(false);
                boolean res=(Boolean)data;
                if(res){
                    //delete comment from db
                    KApplication.db.deleteComment(content_id, comment_type, content_owner_id, comment_id);
                    removeCommentFromList(comment_id);
                    //and update window
                    requeryOnUiThread();
                }

            }
            @Override
            public void error(Throwable error) {
                super.error(error);
                CommentsSearchActivity.this.showProgressBar(false);
            }
        };
        new Thread() {public void run() {



            // The types are exclusive, so at most one delete call runs even though market uses a
            // separate if rather than else-if.
            if (comment_type==1){
                KApplication.session.deleteWallComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
            }
            else if (comment_type==0){
                KApplication.session.deletePhotoComment(content_owner_id, content_id, comment_id, callback_delete, CommentsSearchActivity.this);
            }
            else if (comment_type==3){
                KApplication.session.deleteNoteComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
            }
            else if (comment_type==2){
                KApplication.session.deleteVideoComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
            }
            else if (comment_type==4){
                KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, comment_id, callback_delete, CommentsSearchActivity.this);
            }
            //market
            if (comment_type==5){
                KApplication.session.deleteMarketComment(content_owner_id, comment_id, callback_delete, CommentsSearchActivity.this);
            }

        }}.start();
    }
    /**
     * Walks backwards so that a removal never shifts an index still to be visited. A matching
     * top-level comment is removed together with its nested replies, and continue skips scanning
     * them. Synchronized on the same monitor as the blocks elsewhere.
     */
    private synchronized void removeCommentFromList(long comment_id){
        for (int i=comments.size()-1;i>=0;i--){
            Comment comment=comments.get(i);
            if (comment.cid==comment_id) { comments.remove(i); continue; }
            for (int j=comment.thread_comments.size()-1;j>=0;j--)
                if (comment.thread_comments.get(j).cid==comment_id) comment.thread_comments.remove(j);
        }
    }
    /**
     * Only the copy made by filter is taken under the lock; resolving missing users and building
     * CommentData run after that on the calling thread, and just the adapter swap is posted.
     */
    private void requeryOnUiThread(){
        ArrayList<Comment> filtered;
        synchronized (this) {
            filtered = filter(this.comments);
        }
        Helper.getMissingUsers(filtered);
        final ArrayList<PageCommentList.CommentData> comment_data_list = new ArrayList<>();
        for(Comment comment:filtered){
            CommentListAdapter.parseProfileLinks(comment);
            comment_data_list.add(new PageCommentList.CommentData(comment));
        }
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Replaces the list rather than merging, so the adapter shows exactly the latest
                // filter result.
                comment_list_adapter.list =comment_data_list;
                comment_list_adapter.notifyDataSetChanged();
            }
        });

    }
    /**
     * Case-insensitive substring match: messages are lowercased here, and the query was lowercased
     * in searchClick. Replies are checked separately from their parent, so with query "cat", a
     * parent "Hello" and a reply "My Cat", only the reply is added, at the point where its parent
     * would be.
     */
    private ArrayList<Comment> filter(ArrayList<Comment> c) {
        ArrayList<Comment> ret_val = new ArrayList<>();
        for (Comment comment:c){
            if (comment.message.toLowerCase().contains(query)){
                ret_val.add(comment);
            }
            if (comment.thread_comments.size()>0){
                for (Comment thread_comment : comment.thread_comments) {
                    if (thread_comment.message.toLowerCase().contains(query)){
                        ret_val.add(thread_comment);
                    }
                }
            }
        }
        return ret_val;
    }
    /**
     * offset counts raw comments already held, and page_size caps each request; the topic call
     * takes the owner first and the offset last.
     */
    private void downloadComments(int offset, Callback callback){
        //download comments from network
        if (comment_type==1){
            KApplication.session.getWallComments(content_owner_id, content_id, offset, page_size, false, null, 0L, callback, this);
        }else if (comment_type==0){
            KApplication.session.getPhotoComments(content_id, content_owner_id, offset, page_size, null, callback, this);
        }else if (comment_type==3){
            KApplication.session.getNoteComments(content_id, content_owner_id, offset, page_size, callback, this);
        }
        else if (comment_type==2){
            KApplication.session.getVideoComments(content_id, content_owner_id, offset, page_size, null, callback, this);
        }
        else if (comment_type==4){
            KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size, offset, false, null, callback, this);
        }
        //market
        if (comment_type==5){
            KApplication.session.getMarketComments(content_owner_id, content_id, offset, page_size, null, callback, this);
        }
    }
    /**
     * Always starts at offset 0, and sets state 1 on the worker thread before the request.
     */
    private void reloadInThread(){
        new Thread(){public void run(){
            CommentsSearchActivity.this.showProgressBar(true);
            state = 1;
            downloadComments(0, callback_reload);
        }}.start();
    }

    /**
     * The success callback stores the count returned by the server in the database, but changes
     * the in-memory comment by exactly plus or minus one before filtering again.
     */
    void setLike(final Long comment_id, final Comment comment, final boolean like){
        final Callback callback_like = new Callback(this) {
            @Override
            public void ready(Object data) {
                Long likes_count = (Long)data;
                KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, likes_count, like, account_id);
                comment.user_like = like;
                if (like) comment.like_count+=1;
                else comment.like_count-=1;
                requeryOnUiThread();
            }
            @Override
            public void error(Throwable ex) {
                super.error(ex);
                if (ex instanceof KException){
                    KException kex=(KException)ex;
                    // For these two KException codes the database still records the requested like
                    // state with a null count, and the list is filtered again.
                    if (kex.error_code==230 || kex.error_code==231){
                        KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, null, like, account_id);
                        requeryOnUiThread();
                    }
                }
            }

        };
        new Thread(){public void run(){
            // Sign-corrected owner plus the same type strings that showLikes uses.
            long correct_owner_id = getCorrectOwnerId();

            String str_comment_type = "comment";
            if (comment_type==4){
                str_comment_type = "topic_comment";
            }else if (comment_type==0){
                str_comment_type = "photo_comment";
            }else if (comment_type==2){
                str_comment_type = "video_comment";
            }//market
            else if (comment_type==5){
                str_comment_type = "market_comment";
            }
            if (like)   KApplication.session.addLike(correct_owner_id, comment_id, str_comment_type, null, callback_like, CommentsSearchActivity.this);
            else     	KApplication.session.deleteLike(correct_owner_id, str_comment_type, comment_id, callback_like, CommentsSearchActivity.this);
        }}.start();

    }
    /**
     * The adapter is released before the superclass tears the activity down.
     */
    protected void onDestroy(){
        if (comment_list_adapter!=null) comment_list_adapter.Destroy();

        super.onDestroy();
    }
    /**
     * Sends the whole Comment object along with the ids, using request code 2.
     */
    private void editComment(long comment_id, Comment comment) {
        Intent intent=new Intent(this, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.edit", true);
        intent.putExtra("com.elvaza.kate.cid", comment_id);
        intent.putExtra("com.elvaza.kate.pid", String.valueOf(content_id));
        intent.putExtra("com.elvaza.kate.owner_id", String.valueOf(getCorrectOwnerId()));
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        intent.putExtra("com.elvaza.kate.comment", comment);
        startActivityForResult(intent, 2);
    }
    /**
     * The name comes from the tag's user_name if it is non-empty, otherwise from the cached user's
     * first name when from_id is positive. A from_id of zero or less takes the group branch with
     * the sign flipped, so -77 looks up group 77. A lookup that finds nothing leaves the name
     * null.
     */
    private void reply(final CommentTag commentTag){
        try{
            reply_to_cid = String.valueOf(commentTag.comment_id);
            reply_to_user_name = null;
            if (commentTag.user_name!=null && commentTag.user_name.length()>0)
                reply_to_user_name = commentTag.user_name;
            else if (commentTag.comment!=null && commentTag.comment.from_id>0){//user
                User user = KApplication.db.fetchUser(commentTag.comment.from_id);
                if (user!=null) reply_to_user_name=user.first_name;
            }else if (commentTag.comment!=null){//group
                Group group = KApplication.db.fetchGroup(-1*commentTag.comment.from_id);
                if (group!=null) reply_to_user_name=group.name;
            }
            showNewCommentActivity(reply_to_cid, reply_to_user_name);
        }catch(Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
    /**
     * Uses unprefixed extra keys and the raw owner id, not the sign-corrected one.
     */
    private void replyToWho(long reply_to_cid){
        Intent intent=new Intent();
        intent.setClass(this, CommentRepliesActivity.class);
        intent.putExtra("comment_id", reply_to_cid);
        intent.putExtra("content_id", content_id);
        intent.putExtra("content_owner_id", content_owner_id);
        intent.putExtra("content_type", comment_type);
        startActivity(intent);
    }
    /**
     * The path is the type prefix, the sign-corrected owner, an underscore and the content id, and
     * the query names the comment: photo owner 5, content 10, comment 3 gives "photo5_10?reply=3",
     * and topic owner 50 gives "topic-50_10?post=3". Notes get no prefix.
     */
    private String getLink(long cid){
        String object = "reply";
        if (comment_type==4) object = "post";
        String type = "";
        if (comment_type==4) type = "topic";
        else if (comment_type==0) type = "photo";
        else if (comment_type==2) type = "video";
        else if (comment_type==5) type = "product";
        else if (comment_type==1) type = "wall";
        return "https://social-mirror.example/" + type + String.valueOf(getCorrectOwnerId()) + "_" + String.valueOf(content_id) + "?" + object + "=" + String.valueOf(cid);
    }
    private void copyLink(long cid){
        Helper.copyText(getLink(cid), CommentsSearchActivity.this);
    }
    /**
     * Opens the member picker in new-message mode with the comment link as shared_text.
     */
    private void sendToFriend(long cid){
        String shared_text = getLink(cid);
        Intent intent = new Intent();
        intent.setClass(this, MembersActivity.class);
        intent.putExtra("com.elvaza.kate.only_members", false);
        intent.putExtra("com.elvaza.kate.new_message", true);
        intent.putExtra("shared_text", shared_text);
        startActivity(intent);
    }

    /**
     * Rows carry a CommentTag set by the adapter; a row without a tag makes displayContextMenu
     * return at once.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final CommentTag commentTag=(CommentTag)v.getTag();
            displayContextMenu(commentTag);
        }
    };
    private void loadMore() {
        new Thread() {
            public void run() {
                if(KApplication.session == null)
                    return;
                // The offset is the size of the raw list, not the number of rows shown, so paging
                // follows what the server has returned.
                downloadComments(comments.size(), load_more_callback);
            }
        }.start();
    }
    /**
     * Comments asked for per request; a shorter reply marks the end of the list.
     */
    int page_size = 100;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last visible row reaches the second-to-last item: with first 90,
            // visible 9 and total 100, 99 >= 99. Because the total counts filtered rows, a short
            // result fires at once.
            boolean loadMore=(firstVisibleItem + visibleItemCount >= totalItemCount-1);
            // Setting state to 1 right here, on the UI thread, keeps later scroll events from
            // starting a second request while one is in flight.
            if(loadMore && state==0)
            {
                Log.i(TAG,"Loading more");
                state=1;
                loadMore();
                showProgressBar(true);
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };
    private Callback load_more_callback = new Callback(this){
        @Override
        public void ready(Object data) {
            // A page that arrives after the activity started finishing is dropped.
            if (isFinishing())
                return;
            CommentList commentlist = (CommentList)data;
            //no save to db
            state = commentlist.comments.size()<page_size ? 3 : 0;
            synchronized (CommentsSearchActivity.this) {
                comments.addAll(commentlist.comments);
            }
            requeryOnUiThread();
            showProgressBar(false);
        }
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state=2;
            showProgressBar(false);
        }
    };
    private View.OnClickListener search_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchClick();
        }
    };
    /**
     * An empty query is ignored and keeps the previous results. The query is lowercased once here
     * and stored before loadFromCache and requeryOnUiThread, because filter reads it.
     */
    private void searchClick(){
        String q=tb_search.getText().toString().toLowerCase();
        if (TextUtils.isEmpty(q)) return;
        query = q;
        // The cached comments are filtered and shown at once, then the network reload starts.
        // callback_reload replaces them when the first page arrives.
        CommentsSearchActivity.this.loadFromCache();
        CommentsSearchActivity.this.requeryOnUiThread();
        CommentsSearchActivity.this.reloadInThread();
    }
    EditText tb_search;
    /**
     * Null until the first non-empty search; every path into filter starts after searchClick has
     * set it.
     */
    String query;

}
