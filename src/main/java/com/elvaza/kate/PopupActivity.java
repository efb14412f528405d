/*
 * Shows a small reply window over other apps, and over the lock screen, for an incoming message.
 * startPopupActivity launches it only when the preference checks pass, passing the text, sender id
 * and chat id as extras. onCreate reads those extras and then sets up the header, the message
 * body, the send queue, a 15-second auto-close timer, the window flags and the smile keyboard.
 * Once the user focuses the input or taps the smile button, isTyping freezes the target thread.
 * Later intents for another thread only set hasAnotherMessage, so that thread's notification is
 * kept when this reply is sent.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvaza.kate.api.User;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.utils.ChatNotificationsHelper;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class PopupActivity extends FragmentActivity {
    /**
     * Filled from the "from_id" extra, which defaults to 0. updateHeader only uses it to name the
     * thread when chat_id is not positive.
     */
    private long user_id;
    private Handler handler;

    private EditText et_new_message;
    private ImageButton btn_new_message_send;
    private ImageButton btn_close_popup;
    private TextView tv_title;
    private TextView tv_message_body;
    private TextView tv_account_name;
    /**
     * Set by setIsTyping and never cleared here. While it is true, getValues stops replacing
     * user_id and chat_id, and onNewIntent leaves the timer and the header alone.
     */
    private boolean isTyping=false;
    /**
     * True when, during typing, the last intent came from a different thread. finishAfterSend then
     * keeps the notification instead of cancelling it.
     */
    private boolean hasAnotherMessage=false;

    private String text;
    private MessageSendQueue queue;
    private long chat_id;

    private SmileKeyboard smileKeyboard;

    /**
     * The last user id for which a background fetch was started. It keeps updateHeader from
     * starting the same lookup again on every call.
     */
    private long requestedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView so the inflated layout uses it.
        BaseActivity.GetTheme(this);
        setTheme(BaseActivity.Theme);
        LeakDetector.getInstance().monitorObject(this);
        ForceLocale.changeLocale(this);
        setContentView(R.layout.popup_reply_dialog);
        getValues(getIntent());

        // Without text, or with neither a user nor a chat to reply to, the popup closes at once.
        // The return skips all view setup.
        if (TextUtils.isEmpty(text) || (user_id == 0 && chat_id == 0)) {
            finish();
            return;
        }
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setOnClickListener(openClickListener);

        tv_message_body = (TextView) findViewById(R.id.tv_message_body);
        tv_message_body.setOnClickListener(openClickListener);

        tv_account_name=(TextView)findViewById(R.id.tv_account_name);

        et_new_message = (EditText) findViewById(R.id.et_new_message);
        et_new_message.setOnFocusChangeListener(focusChangedListener);

        btn_new_message_send = (ImageButton) findViewById(R.id.btn_new_message_send);

        // On Lollipop and newer the input field is left with its default background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            updateEditTextBg();
        }


        btn_close_popup = (ImageButton) findViewById(R.id.btn_close_popup);

        btn_new_message_send.setOnClickListener(sendClickListener);
        btn_close_popup.setOnClickListener(closeClickListener);

        // initQueue has to run after getValues, because the queue is keyed by the ids read from
        // the intent.
        checkAccounts();
        updateHeader();
        updateTextField();
        initQueue();
        setTimer();
        setTop();
        initSmileKeyboard();
    }

    private void checkAccounts() {
        // Treated as a single account when the session list is missing, has at most one entry, or
        // the current session has no account.
        if (KApplication.sessions == null || KApplication.sessions.size()<=1 || KApplication.session.account==null){
            //we have only one account

            tv_account_name.setVisibility(View.GONE);

        }else{//Multiple accounts
            tv_account_name.setVisibility(View.VISIBLE);
            tv_account_name.setText(KApplication.session.account.user_name);
        }
    }

    private void updateEditTextBg() {
        // Tints the EditText underline on Android below 5.0
        et_new_message.getBackground().setColorFilter(0x8A000000, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Cancels the notification for this thread and stops the auto-close timer, so the popup stays
     * open while the user writes.
     */
    private void setIsTyping(){
        isTyping=true;
        MessagesNotification.cancel(PopupActivity.this,
                ThreadIdHelper.makeThreadId(chat_id, user_id));
        //timer should be canceled before sending message
        dismissTimer();
    }

    private void updateTextField(){
        if (tv_message_body!=null)
            tv_message_body.setText(SmileHelper.getSmiledText(this, text));
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.getValues(intent);

        // While typing, the header and the timer stay as they are. The body still refreshes, but
        // for another thread getValues keeps the old text.
        if (!isTyping){
            setTimer();
            updateHeader();
        }

        updateTextField();
    }

    /**
     * Outside typing, all three values are replaced. During typing, only a message from the same
     * thread replaces the text. For example, with chat_id 5 an intent with chat_id 5 updates the
     * text, while chat_id 7 sets hasAnotherMessage and leaves the text unchanged.
     */
    private void getValues(Intent intent) {
        String this_text = intent.getStringExtra("text");
        Long this_user_id = intent.getLongExtra("from_id", 0);
        Long this_chat_id = intent.getLongExtra("chat_id", 0);
        if (isTyping){
            // For a direct thread (chat_id 0), a different sender counts as another thread, and so
            // does any chat_id that differs from the current one.
            if ((chat_id == 0 && user_id != this_user_id)
                    || chat_id != this_chat_id) {
                hasAnotherMessage = true;
            }else{
                //if its same thread
                text = this_text;
                hasAnotherMessage=false;
            }
        }else{
            text = this_text;
            user_id = this_user_id;
            chat_id = this_chat_id;
        }
    }


    /**
     * Creates the handler on first use; on later calls it removes the pending close first. So each
     * call restarts a full 15000 ms countdown.
     */
    private void setTimer(){

        if (handler ==null){
            handler =new Handler();
        }else{
            dismissTimer();
        }
        handler.postDelayed(finishRunnable, 15000);
    }

    private void dismissTimer(){
        if (handler !=null)
            handler.removeCallbacks(finishRunnable);
    }


    @SuppressLint("SetTextI18n")
    private void updateHeader(){
        if (tv_title==null)
            return;
        if (chat_id>0){
            CharSequence chat_title=KApplication.db.fetchChatName(chat_id,Long.parseLong(KApplication.session.getMid()));
            if (!TextUtils.isEmpty(chat_title)){
                tv_title.setText(chat_title);
            }else{
                tv_title.setText(R.string.message);
            }
        }else{
            User user=KApplication.db.fetchUser(user_id);
            if (user!=null){
                tv_title.setText(user.first_name+" "+user.last_name);
            }else{
                tv_title.setText(R.string.message);
                // An unknown user triggers only one network lookup per id. The title is rebuilt
                // when that lookup finishes.
                if (requestedUserId!=user_id){
                    requestedUserId=user_id;
                    getUserInThread();
                }
            }
        }
    }

    /**
     * Fetches the missing user off the main thread, then reposts updateHeader. The user_id field
     * is read when the thread runs, not when it is created.
     */
    private void getUserInThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Long> user_ids = new ArrayList<>();
                user_ids.add(user_id);
                KApplication.getMissingUsers(user_ids);
                updateHeaderInUiThread();
            }
        }).start();
    }

    private void updateHeaderInUiThread(){
        // No UI work is scheduled once the activity is closing.
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateHeader();
            }
        });
    }

    private void initQueue(){
        // The queue is keyed by user_id when it is nonzero, and by chat_id otherwise. The activity
        // is held through a WeakReference, so the queue does not keep it alive.
        this.queue=MessageSendQueueManager.getQueue(user_id==0?chat_id:user_id, 0L);
        this.queue.activity=new WeakReference<>(this);
    }


    private void sendMessage(){
        String txt=et_new_message.getText().toString();
        // Whitespace-only input shows a toast and keeps the popup open.
        if (txt.trim().equals("")){
            BaseActivity.displayToast(getText(R.string.message_empty),this);
            return;
        }
        this.queue.add(txt, this.user_id, this.chat_id, null, null, null, 0L);

        finishAfterSend();
    }

    private void finishAfterSend(){
        // When a message from another thread arrived while typing, the notification is kept so
        // that message is not lost from view.
        if (!hasAnotherMessage){
            MessagesNotification.cancel(PopupActivity.this,
                    ThreadIdHelper.makeThreadId(chat_id, user_id));
        }
        finish();
    }


    /**
     * Opens the full conversation, passing the chat id for chats or the user id for direct
     * threads, then closes the popup.
     */
    private void showMessageThread(){
        Intent quick_answer_intent=new Intent(PopupActivity.this, MessageThreadActivity.class);
        if (this.chat_id>0) {
            quick_answer_intent.putExtra("com.elvaza.kate.chat_id", this.chat_id);
        }else{
            quick_answer_intent.putExtra("com.elvaza.kate.message_uid", this.user_id);
        }
        startActivity(quick_answer_intent);
        finish();
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            PopupActivity.this.finish();
        }
    };


    private void setTop(){
        Window wind = this.getWindow();
        wind.addFlags(0x00400000); //FLAG_DISMISS_KEYGUARD
        wind.addFlags(0x00080000); //FLAG_SHOW_WHEN_LOCKED
        // Turning the screen on depends on a preference. Dismissing the keyguard and showing over
        // the lock screen are always applied.
        if (screenLightUp())
            wind.addFlags(0x00200000);//FLAG_TURN_SCREEN_ON
    }

    /**
     * Each check returns silently. The popup is off unless "key_popup_reply" is enabled. With
     * "show always" off, it is also skipped while any app activity is visible.
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it. The extra keys match
     * the ones getValues reads.
     */
    public static void startPopupActivity(Context current, String text, Long from_id, Long chat_id) {

        if (!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_popup_reply", false))
            return;

        if (ChatNotificationsHelper.isDisabledChat(KApplication.current, from_id, chat_id)){
            return;
        }

        long threadId=ThreadIdHelper.makeThreadId(chat_id, from_id);

        if (!MessagesNotification.getShowMessage(KApplication.current, threadId)){
            //Don't show popup
            return;
        }

        if (!showAlways() && ActivityCounter.getVisibleCount()>0)
            return;

        Intent intent = new Intent();
        intent.setClass(current, PopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("text",text);
        intent.putExtra("from_id",from_id);
        intent.putExtra("chat_id",chat_id);
        current.startActivity(intent);
    }

    @Override
    public void onDestroy(){
        // Clears the timer fields and releases the smile keyboard before the base class tears
        // down. dismissTimer already tolerates a null handler.
        this.handler =null;
        this.finishRunnable =null;
        if (smileKeyboard!=null)
            smileKeyboard.destroy();
        smileKeyboard=null;
        super.onDestroy();
    }

    static boolean screenLightUp(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // The default is true, so the screen lights up unless the user disables it.
        return prefs.getBoolean("key_screen_light_up", true);
    }

    static boolean showAlways(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // The default is true, so the popup appears even while the app is in the foreground.
        return prefs.getBoolean("key_show_popup_always", true);
    }

    //init SmileKeyboard
    private void initSmileKeyboard(){
        // The keyboard is anchored to the add_smile view, reports back through listener, and hides
        // the sticker configuration entry. The input field is registered so smiles and backspace
        // reach it.
        this.smileKeyboard=new SmileKeyboard();
        this.smileKeyboard.init(this,findViewById(R.id.add_smile), listener,true);
        this.smileKeyboard.show_stickers_configure=false;
        this.smileKeyboard.registerEditText(et_new_message);
    }

    /**
     * A sticker is queued with empty text and sent immediately, with no confirmation, and then the
     * popup closes like a normal send.
     */
    private void sendSticker(Integer sticker_id){
        this.queue.add("", this.user_id, this.chat_id, null, null, sticker_id, 0L);

        finishAfterSend();
    }

    /**
     * Turns smile codes in txt into image spans, then inserts them at the end of the current
     * selection.
     */
    private void addSmile(String txt) {
        SpannableStringBuilder cs=new SpannableStringBuilder(txt);
        SmileHelper.insertSmiles(this, txt, cs, false);
        et_new_message.getText().insert(et_new_message.getSelectionEnd(), cs);
    }

    // Listeners
    private View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
                setIsTyping();
        }
    };

    private SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
        public void selected(String text) {
            addSmile(text);
        }
        public void backspace() {
            SmileHelper.sendBackspace(et_new_message);
        }

        // Opening the smile panel counts as typing, which stops the auto-close timer.
        public void smileButtonClick() {
            setIsTyping();
        }

        public void stickerSelected(Integer sticker_id) {
            sendSticker(sticker_id);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the smile keyboard consumes the key, super is skipped, so the activity's default
        // key handling does not run.
        if (smileKeyboard == null || !smileKeyboard.onKeyDown())
            return super.onKeyDown(keyCode, event);
        else
            return false;
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMessage();
        }
    };


    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMessageThread();
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
