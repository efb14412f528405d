/*
 * Hosts one conversation, either with a user or a group chat, inside a MessageThreadFragment and
 * manages the screen around it. The activity fills the header with the name, online icon and chat
 * edit button. On two-pane layouts it can collapse the dialog list, with the choice stored in
 * preferences. It forwards smile-keyboard and key events to the fragment. When the user picks a
 * dialog in the left pane, dialogSelected switches the shared chat_id and message_uid, saving the
 * draft of the old thread first. It also starts the online status when neither the long poll nor
 * the online status is running, and stops it when it finishes.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;

import su.ynd.kate81.R;

public class MessageThreadActivity extends BaseActivity
{
	private MessageThreadFragment fragment;

	private FrameLayout fl_edit_button;
	private View iv_header_online;
	/**
	 * At most one of chat_id and message_uid is non-zero after dialogSelected. chat_id takes
	 * priority.
	 */
	long chat_id;
	long message_uid;
	private TextView header_text;
	long group_id;
	boolean i_started_longpoll = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_thread_activity);
		setupMenuButton();
		setupRefreshButton();

		chat_id = getIntent().getLongExtra("com.elvaza.kate.chat_id", 0);
		message_uid = getIntent().getLongExtra("com.elvaza.kate.message_uid", 0);
		int unread_count = getIntent().getIntExtra("unread_count", 0);
		group_id = getIntent().getLongExtra("group_id", 0);


		// Without a session there is no account to parse or show, so the activity closes at once.
		if (KApplication.session == null){
			finish();
			return;
		}
		long mid = Long.parseLong(KApplication.session.getMid());

		// When no thread is given, it opens the latest dialog of the account, optionally within
		// group_id. That combined id is split into a chat id and a user id.
		if (chat_id == 0 && message_uid == 0) {
			long latest = KApplication.db.fetchLatestDialog(mid, group_id);
			chat_id = ThreadIdHelper.getChatId(latest);
			message_uid = ThreadIdHelper.getUserId(latest);
		}

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment is found again by its tag, so a second copy is not added.
		// New arguments are only attached to a new fragment.
		fragment = (MessageThreadFragment)getSupportFragmentManager().findFragmentByTag("MessageThreadFragment");
		if (fragment == null)
		{
			FragmentTransaction ft = fm.beginTransaction();
			fragment = new MessageThreadFragment();
			Bundle b = new Bundle();
			b.putLong("com.elvaza.kate.chat_id", chat_id);
			b.putLong("com.elvaza.kate.message_uid", message_uid);
			b.putLong("group_id", group_id);
			b.putInt("unread_count", unread_count);
			fragment.setArguments(b);

			ft.add(R.id.container, fragment, "MessageThreadFragment");
			ft.commitAllowingStateLoss();
		}

		header_text = (TextView)findViewById(R.id.header_text);
		fl_edit_button = (FrameLayout)findViewById(R.id.fl_edit_button);
		iv_header_online = findViewById(R.id.iv_header_online);

		// Only layouts with a dialog list contain R.id.dialogs. There the list is marked as a left
		// pane and highlights the current thread.
		MessagesFragment messages_fragment = (MessagesFragment)fm.findFragmentById(R.id.dialogs);
		if (messages_fragment != null){
			messages_fragment.is_left_pane = true;
			messages_fragment.selectDialog(ThreadIdHelper.makeThreadId(chat_id, message_uid));
		}

		if (KApplication.isTwoPaneMessages()){
			showHideLeftPane();
		}

		smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, null, listener, true);
		// The flag makes onPause stop online only when this activity started it, not when it was
		// already running.
		if (!KApplication.longPoll.isStarted() && !KApplication.online.isStarted()){
			KApplication.online.start();
			i_started_longpoll = true;
		}
	}

	/**
	 * Does nothing when the layout has no dialog container. The pane is 300 dip wide only when the
	 * preference allows it and no group_id is set, and otherwise its width is set to 0.
	 */
	private void showHideLeftPane(){
		View dialogs_container = findViewById(R.id.dialogs_container);
		if (dialogs_container == null){
			return;
		}
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)dialogs_container.getLayoutParams();
		if (getShowLeftPane() && group_id == 0){
			layout.width = Helper.getDIP(300);
		}
		else {
			layout.width = 0;
		}
		dialogs_container.requestLayout();
	}

	@Override
	protected void onRefreshButton(){
		if (fragment!=null)
			fragment.onRefreshButton();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		fillMenuItems(menu);
		return true;
	}


	@Override
	protected boolean fillMenuItems(Menu menu){
		if (fragment != null)
			fragment.fillMenuItems(menu);

		if (KApplication.isTwoPaneMessages()){
			if (MessageThreadActivity.getShowLeftPane()) {
				menu.add(0, 0, 500, R.string.hide_left_pane);
			} else {
				menu.add(0, 1, 500, R.string.show_left_pane);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The fragment sees every item first, and its return value is ignored. Ids 0 and 1 still
		// reach the switch below.
		if (fragment != null)
			fragment.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
		case 0:
			MessageThreadActivity.setShowLeftPane(false);
			showHideLeftPane();
			return true;
		case 1:
			MessageThreadActivity.setShowLeftPane(true);
			showHideLeftPane();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener(){
		@Override
		public void selected(String code) {
			if (fragment!=null) fragment.addSmile(code);
		}
		@Override
		public void stickerSelected(Integer stickerId){
			if (fragment!=null) fragment.sendSticker(stickerId);
		}
		@Override
		public void backspace() {
			if (fragment!=null) fragment.onBackspace();
		}
		@Override
		public void stickersConfigure() {
			if (fragment!=null) fragment.showMyStickersActivity();
		}
		@Override
		public void editTouch() {
			if (fragment!=null) fragment.hideBotKeyboard();
		}
	};

	protected void onSmileButton() {
		smileKeyboard.smileButtonClick();
	}

	/**
	 * For a user dialog, the user's name is shown first and a virtual user's group name replaces
	 * it. The group case hides the online icon. For a chat, the stored title is shown and the edit
	 * button is enabled. If no name is found, the previous header text is kept.
	 */
	public void prepareHeader(User user){
		String new_string = null;
		if (message_uid != 0){
			if (user != null){
				new_string = user.first_name + " " + user.last_name;
				displayOnlineState(user);
			}
			if (User.isVirtualUser(message_uid)){
				long group_id = User.virtualUserIdToGroupId(message_uid);
				Group group = KApplication.db.fetchGroup(group_id);
				if (group != null) {
					new_string = group.name;
				}
				displayOnlineState(null);
			}
			fl_edit_button.setVisibility(View.GONE);
		}
		else if (chat_id > 0){
			long mid = Long.parseLong(KApplication.session.getMid());
			new_string = java.util.Objects.toString(KApplication.db.fetchChatName(chat_id, mid), null);

			fl_edit_button.setVisibility(View.VISIBLE);
			iv_header_online.setVisibility(View.GONE);
			findViewById(R.id.fl_edit_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragment.editChat();
				}
			});
		}
		if (new_string != null){
			header_text.setText(new_string);
			setTitle(new_string);
		}

	}

	/**
	 * The online icon is hidden for null or offline users. The mobile icon needs online_mobile to
	 * be non-null and true.
	 */
	public void displayOnlineState(User user){
		if (iv_header_online == null){
			return;
		}
		if (user == null){
			iv_header_online.setVisibility(View.GONE);
			return;
		}
		iv_header_online.setVisibility(user.online ? View.VISIBLE : View.GONE);
		if (user.online)
			((ImageView)iv_header_online).setImageResource(user.online_mobile!=null && user.online_mobile ? R.drawable.mobile_online2 : R.drawable.green2);
	}


	/**
	 * The draft is saved before displayThread, so the text typed in the old thread is not lost.
	 * For chats, message_uid is 0 when the full user is fetched.
	 */
	public void dialogSelected(long message_uid, long chat_id) {
		if (chat_id > 0){
			this.message_uid = 0;
			this.chat_id = chat_id;
		} else {
			this.message_uid = message_uid;
			this.chat_id = 0;
		}
		User user = KApplication.db.fetchUserFull(this.message_uid);
		fragment.saveDraft();
		fragment.markAllAsRead();
		fragment.displayThread(this.message_uid, this.chat_id);
		prepareHeader(user);
	}

	/**
	 * Drops view and fragment references so they are not held after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		fragment = null;
		header_text = null;
		fl_edit_button = null;
		iv_header_online = null;
		super.onDestroy();
	}

	private static void setShowLeftPane(boolean i){
		// KApplication.current supplies the context because this method is static. The value is
		// read back by getShowLeftPane, which defaults to true.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("messages_show_left_pane", i);
		editor.apply();

	}
	public static boolean getShowLeftPane(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return preferences.getBoolean("messages_show_left_pane", true);

	}

	public void registerEditText(EditText edit_text) {
		smileKeyboard.registerEditText(edit_text);
	}

	@Override
	public void onPause()
	{
		// The draft is saved on every pause. Online is stopped only when the activity is finishing
		// and i_started_longpoll shows that this activity started it.
		if (fragment!=null) fragment.saveDraft();
		super.onPause();
		if (isFinishing() && i_started_longpoll){
			KApplication.online.stop(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 0:
			// For request code 0, the sticker page index comes from the result. It falls back to
			// NO_PAGE when no data is returned.
			int index = SmileKeyboard.NO_PAGE;
			if (data != null) index = data.getIntExtra("index", index);
			smileKeyboard.updatePages(index);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed when the fragment handles it, and otherwise goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && fragment!=null) {
			if(fragment.onKeyDown()) return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
