/*
 * Shows one item's comment list and lets the user page, group, sort, post, like, edit, delete and
 * report comments, with the item kind chosen by the integer comment_type from the launching
 * intent. onCreate reads the intent extras and builds a PageCommentList whose download hook calls
 * downloadComments. It may fill the list from the local database cache, then reloadInThread
 * fetches from the server on a background thread. Each server callback resets or extends that
 * list, and requeryOnUiThread copies list.getComments() into the adapter on the UI thread. Posting
 * either happens inline through send or goes through NewCommentActivity with request code 0. The
 * reply target fields and the replyCids/replyUsers lists carry who is being answered until a post
 * succeeds.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.User;
import com.elvaza.kate.data.NotifyObject;
import com.elvaza.kate.data.PageCommentList;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.kate.smile.StickerAdapter;
import com.elvaza.utils.AnswerParser;
import com.elvaza.utils.AnswerType;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import su.ynd.kate81.R;

public class CommentsActivity extends BaseActivity {

    /**
     * Preference key for the "group replies" toggle. isGrouped reads it with a default of true,
     * and setGrouped writes it, so the choice persists across screens.
     */
    static String grouped_pref_name = "comments_grouped";
    private static final String TAG = "Kate.CommentsActivity";
    /**
     * Parsed from the session's id string when the activity object is constructed, before
     * onCreate. A non-numeric id makes Long.parseLong throw NumberFormatException at construction
     * time.
     */
    private long account_id = Long.parseLong(KApplication.session.getMid());

    /**
     * Read only when last_page is set: a value above 0 makes reloadInThread fetch that single
     * comment instead of the last page.
     */
    private Long start_comment_id;
    private ListView lv_comment_list;
    	/**
    	 * Id of the commented item for every comment type, even though it is read from the
    	 * "current_photo_pid" extra.
    	 */
    	private long content_id;
    private long content_owner_id;
    /**
     * Defaults to true. When false, the input bar is hidden and displayContextMenu offers no reply
     * item.
     */
    boolean can_post;
    private CommentListAdapter comment_list_adapter;
    ImageButton sendButton;
    EditText editText;
    /**
     * Selects the server calls throughout this class: 0 photo, 1 wall, 2 video, 3 note, 4 group
     * topic and 5 market, judging by the session methods and item_type strings each value leads
     * to.
     */
    private int comment_type;
    private boolean last_page;
    /**
     * Parallel lists of String values: entry i of replyCids is the comment id for the name at
     * entry i of replyUsers. Only reply() fills them, and only for topics (type 4). send() walks
     * them by index, so both lists must keep the same length.
     */
    ArrayList replyCids = new ArrayList();
    ArrayList replyUsers = new ArrayList();
    /**
     * Nonzero when this screen shows the replies of one comment, as opened by showAllReplies. It
     * is passed to every list download and becomes the default reply target.
     */
    private long parent_comment_id;
    private StickerAdapter stickerHintsAdapter;
    private PopupWindow stickerHintsWindow;
    private View stickerHintsView;

    /**
     * Initialised from shared preferences at construction, so the saved grouping choice applies
     * before the list is built.
     */
    boolean is_grouped = isGrouped();
    boolean is_sorted = false;
    boolean is_sorted_by_date = false;
    /**
     * PageCommentList calls this when its contents change, for example after loadPage fills a
     * page. requeryOnUiThread posts the adapter update to the UI thread whatever thread fires it.
     */
    private NotifyObject.EventsListener listChangeListener = new NotifyObject.EventsListener() {
        @Override
        public void onChange() {
            requeryOnUiThread();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_list);
        setHeaderTitle(R.string.label_menu_comments);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        lv_comment_list = (ListView) findViewById(R.id.lv_comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);

        content_owner_id = getIntent().getLongExtra("com.elvaza.kate.current_owner_id", 0);
        content_id = getIntent().getLongExtra("com.elvaza.kate.current_photo_pid", 0);
        comment_type = getIntent().getIntExtra("com.elvaza.kate.comment_type", 0);
        last_page = getIntent().getBooleanExtra("last_page", false);
        can_post = getIntent().getBooleanExtra("can_post", true);
        parent_comment_id = getIntent().getLongExtra("parent_comment_id", 0);
        // Threaded mode: only top-level wall comments count as new. In this mode the cache is
        // skipped, the "sort by date" menu item replaces "group replies", and a deleted comment
        // that has replies is kept as a placeholder.
        is_new = (comment_type == 1 && parent_comment_id == 0);
        start_comment_id = getIntent().getLongExtra("start_comment_id", 0);

        // Without posting rights the whole add-comment bar is hidden, not just disabled.
        if (!can_post) findViewById(R.id.add_comment_view).setVisibility(View.GONE);

        // Runs before anything else so an unsupported last_page request throws out of onCreate. It
        // sits outside the try block below.
        checkLastPageSupport();
        // The list pulls further pages through this hook, so page loads it starts itself use the
        // same comment type and thread as this screen.
        list = new PageCommentList() {
            @Override
            public void downloadComments(int offset, Callback callback) {
                CommentsActivity.this.downloadComments(offset, CommentsActivity.this.parent_comment_id, callback);
            }
        };
        list.addEventsListener(listChangeListener);
        list.is_grouped = is_grouped;
        list.is_new = is_new;
        // The adapter must exist before any requery, because requeryOnUiThread writes to
        // comment_list_adapter without a null check.
        displayData();
        try {
            // Cached comments are shown only for a full first-page listing. The last-page view and
            // threaded wall mode go straight to the server.
            if (!last_page) {
                if (!is_new) displayFromCache();
            }
            // Runs in every case, so a cached list shown above is replaced once the server
            // answers.
            reloadInThread();
        } catch (Exception ex) {
            Helper.reportError(ex);
            Toast.makeText(getApplicationContext(), ex.getMessage(),
                    Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        sendButton = (ImageButton) findViewById(R.id.btn_new_message);
        sendButton.setOnClickListener(sendClick);
        findViewById(R.id.btn_add_attachment).setOnClickListener(addAttachmentClick);
        editText = (EditText) findViewById(R.id.et_new_message);
        // With the transparent theme the input field gets an empty background drawable.
        if (BaseActivity.Theme == R.style.KateTransparent) editText.setBackgroundResource(R.drawable.d_empty);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-checks the whole current text against the sticker hint keywords,
                // showing or hiding the popup.
                checkStickerHints(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        smileKeyboard = new SmileKeyboard();
        // The final flag is false only when comment_type is 3.
        smileKeyboard.init(this,  findViewById(R.id.smile_button), listener, comment_type != 3);
        smileKeyboard.registerEditText(editText);
        // Prepares the keyword data that checkStickerHints later queries for this account.
        StickerHints.initIfRequired(account_id, this);
    }

    /**
     * Synchronous database read on the calling thread, which is the UI thread when called from
     * onCreate. Its duration is reported under "ca_fetchCommentList", and the cached rows seed the
     * list before the network reload.
     */
    private void displayFromCache() {
        long ts = System.nanoTime();
        ArrayList<Comment> cached_list = KApplication.db.fetchCommentList(
                content_id, comment_type, content_owner_id, account_id);
        Helper.reportDbReadDuration(ts, "ca_fetchCommentList", null);
        this.list.initFromCache(cached_list);
        requeryOnUiThread();
    }

    private void displayData() {
        try {
            // The adapter starts on the initially empty commentDatas list. Later requeries swap in
            // a new list object through adapter.list rather than rebuilding the adapter.
            comment_list_adapter = new CommentListAdapter(commentDatas, this);
            lv_comment_list.setAdapter(comment_list_adapter);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Opens the full comment editor with request code 0, handing over the typed text minus the
     * "Name, " prefixes that reply() inserted. For example, text "Ann, Bob, hi" with replyUsers
     * [Ann] and comment_to_user_name "Bob" becomes "hi". The stripping happens only when a reply
     * name is given, and topics also get the accumulated reply lists.
     */
    private void showNewCommentActivity(String comment_to_cid, String comment_to_user_name) {
        Intent intent = new Intent();
        intent.setClass(this, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.pid", String.valueOf(content_id));
        intent.putExtra("com.elvaza.kate.owner_id", String.valueOf(getCorrectOwnerId()));
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        intent.putExtra("com.elvaza.kate.reply_to_cid", comment_to_cid);
        intent.putExtra("com.elvaza.kate.reply_to_user_name", comment_to_user_name);
        String text = editText.getText().toString();
        // replace removes every occurrence of "Name, ", including one the user typed inside the
        // message.
        if (!TextUtils.isEmpty(comment_to_user_name)) {
            for (Object reply_to_user_name : replyUsers)
                text = text.replace(((String) reply_to_user_name) + ", ", "");
            text = text.replace(comment_to_user_name + ", ", "");
        }
        intent.putExtra("text", text);
        if (comment_type == 4) {
            //если к Topic
            intent.putStringArrayListExtra("com.elvaza.kate.replyCids", replyCids);
            intent.putStringArrayListExtra("com.elvaza.kate.replyUsers", replyUsers);
        }
        startActivityForResult(intent, 0);
    }

    /**
     * Group topics store a positive group id in content_owner_id, so the signed owner id is its
     * negation: 123 becomes -123. Likes, posting, links and editing use this value, while the
     * topic download and delete calls get content_owner_id unchanged.
     */
    private long getCorrectOwnerId() {
        if (comment_type == 4) {
            return -content_owner_id;
        } else {
            return content_owner_id;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the comment editor from showNewCommentActivity, 2 is editComment and 3 is
        // the sticker settings screen.
        if (requestCode == 0) {
            // You're coming back from NewCommentActivity
            if (resultCode == RESULT_OK) {
                // A successful post ends the current reply, so all reply targets and the typed
                // text are dropped.
                replyCids.clear();
                replyUsers.clear();
                reply_to_cid = null;
                reply_to_user_name = null;
                clearEditText();
                long comment_id = 0;
                long parent_comment_id = 0;
                if (data != null) {
                    comment_id = data.getLongExtra("comment_id", 0);
                    parent_comment_id = data.getLongExtra("parent_comment_id", 0);
                }
                // If the new comment was a reply (both ids present) on a top-level screen, only
                // that parent's replies are fetched. refreshReplyInThread makes no request unless
                // comment_type is 1. Otherwise comments after the ones already loaded are
                // appended.
                if (comment_id != 0 && parent_comment_id != 0 && this.parent_comment_id == 0) {
                    refreshReplyInThread(comment_id, parent_comment_id);
                } else {
                    refreshInThread();
                }
            }
        }
        if (requestCode == 2) {
            // returning from edit comment
            if (resultCode == RESULT_OK) {
                // After an edit the whole list is reloaded rather than patching the one comment.
                reloadInThread();
            }
        }
        // Handled whatever the result code. Without returned data the keyboard is updated with
        // SmileKeyboard.NO_PAGE.
        if (requestCode == 3) {
            int index = SmileKeyboard.NO_PAGE;
            if (data != null) {
                index = data.getIntExtra("index", SmileKeyboard.NO_PAGE);
            }
            smileKeyboard.updatePages(index);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes commentDatas, the same list object requeryOnUiThread hands to the
            // adapter, so rows and data stay aligned.
            PageCommentList.CommentData data = commentDatas.get(position);
            if (data.type == PageCommentList.CommentData.ItemType.COMMENT) {
                displayContextMenu((CommentTag) view.getTag());
            } else if (data.type == PageCommentList.CommentData.ItemType.EMPTY_PAGE) {
                // A placeholder row for a page not yet downloaded: tapping it makes the list fetch
                // that page, and its change listener then refreshes the view.
                list.loadPage(data.page_number, CommentsActivity.this);
            } else if (data.type == PageCommentList.CommentData.ItemType.SHOW_ALL_REPLIES) {
                // Opens a nested copy of this screen limited to the replies of that comment.
                showAllReplies(data.parent_comment_id);
            }
        }
    };

    /**
     * Builds the menu as MenuItemDetails pairs of label and action code. The click handler maps
     * the chosen row back through menus.get(which).code, so the order of the adds sets only the
     * display order. The whole body is guarded by a catch of Throwable that reports the error and
     * shows nothing.
     */
    private void displayContextMenu(final CommentTag commentTag) {
        if (commentTag == null) return;
        try {
            Long my_user_id = Long.parseLong(KApplication.session.getMid());
            boolean can_delete = false;
            // Deletion is offered when the comment is the viewer's own, the viewer owns the
            // content, the content belongs to a group (negative owner id) or it is a topic.
            // Otherwise it is offered only for comments posted as a group the viewer administers
            // or edits. For example, with content_owner_id -50 every comment gets the delete item,
            // and the server makes the final decision.
            if (!my_user_id.equals(commentTag.user_id) && my_user_id != content_owner_id && content_owner_id >= 0 && comment_type != 4) {
                if (commentTag.user_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_user_id, -commentTag.user_id)) {
                    can_delete = true;
                }
            } else {
                can_delete = true;
            }
            // A comment flagged as deleted only gets the reply and copy-link items. A missing
            // Comment counts as not deleted.
            boolean deleted = (commentTag.comment != null) ? commentTag.comment.deleted : false;
            final ArrayList<String> urls = Helper.extractUrl(commentTag.message, true);
            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            // Replies are offered for every type except 3.
            if (can_post) {
                if (comment_type == 1 || comment_type == 4 ||
                        comment_type == 0 || comment_type == 2 ||
                        comment_type == 5) {
                    menus.add(new MenuItemDetails(R.string.label_replay, 4));
                }
            }
            if (deleted)
                menus.add(new MenuItemDetails(R.string.label_copy_video_link, 16)); // copy link
            else {
                if (comment_type == 1 || comment_type == 4 ||
                        comment_type == 0 || comment_type == 2 ||
                        comment_type == 5) {
                    // The like item shows the action opposite to the comment's current like state
                    // from the tag.
                    if (!commentTag.like)
                        menus.add(new MenuItemDetails(R.string.i_like, 5));
                    else
                        menus.add(new MenuItemDetails(R.string.i_dont_like, 6));
                }
                menus.add(new MenuItemDetails(R.string.who_likes, 7));
                menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 17));
                if (comment_type == 1) {
                    menus.add(new MenuItemDetails(R.string.publish_desc, 18));
                }
                if (commentTag.comment.reply_to_cid > 0) {
                    menus.add(new MenuItemDetails(R.string.reply_to_who, 15));
                }
                // The links item appears only if at least one URL was extracted from the message
                // text.
                if (urls.size() > 0)
                    menus.add(new MenuItemDetails(R.string.links, 2));
                menus.add(new MenuItemDetails(R.string.copy_text, 3));
                if (Helper.isNotEmpty(commentTag.message)) {
                    menus.add(new MenuItemDetails(R.string.label_copy_part_text, 19));
                }
                menus.add(new MenuItemDetails(R.string.label_copy_video_link, 16)); // copy link
                // Edit is offered for the viewer's own comments, for any topic comment when the
                // viewer administers or edits the group, for a group's own comments on group
                // content, and for comments posted as a group the viewer administers or edits.
                if (my_user_id.equals(commentTag.user_id) || (comment_type == 4 && KApplication.db.isAdminOrEditorInGroup(my_user_id, -getCorrectOwnerId())) ||
                        (content_owner_id < 0 && content_owner_id == commentTag.user_id && KApplication.db.isAdminOrEditorInGroup(my_user_id, -getCorrectOwnerId())) ||
                        (commentTag.user_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_user_id, -commentTag.user_id))) {
                    menus.add(new MenuItemDetails(R.string.label_edit, 8));
                }
                // Blocking is offered on group content or topics, for other people's comments,
                // when the database marks the viewer as a moderator of the owning group.
                if ((comment_type == 4 || content_owner_id < 0) && !my_user_id.equals(commentTag.user_id) &&
                        KApplication.db.isModerInGroup(my_user_id, -getCorrectOwnerId())) {
                    menus.add(new MenuItemDetails(R.string.label_user_to_ban, 9));
                }
                if (can_delete) menus.add(new MenuItemDetails(R.string.delete, 1));
                // Reporting applies to types 0, 1, 2 and 5 and is hidden for the viewer's own
                // comments.
                if ((comment_type == 1 || comment_type == 0 ||
                        comment_type == 2 || comment_type == 5)
                        && account_id != commentTag.user_id)
                    menus.add(new MenuItemDetails(R.string.label_complain_report, 13)); // complain
            }
            // No dialog is shown when nothing applies, for example a deleted comment on a screen
            // without posting rights.
            if (menus.size() == 0) return;
            Dialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (menus.get(which).code) {
                        case 1:
                            confirmRemoveComment(commentTag.comment_id, commentTag.user_id);
                            break;
                        case 2:
                            Helper.displayLinksMenu(urls, CommentsActivity.this);
                            break;
                        case 3:
                            Helper.copyText(commentTag.message, CommentsActivity.this);
                            break;
                        case 4:
                            reply(commentTag);
                            break;
                        case 5:
                            setLike(commentTag.comment_id, commentTag.comment, true);
                            break;
                        case 6:
                            setLike(commentTag.comment_id, commentTag.comment, false);
                            break;
                        case 7:
                            showLikes(commentTag.comment_id);
                            break;
                        case 8:
                            editComment(commentTag.comment_id, commentTag.comment);
                            break;
                        case 9:
                            Helper.showGroupBlockActivity(content_owner_id, commentTag.user_id, CommentsActivity.this);
                            break;
                        case 13:
                            // Each reportable content type has its own report dialog; type 1 falls
                            // to the post comment report.
                            if (comment_type == 0) {
                                // Photo report
                                new ReportHelper(CommentsActivity.this).showReportPhotoCommentDialog(commentTag.comment_id, content_owner_id);
                            } else if (comment_type == 2) {
                                // Video report
                                new ReportHelper(CommentsActivity.this).showReportVideoCommentDialog(commentTag.comment_id, content_owner_id);
                            } else if (comment_type == 5) {
                                // Market report
                                new ReportHelper(CommentsActivity.this).showReportMarketCommentDialog(commentTag.comment_id, content_owner_id);
                            } else {
                                // Post report
                                new ReportHelper(CommentsActivity.this).showReportPostCommentDialog(commentTag.comment_id, content_owner_id);
                            }
                            break;
                        case 15:
                            replyToWho(commentTag.comment.reply_to_cid, commentTag.comment.parent_stack);
                            break;
                        case 16:
                            copyLink(commentTag.comment.cid);
                            break;
                        case 17:
                            sendToFriend(commentTag.comment.cid);
                            break;
                        case 18:
                            // Repost is offered only for type 1, so only wall comments reach this
                            // branch.
                            new RepostHelper(CommentsActivity.this, null).createRepostDialog(commentTag.comment.cid, content_owner_id, 0, false);
                            break;
                        case 19:
                            Helper.showTextDialogForCopy(commentTag.message, CommentsActivity.this);
                            break;
                    }
                }
            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Opens the list of users who liked a comment. item_type uses the same type-to-string mapping
     * as setLike, and the owner id is signed.
     */
    private void showLikes(long item_id) {
        Intent intent = new Intent();
        intent.setClass(this, LikesActivity.class);
        intent.putExtra("com.elvaza.kate.item_id", item_id);
        intent.putExtra("com.elvaza.kate.owner_id", getCorrectOwnerId());
        intent.putExtra("com.elvaza.kate.item_type", comment_type == 4 ? "topic_comment" :
                comment_type == 0 ? "photo_comment" :
                        comment_type == 2 ? "video_comment" :
                                comment_type == 5 ? "market_comment" :
                                        "comment");
        startActivity(intent);
    }

    /**
     * Asks for confirmation and only then calls removeComment. The author id travels along so
     * removeComment can offer moderation of that author afterwards.
     */
    void confirmRemoveComment(final Long comment_id, final long spammer_id) {
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeComment(comment_id, spammer_id);
            }
        };
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, onYes)
                .setNegativeButton(R.string.no, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Deletes a comment on the server from a background thread. On success the callback removes it
     * from the database cache and from the in-memory list, then requeries. Failure only hides the
     * progress bar.
     */
    protected void removeComment(final Long comment_id, final long spammer_id) {
        showProgressBar(true);
        final Callback callback_delete = new Callback(this) {
            @Override
            public void ready(Object data) {
                showProgressBar(false);
                Boolean succ = (Boolean) data;
                if (succ) {
                    KApplication.db.deleteComment(content_id, comment_type, content_owner_id, comment_id);
                    Comment comment  = list.getComment(comment_id);
                    // In threaded mode a comment that still has replies becomes a blank
                    // placeholder, so its replies stay grouped under it. Otherwise the row is
                    // removed outright.
                    if ((comment != null) && is_new && (comment.thread_count > 0)) {
                        // Mark as deleted
                        comment.deleted = true;
                        comment.from_id = 0;
                        comment.message = "";
                        comment.attachments.clear();
                        comment.like_count = 0;
                    } else {
                        // Remove from list
                        list.deleteComment(comment_id);
                    }
                    requeryOnUiThread();
                }
            }
            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }
        };
        // The request runs off the UI thread, and each comment type has its own delete call. Type
        // 5 is checked by a separate if, outside the else-if chain.
        new Thread() {
            public void run() {
                if (comment_type == 1) {
                    KApplication.session.deleteWallComment(content_owner_id, comment_id, callback_delete, CommentsActivity.this);
                } else if (comment_type == 0) {
                    KApplication.session.deletePhotoComment(content_owner_id, content_id, comment_id, callback_delete, CommentsActivity.this);
                } else if (comment_type == 3) {
                    KApplication.session.deleteNoteComment(content_owner_id, comment_id, callback_delete, CommentsActivity.this);
                } else if (comment_type == 2) {
                    KApplication.session.deleteVideoComment(content_owner_id, comment_id, callback_delete, CommentsActivity.this);
                } else if (comment_type == 4) {
                    KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, comment_id, callback_delete, CommentsActivity.this);
                }
                if (comment_type == 5) {
                    KApplication.session.deleteMarketComment(content_owner_id, comment_id, callback_delete, CommentsActivity.this);
                }
            }
        }.start();
        // Runs right away on the calling thread, without waiting for the deletion result, and may
        // open a moderation dialog.
        confirmRemoveRecentComments(spammer_id);
    }

    /**
     * Offers to remove more comments from the same author, or block them, only when the comment
     * isn't the viewer's own, the content belongs to a group (signed owner id below 0) and the
     * viewer moderates that group. For example, signed owner -50 and a moderator viewer shows the
     * dialog, while signed owner 50 returns at once.
     */
    private void confirmRemoveRecentComments(final long spammer_id) {
        if (spammer_id == Long.parseLong(KApplication.session.getMid())) return;
        if (getCorrectOwnerId() > 0) return;
        Long my_user_id = Long.parseLong(KApplication.session.getMid());
        if (!KApplication.db.isModerInGroup(my_user_id, -getCorrectOwnerId()))
            return;

        LayoutInflater li = LayoutInflater.from(CommentsActivity.this);
        // In the inflated layout, button3 removes the author's recent comments and button1 opens
        // the group block screen.
        View viewInflated = li.inflate(R.layout.comment_moderation, null);
        viewInflated.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeRecentComments(spammer_id);
            }
        });
        viewInflated.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Helper.showGroupBlockActivity(content_owner_id, spammer_id, CommentsActivity.this);
            }
        });
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.label_my_groups)
                .setView(viewInflated)
                .setPositiveButton(R.string.close, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * On a new thread, asks the server to remove the author's recent wall comments and then recent
     * topic comments in the group. It adds each returned count into removed_posts and shows the
     * total in a toast. The wall call gets the signed (negative) owner id and the topic call its
     * negation. The topic callback swallows errors, so a topic failure adds nothing to the total.
     */
    private void removeRecentComments(final long spammer_id) {
        new Thread() {
            public void run() {
                // Reset on each run, since the field outlives a single removal.
                removed_posts = 0;
                KApplication.session.deleteRecentWallComments(getCorrectOwnerId(), spammer_id,
                        new Callback(CommentsActivity.this) {
                            @Override
                            public void ready(Object data) {
                                removed_posts += (Long) data;
                            }
                        }, CommentsActivity.this);
                KApplication.session.deleteRecentTopicComments(-getCorrectOwnerId(), spammer_id,
                        new Callback(CommentsActivity.this) {
                            @Override
                            public void ready(Object data) {
                                removed_posts += (Long) data;
                            }

                            @Override
                            public void error(Throwable e) {
                            }
                        }, CommentsActivity.this);

                // Reads removed_posts after both session calls have returned.
                displayToast(getString(R.string.items_removed) + ": " + removed_posts);
            }
        }.start();
    }

    public boolean is_new;
    PageCommentList list;
    ArrayList<PageCommentList.CommentData> commentDatas = new ArrayList<PageCommentList.CommentData>();

    int removed_posts = 0;
    /**
     * Rebuilds the visible rows from the list model without any network access.
     */
    private void requeryOnUiThread() {
        requeryOnUiThread(false);
    }
    private void requeryOnUiThread(final boolean scrollEnd) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The adapter and the click handler need the same list object; replacing
                // commentDatas here keeps positions in onItemClick aligned with the rows on
                // screen.
                commentDatas = list.getComments();
                comment_list_adapter.list = commentDatas;
                comment_list_adapter.notifyDataSetChanged();
                if (scrollEnd) scrollToEnd();
            }
        });
    }

    /**
     * Number of comments asked for per request. It is also passed to list.reset so the list can
     * lay out its pages.
     */
    int page_size = 35;

    /**
     * Handles a full reload from offset 0. Outside threaded mode it first replaces the cached rows
     * for this item and logs how long that took. It then fetches missing author data and resets
     * the list from this first page.
     */
    private Callback callback_reload = new Callback(this) {
        public void ready(Object data) {
            CommentList result = (CommentList) data;
            if (!is_new) {
                long ts = System.currentTimeMillis();
                long ts3 = System.nanoTime();
                KApplication.db.recreateComments(result.comments, content_id, comment_type, content_owner_id, account_id);
                Helper.reportDbWriteDuration(ts3, "ca_recreateComments");
                Log.i(TAG, "Recreate comments duration " + (System.currentTimeMillis() - ts) + " ms");
            }
            Helper.getMissingUsers(result.comments);
            // The last argument is false only on this path; the single-comment and last-page paths
            // pass true.
            list.reset(result, page_size, false);
            requeryOnUiThread();
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    /**
     * Handles a refresh. An empty page changes nothing; otherwise the new comments are added as
     * another page and the view scrolls to the end so they are visible.
     */
    private Callback callback_refresh = new Callback(this) {
        public void ready(Object data) {
            CommentList result = (CommentList) data;
            showProgressBar(false);
            if (result.comments.size() == 0)
                return;
            Helper.getMissingUsers(result.comments);
            list.addPage(result);
            requeryOnUiThread(true);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    /**
     * Handles a request for a single comment. A comment with a nonzero parent_stack is a reply, so
     * its parent is fetched and shown with it. A top-level comment becomes a one-item list. A null
     * result only hides the progress bar.
     */
    private Callback callback_get_comment = new Callback(this) {
        public void ready(Object data) {
            Comment comment = (Comment) data;
            if (comment != null) {
                if (comment.parent_stack > 0) {
                    downloadParentCommentById(comment);
                } else {
                    CommentList list_from_server = new CommentList();
                    list_from_server.count = 1;
                    list_from_server.comments.add(comment);
                    list.reset(list_from_server, page_size, true);
                    requeryOnUiThread(false);
                    showProgressBar(false);
                }
            } else showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    /**
     * Picks the first load on a new thread: the normal first page, a single comment when last_page
     * is set with start_comment_id above 0, or otherwise the last page.
     */
    private void reloadInThread() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                if (!last_page) {
                    downloadComments(0, parent_comment_id, callback_reload);
                } else if (start_comment_id > 0) {
                    downloadCommentById();
                } else {
                    downloadLastPage();
                }
            }
        }.start();
    }

    private void refreshInThread() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                // Offset list.count fetches only what follows the loaded comments: with 70 loaded,
                // the request starts at offset 70.
                downloadComments(list.count, parent_comment_id, callback_refresh);
            }
        }.start();
    }

    private void refreshReplyInThread(final long comment_id, final long parent_comment_id) {
        // Only wall comments (type 1) support fetching the replies of one parent, so other types
        // return without a request.
        if (comment_type != 1) return;
        final Callback callback_reply_refresh = new Callback(this) {
            public void ready(Object data) {
                CommentList result = (CommentList) data;
                showProgressBar(false);
                if (result.comments.size() == 0)
                    return;
                Helper.getMissingUsers(result.comments);
                list.addRepliesToComment(parent_comment_id, result);
                requeryOnUiThread();
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }
        };

        new Thread() {
            public void run() {
                showProgressBar(true);
                // Asks for up to page_size replies under parent_comment_id, with the new
                // comment_id passed along. The results are added to that parent rather than as a
                // new page.
                KApplication.session.getWallComments(CommentsActivity.this.content_owner_id, CommentsActivity.this.content_id, 0, page_size, false,
                        comment_id, parent_comment_id, callback_reply_refresh, CommentsActivity.this);

            }
        }.start();
    }

    /**
     * Dispatches the list request by comment_type. parent_comment_id reaches the server only for
     * wall comments. Topics get offset and page_size in a different argument order, and an unknown
     * type makes no request at all.
     */
    private void downloadComments(int offset, long parent_comment_id, Callback callback) {
        if (comment_type == 1) {
            KApplication.session.getWallComments(content_owner_id, content_id, offset, page_size, false, null, parent_comment_id, callback,
                    CommentsActivity.this);
        } else if (comment_type == 0) {
            KApplication.session.getPhotoComments(content_id, content_owner_id, offset, page_size, null, callback,
                    CommentsActivity.this);
        } else if (comment_type == 3) {
            KApplication.session.getNoteComments(content_id, content_owner_id, offset, page_size, callback,
                    CommentsActivity.this);
        } else if (comment_type == 2) {
            KApplication.session.getVideoComments(content_id, content_owner_id, offset, page_size, null, callback,
                    CommentsActivity.this);
        } else if (comment_type == 4) {
            KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size, offset, false, null, callback,
                    CommentsActivity.this);
        } else if (comment_type == 5) {
            KApplication.session.getMarketComments(content_owner_id, content_id, offset, page_size, null, callback,
                    CommentsActivity.this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it is prepared, so check marks and enabled states follow
        // the current fields.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected boolean fillMenuItems(Menu menu) {
        MenuItem item;
        menu.add(0, Menu.FIRST + 22, 500, R.string.refresh);
        menu.add(0, Menu.FIRST+55, 1000, R.string.label_down_to_end);
        // Threaded mode offers "sort by date" (id FIRST+2) in place of "group replies" (id
        // FIRST+0). Either one is disabled while sorting by likes is on.
        if (!is_new) {
            item = menu.add(0, Menu.FIRST + 0, 1000, R.string.group_replies);
            item.setCheckable(true);
            item.setChecked(is_grouped);
            item.setEnabled(!is_sorted);
        } else {
            item = menu.add(0, Menu.FIRST + 2, 1000, R.string.sort_by_date);
            item.setCheckable(true);
            item.setChecked(is_sorted_by_date);
            item.setEnabled(!is_sorted);
        }
        item = menu.add(0, Menu.FIRST + 1, 1000, R.string.sort_by_likes);
        item.setCheckable(true);
        item.setChecked(is_sorted);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST + 22:
                reloadInThread();
                return true;
            case Menu.FIRST+55:
                scrollToEnd();
                return true;
            case Menu.FIRST + 0: {
                // The grouping choice is saved to preferences, pushed to the list and applied by a
                // requery without downloading again.
                is_grouped = !is_grouped;
                setGrouped(is_grouped);
                list.is_grouped = is_grouped;
                requeryOnUiThread();
                return true;
            }
            case Menu.FIRST + 1: {
                // Sorting by likes only flips the list flag; onPrepareOptionsMenu then disables
                // the grouping or date item.
                is_sorted = !is_sorted;
                list.is_sorted = is_sorted;
                requeryOnUiThread();
                return true;
            }
            case Menu.FIRST + 2: {
                is_sorted_by_date = !is_sorted_by_date;
                list.is_sorted_by_date = is_sorted_by_date;
                requeryOnUiThread();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void scrollToEnd() {
        // With an empty list this selects position -1.
        lv_comment_list.setSelection(commentDatas.size() - 1);
    }

    private void downloadCommentById() {
        // Only wall comments can be fetched one by one; for other types no request is made and no
        // callback runs.
        if (comment_type == 1) {
            KApplication.session.getWallComment(content_owner_id, start_comment_id, callback_get_comment, CommentsActivity.this);
        }
    }

    /**
     * Fetches the parent of a reply (child.parent_stack) and shows that parent alone with the
     * child among its thread comments, scrolled to the end.
     */
    private void downloadParentCommentById(final Comment child) {
        //Если это запрос комментария, то загружаем сам парент, а не пачку, но только для стены
        final Callback callback = new Callback(this) {
            public void ready(Object data) {
                Comment parent_comment = (Comment) data;
                if (parent_comment != null) {
                    boolean contain = false;
                    // The child is compared by cid so it is not listed twice when the parent's
                    // thread already contains it.
                    for (Comment cc: parent_comment.thread_comments) {
                        if (cc.cid == child.cid) {
                            contain = true;
                            break;
                        }
                    }
                    if (!contain) {
                        parent_comment.thread_comments.add(child);
                    }
                    ArrayList<Comment> comments = new ArrayList<Comment>();
                    comments.add(parent_comment);
                    Helper.getMissingUsers(comments);
                    CommentList list_from_server = new CommentList();
                    list_from_server.count = 1;
                    list_from_server.comments = comments;
                    list.reset(list_from_server, page_size, true);
                    requeryOnUiThread(true);
                    showProgressBar(false);
                }
                // Runs whether or not a parent came back, so a missing parent still clears the
                // progress bar.
                showProgressBar(false);
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }
        };
        KApplication.session.getWallComment(content_owner_id, child.parent_stack, callback, CommentsActivity.this);
    }

    /**
     * Asks for the final page of a topic or wall thread. checkLastPageSupport in onCreate has
     * already rejected other types.
     */
    private void downloadLastPage() {
        if (comment_type == 4) {
            KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size, 0, true, null, callback_last_page, CommentsActivity.this);
        }
        if (comment_type == 1) {
            KApplication.session.getWallComments(content_owner_id, content_id, 0, page_size, true, null, 0, callback_last_page, CommentsActivity.this);
        }
    }

    private void checkLastPageSupport() {
        if (comment_type != 4 && comment_type != 1 && last_page) {
            throw new RuntimeException("Last page not supported for this comment type yet. See downloadLastPage() method.");
        }
    }

    private Callback callback_last_page = new Callback(this) {
        public void ready(Object data) {
            CommentList result = (CommentList) data;
            Helper.getMissingUsers(result.comments);
            // The received comments are reversed in place before the list is built from them.
            Collections.reverse(result.comments);
            list.reset(result, page_size, true);
            requeryOnUiThread(true);
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    private View.OnClickListener sendClick = new View.OnClickListener() {
        public void onClick(View v) {
            CharSequence text = editText.getText().toString();
            // An empty input is rejected with a toast and nothing is sent.
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(getApplicationContext(), R.string.message_empty,
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Only for the one group whose signed id is compared here, and only for a new
                // top-level comment: the text goes through AnswerParser, and a recognised question
                // shows an answer dialog that can still send via the callback. Any exception here
                // is reported and the comment is sent normally.
                if (getCorrectOwnerId() == -26062647 && reply_to_cid == null && (replyCids == null || replyCids.size() == 0)) {
                    //Если это группа
                    NewCommentActivity.reportEvent("ask");
                    AnswerType answerType = AnswerParser.parse(text.toString());
                    if (answerType != AnswerType.UNKNOWN) {
                        NewCommentActivity.reportEvent("answer_found");
                        NewCommentActivity.showAnswer(answerType, () -> send(null), CommentsActivity.this);
                        return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            send(null);
        }
    };

    private View.OnClickListener addAttachmentClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Reply target order: an explicit reply from the menu, else the thread parent when
            // this screen shows replies, else none. With reply_to_cid null and parent_comment_id
            // 42 the editor gets "42".
            String reply_to_cid = CommentsActivity.this.reply_to_cid != null ? CommentsActivity.this.reply_to_cid : (CommentsActivity.this.parent_comment_id > 0) ? Long.toString(parent_comment_id) : null;
            showNewCommentActivity(reply_to_cid, reply_to_user_name);
        }
    };

    /**
     * Handles a successful post. The result is a list of ids or a single Long. Exactly two ids on
     * a top-level screen are read as [new comment id, parent id] and refresh only that parent's
     * replies; otherwise comments after the loaded ones are fetched.
     */
    private Callback callback_save = new Callback(this) {
        public void ready(Object data) {
            ArrayList<Long> data_list = new ArrayList<Long>();
            // Unchecked cast: the list elements are assumed to be Long.
            if (data instanceof ArrayList) {
                data_list.addAll((ArrayList<? extends Long>) data);
            } else {
                data_list.add((Long) data);
            }
            if (data_list.size() > 0) {
                if (data_list.size() == 2 && parent_comment_id == 0) {
                    refreshReplyInThread(data_list.get(0), data_list.get(1));
                } else {
                    refreshInThread();
                }
            }
            showProgressBar(false);
            CommentsActivity.this.enableFieldAndButtonsInUI(true);
            // The text is cleared on the UI thread because this callback may arrive on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editText.setText("");
                }
            });
            // The reply state is cleared only on success; on error the text and reply targets stay
            // for another try.
            reply_to_cid = null;
            reply_to_user_name = null;
            replyCids.clear();
            replyUsers.clear();
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            CommentsActivity.this.enableFieldAndButtonsInUI(true);
        }
    };

    private void enableFieldAndButtonsInUI(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the send button is toggled; the text field stays editable while a post is
                // in flight.
                sendButton.setEnabled(enable);
            }
        });
    }

    /**
     * Posts the current text, or a sticker when sticker_id is non-null, without opening the
     * editor. For topics with a reply target, each "Name," is turned into a mention. With
     * replyUsers [Ann], replyCids ["11"], target Bob with id "22", the text "Ann, Bob, hi" becomes
     * "[post11|Ann], [post22|Bob], hi".
     */
    private void send(final Integer sticker_id) {
        String text = editText.getText().toString();
        if (comment_type == 4 && reply_to_cid != null && reply_to_user_name != null && reply_to_user_name.length() > 0) {
            for (int i = 0; i < replyUsers.size(); i++) {
                String reply_cid = (String) replyCids.get(i);
                String reply_user = (String) replyUsers.get(i);
                text = text.replace(reply_user + ",", "[post" + reply_cid + "|" + reply_user + "],");
            }
            text = text.replace(reply_to_user_name + ",", "[post" + reply_to_cid + "|" + reply_to_user_name + "],");
        }
        // The send button is disabled until callback_save re-enables it, which blocks a double
        // send.
        enableFieldAndButtonsInUI(false);
        showProgressBar(true);
        final String final_text = text;
        new Thread() {
            public void run() {
                // Same reply target order as addAttachmentClick. reply_to_cid is only set from
                // String.valueOf of a long in reply(), so parseLong accepts it.
                Long reply_cid = reply_to_cid != null ? Long.valueOf(Long.parseLong(reply_to_cid)) : (parent_comment_id > 0) ? Long.valueOf(parent_comment_id) : null;
                NewCommentActivity.createComment(comment_type,  getCorrectOwnerId(), content_id, final_text, reply_cid, null, sticker_id,
                         callback_save, CommentsActivity.this);
            }
        }.start();
    }


    /**
     * Current reply target, set by reply() and cleared after a successful post.
     */
    String reply_to_cid, reply_to_user_name;

    private void reply(final CommentTag commentTag) {
        try {
            //Предыдущий адресат ответа в обсуждении сохраняется в списке
            if (comment_type == 4 && reply_to_user_name != null && reply_to_cid != null) {
                // Topics keep earlier targets, so replying to several people in a row addresses
                // them all.
                replyCids.add(reply_to_cid);
                replyUsers.add(reply_to_user_name);
            }
            reply_to_cid = String.valueOf(commentTag.comment_id);
            // The name comes from the tag first. Otherwise it is looked up in the database: the
            // user's first name for positive author ids, or the group name for the others, using
            // the negated id.
            reply_to_user_name = null;
                if ((commentTag.user_name != null) && (commentTag.user_name.length() > 0)) {
                reply_to_user_name = commentTag.user_name;
            } else if (commentTag.comment != null) {
                if (commentTag.comment.from_id > 0) {
                    User user = KApplication.db.fetchUser(commentTag.comment.from_id);
                    if (user != null) {
                        reply_to_user_name = user.first_name;
                    }
                } else {
                    Group group = KApplication.db.fetchGroup(commentTag.comment.from_id * -1);
                    if (group != null) {
                        reply_to_user_name = group.name;
                    }
                }
            }
            // The field is prefilled with every earlier target and then the new one, each followed
            // by ", ", for example "Ann, Bob, ". Without a resolvable name the field is cleared.
            String text = "";
            if (reply_to_user_name != null) {
                for (Object reply_to_user_name : replyUsers) {
                    String reply_user = (String) reply_to_user_name;
                    if ((reply_user != null) && (reply_user.length() > 0)) {
                        text += reply_user + ", ";
                    }
                }
                text += reply_to_user_name + ", ";
                editText.setText(text);
                editText.setSelection(editText.getText().length());
            } else {
                editText.setText("");
            }
            editText.requestFocus();
            // Opening the keyboard is delayed 200 ms so it runs after the focus request has taken
            // effect.
            editText.postDelayed(new Runnable() {
                public void run() {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
                }
            }, 200);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Likes or unlikes a comment on a background thread using the signed owner id and the
     * type-specific item_type. On success the server's total goes into the database. The in-memory
     * comment is adjusted by one, so the row changes without a reload.
     */
    void setLike(final Long comment_id, final Comment comment, final boolean like) {

        final Callback callback_like = new Callback(this) {
            //возвращает итоговое количество лайков или ошибку
            public void ready(Object data) {
                Long likes = (Long) data;

                KApplication.db.updateCommentLikes(comment_id,
                        content_id, content_owner_id, comment_type, likes, like, account_id);

                if (like) {
                    comment.like_count++;
                    comment.user_like = true;
                } else {
                    comment.like_count--;
                    comment.user_like = false;
                }
                requeryOnUiThread();
            }

            @Override
            public void error(Throwable e) {
                super.error(e);
                // Only the error codes 230 and 231 are handled; any other error leaves the
                // database and the comment untouched.
                if (e instanceof KException) {
                    int code = ((KException) e).error_code;
                    if (code == 230 || code == 231) {
                        //Уже удалено - не пытаемся вновь, считаем что лайк удален
                        KApplication.db.updateCommentLikes(comment_id,
                                content_id, content_owner_id, comment_type, null, like, account_id);
                        requeryOnUiThread();
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                Long owner_id = getCorrectOwnerId();
                String item_type = comment_type == 4 ? "topic_comment" :
                        comment_type == 0 ? "photo_comment" :
                                comment_type == 2 ? "video_comment" :
                                        comment_type == 5 ? "market_comment" :
                                        "comment";
                // Liking and unliking take their arguments in different orders.
                if (like)
                    KApplication.session.addLike(owner_id,
                            comment_id, item_type, null, callback_like, CommentsActivity.this);
                else
                    KApplication.session.deleteLike(owner_id,
                            item_type, comment_id, callback_like, CommentsActivity.this);
            }
        }.start();
    }

    SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
        @Override
        public void selected(String code) {
            // Emoji are inserted at the cursor; stickers skip the text and are sent at once.
            addSmile(code);
        }

        @Override
        public void stickerSelected(Integer sticker_id) {
            send(sticker_id);
        }

        @Override
        public void backspace() {
            SmileHelper.sendBackspace(editText);
        }

        @Override
        public void stickersConfigure() {
            // Opens sticker settings with request code 3, whose result updates the keyboard pages.
            showMyStickersActivity();
        }
    };

    /**
     * Used by the sticker hint popup: a chosen sticker is sent and the popup hidden. The adapter
     * holds it only through a WeakReference, so this field keeps it alive until onDestroy clears
     * it.
     */
    SmilePagerAdapter.SmileSelectedListener stickerHintListener = new SmilePagerAdapter.SmileSelectedListener() {
        @Override
        public void stickerSelected(Integer sticker_id) {
            send(sticker_id);
            hideStickerHints();
        }
    };


    private void clearEditText() {
        if (editText != null) editText.setText("");
    }

    private void addSmile(String code) {
        // The span is built from the code and passed to insertSmiles so the inserted emoji is
        // rendered by SmileHelper, not left as plain text.
        SpannableStringBuilder span = new SpannableStringBuilder(code);
        SmileHelper.insertSmiles(this, code, span, false);
        // Inserts at the selection end, so a selected range is kept and the emoji goes after it.
        editText.getText().insert(editText.getSelectionEnd(), span);
    }

    private void showMyStickersActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MyStickersActivity.class);
        startActivityForResult(intent, 3);
    }


    @Override
    protected void onDestroy() {
        // Releases the adapter and dismisses the popup so they don't outlive the activity.
        if (comment_list_adapter != null) comment_list_adapter.Destroy();
        if (stickerHintsWindow != null) stickerHintsWindow.dismiss();
        stickerHintsWindow = null;
        stickerHintsView = null;
        stickerHintListener = null;
        stickerHintsAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onRefreshButton() {
        // The header refresh button appends newer comments, while the menu "refresh" item reloads
        // everything.
        refreshInThread();
    }

    /**
     * Opens the editor in edit mode with request code 2; a successful result triggers a full
     * reload. The Comment itself goes in as an extra, which requires it to be Serializable or
     * Parcelable.
     */
    private void editComment(long comment_id, Comment comment) {
        Intent intent = new Intent(this, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.edit", true);
        intent.putExtra("com.elvaza.kate.cid", comment_id);
        intent.putExtra("com.elvaza.kate.pid", String.valueOf(content_id));
        intent.putExtra("com.elvaza.kate.owner_id", String.valueOf(getCorrectOwnerId()));
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        intent.putExtra("com.elvaza.kate.comment", comment);
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the screen for the comment being replied to, passing the clicked comment's
     * reply_to_cid and parent_stack.
     */
    private void replyToWho(long comment_id, long parent_stack) {
        Intent intent = new Intent();
        intent.setClass(this, CommentRepliesActivity.class);
        intent.putExtra("comment_id", comment_id);
        intent.putExtra("content_id", content_id);
        intent.putExtra("content_owner_id", content_owner_id);
        intent.putExtra("content_type", comment_type);
        intent.putExtra("parent_comment_id", parent_stack);
        startActivity(intent);
    }

    /**
     * Starts another instance of this activity for one thread. last_page and can_post are not
     * passed, so they take their defaults of false and true.
     */
    private void showAllReplies(long parent_comment_id) {
        Intent intent = new Intent();
        intent.setClass(this, CommentsActivity.class);
        intent.putExtra("com.elvaza.kate.current_owner_id", content_owner_id);
        intent.putExtra("com.elvaza.kate.current_photo_pid", content_id);
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        intent.putExtra("parent_comment_id", parent_comment_id);
        startActivity(intent);
    }

    /**
     * Builds a shareable address from a kind segment, the signed owner id, "_", content_id and
     * then "?post=" for topics or "?reply=" otherwise, followed by the comment id. Type 0 with
     * owner 5, content 7 and comment 9 gives the path "photo5_7?reply=9". Type 3 has an empty kind
     * segment.
     */
    private String getLink(long cid) {
        String reply = comment_type == 4 ? "post" : "reply";
        return "https://comments-host.example/" +
                (comment_type == 4 ? "topic" :
                        comment_type == 0 ? "photo" :
                                comment_type == 2 ? "video" :
                                        comment_type == 5 ? "product" :
                                                comment_type == 1 ? "wall" : "") +
                String.valueOf(getCorrectOwnerId()) + "_" + String.valueOf(content_id) +
                "?" + reply + "=" + String.valueOf(cid);
    }

    private void copyLink(long cid) {
        Helper.copyText(getLink(cid), this);
    }

    private void sendToFriend(long cid) {
        // The friend picker opens in new-message mode with the comment link as prefilled text.
        String link = getLink(cid);
        Intent intent = new Intent();
        intent.setClass(this, MembersActivity.class);
        intent.putExtra("com.elvaza.kate.only_members", false);
        intent.putExtra("com.elvaza.kate.new_message", true);
        intent.putExtra("shared_text", link);
        startActivity(intent);
    }

    private static void setGrouped(boolean grouped) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(grouped_pref_name, grouped);
        // apply writes asynchronously; the new value is still visible to isGrouped at once through
        // the same preferences object.
        editor.apply();
    }

    public static boolean isGrouped() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Static so the field initialiser can use it before onCreate; it relies on
        // KApplication.current rather than the activity context.
        return preferences.getBoolean(grouped_pref_name, true);
    }

    @Override
    protected void onSearchButton() {
        Intent intent = new Intent();
        intent.setClass(this, CommentsSearchActivity.class);
        intent.putExtra("com.elvaza.kate.current_owner_id", content_owner_id);
        intent.putExtra("com.elvaza.kate.current_photo_pid", content_id);
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        startActivity(intent);
    }

    private void checkStickerHints(String text) {
        try {
            if (!StickerHints.getShowStickerHints()) return;
            // Hints are disabled when switched off, and on non-tablets in landscape.
            if (!KApplication.isTablet && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
                return;
            // The lookup uses the lowercased, trimmed text, so "Hi " and "hi" match the same
            // stickers.
            int[] ids = StickerHints.get(text.toLowerCase().trim(), account_id);
            if (ids == null || ids.length == 0) {
                hideStickerHints();
                return;
            }
            showStickerHints(ids);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    private void hideStickerHints() {
        if ((stickerHintsWindow != null && stickerHintsWindow.isShowing()))
            stickerHintsWindow.dismiss();
    }

    private void showStickerHints(int[] ids) {
        // No window token means the field isn't attached yet, and the popup can't be shown.
        if (editText.getWindowToken() == null) return;
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_fullscreen", false)) return;
        if (stickerHintsWindow == null) createStickerHintsPopup();
        // Shown only once and moved up by 110 dip from its default drop-down position under the
        // field. Later calls only swap the sticker ids.
        if (!stickerHintsWindow.isShowing())
            stickerHintsWindow.showAsDropDown(editText, 0, -Helper.getDIP(110));
        stickerHintsAdapter.ids = ids;
        stickerHintsAdapter.notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    private void createStickerHintsPopup() {
        stickerHintsView = getLayoutInflater().inflate(R.layout.stickers_grid, null);
        GridView gridView = (GridView) stickerHintsView.findViewById(R.id.emoticons_grid);
        // WeakReferences keep the adapter from holding this activity or the listener alive on its
        // own.
        stickerHintsAdapter = new StickerAdapter(new WeakReference<>(stickerHintListener), new WeakReference<>(this), new int[]{});
        gridView.setAdapter(stickerHintsAdapter);
        // The popup is not focusable, so the text field keeps focus and the keyboard while hints
        // show.
        stickerHintsWindow = new PopupWindow(stickerHintsView, ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(75), false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hidden on rotation, since hints are not allowed on phones in landscape and the anchor
        // position changes.
        hideStickerHints();
    }

}
