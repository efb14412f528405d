/*
 * Composes a new comment, or edits an existing one, on one of several kinds of content; the
 * integer comment_type from the launching Intent picks which one. onCreate reads the intent extras
 * and pre-fills the text with reply-name prefixes, or fillForEdit later replaces it with the
 * edited comment's message, and it shows the attachment and settings buttons according to type and
 * owner. Attachments chosen in other activities come back through onActivityResult and build up in
 * two static parallel lists, which are cleared on create, after a successful save and on destroy.
 * Saving rewrites reply names into bracket links for topic replies, disables the form and calls
 * the static createComment or editComment on a background thread. Its callbacks either finish with
 * RESULT_OK or re-enable the form.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.flurry.android.FlurryAgent;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.photoupload.WallUploader;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.utils.AnswerParser;
import com.elvaza.utils.AnswerType;
import com.elvaza.utils.SimpleListener;
import com.elvaza.utils.SmileHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

/**
 * State is split between per-instance fields filled from the Intent and static attachment lists
 * that the static createComment and editComment read directly.
 */
public class NewCommentActivity extends BaseActivity {

    /**
     * Parsed from the "pid" extra and passed unchanged as the content id to every create and edit
     * call that takes one.
     */
    private Long content_id;
    /**
     * A negative value is treated as a community owner: topic calls and addCurrentGroup use
     * -owner_id as the group id, and several attach menus offer "from group" only when it is below
     * zero.
     */
    private Long owner_id;
    /**
     * Stays null unless the launching Intent carries a reply_to_cid string.
     */
    private Long reply_to_cid;
    private String reply_to_user_name;
    private EditText tb_new_comment_text;
    private Button btn_new_comment_save;
    private ImageButton btn_add_attachment;
    private ImageButton btn_attachments;
    private TextView tv_attachments_count;
    private View ff_attachments_count_placeholder;
    private ImageButton btn_post_settings;
    private ImageButton add_smile;
    /**
     * Values 0 to 5 each select one session call in createComment and editComment. Type 3 is the
     * only one that does not get the attachment button and whose session calls take no
     * attachments.
     */
    private int comment_type;
    private boolean edit;
    private long cid;
    /**
     * replyCids and replyUsers are parallel lists, filled only for type 4. Index i of one matches
     * index i of the other in send and in the prefix built by onCreate.
     */
    ArrayList replyCids = null;
    ArrayList replyUsers = null;
    /**
     * Field rather than local because the background thread in send reads it after the UI thread
     * has rewritten it.
     */
    private String text="";

    /**
     * Static, so the lists outlive any single instance; every add in this class appends to both
     * lists together, keeping index i of each describing the same attachment. Entries here are
     * identifier strings such as "video-5_12".
     */
    static ArrayList attachments = new ArrayList();//список с присоединённым файлами
    /**
     * Holds a type tag string ("audio", "video", "doc", "photo") or, for freshly uploaded photos,
     * the Photo object itself.
     */
    static ArrayList attachments_objects = new ArrayList();//список с присоединённым файлами
    /**
     * null means no choice was made. The checkbox dialog sets 1L or 0L, while the groups dialog
     * sets a group gid, or null for posting as the user.
     */
    private Long from_group = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_comment_layout);
        setHeaderTitle(R.string.title_new_comment);

        // The lists are static, so entries left by an earlier instance must be dropped before this
        // comment starts.
        attachments.clear();
        attachments_objects.clear();

        tb_new_comment_text = (EditText) findViewById(R.id.tb_new_comment_text);
        btn_new_comment_save = (Button) findViewById(R.id.btn_new_comment_save);
        btn_new_comment_save.setOnClickListener(save_OnClickListerer);
        tv_attachments_count = (TextView) findViewById(R.id.tv_attachments_count);
        ff_attachments_count_placeholder = (View) findViewById(R.id.ff_attachments_count_placeholder);
        btn_add_attachment = (ImageButton) findViewById(R.id.btn_add_attachment);
        btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);
        btn_attachments = (ImageButton) findViewById(R.id.btn_attachments);
        btn_attachments.setOnClickListener(attachments_OnClickListerer);
        btn_post_settings = (ImageButton) findViewById(R.id.btn_post_settings);
        add_smile = (ImageButton) findViewById(R.id.add_smile);

        // Both id extras must be present as decimal strings, otherwise Long.parseLong throws and
        // the activity fails to start.
        content_id = Long.parseLong(getIntent().getStringExtra("com.elvaza.kate.pid"));
        owner_id = Long.parseLong(getIntent().getStringExtra("com.elvaza.kate.owner_id"));
        comment_type = getIntent().getIntExtra("com.elvaza.kate.comment_type",0);

        String reply_to_cid_str = getIntent().getStringExtra("com.elvaza.kate.reply_to_cid");
        if (reply_to_cid_str != null)
            reply_to_cid = Long.parseLong(reply_to_cid_str);
        reply_to_user_name = getIntent().getStringExtra("com.elvaza.kate.reply_to_user_name");

        if (comment_type == 4){
            //это ответ в обсуждении группы
            //в этом случае в ссылках вместо id пользователя или группы надо использовать id собственно комментария
            replyCids = getIntent().getStringArrayListExtra("com.elvaza.kate.replyCids");
            replyUsers = getIntent().getStringArrayListExtra("com.elvaza.kate.replyUsers");
        }

        // This local shadows the text field; only the field is read by send.
        String text = getIntent().getStringExtra("text");
        if (text == null)
            text = "";
        // Builds the reply prefix and skips empty names. Example: replyUsers ["Ann", ""],
        // reply_to_user_name "Bob", text "hi" gives "Ann, Bob, hi".
        if (reply_to_user_name!=null){
            String prefix = "";
            if (replyUsers!=null){
                for (String  replyUser : (ArrayList<String>) replyUsers){
                    if (replyUser != null && replyUser.length() > 0)
                        prefix = prefix+replyUser+", ";
                }
            }
            prefix += reply_to_user_name+", ";
            text = prefix + text;
        }
        tb_new_comment_text.setText(text);
        // Places the cursor after the prefix so typing continues the reply.
        tb_new_comment_text.setSelection(text.length());
        // Turns smile codes in the just-set text into images inside the EditText's own Editable.
        SmileHelper.insertSmiles(this, text, tb_new_comment_text.getText(), false);

        // The edit flags are read after the prefix is built; in edit mode fillForEdit then
        // overwrites the whole text.
        edit = getIntent().getBooleanExtra("com.elvaza.kate.edit", false);
        cid = getIntent().getLongExtra("com.elvaza.kate.cid",0);
        if (edit)
            setHeaderTitle(R.string.title_edit_comment);

        //В зависимости от типа комментариев разрешается и запрещается тот или иной функционал
        if (comment_type == 4 ||
                comment_type == 1 ||
                comment_type == 0 ||
                comment_type == 2 ||
                comment_type == 5)
            btn_add_attachment.setVisibility(View.VISIBLE);

        // Net effect: the settings button appears only when not editing, and either the type is 1
        // or 4, or owner_id is negative and the type is not 3.
        if (comment_type == 3 || edit || owner_id >= 0){
            if ((comment_type == 4 && !edit) || (comment_type == 1 && !edit)){
                btn_post_settings.setVisibility(View.VISIBLE);
                btn_post_settings.setOnClickListener(settings_OnClickListerer);
            }
        } else {
            btn_post_settings.setVisibility(View.VISIBLE);
            btn_post_settings.setOnClickListener(settings_OnClickListerer);
        }

        fillForEdit();

        // The smile keyboard inserts through listener; its last init argument is false only for
        // type 3.
        smileKeyboard = new SmileKeyboard();
        smileKeyboard.init(this, add_smile, listener, comment_type != 3);
        smileKeyboard.registerEditText(tb_new_comment_text);
    }

    /**
     * Does nothing unless in edit mode, and does nothing if the Comment extra is missing.
     */
    private void fillForEdit(){
        if (!edit)
            return;
        Comment comment = (Comment) getIntent().getSerializableExtra("com.elvaza.kate.comment");
        if (comment!=null){
            // For topic replies, the internal link form stored in the message is turned back into
            // the [postCID|Name], form that send produces.
            if (comment_type == 4 && comment.reply_to_uid>0){
                if (comment.replyCids!=null && comment.replyCids.size()>0){
                    for (int i=0; i<comment.replyUsers.size(); i++){
                        String replyCid = (String)comment.replyCids.get(i);
                        String replyUser = (String)comment.replyUsers.get(i);
                        //Внутренняя ссылка вида [id123:bp-456_789|Имя], заменяется на [post789|Имя],
                        comment.message = comment.message.replaceFirst("\\[(id|club)\\d*:bp-\\d*_"+Pattern.quote(replyCid)+"\\|"+Pattern.quote(replyUser)+"\\],", Matcher.quoteReplacement("[post"+replyCid+"|"+replyUser+"],"));
                    }
                }
                // Example: reply_to_cid 42 and name "Bob" turn "[club7:bp-5_42|Bob], ok" into
                // "[post42|Bob], ok".
                comment.message = comment.message.replaceFirst("\\[(id|club)\\d*:bp-\\d*_"+Pattern.quote(String.valueOf(comment.reply_to_cid))+"\\|"+Pattern.quote(String.valueOf(comment.reply_to_user_name))+"\\],", Matcher.quoteReplacement("[post"+comment.reply_to_cid+"|"+comment.reply_to_user_name+"],"));
            }
            // Smiles are rendered into a separate builder before setText so the field shows
            // images, not codes.
            SpannableStringBuilder text = new SpannableStringBuilder(comment.message);
            SmileHelper.insertSmiles(this, comment.message, text, false);
            tb_new_comment_text.setText(text);
            tb_new_comment_text.setSelection(tb_new_comment_text.length());

            if (comment.attachments != null && comment.attachments.size() > 0){
                // The existing attachments are converted into both static lists, so saving the
                // edit sends them back along with any new ones.
                WallPostActivity.attachmentsToStrings(comment.attachments, attachments, attachments_objects);
                UpdateAttachmentsCount();
            }
		}
    }

    /**
     * sticker_id is null for a normal text send and set when a sticker is tapped, in which case
     * the current text goes along with it.
     */
    private void send(Integer sticker_id) {
        text = tb_new_comment_text.getText().toString();

        // Only a topic reply that has a target cid and a non-empty name gets link rewriting; other
        // types send the text as typed.
        if (comment_type == 4 && reply_to_cid != null && reply_to_user_name != null && reply_to_user_name.length() > 0){
            //В обсуждении в ссылках на ответы надо подставить post в начале ссылки вместо id или club
            if (replyCids != null && replyUsers != null){
                for (int i=0;i<replyUsers.size();i++){
                    String replyCid = (String) replyCids.get(i);
                    String replyUser = (String) replyUsers.get(i);
                    if (replyUser == null || replyUser.length() == 0)
                        continue;
                    // String.replace rewrites every occurrence of "Name,". Example: cid 789 and
                    // "Ann" turn "Ann, thanks" into "[post789|Ann], thanks".
                    text = text.replace(replyUser+",", "[post"+replyCid+"|"+replyUser+"],");
                }
            }
            text = text.replace(reply_to_user_name+",", "[post"+reply_to_cid+"|"+reply_to_user_name+"],");
        }
        // The form is locked before the network call so the comment cannot be sent twice. Both
        // callbacks unlock it on failure.
        disableFieldAndButtonsInUI(true);
        showProgressBar(true);

        // The network call runs off the UI thread. Edits report through callback_save2, which
        // expects a Boolean; new comments report through callback_save, which expects ids.
        new Thread() {
            public void run() {
                if (edit){
                    editComment(comment_type, owner_id, content_id, text, reply_to_cid, from_group, callback_save2, NewCommentActivity.this, cid);
                }else{
                    createComment(comment_type, owner_id, content_id, text, reply_to_cid, from_group, sticker_id, callback_save, NewCommentActivity.this);
                }
            }
        }.start();
    }

    private View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
        public void onClick(View v) {
            text = tb_new_comment_text.getText().toString();
            // Whitespace-only text counts as non-empty. Empty text is allowed when at least one
            // attachment is present.
            if (text.equals("") && attachments.size() == 0) {
                Toast.makeText(getApplicationContext(), R.string.message_empty,
                        Toast.LENGTH_LONG).show();
                return;
            }
            try {
                if (!edit) {
                    // Only for new top-level comments to this one fixed owner id: the text is
                    // classified by AnswerParser, and if a known answer exists the dialog is shown
                    // instead. Sending then happens only if the user rejects the answer.
                    if (owner_id == -26062647L && reply_to_cid == null && (replyCids == null || replyCids.size() == 0)) {
                        reportEvent("ask");
                        AnswerType answerType = AnswerParser.parse(text);
                        if (answerType != AnswerType.UNKNOWN) {
                            reportEvent("answer_found");
                            showAnswer(answerType, () -> send(null), NewCommentActivity.this);
                            return;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
            send(null);
        }
    };

    /**
     * Callback for edits. A true result closes the screen; false or an error unlocks the form so
     * the user can retry.
     */
    private Callback callback_save2 = new Callback(this) {
        @Override
        public void ready(Object result) {
            Boolean res = (Boolean) result;
            if (res) {//Если комментарий был добавлен/отредактирован, закрываем этот интерфейс
                // finish and setResult must run on the UI thread; the static lists are cleared
                // only after a successful save.
                NewCommentActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressBar(false);
                        NewCommentActivity.this.setResult(RESULT_OK);
                        NewCommentActivity.this.finish();
                        attachments.clear();
                        attachments_objects.clear();
                    }
                });
            } else {//Если не удалось добавить/отредактировать комментарий - разблокируем кнопку чтобы можно было отредактировать комментарий или попробовать ещё раз
                // disableFieldAndButtonsInUI posts itself to the UI thread, so calling it straight
                // from the callback thread works.
                showProgressBar(false);
                disableFieldAndButtonsInUI(false);
            }
        }
        @Override
        public void error(final Throwable e) {
            // super.error runs first, then the progress bar is hidden and the form is unlocked.
            super.error(e);
            showProgressBar(false);
            disableFieldAndButtonsInUI(false);
        }
    };

    /**
     * Callback for new comments. The result is normalised to a list of ids before it is checked.
     */
    private Callback callback_save = new Callback(this) {
        @Override
        public void ready(Object result) {
            final ArrayList res = new ArrayList();
            // Example: [555, 42] returns extras comment_id=555 and parent_comment_id=42; a plain
            // Long 555 becomes [555] and gives RESULT_OK without data.
            if (result instanceof ArrayList){//В массиве может быть [comment_id] или [comment_id,parent_comment_id]
                res.addAll((ArrayList)result);
            }else{
                res.add((Long)result);
            }
            if (res.size() > 0) {//Если комментарий был добавлен/отредактирован, закрываем этот интерфейс
                NewCommentActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressBar(false);
                        if (res.size() == 2){
                            //Отдаётся id комментария и id комментария, в ответ на который он добавлен
                            Intent intent=new Intent();
                            intent.putExtra("comment_id",(Serializable)res.get(0));
                            intent.putExtra("parent_comment_id",(Serializable)res.get(1));
                            NewCommentActivity.this.setResult(RESULT_OK, intent);
                        }else{
                            NewCommentActivity.this.setResult(RESULT_OK);
                        }
                        NewCommentActivity.this.finish();
                        attachments.clear();
                        attachments_objects.clear();
                    }
                });
            } else {//Если не удалось добавить/отредактировать комментарий - разблокируем кнопку чтобы можно было отредактировать комментарий или попробовать ещё раз
                showProgressBar(false);
                disableFieldAndButtonsInUI(false);
            }
        }
        @Override
        public void error(final Throwable e) {
            super.error(e);
            showProgressBar(false);
            disableFieldAndButtonsInUI(false);
        }
    };

    private View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener() {
        public void onClick(View v) {
            createAddAttachmentDialog();
        }
    };

    /**
     * Opens the attachment list screen with a flag marking it as comment attachments; it is
     * started without a request code, so no result comes back here.
     */
    private View.OnClickListener attachments_OnClickListerer  = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent=new Intent();
            intent.setClass(NewCommentActivity.this, AttachmentsActivity.class);
            intent.putExtra("com.elvaza.kate.comment_attachments",true);
            startActivity(intent);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when the confirm dialog is actually shown.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(onConfirmCancel())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false for empty text, letting back close the screen at once even if attachments
     * exist. Otherwise it asks first, and "No" just dismisses the dialog.
     */
    private boolean onConfirmCancel(){
        if (tb_new_comment_text.getText().toString().equals(""))
            return false;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.text_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NewCommentActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        dialog.create().show();
        return true;
    }

    /**
     * The menu codes 100, 101, 102 and 106 map to photo, audio, video and document handlers in the
     * switch below.
     */
    private void createAddAttachmentDialog() {
        ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.label_photo, 100));
        menuItems.add(new MenuItemDetails(R.string.title_audio_info, 101));
        menuItems.add(new MenuItemDetails(R.string.title_videos_info, 102));
        menuItems.add(new MenuItemDetails(R.string.str_document, 106));
        final ArrayList fmenuItems = menuItems;
        final Dialog dlg = new AlertDialog.Builder(this).setTitle(R.string.attach).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Checked on every choice: a true return from the limit check stops the pick. The
                // final argument is true here and false in UpdateAttachmentsCount.
                if (Helper.checkLimitAttachments(NewCommentActivity.this, attachments.size(), comment_type != 4, true)) {
                    return;
                }
                switch (((MenuItemDetails) fmenuItems.get(which)).code) {
                    case 100:
                        // Photo results return through PhotoChooser.onActivityResult into
                        // photoChooserCallback.
                        PhotoChooser.requestPhoto(NewCommentActivity.this, null, true, true, owner_id < 0, owner_id);
                        break;
                    case 101:
                        createAttachAudioDialog();
                        break;
                    case 102:
                        createAttachVideoDialog();
                        break;
                    case 106:
                        // Only a negative owner gets the choice between own and group documents;
                        // otherwise the user's own documents open directly.
                        if (owner_id <0)
                            createAttachDocsDialog();
                        else
                            showDocsActivity(false);
                        break;
                }
            }
        }).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Both choices open the document picker with request code 9 and differ only in whose documents
     * are listed.
     */
    private void createAttachDocsDialog() {
        ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.str_document, 0));
        menuItems.add(new MenuItemDetails(R.string.label_select_from_group, 1));
        final ArrayList fmenuItems = menuItems;
        final Dialog dlg = new AlertDialog.Builder(this).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (((MenuItemDetails) fmenuItems.get(which)).code) {
                            case 0:
                                showDocsActivity(false);
                                break;
                            case 1:
                                showDocsActivity(true);
                                break;
                        }
                    }
                }).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Lists the community's documents when show_group_docs is true, otherwise those of the session
     * user, whose id is parsed from the session.
     */
    private void showDocsActivity(boolean show_group_docs){
        Intent intent=new Intent(NewCommentActivity.this, DocsActivity2.class);
        if (show_group_docs)
            intent.putExtra("owner_id",owner_id);
        else
            intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("select", true);
        startActivityForResult(intent, 9);
    }

    /**
     * Codes 0, 2 and 3 lead to the own library, search and group audio. Library picks use request
     * code 0 and search uses 4, but onActivityResult treats both the same.
     */
    private void createAttachAudioDialog() {
        ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.select_audio, 0));
        menuItems.add(new MenuItemDetails(R.string.select_search_audio, 2));
        if (owner_id < 0)
            menuItems.add(new MenuItemDetails(R.string.label_select_from_group, 3));
        final ArrayList fmenuItems = menuItems;
        final Dialog dlg = new AlertDialog.Builder(this).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (((MenuItemDetails) fmenuItems.get(which)).code) {
                            case 0:
                                showAudioActivity(false);
                                break;
                            case 2:
                                showSearchActivity(false);
                                break;
                            case 3:
                                showAudioActivity(true);
                                break;
                        }
                    }
                }).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    private void showAudioActivity(boolean show_group_audio){
        Intent intent=new Intent();
        intent.setClass(NewCommentActivity.this, AudioActivity2.class);
        if (show_group_audio)
            intent.putExtra("com.elvaza.kate.owner_id", owner_id);
        else
            intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.elvaza.kate.select_audio",true);
        startActivityForResult(intent,0);
    }

    /**
     * Video search uses request code 6 and audio search uses 4; these codes are what
     * onActivityResult dispatches on.
     */
    private void showSearchActivity(boolean show_videos){
        Intent intent=new Intent();
        intent.setClass(NewCommentActivity.this, SearchActivity.class);
        if (show_videos){
            intent.putExtra("com.elvaza.kate.select_video",true);
            startActivityForResult(intent,6);
        }else{
            intent.putExtra("com.elvaza.kate.select_audio",true);
            startActivityForResult(intent,4);
        }
    }

    /**
     * Codes 0, 1 and 2 lead to own videos, search and group videos; the group option is offered
     * only for negative owners.
     */
    private void createAttachVideoDialog() {
        ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.select_video, 0));
        menuItems.add(new MenuItemDetails(R.string.select_search_audio, 1));
        if (owner_id < 0)
            menuItems.add(new MenuItemDetails(R.string.label_select_from_group, 2));
        final ArrayList fmenuItems = menuItems;
        final Dialog dlg = new AlertDialog.Builder(this).
                setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (((MenuItemDetails) fmenuItems.get(which)).code) {
                            case 0:
                                attachVideo(false);
                                break;
                            case 1:
                                showSearchActivity(true);
                                break;
                            case 2:
                                attachVideo(true);
                                break;
                        }
                    }
                }).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * This boolean parameter hides the from_group field; it only chooses whose videos are listed
     * and does not change who posts.
     */
    private void attachVideo(boolean from_group){
        Intent intent=new Intent();
        intent.setClass(NewCommentActivity.this, VideoActivity2.class);
        if (from_group)
            intent.putExtra("com.elvaza.kate.user_id", owner_id);
        else
            intent.putExtra("com.elvaza.kate.user_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.elvaza.kate.select_video", true);
        startActivityForResult(intent,3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PhotoChooser inspects every result first and acts only on its own request codes; the
        // checks below handle the rest.
        PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);

        // Audio comes back as one comma-separated string; each piece becomes a separate "audio"
        // entry. Example: "a1,a2" adds two entries. The toast shows even when nothing was
        // returned.
        if ((requestCode == 0 || requestCode == 4) && resultCode == RESULT_OK) { //attach audio
            String selected_audios = data.getStringExtra("audios");
            if (selected_audios != null && selected_audios.length() > 0) {
                String res[] = selected_audios.split(",");
                for (String audio : res) {
                    attachments.add(audio);
                    attachments_objects.add("audio");
                }
            }
            Toast.makeText(getApplicationContext(), R.string.audio_attached,
                    Toast.LENGTH_LONG).show();
        }

        // Missing extras default to 0. Example: owner -5 and id 12 give "video-5_12".
        if ((requestCode == 6 || requestCode == 3) && resultCode == RESULT_OK) {//attach video
            Long video_id = data.getLongExtra("video_id",0);
            Long video_owner_id = data.getLongExtra("owner_id",0);
            Log.i("Kate.NewCommentActivity", "attached_video_id="+video_id+" attached_video_owner_id="+video_owner_id);
            String video_info = "video"+video_owner_id+"_"+video_id;
            attachments.add(video_info);
            attachments_objects.add("video");
            Toast.makeText(getApplicationContext(), R.string.video_attached,
                    Toast.LENGTH_LONG).show();
        }

        // Result of PhotoUploadOptionsActivity: quality defaults to 2 and rotation to 0. A single
        // URI uploads directly with the rotation; several go through MultiUploader, which passes
        // no rotation.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            ArrayList uris = (ArrayList)data.getSerializableExtra("uris");
            int quality = data.getIntExtra("resize_option", 2);
            int rotate = data.getIntExtra("rotate", 0);
            displayToast(R.string.photo_upload_started);
            if (uris.size() == 1 ) {
                new WallUploader(NewCommentActivity.this, (Uri) uris.get(0), owner_id, quality, uploadCallback, rotate, null).upload();
            }
            else
                new MultiUploader(uris, quality).start();
        }

        // Documents become "doc<owner>_<id>" entries; unlike audio and video, no toast is shown.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            Long doc_id = data.getLongExtra("doc_id",0);
            Long doc_owner_id = data.getLongExtra("owner_id",0);
            String doc_info = "doc"+doc_owner_id+"_"+doc_id;
            attachments.add(doc_info);
            attachments_objects.add("doc");
        }

        // Handled whatever the resultCode; a missing Intent falls back to NO_PAGE before the smile
        // keyboard refreshes its pages.
        if (requestCode == 10) {//получаем обратно индекс страницы
            int pIndex = SmileKeyboard.NO_PAGE;
            if (data != null)
                pIndex = data.getIntExtra("index", SmileKeyboard.NO_PAGE);
            smileKeyboard.updatePages(pIndex);
        }
        // Runs after every result so the badge matches the lists whatever branch ran.
        UpdateAttachmentsCount();
    }

    /**
     * Guarded so it is harmless before the views are bound. The badge placeholder is hidden at
     * zero, and the limit check warns without blocking.
     */
    private void UpdateAttachmentsCount(){
        if (tv_attachments_count == null || attachments == null)
            return;
        tv_attachments_count.setText(String.valueOf(attachments.size()));
        ff_attachments_count_placeholder.setVisibility(attachments.size() > 0 ? View.VISIBLE : View.GONE);
        Helper.checkLimitAttachments(this, attachments.size(), comment_type != 4, false);
    }

    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {

        @Override
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> uris) {
            for (String uri : uris) {
                attachments.add(uri);
                attachments_objects.add("photo");
            }

            Toast.makeText(getApplicationContext(), R.string.image_attached,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void canceled() {
        }
    };

    private void editPhotoBeforeUpload(ArrayList uris) {
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 7);
    }

    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList<Photo>  photos) {
            photoAttachmentsUploaded(photos);
        }
    };

    /**
     * Only the first uploaded photo is used; an empty list is ignored. The id is built as
     * "photo<owner>_<pid>".
     */
    final void photoAttachmentsUploaded(final ArrayList<Photo>  photos) {
        if (photos.size() == 0)
            return;
        final Photo uploaded_photo = photos.get(0);
        final String attachment = "photo" + uploaded_photo.owner_id + "_" + uploaded_photo.pid;

        // The lists, the attachment screen notice and the badge are updated on the UI thread,
        // since upload callbacks need not arrive there.
        runOnUiThread(new Runnable() {
            public void run() {
                attachments.add(attachment);
                attachments_objects.add(uploaded_photo);
                AttachmentsActivity.attachmentsChanged();
                UpdateAttachmentsCount();
                Toast.makeText(getApplicationContext(), R.string.image_attached,
                        Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * true locks the form and false unlocks it. Nothing happens if the views are not bound yet or
     * the activity is finishing, and the work is posted to the UI thread so background callbacks
     * can call it.
     */
    private void disableFieldAndButtonsInUI(final boolean value) {
        if (btn_new_comment_save==null)
            return;
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                btn_new_comment_save.setEnabled(!value);
                btn_post_settings.setEnabled(!value);
                btn_attachments.setEnabled(!value);
                btn_add_attachment.setEnabled(!value);
                tb_new_comment_text.setEnabled(!value);
                add_smile.setEnabled(!value);
            }
        });
    }

    private ImageButton.OnClickListener settings_OnClickListerer = new ImageButton.OnClickListener() {
        public void onClick(View v) {
            // Uses the managed dialog API, so onCreateDialog builds dialog 1 once and the same
            // instance is reused later.
            showDialog(1);
        }
    };

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id){
            case 1: //Post settings
                return createSettingsDialog();
            default:
               break;
        }

        return dialog;
    }

    /**
     * Wall comments (type 1) get a list of identities to post as; every other type gets a single
     * "from group" checkbox.
     */
    private Dialog createSettingsDialog() {
        //Для комментариев на стене выбор из списка групп
        if (comment_type == 1)
            return createGroupsDialog();

        CharSequence[] choiceList = {getText(R.string.label_from_group)};
        DialogInterface.OnClickListener multiChoiceDialogListener = new DialogInterface.OnClickListener() {
            // from_group changes only when OK is pressed: 1L if the box is checked, else 0L.
            // Cancel keeps the previous value.
            public void onClick(DialogInterface dialog, int which) {
                ListView l = ((AlertDialog) dialog).getListView();
                if (l.isItemChecked(0))
                    from_group = 1L;
                else
                    from_group = 0L;
            }
        };

        return new AlertDialog.Builder(this)
                .setMultiChoiceItems(choiceList, null, null)
                .setTitle(R.string.title_post_options)
                .setPositiveButton(R.string.ok, multiChoiceDialogListener)
                .setNegativeButton(R.string.label_cancel, null)
                .create();
    }

    /**
     * The list is built with the user at index 0, then the current group if the user may manage
     * it, then managed groups fetched with a count argument of 50.
     */
    private Dialog createGroupsDialog(){
        //Даём возможность выбора, от имени какого сообщества комментировать
        long user_id = Long.parseLong(KApplication.session.getMid());
        ArrayList<Group> groups = (ArrayList<Group>) KApplication.db.fetchManagedGroups(Long.parseLong(KApplication.session.getMid()), 50L);
        addCurrentGroup(user_id, groups);
        Group user = new Group();
        User dbUser = KApplication.db.fetchUser(user_id);
        // The user's entry is a Group with only its name filled, so index 0 is recognised by
        // position, not by gid.
        user.name = dbUser.first_name+" "+dbUser.last_name;
        groups.add(0, user);
        CharSequence[] choiceList = new CharSequence[groups.size()];
        for (int i=0;i<groups.size();i++){
            choiceList[i] = ((Group)groups.get(i)).name;
        }

        return new AlertDialog.Builder(this).setTitle(R.string.label_from_group)
            .setSingleChoiceItems(choiceList, getSelectedIndex(groups), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Example: list [user, G10, G20]; picking index 2 stores G20's gid, and
                    // picking index 0 resets to null.
                    from_group = (which == 0)?null:groups.get(which).gid;
                    dialog.dismiss();
                }
            }).create();
    }

    /**
     * Adds the community being commented on only when owner_id is negative and the user is admin
     * or editor there.
     */
    private void addCurrentGroup(long user_id, ArrayList<Group> groups){
        if (owner_id >= 0 || !KApplication.db.isAdminOrEditorInGroup(user_id, -owner_id))
            return;
        groups.add(0, KApplication.db.fetchGroup(-owner_id));
        //Если группа уже была в списке, её надо убрать, так как только что добавленная должна быть первой.
        for (int i=1; i<groups.size(); i++){
            if (groups.get(i).gid == (-owner_id)) {
                groups.remove(i);
                break;
            }
        }
    }

    /**
     * Defaults to index 0, the user entry, when no choice has been made or no gid matches.
     */
    private int getSelectedIndex(ArrayList<Group> groups){
        int index = 0;
        if (from_group!=null){
            for (Group group : groups){
                if (group.gid == from_group)
                    index = groups.indexOf(group);
            }
        }
        return index;
    }

    /**
     * Static dispatch from comment_type to the session edit call. It reads the static attachments
     * list directly, and any other type makes no call.
     */
    public static void editComment(int comment_type, Long owner_id, Long content_id, String text, Long reply_to_cid, Long from_group, Callback callback_save2, Activity activity, long cid){
        if (comment_type == 1)
            KApplication.session.editWallComment(owner_id, cid, text, attachments, callback_save2, activity);
        else if (comment_type == 0)
            KApplication.session.editPhotoComment(content_id, cid, owner_id, text, attachments, callback_save2, activity);
        else if (comment_type == 3) {
            KApplication.session.editNoteComment(cid, owner_id, text, callback_save2, activity);
        } else if (comment_type == 2){
            KApplication.session.editVideoComment(cid, owner_id, text, attachments, callback_save2, activity);
        }else if (comment_type == 4){
            // Topic calls take the positive group id, hence the negated owner_id.
            KApplication.session.editGroupTopicComment(-owner_id, content_id, cid, text, attachments, callback_save2, activity);
        }else if (comment_type == 5){
            KApplication.session.editMarketComment(owner_id, cid, text, attachments, callback_save2, activity);
        }
    }

    /**
     * Static dispatch for new comments; stickers and attachments go everywhere except type 3.
     */
    public static void createComment(int comment_type, Long owner_id, Long content_id, String text, Long reply_to_cid, Long from_group, Integer sticker_id, Callback callback_save, Activity activity) {
        // Only exactly 1L means posting as the community for these calls, while wall comments get
        // the raw from_group, which may be a gid from the groups dialog.
        boolean postFromGroup = from_group!=null && from_group==1L;
        if (comment_type == 1)
            KApplication.session.createWallComment(owner_id, content_id, text, reply_to_cid, attachments, from_group, sticker_id, callback_save, activity);
        else if(comment_type == 0)
            KApplication.session.createPhotoComment(content_id, owner_id, text, reply_to_cid, attachments, postFromGroup, sticker_id, callback_save, activity);
        else if(comment_type == 3)
            KApplication.session.createNoteComment(content_id, owner_id, text, callback_save, activity);
        else if (comment_type == 2)
            KApplication.session.createVideoComment(content_id, owner_id, text, reply_to_cid, attachments, postFromGroup, sticker_id, callback_save, activity);
        else if (comment_type == 4)
            KApplication.session.createGroupTopicComment(-owner_id, content_id, text, attachments, postFromGroup, sticker_id, callback_save, activity);
        else if (comment_type == 5)
            KApplication.session.createMarketComment(owner_id, content_id, text, reply_to_cid, attachments, postFromGroup, sticker_id, callback_save, activity);
    }

    SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
        @Override
        public void selected(String smile) {
            addSmile(smile);
        }

        @Override
        public void stickerSelected(Integer stickerId) {
            // Tapping a sticker sends straight away, with the current text and attachments.
            send(stickerId);
        }

        @Override
        public void backspace() {
            SmileHelper.sendBackspace(tb_new_comment_text);
        }

        @Override
        public void stickersConfigure() {
            // The stickers screen returns with request code 10, which refreshes the keyboard pages
            // in onActivityResult.
            showMyStickersActivity();
        }
    };


    private void addSmile(String item){
        SpannableStringBuilder add = new SpannableStringBuilder(item);
        SmileHelper.insertSmiles(this, item, add, false);
        // The smile is inserted at the selection end and does not replace selected text.
        tb_new_comment_text.getText().insert(tb_new_comment_text.getSelectionEnd(), add);
    }

    private void showMyStickersActivity() {
        Intent intent=new Intent();
        intent.setClass(NewCommentActivity.this, MyStickersActivity.class);
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static lists so a leftover list cannot leak into the next composer.
        attachments.clear();
        attachments_objects.clear();
    }

    /**
     * Uploads several photos one at a time: each success adds the photo and starts the next, so
     * the chain advances only from success.
     */
    class MultiUploader {
        ArrayList uris;
        int resizeOption;
        /**
         * Starts at -1 so the first uploadNextPhoto call works on index 0.
         */
        int i = -1;
        protected UploadCallback cyclicUploadCallback = new UploadCallback() {
            @Override
            public void success(ArrayList<Photo> photos) {
                photoAttachmentsUploaded(photos);
                uploadNextPhoto();
            }
        };

        public MultiUploader(ArrayList uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }

        public void start(){
            uploadNextPhoto();
        }

        final void uploadNextPhoto() {
            i++;
            if (i >= uris.size())
                return;
            if (isFinishing())
                return;
            // Example: with 3 URIs the second upload is titled with the uploading label followed
            // by "2/3".
            final String title = getText(R.string.title_uploading_image) + " "+(i+1)+"/"+uris.size();
            Uri uri = (Uri) uris.get(i);
            String type = getContentResolver().getType(uri);
            Log.i("Kate.NewCommentActivity","type="+type);
            if (type == null || !type.startsWith("image/")) {
                uploadNextPhoto();
                return;
            }
            new WallUploader(NewCommentActivity.this, uri, owner_id, resizeOption, cyclicUploadCallback, null, title).upload();
        }
    }

    /**
     * Shows the prepared answer with web links made clickable. The positive button just closes the
     * dialog; the negative one runs the given listener (the send) and logs a rejection.
     */
    static void showAnswer(AnswerType answerType, SimpleListener parameter, Context context){
        String content = AnswerParser.getAnswer(answerType);
        SpannableString ss = new SpannableString(content);
        Linkify.addLinks(ss, Linkify.WEB_URLS);
        TextView msg = (TextView) new AlertDialog.Builder(context)
            .setMessage(ss)
            .setPositiveButton("Да, ответ понятен, вопрос можно не отправлять.", null)
            .setNegativeButton("Нет, ответ не понятен, хочу отправить вопрос в группу.", (dialog, which) -> {
                parameter.call();
                reportEvent("answer_not_accepted");
            })
            .show()
            .findViewById(android.R.id.message);
        // The movement method is set on the shown dialog's message view; without it the linkified
        // URLs would not respond to taps.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Logs one Flurry event under a fixed name with a "type" parameter. Failures are reported and
     * swallowed, so analytics cannot interrupt sending.
     */
    static void reportEvent(String type) {
        try {
            Map<String, String> params = new TreeMap<String, String>();
            params.put("type", type);
            FlurryAgent.logEvent("ANSWER_PARSER_GROUP", params);
        } catch (Throwable ex) {
            ex.printStackTrace();
            com.elvaza.kate.Helper.reportError(ex);
        }
    }
}
