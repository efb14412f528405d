/*
 * Shows one comment together with the comments it replies to, fetching one comment per request and
 * walking up the reply chain. onCreate reads the content identifiers from the intent, attaches an
 * empty adapter, then starts reloadInThread. callback_reload places the requested comment, and
 * callback_next inserts each further comment above the current list, following reply_to_cid and
 * then parent_comment_id until neither is set. downloadComments stores the id it asks for in
 * requested_comment, and both callbacks compare the response against it. Tapping a row opens a
 * menu whose actions depend on comment_type and on who owns the comment and the content.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.data.PageCommentList;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Read-only screen for a reply chain; new comments cannot be written here because the input view
 * is hidden in onCreate.
 */
public class CommentRepliesActivity extends BaseActivity{

    private CommentListAdapter comment_list_adapter;
    private ListView lv_comment_list;
    private long account_id;
    private long content_owner_id;
    private long content_id;
    /**
     * Observed values: 0 photo, 1 wall post, 2 video, 3 note, 4 group topic, 5 market item; only 3
     * has no download branch.
     */
    private int comment_type;
    private long comment_id;
    /**
     * Extra comment to fetch once the reply chain ends; it is reset to 0 once it has been fetched
     * or placed, so it is requested at most once.
     */
    private long parent_comment_id;

    /**
     * Runs at construction, so the session must already hold a numeric id; otherwise
     * Long.parseLong throws and the activity cannot be created.
     */
    public CommentRepliesActivity(){
        account_id=Long.parseLong(KApplication.session.getMid());
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_list);
        setHeaderTitle(R.string.replies);

        lv_comment_list =findViewById(R.id.lv_comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);

        // Earlier comments are inserted at index 0, so anchoring the list to the bottom keeps the
        // requested reply in view as the chain grows above it.
        lv_comment_list.setStackFromBottom(true);
        lv_comment_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        // Missing extras default to 0; a parent_comment_id of 0 means there is no separate parent
        // to fetch.
        comment_id = (long) getIntent().getLongExtra("comment_id", 0);
        content_owner_id = (long) getIntent().getLongExtra("content_owner_id", 0);
        content_id = (long) getIntent().getLongExtra("content_id", 0);
        comment_type = getIntent().getIntExtra("content_type", 0);// 1- post,0- photo
        parent_comment_id =  (long) getIntent().getLongExtra("parent_comment_id", 0);

        findViewById(R.id.add_comment_view).setVisibility(View.GONE);

        // The adapter must exist before any callback runs, because requeryOnUiThread dereferences
        // comment_list_adapter.
        displayData();

        // The catch covers only starting the thread; errors during the download reach the
        // callbacks' error methods instead.
        try {
            reloadInThread();
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Handles the first response and starts the list over. Example: 50 replies to 40 and parent is
     * 10; this places 50 and then asks for 40 with parent 10, and callback_next builds [40, 50],
     * then [10, 40, 50].
     */
    private Callback callback_reload = new Callback(this) {
        public void ready(Object result) {
            CommentList comment_list=(CommentList)result;

            if (comment_list.comments.size()==0) {
                showProgressBar(false);
                return;
            }

            // A response that is not the requested comment is skipped, and the fetch moves on to
            // its parent_stack id with no parent attached.
            if (comment_list.comments.get(0).cid!=requested_comment) {
                //the returned comment is not the requested one, continue with its parent stack
                if (comment_list.comments.get(0).parent_stack != 0) {
                    downloadComments(0, callback_next, comment_list.comments.get(0).parent_stack, 0);
                }else {
                    showProgressBar(false);
                }
                return;
            }
                
            // The placed comment is the parent itself, so it must not be fetched again at the end
            // of the chain.
            if (comment_list.comments.get(0).cid==parent_comment_id){
                parent_comment_id=0;
            }

            Helper.getMissingUsers(comment_list.comments);

            // A new list replaces any previous one, so a reload never appends to stale entries.
            commentDatas=new ArrayList<>();
            commentDatas.add(new PageCommentList.CommentData(comment_list.comments.get(0)));

            requeryOnUiThread();

            CommentListAdapter.parseProfileLinks(comment_list.comments.get(0));

            // The reply chain is followed first and parent_comment_id is passed along; the stored
            // parent is fetched only when the chain ends, and it is cleared then.
            if (comment_list.comments.get(0).reply_to_cid!=0){
                downloadComments(0,callback_next,comment_list.comments.get(0).reply_to_cid, parent_comment_id);
            }else{
                if (parent_comment_id!=0){
                    downloadComments(0,callback_next,parent_comment_id, 0);
                    parent_comment_id=0;
                } else
                    showProgressBar(false);
            }
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    /**
     * Same steps as callback_reload, except each comment is inserted at the front of the existing
     * list instead of starting a new one.
     */
    private Callback callback_next = new Callback(this) {
        public void ready(Object result) {
            CommentList comment_list=(CommentList)result;

            if (comment_list.comments.size()==0) {
                showProgressBar(false);
                return;
            }

            if (comment_list.comments.get(0).cid!=requested_comment) {
                //the returned comment is not the requested one, continue with its parent stack
                if (comment_list.comments.get(0).parent_stack!=0){
                    downloadComments(0,callback_next,comment_list.comments.get(0).parent_stack, 0);
                }else {
                    showProgressBar(false);
                }
                return;
            }

            if (comment_list.comments.get(0).cid==parent_comment_id){
                parent_comment_id=0;
            }

            Helper.getMissingUsers(comment_list.comments);

            commentDatas.add(0,new PageCommentList.CommentData(comment_list.comments.get(0)));

            requeryOnUiThread();

            CommentListAdapter.parseProfileLinks(comment_list.comments.get(0));

            if (comment_list.comments.get(0).reply_to_cid!=0){
                downloadComments(0,callback_next,comment_list.comments.get(0).reply_to_cid, parent_comment_id);
            }else{
                if (parent_comment_id!=0){
                    downloadComments(0,callback_next,parent_comment_id, 0);
                    parent_comment_id=0;
                } else
                    showProgressBar(false);
            }
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    /**
     * CommentData entries ordered with replied-to comments above their replies; the adapter gets a
     * copy through requeryOnUiThread.
     */
    ArrayList commentDatas=new ArrayList();

    /**
     * The adapter wraps commentDatas at first; after that, requeryOnUiThread gives it copies of
     * the list.
     */
    private void displayData() {
        try {
            comment_list_adapter=new CommentListAdapter(commentDatas, this);

            lv_comment_list.setAdapter(comment_list_adapter);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's tag is cast to CommentTag; a null tag makes displayContextMenu return
            // without showing anything.
            displayContextMenu((CommentTag) view.getTag());
        }
    };

    /**
     * Topic owner ids are kept positive and negated here; for example, owner 77 with type 4 gives
     * -77, while any other type gives 77.
     */
    private long getCorrectOwnerId(){
        if (comment_type==4)
            return -content_owner_id; //group
        else
            return content_owner_id;
    }

    private void displayContextMenu(CommentTag comment_tag){
        if (comment_tag==null)
            return;
        try{
            Long my_id=Long.parseLong(KApplication.session.getMid());
            boolean allow_delete;
            // Delete is offered for your own comment, on your own content, on content with a
            // negative owner id, or in topics; it is hidden only when all four checks fail. my_id
            // is unboxed for the != test, so the values are compared, not the references.
            if (!my_id.equals(comment_tag.user_id) && my_id!=content_owner_id && content_owner_id>=0 && comment_type!=4)//not own comment, not own wall, not a group
                allow_delete=false;
            else
                allow_delete=true;

            final ArrayList links=Helper.extractUrl(comment_tag.message, true);

            final ArrayList menus = new ArrayList();
            // Like and unlike are offered for every type except notes (3), and the current like
            // state picks which one is shown.
            if (comment_type==1 || comment_type==4 || comment_type==0 || comment_type==2 || comment_type==5){
                if (!comment_tag.like)
                    menus.add(new com.elvaza.kate.MenuItemDetails( R.string.i_like, 5 ) );
                else
                    menus.add(new com.elvaza.kate.MenuItemDetails( R.string.i_dont_like, 6 ) );
            }
            menus.add(new com.elvaza.kate.MenuItemDetails( R.string.who_likes, 7 ) );
            if (links.size()>0) menus.add(new com.elvaza.kate.MenuItemDetails( R.string.links, 2 ) );
            menus.add(new com.elvaza.kate.MenuItemDetails( R.string.copy_text, 3 ) );
            // Ban is offered only in a group context, for someone else's comment, when the
            // database marks you as moderator. Example: type 4 with owner 77 gives -(-77) = 77;
            // type 1 with owner -77 gives 77.
            if ((comment_type==4 || content_owner_id<0) && !my_id.equals(comment_tag.user_id) && KApplication.db.isModerInGroup(my_id, -getCorrectOwnerId()))
                menus.add(new com.elvaza.kate.MenuItemDetails( R.string.label_user_to_ban, 9 ) );
            if (allow_delete) menus.add(new com.elvaza.kate.MenuItemDetails( R.string.delete, 1 ) );
            // Reports use account_id, read at construction, rather than my_id.
            if ((comment_type==1 || comment_type==0 || comment_type==2 || comment_type==5) && account_id!=comment_tag.user_id)
                menus.add(new com.elvaza.kate.MenuItemDetails( R.string.label_complain_report, 13 ) );
            if (menus.size()==0)
                return;
            final CommentTag fcomment_tag=comment_tag;
            Dialog dialog=new AlertDialog.Builder(this)
                    .setItems( com.elvaza.kate.MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Items are added conditionally, so the action is chosen by the item's
                            // code, not by its position in the menu.
                            switch (((com.elvaza.kate.MenuItemDetails) menus.get(item)).code) {
                                case 1: confirmRemoveComment(fcomment_tag.comment_id); break;
                                case 2: Helper.displayLinksMenu(links, CommentRepliesActivity.this); break;
                                case 3: Helper.copyText(fcomment_tag.message, CommentRepliesActivity.this);break;
                                case 5: //like
                                    setLike(fcomment_tag.comment_id,fcomment_tag.comment,true);
                                    break;
                                case 6: //dont like
                                    setLike(fcomment_tag.comment_id,fcomment_tag.comment,false);
                                    break;
                                case 7:
                                    showLikes(fcomment_tag.comment_id);
                                    break;
                                case 9:
                                    Helper.showGroupBlockActivity(content_owner_id, fcomment_tag.user_id, CommentRepliesActivity.this);
                                    break;
                                case 13://report complain
                                    // Topics never get this item, so the last branch handles only
                                    // wall posts (1).
                                    if (comment_type==0)
                                        new ReportHelper(CommentRepliesActivity.this).showReportPhotoCommentDialog(fcomment_tag.comment_id, content_owner_id);
                                    else if (comment_type==2)
                                        new ReportHelper(CommentRepliesActivity.this).showReportVideoCommentDialog(fcomment_tag.comment_id, content_owner_id);
                                    else if (comment_type==5)
                                        new ReportHelper(CommentRepliesActivity.this).showReportMarketCommentDialog(fcomment_tag.comment_id, content_owner_id);
                                    else
                                        new ReportHelper(CommentRepliesActivity.this).showReportPostCommentDialog(fcomment_tag.comment_id, content_owner_id);
                                    break;
                            }
                            ;}} )
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the likers list with the same signed owner id that setLike uses; notes and wall posts
     * both map to "comment".
     */
    private void showLikes(long id){
        Intent i = new Intent();
        i.setClass(this, com.elvaza.kate.LikesActivity.class);
        i.putExtra("com.elvaza.kate.item_id", id);
        i.putExtra("com.elvaza.kate.owner_id", getCorrectOwnerId());
        i.putExtra("com.elvaza.kate.item_type", comment_type==4? "topic_comment" : comment_type==0? "photo_comment" :
                                              comment_type==2? "video_comment" : comment_type==5? "market_comment" : "comment");
        startActivity(i);
    }

    /**
     * The comment is deleted only after the user confirms with Yes; No or tapping outside the
     * dialog does nothing.
     */
    void confirmRemoveComment(Long comment_id) {
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                removeComment(comment_id);
            }
        };
        Dialog dialog=new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Removes the first entry with this cid. The break right after remove ends the loop, because
     * continuing the for-each after a removal would throw ConcurrentModificationException.
     */
    public void deleteComment(long comment_id) {
        for (PageCommentList.CommentData comment: (ArrayList<PageCommentList.CommentData>) commentDatas){
            if (comment.comment.cid==comment_id){
                commentDatas.remove(comment);
                break;
            }
        }
    }

    /**
     * Sends the delete request for the current comment type on a background thread; the local copy
     * is removed only after the server confirms.
     */
    protected void removeComment(final Long comment_id) {
        showProgressBar(true);
        final Callback callback_delete = new Callback(this) {
            public void ready(Object result) {
                showProgressBar(false);
                // On success the cached database row is deleted and the entry is dropped from the
                // list; a false result only hides the progress bar.
                if ((Boolean) result){
                    KApplication.db.deleteComment(content_id, comment_type, content_owner_id, comment_id);
                    deleteComment(comment_id);
                    requeryOnUiThread();
                }
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        };
        new Thread() {
            @Override
            public void run() {
                if (comment_type==1)
                    KApplication.session.deleteWallComment(content_owner_id, comment_id,callback_delete, CommentRepliesActivity.this);
                else if (comment_type==0)
                    KApplication.session.deletePhotoComment(content_owner_id, content_id, comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type==3)
                    KApplication.session.deleteNoteComment(content_owner_id, comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type==2)
                    KApplication.session.deleteVideoComment(content_owner_id, comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type==4)
                    KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, comment_id,callback_delete, CommentRepliesActivity.this);
                if (comment_type==5)
                    KApplication.session.deleteMarketComment(content_owner_id, comment_id,callback_delete, CommentRepliesActivity.this);
            }
        }.start();
    }

    /**
     * The adapter gets a fresh copy, so later changes to commentDatas do not reach its list until
     * the next requery, and the change is announced on the UI thread.
     */
    private void requeryOnUiThread(){
        runOnUiThread(new Runnable() {
            public void run() {
                comment_list_adapter.list=new ArrayList(commentDatas);
                comment_list_adapter.notifyDataSetChanged();
            }
        });
    }



    /**
     * Page size for every content type except topics, whose call passes its own paging arguments.
     */
    int page_size=30;
    /**
     * The id most recently asked for; both callbacks compare the returned comment's cid against
     * it.
     */
    long requested_comment=0;

    /**
     * Every call here uses offset 0. Only wall comments send the parent id to the server; the
     * other types send only the requested id.
     */
    private void downloadComments(int offset, Callback callback, long requested_comment, long parent_comment_id){
        this.requested_comment=requested_comment;
        // This changes only the parameter, not the field, so a parent equal to the requested
        // comment is not sent with the request.
        if (requested_comment==parent_comment_id)
            parent_comment_id=0;
        if (comment_type==1)
            KApplication.session.getWallComments(this.content_owner_id, this.content_id, offset, page_size, false, requested_comment, parent_comment_id, callback, this);
        else if (comment_type==0)
            KApplication.session.getPhotoComments(this.content_id, this.content_owner_id, offset, page_size, requested_comment, callback, this);
        else if (comment_type==2)
            KApplication.session.getVideoComments(this.content_id, this.content_owner_id, offset, page_size, requested_comment, callback, this);
        else if (comment_type==4)
            KApplication.session.getGroupTopicComments(this.content_owner_id, this.content_id, 0, 0, 1, offset, false, requested_comment, callback, this);
        else if (comment_type==5)
            KApplication.session.getMarketComments(this.content_owner_id, this.content_id, offset, page_size, requested_comment, callback, this);

    }

    /**
     * Starts the chain from the intent's comment_id and parent_comment_id; the request itself runs
     * off the UI thread.
     */
    private void reloadInThread() {
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                downloadComments(0, callback_reload, comment_id, parent_comment_id);
            }
        } .start();
    }

    /**
     * On success the database gets the server's like count, and the in-memory comment is changed
     * by exactly one so the row updates without a reload.
     */
    void setLike(final Long comment_id, final Comment comment, final boolean isLike){
        final Callback callback_like = new Callback(this) {
            public void ready(Object result) {
                Long likes_count=(Long)result;
                KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, likes_count, isLike, account_id);
                comment.user_like=isLike;
                if (isLike)
                    comment.like_count++;
                else
                    comment.like_count--;
                requeryOnUiThread();
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                // For error codes 230 and 231, only the database is updated, with a null count and
                // the requested state, and the list is refreshed; the Comment object is not
                // changed.
                if (ex instanceof KException) {
                    int error_code=((KException)ex).error_code;
                    //like state on the server already matches the requested one
                    if (error_code==230 || error_code==231) {
                        KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, null, isLike, account_id);
                        requeryOnUiThread();
                    }
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                // Topics need the negated owner id, as in showLikes; the item_type mapping matches
                // the one there.
                Long owner_id=getCorrectOwnerId();
                String item_type;
                if (comment_type==0)
                    item_type="photo_comment";
                else if (comment_type==2)
                    item_type="video_comment";
                else if (comment_type==4)
                    item_type="topic_comment";
                else if (comment_type==5)
                    item_type="market_comment";
                else
                    item_type="comment";
                if (isLike)
                    KApplication.session.addLike(owner_id, comment_id, item_type, null, callback_like, CommentRepliesActivity.this);
                else
                    KApplication.session.deleteLike(owner_id, item_type, comment_id, callback_like, CommentRepliesActivity.this);
            }
        }.start();
    }

    /**
     * The adapter is released before the activity is torn down; the null check covers the case
     * where displayData failed before creating it.
     */
    @Override
    protected void onDestroy() {
        if (comment_list_adapter !=null)
            comment_list_adapter.Destroy();
        super.onDestroy();
    }
}
