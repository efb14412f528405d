/*
 * Runs one conversation screen. It loads message history through the session API into the local
 * database, then re-reads the thread from the database into the list adapter. New text, stickers,
 * bot commands and voice messages go out through a per-peer send queue. Pending attachments live
 * in three static lists shared by all instances; onCreate clears them and sending resets them.
 * Network work runs on background threads, and Callback objects write results to the database and
 * call requeryOnUiThread to redraw. Around this sit mention and sticker hint popups, a bot
 * keyboard, an inline voice recorder, the pinned-message banner, and selection modes for
 * forwarding, replying and deleting.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.BotButton;
import com.elvaza.kate.api.BotKeyboard;
import com.elvaza.kate.api.ChatMember;
import com.elvaza.kate.api.Doc;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.photoupload.DocUploadCallback;
import com.elvaza.kate.photoupload.DocUploader;
import com.elvaza.kate.photoupload.MessageUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.photoupload.VideoUploader;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.kate.smile.StickerAdapter;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.utils.ChatNotificationsHelper;
import com.elvaza.utils.HiddenPinnedMessages;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.MessageThreadBgHelper;
import com.elvaza.utils.MyLocation;
import com.elvaza.utils.ScrollPauser;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.TempMessages;
import com.elvaza.utils.TimerTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

public class MessageThreadFragment extends BaseFragment
{
	/**
	 * Attachment strings such as photo<owner>_<id>, doc<owner>_<id> or location:<lat>;<lon>. Every
	 * add in this class also appends a type name at the same index of attachments_objects, so the
	 * two lists stay index-aligned. Being static, they outlive a fragment instance until onCreate
	 * clears them or clearNewMessageEditText replaces them.
	 */
	static ArrayList attachments=new ArrayList();
	/**
	 * Type names (photo, video, audio, doc, poll, location) that match attachments position by
	 * position; updateLocation checks here so only one location is attached.
	 */
	static ArrayList attachments_objects=new ArrayList();
	/**
	 * Ids of messages to forward with the next send. The forward-here context item adds to it, and
	 * sendSticker and setVoiceButtonVisibility treat a negative first entry specially.
	 */
	static ArrayList forward_messages=new ArrayList();
	
	private ImageView image_background;
	EditText et_new_message;
	ImageView voiceButton;
	View sendButton;
	ImageView botKeyboardButton;
	ListView lv_message_thread;
	TextView typingTextView;
	/**
	 * Peer of the thread: getPeerId, the draft key and the background key all use message_uid when
	 * it is non-zero and fall back to chat_id otherwise.
	 */
	long chat_id;
	long message_uid;
	/**
	 * Combined key from ThreadIdHelper, used for the hidden pinned message records.
	 */
	long thread_id;
	/**
	 * Selects which session KApplication.getSession returns for every API call here. A non-zero
	 * value hides several menu items and skips typing notifications and sticker hint setup.
	 */
	long group_id;
	/**
	 * Numeric id of the signed-in session, parsed in onCreate. It is the owner key for the
	 * database reads and writes and is compared with message senders.
	 */
	long account_id;
	/**
	 * Id of the chat's pinned message as last reported by callbackConversation, or 0 when there is
	 * none; it drives the pin, unpin, hide and show menu entries.
	 */
	long pinned_message_id=0;
	View pinned_container;
	/**
	 * When true, the list stacks from the bottom and the newest message is the last element of
	 * messages; when false, the newest is first. Several index calculations below branch on this.
	 */
	boolean reverse_sort_order=false;
	
	/**
	 * Static map from user id to the time, in milliseconds, when an online-status request was last
	 * started for that user. refreshOnlineStatusInThread uses it to throttle requests across
	 * fragment instances.
	 */
	static HashMap refresh_time=new HashMap();
	
	//адаптер для отображения списка сообщений
	MessageAdapter thread_list_adapter;
	//длина страницы со списком сообщений
	int page_size=30;
	/**
	 * Size of the first history request; refresh enlarges it to cover unread messages, while every
	 * later loadMore uses page_size.
	 */
	int first_page_size=20;
	//инфо о собеседнике
	User user=null;
	ScrollPauser pauser=new ScrollPauser();
	
	//выбранные сообщения
	ArrayList selectedMessages=new ArrayList();
	//помечать ли сообщения прочитанными при выходе
	private boolean read=true;
	//режим выделения сообщений
	boolean selected_mode=false;
	//режим ответа на выбранные сообщения
	boolean selected_mode_for_reply=false;
	//режим удаления сообщений
	boolean selected_mode_for_delete=false;

	public boolean showBubbles=true;
	
	private boolean users_chat_background=false;

	boolean is_bot_keyboard_shown=false;
	LinearLayout view_bot_buttons;
	
	/**
	 * Paging state read by the scroll listener: -1 before the first history result or after a
	 * failed refresh, 1 while refreshing, 2 while loading more, and 0 once a result has been
	 * stored. loadMore is only triggered at 0.
	 */
	int state=-1;

	/**
	 * Send queue shared per peer and group through MessageSendQueueManager; initQueue rebinds it
	 * when the thread changes. CreateContextMenu assumes queued messages occupy the list positions
	 * before the database rows in normal order and after them in reverse order.
	 */
	MessageSendQueue queue;

	VoiceRecorder rec;
	
	/**
	 * Read once when the fragment object is built, from the key_messages_scroll_to_unread
	 * preference.
	 */
	boolean scroll_to_unread=isScrollToUnread();
	
	/**
	 * When set, each new-messages broadcast also marks the unread incoming messages as read at
	 * once.
	 */
	boolean instant_read=false;
	/**
	 * Real-time mode: rtt() sends the draft as soon as it reaches three characters and from then
	 * on keeps editing that sent message.
	 */
	boolean rtt=false;

	/**
	 * True after rtt() has sent the draft, so later keystrokes and the send button edit that
	 * message instead of sending a new one.
	 */
	boolean is_editting=false;

	/**
	 * Guards against stacking delayed edits, so at most one updateMessageText is pending at a
	 * time.
	 */
	boolean sheduled=false;

	Handler handler1;

	Boolean blind=null;

	/**
	 * Builds the compose and list UI, wires the listeners and shows the cached thread. Any failure
	 * is reported and the possibly half-built view is still returned. On OutOfMemoryError the
	 * image memory cache is dropped and the activity is finished.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view=inflater.inflate(R.layout.message_thread_list, container, false);
		try
		{
			et_new_message=(EditText)view.findViewById(R.id.et_new_message);
			((GifEditText)et_new_message).setBaseFragment(this);
			et_new_message.setOnFocusChangeListener(onFocusChangeListener);
			if(BaseActivity.Theme==R.style.KateTransparent)
				et_new_message.setBackgroundResource(R.drawable.d_empty);
			// Send-on-enter makes the field a single-line text field with a Send action, so both
			// the hardware Enter key and the IME action lead to sendClicked.
			if(sendOnEnterEnabled())
			{
				et_new_message.setOnKeyListener(onKeyListener);
				et_new_message.setImeOptions(EditorInfo.IME_ACTION_SEND);
				et_new_message.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				et_new_message.setOnEditorActionListener(onEditorActionListener);
			}
			// read controls whether leaving the screen marks messages as read. With the
			// close-unread preference on, markAllAsRead does nothing and the close-thread menu
			// item is hidden.
			read=!closeUnreadEnabled();
			typingTextView=(TextView)view.findViewById(R.id.typing);
			lv_message_thread=(ListView)view.findViewById(R.id.lv_message_thread);
			SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
			showBubbles=sPref.getBoolean("key_messages_in_bubbles_2", true);
			// Bubble mode adds a theme background, removes the dividers and may load a custom chat
			// background image.
			if(showBubbles)
			{
				view.findViewById(R.id.root_message_thread).setBackgroundResource(getBgByTheme());
				lv_message_thread.setDividerHeight(0);
				image_background=(ImageView)view.findViewById(R.id.image_background);
				checkChatBackground();
			}
			// message_uid is 0 for chats, so user can come back null; displayLastSeen then hides
			// the status line.
			user=KApplication.db.fetchUserFull(message_uid);
			reverse_sort_order=isReverseOrder();
			// Stack-from-bottom with normal transcript mode keeps the newest message in view when
			// the list grows while the user is already at the bottom.
			if(reverse_sort_order)
			{
				lv_message_thread.setStackFromBottom(true);
				lv_message_thread.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			}
			lv_message_thread.setOnItemClickListener(listener);
			lv_message_thread.setOnScrollListener(scrollListener);
			sendButton=view.findViewById(R.id.btn_new_message);
			sendButton.setOnClickListener(newMessageClick);
			view.findViewById(R.id.btn_add_attachment).setOnClickListener(addAttachmentClick);
			voiceButton=(ImageView)view.findViewById(R.id.voice);
			voiceButton.setOnClickListener(voiceClick);
			// With the voice button disabled, the send button must be visible from the start,
			// because setVoiceButtonVisibility returns early and never toggles them.
			if(!isVoiceButtonEnabled())
			{
				voiceButton.setVisibility(View.GONE);
				sendButton.setVisibility(View.VISIBLE);
			}
			pinned_container=view.findViewById(R.id.pinned_container);
			displayDraft();
			// Every edit re-evaluates the hints, the voice/send and bot buttons, sends a typing
			// notification and runs real-time mode. Errors are caught so that a failure in one of
			// these does not break typing.
			et_new_message.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					try
					{
						checkMentionHints(s.toString());
						checkStickerHints(s.toString());
						setVoiceButtonVisibility();
						setBotButtonsVisibility();
						setMessageActivity();
						rtt(s);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						Helper.reportError(e);
					}
				}
			});
			if(getActivity()!=null) ((MessageThreadActivity)getActivity()).registerEditText(et_new_message);
			showMessages();
			displayLastSeen();
			view.findViewById(R.id.btn_frwrd_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clearSelectedMessages();
				}
			});
			view.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// One button serves both selection modes: it confirms deletion while delete
					// mode is active and forwards otherwise.
					if(selected_mode_for_delete) showConfirmDeleteMessagesDialog();
					else forwardSelectedMessages();
				}
			});
			tv_attachments_count=(TextView)view.findViewById(R.id.tv_attachments_count);
			tv_attachments_count.setBackgroundDrawable(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));
			view.findViewById(R.id.smile_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideBotKeyboard();
					((MessageThreadActivity)getActivity()).smileKeyboard.toggle();
				}
			});
			setButtonsBg(view);
			rtt=sPref.getBoolean("rtt", false);
			if(isVoiceButtonEnabled())
				voiceButton.setImageResource(ThemeColorsHelper.isLightTheme() ? R.drawable.mic_gray : R.drawable.mic_white);
			botKeyboardButton=(ImageView)view.findViewById(R.id.bot_keyboard);
			botKeyboardButton.setOnClickListener(botKeyboardButtonClick);
			view_bot_buttons=(LinearLayout)view.findViewById(R.id.ll_bot_buttons);
			// Without auto-send the recorder's send button reads Done, because voiceUploadCallback
			// then adds the recording as a pending attachment instead of sending it.
			if(!isVoiceAutoSend())
				((Button)view.findViewById(R.id.voice_send)).setText(R.string.done);
		}
		catch (Throwable e)
		{
			Helper.reportError(e);
			e.printStackTrace();
			if(e instanceof OutOfMemoryError)
			{
				KApplication.getImageLoader().clearMemoryCache();
				getActivity().finish();
			}
		}
		return view;
	}

	/**
	 * Real-time mode. The first time the text has three or more characters, it is queued as a
	 * normal message and is_editting is set. After that, a change schedules one updateMessageText
	 * three seconds later, unless one is already pending. Example: typing h, e, l sends 'hel';
	 * typing l and o within three seconds gives a single edit, which reads the field when it runs
	 * and so sends 'hello'.
	 */
	final void rtt(Editable s)
	{
		if(!rtt) return;
		
		//сообщение уже отправлено, через 3 секунды обновим его текст
		if(is_editting && !sheduled)
		{
			sheduled=true;
			if(handler1==null) handler1=new Handler();
			handler1.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					sheduled=false;
					updateMessageText();
				}
			}, 3000);
		}
		
		if(!is_editting && s.length()>=3)
		{
			queue.add(s.toString(), message_uid, chat_id, attachments, attachments_objects, null, group_id, forward_messages, null);
			requeryOnUiThread();
			is_editting=true;
		}
	}
	
	/**
	 * Edits the newest outgoing message in the list to the current text of the compose field. It
	 * does nothing when no outgoing message is found or the field is gone. The API call runs on a
	 * new thread, and editCallback requeries on success.
	 */
	final void updateMessageText()
	{
		final long mid=getEditedMessageId();
		if(mid==0) return;
		if(et_new_message==null) return;
		final String body=et_new_message.getText().toString();
		Thread t=new Thread()
		{
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).editMessage(mid, body, getPeerId(), null, editCallback, getActivity());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		};

		t.start();
	}

	/**
	 * Returns the id of the newest outgoing message by scanning a copy of messages from newest to
	 * oldest; returns 0 when there is none.
	 */
	private long getEditedMessageId()
	{
		ArrayList messages_temp=new ArrayList(messages);

		// In reverse order the newest message is at the end, so reversing the copy lets the same
		// forward scan start from the newest in both orders.
		if(reverse_sort_order) Collections.reverse(messages_temp);

		for(Message m : (ArrayList<Message>)messages_temp)
		{
			if(m.is_out) return m.mid;
		}
		return 0;
	}

	private Pattern LAST_MENTION_PATTERN=Pattern.compile("\\B(@\\w*)$");
	private MentionsAdapter mentionHintsAdapter;
	private PopupWindow mentionHintsWindow;
	private View mentionHintsView;
	private View stickerHintsView;
	/**
	 * Text of the mention being typed, including the @. insertMention uses its length to know how
	 * much to delete, and hideMentionHints resets it to null.
	 */
	private String mentionReplaceStr;
	private PopupWindow stickerHintsWindow;
	private StickerAdapter stickerHintsAdapter;

	/**
	 * Shows or hides the mention popup, for chats only. On phones in landscape it returns without
	 * changing anything.
	 */
	final void checkMentionHints(String new_text)
	{
		try
		{
			//пока что только для чатов
			if(chat_id==0) return;
			if(getActivity()==null) return;

			if(!KApplication.isTablet && getActivity().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				return;

			ArrayList hints=getChatMentionHints(new_text.toLowerCase());

			if(hints==null || hints.size()==0)
				hideMentionHints();
			else showMentionHints(hints);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Returns the members whose first name, last name or domain contains the text after the @, or
	 * the groups whose name contains it. Returns null when the text does not end in a mention. The
	 * caller has already lower-cased the input.
	 */
	private ArrayList getChatMentionHints(String new_text)
	{
		Matcher matcher=LAST_MENTION_PATTERN.matcher(new_text);
		if(!matcher.find()) return null;

		mentionReplaceStr=matcher.group();
		Log.d("MENTION", mentionReplaceStr);

		long time=System.nanoTime();
		// Members are read from the local database; the download in downloadChatMembers only
		// refreshes that table for later lookups.
		ArrayList all_members=KApplication.db.fetchChatFullMembers(chat_id);
		Helper.reportDbReadDuration(time, "mtf_fetchChatFullMembers", null);
		ArrayList satisfying_hints=new ArrayList();

		//после @ есть текст - ищем по имени, иначе показываем всех
		if(mentionReplaceStr.length()>1){
			String search_string=mentionReplaceStr.substring(1);

			for(ChatMember m : (ArrayList<ChatMember>)all_members)
			{
				if(m.user!=null)
				{
					if(m.user.first_name.toLowerCase().contains(search_string)
							|| m.user.last_name.toLowerCase().contains(search_string)
							|| (m.user.domain!=null && m.user.domain.toLowerCase().contains(search_string)))
					{
						satisfying_hints.add(m);
						Log.d("MENTION", m.user.first_name+" "+m.user.last_name);
					}
				}
				else if(m.group!=null)
				{
					if(m.group.name.toLowerCase().contains(search_string))
					{
						satisfying_hints.add(m);
						Log.d("MENTION", m.group.name);
					}
				}
			}
		}
		else
		{
			// A bare @ lists every stored member plus a synthetic entry with uid 0 and domain all,
			// which insertMention turns into the text all after the @.
			downloadChatMembers();

			User u=new User();
			u.first_name=getString(R.string.all);
			u.last_name="";
			u.domain="all";

			all_members.add(new ChatMember(u));

			return all_members;
		}

		return satisfying_hints;
	}

	/**
	 * Per-fragment flag that limits the server fetch of chat members to one. It is set before the
	 * thread starts, so a failed download is not retried.
	 */
	boolean members_downloaded=false;
	private void downloadChatMembers()
	{
		//только один раз скачиваем
		if(members_downloaded) return;
		members_downloaded=true;
		Thread t=new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The callback only stores the returned members in the database and redraws
					// nothing, so fresh members appear on the next hint lookup.
					KApplication.getSession(group_id).getChatUsers(chat_id, "online,photo_100,domain", new Callback(null){ @Override public void ready(Object new_members){
					KApplication.db.createOrUpdateChatFullMembers((ArrayList<ChatMember>)new_members, chat_id); }}, null);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Also forgets the pending mention, so a later insertMention cannot reuse stale text.
	 */
	final void hideMentionHints()
	{
		mentionReplaceStr=null;
		if(mentionHintsWindow!=null && mentionHintsWindow.isShowing())
			mentionHintsWindow.dismiss();
	}

	/**
	 * Places the popup above the compose field by passing a negative y offset to showAsDropDown,
	 * sized for up to four rows of 42 dp. Example: three hints give 3*42=126, so y=-(field height
	 * + 127 dp); six hints are capped at 4*42=168.
	 */
	private void showMentionHints(ArrayList hints)
	{
		//без токена окна попап не показать
		if(et_new_message.getWindowToken()==null) return;

		if(mentionHintsWindow==null) createMentionHintsPopup();
		
		int count;
		int max_displayed_items=4;
		int item_height=42;

		if(hints.size()>max_displayed_items) count=max_displayed_items*item_height;
		else count=hints.size()*item_height;

		int y=et_new_message.getHeight()+Helper.getDIP(1+count);
		y*=-1;

		// A popup that is already showing is moved with update instead of being shown again; a
		// width of -1 keeps the current width.
		if(!mentionHintsWindow.isShowing())
		{
			if(KApplication.isTabletUi) mentionHintsWindow.setWidth(et_new_message.getWidth());
			mentionHintsWindow.showAsDropDown(et_new_message, 0, y);
		}
		else
		{
			if(KApplication.isTabletUi) mentionHintsWindow.update(et_new_message, 0, y, et_new_message.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
			else mentionHintsWindow.update(et_new_message, 0, y, -1, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		
		mentionHintsAdapter.members=hints;
		mentionHintsAdapter.notifyDataSetChanged();
	}

	final void insertMention(ChatMember m)
	{
		String insert_str;
		if(m.user!=null)
		{
			if(m.user.uid==0)
				insert_str=m.user.domain;
			else insert_str="id"+m.user.uid+" ("+m.user.first_name+") ";
		}
		else
		{
			insert_str="club"+m.group.gid+" ("+m.group.name+") ";
		}

		int len=mentionReplaceStr.length();
		if(len>1)
		{
			int textLength=et_new_message.getText().length();
			et_new_message.getText().delete(textLength-len+1, textLength);
		}
		
		et_new_message.getText().append(insert_str);
	}

	/**
	 * Built lazily on first use; the adapter receives weak references to the listener and the
	 * activity.
	 */
	@SuppressLint("InflateParams")
	private void createMentionHintsPopup()
	{
		LayoutInflater inflater=getActivity().getLayoutInflater();
		mentionHintsView=inflater.inflate(R.layout.mentions_list, null);
		
		ListView listView=(ListView)mentionHintsView.findViewById(R.id.lv_mentions_list);
		listView.setVerticalFadingEdgeEnabled(false);
		
		mentionHintsAdapter=new MentionsAdapter(new WeakReference<MentionsAdapter.MentionSelectedListener>(mentionHintListener), new WeakReference<Activity>(getActivity()), new ArrayList());
		listView.setAdapter(mentionHintsAdapter);
		
		// With focusable set to false, the keyboard and the compose field stay active while the
		// popup is open.
		mentionHintsWindow=new PopupWindow(mentionHintsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
	}
	
	MentionsAdapter.MentionSelectedListener mentionHintListener=new MentionsAdapter.MentionSelectedListener()
	{
		@Override
		public void OnMentionSelected(ChatMember m)
		{
			insertMention(m);
		}
	};
	
	/**
	 * Asks StickerHints for sticker ids matching the whole trimmed, lower-cased text for this
	 * account, then shows or hides the popup. It is skipped when disabled by preference and on
	 * phones in landscape.
	 */
	final void checkStickerHints(String new_text)
	{
		try
		{
			if(!StickerHints.getShowStickerHints()) return;
			if(getActivity()==null) return;

			if(!KApplication.isTablet && getActivity().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				return;
			
			int[] hints=StickerHints.get(new_text.toLowerCase().trim(), account_id);

			if(hints==null || hints.length==0) hideStickerHints();
			else showStickerHints(hints);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	final void hideStickerHints()
	{
		if(stickerHintsWindow!=null && stickerHintsWindow.isShowing())
			stickerHintsWindow.dismiss();
	}

	/**
	 * Works like the mention popup, but at a fixed offset 110 dp above the field and never while
	 * the fullscreen preference is on. A popup that is already open only gets its data replaced.
	 */
	private void showStickerHints(int[] hints)
	{
		if(et_new_message.getWindowToken()==null) return;
		
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(getActivity());
		//Не показывать в полноэкранном режиме
		boolean full_screen=sPref.getBoolean("key_fullscreen", false);
		if(full_screen) return;
		
		if(stickerHintsWindow==null) createStickerHintsPopup();

		if(!stickerHintsWindow.isShowing())
		{
			if(KApplication.isTabletUi) stickerHintsWindow.setWidth(et_new_message.getWidth());
			stickerHintsWindow.showAsDropDown(et_new_message, 0, -Helper.getDIP(110));
		}

		stickerHintsAdapter.ids=hints;
		stickerHintsAdapter.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	private void createStickerHintsPopup()
	{
		LayoutInflater inflater=getActivity().getLayoutInflater();
		stickerHintsView=inflater.inflate(R.layout.stickers_grid, null);

		GridView g=(GridView)stickerHintsView.findViewById(R.id.emoticons_grid);

		stickerHintsAdapter=new StickerAdapter(new WeakReference<SmilePagerAdapter.SmileSelectedListener>(stickerHintListener), new WeakReference<Activity>(getActivity()), new int[0]);

		g.setAdapter(stickerHintsAdapter);

		// Fixed height of 75 dp with full width; on tablet UI the width is narrowed to the field
		// when the popup is shown.
		stickerHintsWindow=new PopupWindow(stickerHintsView, ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(75), false);
	}

	/**
	 * Choosing a hinted sticker sends it at once and clears the typed text that produced the hint;
	 * plain smiles are ignored here.
	 */
	SmilePagerAdapter.SmileSelectedListener stickerHintListener=new SmilePagerAdapter.SmileSelectedListener(){

		@Override
		public void selected(String smile)
		{

		}

		@Override
		public void stickerSelected(Integer sticker_id)
		{
			sendSticker(sticker_id);
			
			et_new_message.getEditableText().clear();
			
			hideStickerHints();
		}
	};
	
	/**
	 * Picks the background image. A per-conversation image stored in MessageThreadBgHelper wins;
	 * otherwise the global key_chat_background applies only when key_use_chat_background is on.
	 * Only per-conversation images pass the conversation id to MessageThreadBackground.get, so
	 * they are cached apart from the global image.
	 */
	private void checkChatBackground()
	{
		try
		{
			// Key for the background and draft stores: the user id for personal threads and the
			// chat id otherwise.
			long main_uid=message_uid==0 ? chat_id : message_uid;

			String bg_str=MessageThreadBgHelper.take(main_uid);
			users_chat_background=!TextUtils.isEmpty(bg_str);

			SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean use_chat_background=sPref.getBoolean("key_use_chat_background", false);
			
			if(use_chat_background || users_chat_background)
			{
				if(!users_chat_background) bg_str=sPref.getString("key_chat_background", null);

				if(!TextUtils.isEmpty(bg_str))
				{
					Uri uri=Uri.parse(bg_str);
					Bitmap bmp=MessageThreadBackground.get(uri, users_chat_background ? Long.toString(main_uid) : null);
					if(bmp!=null && image_background!=null)
					{
						image_background.setImageBitmap(bmp);
						image_background.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e, "user="+users_chat_background);
		}
	}
	
	/**
	 * Restores the saved draft for this conversation, puts the cursor at its end and renders
	 * smiles inside it. With no draft the field is emptied, which matters when displayThread
	 * switches conversations.
	 */
	private void displayDraft()
	{
		long key=message_uid==0 ? chat_id : message_uid;
		String draft=TempMessages.take(key);
		if(Helper.isNotEmpty(draft))
		{
			et_new_message.setText(draft);
			et_new_message.setSelection(draft.length());
			Editable text=et_new_message.getText();
			SmileHelper.insertSmiles(getActivity(), text.toString(), text, false);
		}
		else et_new_message.getEditableText().clear();
	}
	
	/**
	 * Reads the peer from the arguments and binds the send queue. On a fresh start only, it begins
	 * loading history, online status, and either the pinned message (chats) or bot buttons
	 * (negative user ids). With no session it returns before any of this is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if(KApplication.session==null) return;
		// The static attachment lists may still hold items from an earlier conversation screen, so
		// they are emptied before the peer is read.
		attachments.clear();
		attachments_objects.clear();
		forward_messages.clear();
		chat_id=getArguments().getLong("com.elvaza.kate.chat_id", 0);
		message_uid=getArguments().getLong("com.elvaza.kate.message_uid", 0);
		thread_id=ThreadIdHelper.makeThreadId(chat_id, message_uid);
		group_id=getArguments().getLong("group_id", 0);

		initQueue();
		
		account_id=Long.parseLong(KApplication.session.getMid());
		int unread_count=getArguments().getInt("unread_count", 0);
		
		//при восстановлении состояния заново не загружаем
		if(savedInstanceState==null)
		{
			refreshInThread(unread_count);
			if(message_uid!=0) refreshOnlineStatusInThread();
			if(chat_id>0) refreshConversation();
			else if(message_uid<0) getBotButtons();
		}

		// Sticker hints are prepared only for the personal account, not for group sessions.
		if(group_id==0) StickerHints.initIfRequired(account_id, getActivity());
		
		// The proximity sensor is needed only when voice playback over the speakerphone is
		// enabled; onResume and onPause register and unregister proximityListener under the same
		// condition.
		if(AttachmentsHelper.voiceOverSpeakerphoneEnabled())
		{
			mSensorManager=(SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
			mProximity=mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		
		instant_read=PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("instant_read", false);
	}

	/**
	 * Reads through the application context, so it works while the fragment's fields are being
	 * initialised and no activity is attached yet.
	 */
	public static boolean isScrollToUnread()
	{
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		boolean scroll_to_unread=sPref.getBoolean("key_messages_scroll_to_unread", true);
		return scroll_to_unread;
	}
	
	/**
	 * Gets the queue for this peer and group and points it at the current activity and session.
	 * The key is the negated user id for personal threads and the chat id for chats, so user 5
	 * maps to -5 and chat 7 maps to 7.
	 */
	private void initQueue()
	{
		long peer_id=message_uid!=0 ? -message_uid : chat_id;
		queue=MessageSendQueueManager.getQueue(peer_id, group_id);
		queue.activity=new WeakReference<Activity>(getActivity());
		queue.session=KApplication.getSession(group_id);
	}

	/**
	 * The callbacks are created as field initialisers, when getActivity() still returns null, so
	 * they receive the activity here.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		callback_messages.setActivity(activity);
		callback_load_more.setActivity(activity);
		callbackLastActivity.setActivity(activity);
		editCallback.setActivity(activity);
	}
	
	private void prepareHeader()
	{
		((MessageThreadActivity)getActivity()).prepareHeader(user);
	}
	
	/**
	 * Starts the first-page load on a new thread. state becomes 1 before the thread starts, so the
	 * scroll listener cannot trigger loadMore meanwhile. An exception sets it to -1, which keeps
	 * paging off until a later load succeeds.
	 */
	private void refreshInThread(final int unread_count)
	{
		state=1;
		Thread t=new Thread()
		{
			public void run()
			{
				try 
				{
					refresh(unread_count);
				} 
				catch (Throwable e) 
				{
					Helper.reportError(e);
					e.printStackTrace();
					state=-1;
				}
			}
		};
		
		t.start();
	}
	
	/**
	 * Requests the newest page of history; callback_messages stores the result and redraws. The
	 * progress bar is switched on before the request call and off after it.
	 */
	final void refresh(int unread_count)
	{
		showProgressBar(true);

		//Если есть непрочитанные, то скачать больше сообщений, чтобы показать все непрочитанные
		int page_size1=first_page_size;
		// Example with scroll_to_unread on: 50 unread give 60, 250 unread give 260 capped to 200,
		// and 5 unread keep 20. With it off, the request stays at first_page_size.
		if(scroll_to_unread)
		{
			if(unread_count>page_size1) page_size1=unread_count+10;
			if(page_size1>200) page_size1=200;
		}
		KApplication.getSession(group_id).getMessagesHistory(getPeerId(), 0, null, 0, (long)page_size1, null, callback_messages, getActivity());
		
		showProgressBar(false);
	}
	
	/**
	 * Collects every sender, the sender of each forwarded-message attachment and each action_mid,
	 * and maps virtual user ids to group ids. The HashSets drop duplicates before the ids go to
	 * KApplication.getMissingUsers and getMissingGroups.
	 */
	public static void getMissingUsers(ArrayList new_messages)
	{
		HashSet uids=new HashSet();
		HashSet gids=new HashSet();
		
		for(Message m:(ArrayList<Message>)new_messages)
		{
			if(!User.isVirtualUser(m.uid)) uids.add(m.uid);
			else gids.add(User.virtualUserIdToGroupId(m.uid));
			for(Attachment a:m.attachments)
			{
				if(a.type.equals("message"))
				{
					if(!User.isVirtualUser(a.message.uid)) uids.add(a.message.uid);
					else gids.add(User.virtualUserIdToGroupId(a.message.uid));
				}
			}
			if(m.action_mid!=null) uids.add(m.action_mid);
		}
		KApplication.getMissingUsers(new ArrayList(uids));
		KApplication.getMissingGroups(new ArrayList(gids));
	}
	
	/**
	 * Shorthand that redraws without changing the scroll position.
	 */
	final void requeryOnUiThread()
	{
		requeryOnUiThread(null, false);
	}
	//offset - позиция, на которую надо прокрутить список
	final void requeryOnUiThread(final Integer offset, final boolean reset_cache)
	{
		// When the fragment is detached there is nothing to redraw; the data is already in the
		// database.
		if(getActivity()==null) return;
		
		// Replaces the contents of messages with a fresh database read on the UI thread, notifies
		// the adapter and optionally jumps to offset. messages_in_db is updated here; it later
		// serves as the loadMore offset and as the boundary between stored and queued rows in
		// CreateContextMenu.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				// The adapter is null after onDestroy, so a late callback does nothing.
				if(thread_list_adapter==null) return;
				ArrayList db_messages=getMessagesFromDb(message_uid, group_id, chat_id, reverse_sort_order, account_id);
				messages_in_db=db_messages.size();
				messages.clear();
				messages.addAll(db_messages);
				thread_list_adapter.notifyDataSetChanged();
				if(offset!=null && lv_message_thread!=null) lv_message_thread.setSelection(offset);
				prepareHeader();
			}
		});
	}
	
	/**
	 * Creates the adapter over the shared messages list, which later requeries refill in place.
	 * The adapter also gets the selection list so it can mark selected rows.
	 */
	protected void showMessages() 
	{
		try
		{
			User user=KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
			thread_list_adapter=new MessageAdapter(messages, (BaseActivity)getActivity(), user, chat_id>0);
			thread_list_adapter.core.setMessageThreadFragment(this);
			thread_list_adapter.setSelectedMessages(selectedMessages);
			lv_message_thread.setAdapter(thread_list_adapter);
		}
		catch(Exception ex)
		{
			Helper.reportError(ex);
			Toast.makeText(KApplication.current, ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads one thread from the database into Message objects. Column indexes are resolved once
	 * before the loop. Attachments are deserialised only when have_attachments is 1, and null
	 * action, action_mid, action_text and update_time columns leave the Message defaults. On an
	 * error the messages read so far are returned.
	 */
	public static ArrayList getMessagesFromDb(long uid, long group_id, long chat_id, boolean reverse_sort_order, long user_mid)
	{
		long time=System.nanoTime();
		
		ArrayList al=new ArrayList();
		Cursor cursor=null;
		try
		{
			long read_time=System.nanoTime();
			
			cursor=KApplication.db.fetchMessagesThread(uid, chat_id, user_mid, reverse_sort_order, group_id);
			
			int i_have_attachments=cursor.getColumnIndex("have_attachments");
			int i_is_out=cursor.getColumnIndex("is_out");
			int i_read_state=cursor.getColumnIndex("read_state");
			int i_date=cursor.getColumnIndex("date");
			int i_body=cursor.getColumnIndex("body");
			int i_mid=cursor.getColumnIndex("message_id");
			int i_uid=cursor.getColumnIndex("uid");
			int i_important=cursor.getColumnIndex("important");
			int i_action=cursor.getColumnIndex("action");
			int i_action_mid=cursor.getColumnIndex("action_mid");
			int i_action_text=cursor.getColumnIndex("action_text");
			int i_update_time=cursor.getColumnIndex("update_time");
			int i_attachments=cursor.getColumnIndex("attachments");
			while(cursor.moveToNext()) 
			{
				Message m=new Message();

				boolean have_attachments=cursor.getLong(i_have_attachments)==1;
				if(have_attachments)
				{
					byte[] serialized_attachments=cursor.getBlob(i_attachments);
					m.attachments=DataHelper.deserializeAttachments(serialized_attachments, user_mid);
				}
				
				m.is_out=cursor.getLong(i_is_out)==1;
				m.read_state=cursor.getLong(i_read_state)==1;
				m.date=cursor.getLong(i_date);
				m.body=cursor.getString(i_body);
				m.mid=cursor.getLong(i_mid);
				m.uid=cursor.getLong(i_uid);
				
				// A null important column is read as not important rather than left null.
				if(cursor.isNull(i_important)) m.important=false;
				else m.important=(cursor.getLong(i_important)==1);
			
				if(!cursor.isNull(i_action)) m.action=cursor.getInt(i_action);
				if(!cursor.isNull(i_action_mid)) m.action_mid=cursor.getLong(i_action_mid);
				if(!cursor.isNull(i_action_text)) m.action_text=cursor.getString(i_action_text);
				if(!cursor.isNull(i_update_time)) m.update_time=cursor.getLong(i_update_time);
				al.add(m);
			}
			
			Helper.reportDbReadDuration(read_time, "mtf_getMessagesFromDb", null);
			cursor.close();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
		finally
		{
			if(cursor!=null) cursor.close();
		}
		
		time=System.nanoTime()-time;
		Log.i("Kate.MessageThreadFragm", "getMessagesFromDb took "+(time/1000000)+" ms");
		return al;
	}
	
	/**
	 * Builds the action menu for one message. The items depend on whether the row is still queued,
	 * on the group session, on read and outgoing state, on links in the text, on the pinned
	 * message and on the edit time window. Each item carries an id that the click handler maps to
	 * an action.
	 */
	final void CreateContextMenu(long message_id, String body, final String owner_name, Boolean read_state, Boolean is_out, final String copy_text, final int cursor_position, final Message m)
	{
		try
		{
			final ArrayList items=new ArrayList();
			//сообщение ещё находится в очереди отправки
			final boolean is_queued=reverse_sort_order ? cursor_position>messages_in_db-1 : cursor_position<queue.messages.size();
			
			MessageSendQueue.MessageData.State queue_state=null;
			// Queued rows: in normal order they are the first queue.size() positions, so with 3
			// queued, position 0 maps to queue index 2. In reverse order they follow the database
			// rows, so with 30 stored rows, position 31 maps to index 1.
			final int queue_position=reverse_sort_order ? cursor_position-messages_in_db : queue.messages.size()-1-cursor_position;
			// The range check keeps a stale position from reading outside the queue; queue_state
			// stays null for stored messages.
			if(is_queued && queue_position>=0 && queue_position<queue.messages.size())
				queue_state=((MessageSendQueue.MessageData)queue.messages.get(queue_position)).state;
			
			// Only queued messages that failed or are still waiting can be retried.
			if(queue_state==MessageSendQueue.MessageData.State.ERROR || queue_state==MessageSendQueue.MessageData.State.QUEUE)
				items.add(new MenuItemDetails(R.string.retry_send, 104));
			
			// owner_name carries the message id as text, because the click listener passes
			// Long.toString(m.mid); lg_uid is therefore a message id.
			final long lg_uid=Long.parseLong(owner_name);
			if(group_id==0 && !is_queued)
			{
				if(selectedMessages.contains(lg_uid)) items.add(new MenuItemDetails(R.string.label_cancel, 103));
				else items.add(new MenuItemDetails(R.string.label_forward, 101));
			}
			if(group_id==0) items.add(new MenuItemDetails(R.string.label_replay, 105));
			
			if(group_id==0 && !is_queued) items.add(new MenuItemDetails(getString(R.string.forward_here), 109));
			
			if(!is_out && !read_state) items.add(new MenuItemDetails(R.string.mark_as_read, 0));
			if(group_id==0 && !is_queued)
			{
				if(m!=null && m.important!=null && m.important) items.add(new MenuItemDetails(R.string.make_not_important, 8));
				else items.add(new MenuItemDetails(R.string.make_important, 7));
			}
			
			final ArrayList urls=Helper.extractUrl(copy_text, true);
			if(urls.size()>0) items.add(new MenuItemDetails(R.string.links, 5));
			items.add(new MenuItemDetails(R.string.copy_text, 6));
			if(Helper.isNotEmpty(copy_text)) items.add(new MenuItemDetails(R.string.label_copy_part_text, 110));
			
			if(chat_id>0)
			{
				if(m.mid!=pinned_message_id)
				{
					//служебные сообщения не закрепляются
					if(m.action==null || m.action==0)
						items.add(new MenuItemDetails(R.string.pin_message, 107));
				}
				else items.add(new MenuItemDetails(R.string.unpin_message, 108));
			}
			
			// Stored messages get Delete; queued ones get it only when they failed or are still
			// waiting.
			if(!is_queued || (queue_state==MessageSendQueue.MessageData.State.ERROR || queue_state==MessageSendQueue.MessageData.State.QUEUE))
				items.add(new MenuItemDetails(R.string.delete, 4));
			
			// Edit is offered within the time window for outgoing messages or for messages sent by
			// the signed-in account. m must be non-null, since it is read here for every row.
			boolean is_from_mainuser=(account_id==m.uid);
			//редактировать можно в течение 95040 секунд (26,4 часа)
			if(System.currentTimeMillis()/1000-m.date<95040 && (m.is_out || is_from_mainuser))
				items.add(new MenuItemDetails(R.string.label_edit, 106));
			
			Dialog dialog=new AlertDialog.Builder(getActivity())
				.setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// The clicked index maps to an item, and the item's id selects the action,
						// so adding or reordering items does not shift the handlers.
						int menu_id=((MenuItemDetails)items.get(id)).id;
						if(menu_id==0)
						{
							setAsRead(owner_name);
							clearSelectedMessages();
						}
						else if(menu_id==4)
						{
							// Queued messages are removed from the queue directly; stored ones go
							// through the same selection and confirmation as multi-delete.
							if(is_queued)
							{
								queue.delete(queue_position);
								requeryOnUiThread();
							}
							else
							{
								selectMessageForDelete(lg_uid);
								showConfirmDeleteMessagesDialog();
							}
						}
						else if(menu_id==5)
						{
							Helper.displayLinksMenu(urls, getActivity());
						}
						else if(menu_id==6)
						{
							//расшифровка голосовых тоже копируется
							Helper.copyText(getTextToCopy(copy_text, m), getActivity());
						}
						else if(menu_id==7)
						{
							markAsImportant(m.mid, true, cursor_position);
						}
						else if(menu_id==8)
						{
							markAsImportant(m.mid, false, cursor_position);
						}
						else if(menu_id==101 || menu_id==103)
						{
							//переслать или отменить выбор
							selectMessage(lg_uid);
						}
						else if(menu_id==104)
						{
							//повторить отправку
							queue.retry(queue_position);
							requeryOnUiThread();
						}
						else if(menu_id==105)
						{
							//ответить
							selected_mode_for_reply=true;
							selectMessage(lg_uid);
						}
						else if(menu_id==106)
						{
							editMessage(m.mid, m.body, m);
						}
						else if(menu_id==107)
						{
							confirmPin(m);
						}
						else if(menu_id==108)
						{
							confirmUnpin();
						}
						else if(menu_id==109)
						{
							//переслать в этот же диалог
							forward_messages.add(lg_uid);
							UpdateAttachmentsCount();
						}
						else if(menu_id==110)
						{
							Helper.showTextDialogForCopy(copy_text, getActivity());
						}
					}
				})
				.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
		catch(OutOfMemoryError ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
			KApplication.getImageLoader().clearMemoryCache();
		}
	}
	
	//добавляет расшифровку голосовых сообщений к тексту
	static String getTextToCopy(String copy_text, Message m)
	{
		// Appends the transcript of each audio attachment, separated from existing text by a blank
		// line. Example: text 'ok' with one transcript 'hi' yields 'ok', a blank line, then 'hi';
		// with empty text the result is just 'hi'.
		for(Attachment a:m.attachments)
		{
			if(a.audio!=null && !TextUtils.isEmpty(a.audio.transcript))
			{
				if(!TextUtils.isEmpty(copy_text)) copy_text+="\n\n";
				copy_text+=a.audio.transcript;
			}
		}
		return copy_text;
	}
	
	/**
	 * Asks for confirmation before pinMessage; confirmUnpin below does the same for unpinMessage.
	 */
	final void confirmPin(final Message m)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.please_confirm);
		builder.setMessage(R.string.pin_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				pinMessage(m);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		Dialog dialog=builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	final void confirmUnpin()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.please_confirm);
		builder.setMessage(R.string.unpin_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				unpinMessage();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		Dialog dialog=builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Pins on the server from a new thread, then reloads the conversation so that
	 * callbackConversation updates pinned_message_id and the banner.
	 */
	private void pinMessage(final Message m)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).messagesPin(getPeerId(), m.mid, null, getActivity());
					refreshConversation();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		}.start();
	}

	private void unpinMessage()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).messagesUnpin(getPeerId(), null, getActivity());
					refreshConversation();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		}.start();
	}

	/**
	 * Opens an edit dialog prefilled with the body, and Save sends the new text on a new thread.
	 * The extra button, offered for the personal account only, copies the edited text into m and
	 * opens NewMessageActivity; its OK result (request 13) reloads history.
	 */
	final void editMessage(final long message_id, String body, final Message m)
	{
		View view=LayoutInflater.from(getActivity()).inflate(R.layout.add_friend, null);
		final EditText editText=(EditText)view.findViewById(R.id.et_message);
		editText.setText(body);
		editText.setSelection(body.length(), body.length());
		editText.requestFocus();

		AlertDialog.Builder editDialogBuilder=new AlertDialog.Builder(getActivity())
		.setView(view)
		.setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				final String new_body=editText.getText().toString();
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							KApplication.getSession(group_id).editMessage(message_id, new_body, getPeerId(), null, editCallback, getActivity());
						}
						catch (Throwable e)
						{
							e.printStackTrace();
							Helper.reportError(e);
						}
					}
				}.start();
			}
		});
		
		if(group_id==0)
			editDialogBuilder.setNegativeButton(R.string.label_additional_parameters, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(getActivity(), NewMessageActivity.class);
					m.body=editText.getText().toString();
					intent.putExtra("message", m);
					intent.putExtra("peer_id", getPeerId());
					startActivityForResult(intent, 13);
				}
			});
		
		Dialog editDialog=editDialogBuilder.create();
		editDialog.setCanceledOnTouchOutside(true);
		editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		editDialog.show();
	}
	
	/**
	 * Called on whatever thread delivers the result; requeryOnUiThread moves the redraw to the UI
	 * thread.
	 */
	Callback editCallback=new Callback(getActivity())
	{
		@Override
		public void success(Object result)
		{
			requeryOnUiThread();
		}
	};
	
	/**
	 * Marks the message on the server first, then in the database, then redraws. An exception from
	 * the server call skips the local update.
	 */
	final void markAsImportant(final long message_id, final Boolean important, final int pos)
	{
		Thread t=new Thread()
		{
			public void run()
			{
				try
				{
					ArrayList ids=new ArrayList();
					ids.add(message_id);
					KApplication.getSession(group_id).messageMarkAsImportant(ids, important, null, getActivity());
					KApplication.db.setMessageImportant(message_id, important, account_id, group_id);
					requeryOnUiThread();
				}
				catch (Throwable e)
				{
					Helper.reportError(e);
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Tailors the thread menu. Personal threads lose the chat-only items, group sessions lose a
	 * set of items, and the pin and voice-speed items follow the current state.
	 */
	@Override
	protected boolean fillMenuItems(Menu menu)
	{
		getActivity().getMenuInflater().inflate(R.menu.message_thread_menu,menu);
		if(message_uid!=0)
		{
			menu.findItem(R.id.edit_chat).setVisible(false);
			menu.findItem(R.id.leave_conversation).setVisible(false);
		}
		if(!read) menu.findItem(R.id.close_thread).setVisible(false);
		if(!showBubbles) menu.findItem(R.id.set_background).setVisible(false);

		if(group_id!=0)
		{
			menu.findItem(R.id.new_message).setVisible(false);
			menu.findItem(R.id.save).setVisible(false);
			menu.findItem(R.id.search_by_user).setVisible(false);
			menu.findItem(R.id.attachments).setVisible(false);
			menu.findItem(R.id.set_background).setVisible(false);
			menu.findItem(R.id.disable_notifications).setVisible(false);
		}

		boolean disabled_notify=ChatNotificationsHelper.isDisabledChat(getActivity(), message_uid, chat_id);
		MenuItem item = menu.findItem(R.id.disable_notifications);
		item.setTitle(disabled_notify ? R.string.label_enable_notification_this_chat : R.string.label_disable_notification_this_chat);

		//закрепление есть только в чатах
		if(chat_id<=0 || pinned_message_id==0) menu.findItem(R.id.unpin).setVisible(false);
		// When something is pinned, either show-pinned or hide-pinned is made visible, depending
		// on whether the user hid it.
		if(pinned_message_id!=0)
		{
			if(HiddenPinnedMessages.isHidden(thread_id, pinned_message_id)) menu.findItem(R.id.show_pinned).setVisible(true);
			else menu.findItem(R.id.hide_pinned).setVisible(true);
		}

		MenuItem item_voice_speed= menu.findItem(R.id.voice_speed);
		// Playback speed needs API 23; on those versions the item is shown checked whenever the
		// speed differs from 1.
		if(android.os.Build.VERSION.SDK_INT<23) item_voice_speed.setVisible(false);
		else
		{
			item_voice_speed.setCheckable(true);
			item_voice_speed.setChecked(AttachmentsHelper.getVoiceSpeed()!=1);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.new_message:
			showNewMessagesAcivity(false);
			break;
		// Clearing read first makes the finishing onPause skip markAllAsRead, so the thread closes
		// unread.
		case R.id.close_thread:
			read=false;
			getActivity().finish();
			break;
		case R.id.delete_thread:
			MessagesFragment.DeleteCallback on_deleted=new MessagesFragment.DeleteCallback()
			{
				@Override
				public void deleted()
				{
					if(getActivity()!=null) getActivity().finish();
				}
			};
			MessagesFragment.deleteThread(message_uid, chat_id, account_id, on_deleted, getActivity(), group_id);
			break;
		case R.id.edit_chat:
			editChat();
			break;
		case R.id.leave_conversation:
			leaveConversation();
			break;
		case R.id.make_screenshot:
			makeSceenshot();
			break;
		case R.id.attachments:{
			Intent intent=new Intent(getActivity(), DialogAttachmentsActivity.class);
			intent.putExtra("chat_id", chat_id);
			intent.putExtra("user_id", message_uid);
			startActivity(intent);
			break;
		}
		case R.id.save:{
			Intent intent=new Intent(getActivity(), MessageSaveActivity.class);
			intent.putExtra("chat_id", chat_id);
			intent.putExtra("user_id", message_uid);
			startActivity(intent);
			break;
		}
		// With a per-conversation background the user may replace or delete it; otherwise the
		// gallery opens straight away.
		case R.id.set_background:{
			if(users_chat_background)
			{
				showBackgroundDialog();
				break;
			}
			showGallery();
			break;
		}
		case R.id.search_by_user:{
			searchByUser();
			break;
		}
		case R.id.disable_notifications:{
			disableNotifications();
			break;
		}
		case R.id.thread_start:{
			Intent intent=new Intent(getActivity(), DialogAttachmentsActivity.class);
			intent.putExtra("chat_id", chat_id);
			intent.putExtra("user_id", message_uid);
			intent.putExtra("thread_start", true);
			startActivity(intent);
			break;
		}
		case R.id.messages_on_date:{
			//отобразить сообщения на дату
			showMessageDatePicker();
			break;
		}
		case R.id.unpin:{
			confirmUnpin();
			break;
		}
		case R.id.hide_pinned:{
			hidePinned();
			break;
		}
		case R.id.show_pinned:{
			showHiddenPinned();
			break;
		}
		case R.id.voice_speed:{
			CharSequence[] items={"1", "1.5", "2"};
			final float[] floats={1, 1.5f, 2};
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.voice_speed);
			// binarySearch works because floats is sorted. A speed of 1.5 preselects index 1,
			// while a speed not in the array gives a negative index.
			builder.setSingleChoiceItems(items, Arrays.binarySearch(floats, AttachmentsHelper.getVoiceSpeed()), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					thread_list_adapter.core.attachmentsHelper.setVoiceSpeed(floats[which]);
					dialog.dismiss();
				}
			});
			Dialog d=builder.create();
			d.setCanceledOnTouchOutside(true);
			d.show();
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hidden state is stored per thread, together with the pinned id, in HiddenPinnedMessages;
	 * callbackConversation consults it before showing the banner.
	 */
	private void showHiddenPinned()
	{
		HiddenPinnedMessages.show(thread_id);
		pinned_container.setVisibility(View.VISIBLE);
	}

	final void hidePinned()
	{
		HiddenPinnedMessages.hide(thread_id, pinned_message_id);
		pinned_container.setVisibility(View.GONE);
	}

	/**
	 * Set only when voiceOverSpeakerphoneEnabled was true in onCreate; onResume and onPause check
	 * the same condition before using them.
	 */
	private SensorManager mSensorManager;
	private Sensor mProximity;
	/**
	 * True while this fragment has switched the speakerphone off.
	 */
	boolean speakerphone_disabled=false;
	
	/**
	 * Turns the speakerphone off on request, but turns it on only if this fragment had turned it
	 * off. Example: a near reading passes false, so the speakerphone goes off and the flag is set.
	 * A far reading then turns it back on and clears the flag. A far reading with the flag clear
	 * changes nothing.
	 */
	final void setSpeakerphoneEnabled(boolean enabled)
	{
		AudioManager audio_manager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		//не надо зря включать
		if(!speakerphone_disabled && enabled) return;
		audio_manager.setSpeakerphoneOn(enabled);
		
		speakerphone_disabled=!enabled;
	}
	
	/**
	 * Restores the speakerphone when the screen finishes, if the proximity logic left it off.
	 */
	private void speakerphoneReset()
	{
		AudioManager audio_manager=(AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		//включить обратно, если отключали
		if(speakerphone_disabled) audio_manager.setSpeakerphoneOn(true);
	}
	
	private void showMessageDatePicker()
	{
		Calendar calendar=Calendar.getInstance();
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH);
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		
		Context context_temp=getActivity();
		if(isBrokenSamsungDevice())
		{
			//обход падения DatePickerDialog на Samsung с sdk 21, 22
			context_temp=new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		}
		
		Dialog dialog=new DatePickerDialog(context_temp, new DatePickerDialog.OnDateSetListener(){
			public void onDateSet(DatePicker view, int year, int month, int day)
			{
				Calendar date=Calendar.getInstance();
				// The picked day at 00:00:00 local time, passed on in seconds.
				date.set(year, month, day, 0, 0, 0);
				Intent intent=new Intent(getActivity(), DialogAttachmentsActivity.class);
				intent.putExtra("chat_id", chat_id);
				intent.putExtra("user_id", message_uid);
				intent.putExtra("date", date.getTimeInMillis()/1000);
				startActivity(intent);
			}
		}, year, month, day);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * True only for that manufacturer on SDK 21 or 22; showMessageDatePicker then wraps the
	 * context in a Holo dialog theme.
	 */
	public static boolean isBrokenSamsungDevice()
	{
		if(android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung"))
		{
			int sdk=android.os.Build.VERSION.SDK_INT;
			if(sdk>=21 && sdk<=22) return true;
		}
		return false;
	}

	void editChat()
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), EditChatActivity.class);
		intent.putExtra("com.elvaza.kate.chat_id", chat_id);
		intent.putExtra("com.elvaza.kate.group_id", group_id);
		startActivity(intent);
	}
	
	/**
	 * Delete-for-all is offered only if the selection is non-empty and every selected message is
	 * at most 95040 seconds old and is either outgoing or in a chat. A message the database fails
	 * to return disables the option.
	 */
	private boolean canDeleteForAll()
	{
		boolean canDeleteForAll=selectedMessages.size()>0;
		for(Long message_id:(ArrayList<Long>)selectedMessages)
		{
			try
			{
				Message message=KApplication.db.fetchMessage(account_id, message_id, group_id);
				long delta=System.currentTimeMillis()/1000-message.date;
				//удалить для всех можно в течение 95040 секунд
				if(delta<=95040)
				{
					if(message.is_out || chat_id!=0) {}
					else return false;
				}
				else return false;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				Helper.reportError(e, "mid="+message_id);
				return false;
			}
		}
		
		return canDeleteForAll;
	}
	
	/**
	 * Spam reporting needs a non-empty selection with no outgoing message; lookup errors disable
	 * it.
	 */
	private boolean canReportSpam()
	{
		boolean canReportSpam=selectedMessages.size()>0;
		for(Long message_id:(ArrayList<Long>)selectedMessages)
		{
			try
			{
				Message message=KApplication.db.fetchMessage(account_id, message_id, group_id);
				if(message.is_out) return false;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				Helper.reportError(e, "mid="+message_id);
				return false;
			}
		}
		
		return canReportSpam;
	}

	/**
	 * Asks for confirmation and adds the delete-for-all and spam checkboxes only when they are
	 * allowed. The positive button deletes, and every way of closing the dialog clears the
	 * selection afterwards.
	 */
	final void showConfirmDeleteMessagesDialog()
	{
		final boolean canDeleteForAll=canDeleteForAll();
		final boolean canReportSpam=canReportSpam();
		
		View checkboxView=LayoutInflater.from(getActivity()).inflate(R.layout.delete_for_all_checkbox, null);

		final CheckBox cbDeleteForAll=(CheckBox)checkboxView.findViewById(R.id.cb_delete_for_all);
		final CheckBox cbReportSpam=(CheckBox)checkboxView.findViewById(R.id.report_spam);
		
		DialogInterface.OnClickListener confirmDeleteListener=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A checkbox counts only when its option was allowed.
				boolean for_all=canDeleteForAll && cbDeleteForAll.isChecked();
				boolean report_spam=canReportSpam && cbReportSpam.isChecked();
				
				deleteSelectedMessages(for_all, report_spam);
			}
		};
		
		DialogInterface.OnClickListener declineDeleteListener=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clearSelectedMessages();
			}
		};
		
		// The positive button's listener runs before the dialog is dismissed, so
		// deleteSelectedMessages still sees the selection before this listener clears it.
		DialogInterface.OnDismissListener dismissDeleteListener=new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				clearSelectedMessages();
			}
		};
		
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.label_confirm_delete);
		if(canDeleteForAll || canReportSpam)
		{
			builder.setView(checkboxView);
			if(!canDeleteForAll) cbDeleteForAll.setVisibility(View.GONE);
			if(!canReportSpam) cbReportSpam.setVisibility(View.GONE);
		}
		builder.setPositiveButton(R.string.yes, confirmDeleteListener);
		builder.setNegativeButton(R.string.no, declineDeleteListener);
		
		builder.setOnDismissListener(dismissDeleteListener);
		builder.create().show();
	}
	
	/**
	 * Deletes locally first so the list updates at once, then deletes on the server from a new
	 * thread. The ids are copied because clearSelectedMessages empties selectedMessages right
	 * after the thread starts.
	 */
	final void deleteSelectedMessages(final boolean for_all, final boolean spam)
	{
		for(Long message_id:(ArrayList<Long>)selectedMessages)
		{
			KApplication.db.deleteMessage(message_id, account_id, group_id);
		}
		requeryOnUiThread();
		final ArrayList messages_for_delete=new ArrayList(selectedMessages);
		
		Thread t=new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).deleteMessage(messages_for_delete, spam ? 1 : null, for_all, null, getActivity());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		};
		t.start();
		
		clearSelectedMessages();
	}
	//помечает сообщение как прочитанное
	private void setAsRead(String mid)
	{
		ArrayList message_ids=new ArrayList();
		message_ids.add(Long.parseLong(mid));
		setAsRead(message_ids);
	}

	/**
	 * Updates the database and the visible rows, then, on a new thread, marks the peer read up to
	 * the largest id in the list. The global counter drops by 1 whatever the list size, and the
	 * thread's unread count is set to 0.
	 */
	private void setAsRead(final ArrayList messages_ids)
	{
		KApplication.db.setMessageReadState(messages_ids, true, account_id, group_id);
		displayAsRead(messages_ids);
		Thread t=new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).markAsRead(getPeerId(), (Long)Collections.max((ArrayList<Long>)messages_ids), null, getActivity());
				}
				catch (Throwable e)
				{
					Helper.reportError(e);
				}
			}
		};
		t.start();

		KApplication.newMessageCounter.decrease(1);
		long thread_id=ThreadIdHelper.makeThreadId(chat_id, message_uid);
		KApplication.db.setUnreadCountInChat(thread_id, account_id, 0, group_id);
	}
	
	/**
	 * Sets read_state in place for incoming messages whose id is listed, so the list redraws
	 * without a database read.
	 */
	private void displayAsRead(ArrayList messages_ids)
	{
		for(Message m:(ArrayList<Message>)messages)
		{
			if(!m.is_out)
			{
				if(messages_ids.contains(m.mid)) m.read_state=true;
			}
		}
		thread_list_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Hands the current text to the full compose screen; its OK result (SHOW_NEW_MESSAGE_ACTIVITY)
	 * clears the field here.
	 */
	private void showNewMessagesAcivity(boolean use_audios)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), NewMessageActivity.class);
		intent.putExtra("com.elvaza.kate.user_id", Long.toString(message_uid));
		intent.putExtra("com.elvaza.kate.chat_id", chat_id);
		
		if(et_new_message!=null && (et_new_message.getText().length()>0))
			intent.putExtra("com.elvaza.kate.message_text", (et_new_message.getText().toString()));
		
		startActivityForResult(intent, SHOW_NEW_MESSAGE_ACTIVITY);
		clearSelectedMessages();
	}
	
	final static int SHOW_NEW_MESSAGE_ACTIVITY=2;
	
	/**
	 * Empties the text, drops the stored draft and assigns new attachment and forward lists, then
	 * refreshes the counter and buttons.
	 */
	final void clearNewMessageEditText()
	{
		if(et_new_message==null) return;
		et_new_message.setText("");
		long key=message_uid==0 ? chat_id : message_uid;
		TempMessages.clear(key);
		attachments=new ArrayList();
		attachments_objects=new ArrayList();
		forward_messages=new ArrayList();

		UpdateAttachmentsCount();
	}

	private final static int PERMISSION_REQUEST_LOCATION=1;
	private final static int PERMISSION_REQUEST_RECORD_AUDIO=2;
	
	/**
	 * Only the audio permission result is handled here; attachGeo requests the location permission
	 * on the activity rather than on this fragment.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		if(requestCode==PERMISSION_REQUEST_RECORD_AUDIO)
		{
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				showRecordActivity();
		}
	}
	
	/**
	 * Clears the application's open-dialog markers. When the activity is finishing, it also marks
	 * unread messages read, restores the speakerphone and abandons any recording. The proximity
	 * listener is unregistered on every pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		KApplication.user_in_dialog=0;
		KApplication.chat_in_dialog=0;
		if(getActivity().isFinishing()) markAllAsRead();

		if(AttachmentsHelper.voiceOverSpeakerphoneEnabled())
		{
			//вернуть громкую связь в прежнее состояние
			if(getActivity().isFinishing()) speakerphoneReset();
			mSensorManager.unregisterListener(proximityListener);
		}
		
		if(getActivity().isFinishing()) cancelVoice();
	}
	
	/**
	 * Does nothing if read was cleared by preference or by the close-thread item, or if there is
	 * no unread incoming message; otherwise it marks them read and refreshes the widget.
	 */
	void markAllAsRead()
	{
		if(!read) return;
		
		ArrayList unread_messages=getUnreadIncomingMessages();
		if(unread_messages.size()==0) return;
		
		setAsRead(unread_messages);

		KateWidgetMessages.displayNewData(KApplication.current);
	}

	//непрочитанные входящие начиная с самого нового
	private ArrayList getUnreadIncomingMessages()
	{
		ArrayList fresh_messages=new ArrayList();
		// Stops at the first incoming message that is already read, so only the unbroken run of
		// newest unread incoming messages is returned; outgoing messages are skipped. Example in
		// normal order: unread, read, unread yields only the first id.
		for(int i=reverse_sort_order ? messages.size()-1 : 0;
		    reverse_sort_order ? i>=0 : i<messages.size();
		    i=reverse_sort_order ? i-1 : i+1)
		{
			Message m=(Message)messages.get(i);
			if(!m.is_out)
			{
				if(m.read_state) break;
				else fresh_messages.add(m.mid);
			}
		}
		return fresh_messages;
	}

	/**
	 * Marks this peer as the open dialog for the application and cancels its notification.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		KApplication.user_in_dialog=message_uid;
		KApplication.chat_in_dialog=chat_id;
		MessagesNotification.cancel(getActivity(), ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(message_uid)));
		
		if(AttachmentsHelper.voiceOverSpeakerphoneEnabled())
			mSensorManager.registerListener(proximityListener, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Redraws from the database and registers the new-messages, typing and bot-buttons receivers;
	 * receivers_registered lets onStop unregister only what was registered.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if(KApplication.session==null) return;
		prepareHeader();
		requeryOnUiThread(null, true);
		getActivity().registerReceiver(mIntentReceiver, new IntentFilter("com.elvaza.kate.intent.action.new_messages"));

		LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(
				typingBroadcastReceiver, new IntentFilter("com.elvaza.kate.intent.action.typing")
		);

		LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(
				botButtonsBroadcastReceiver, new IntentFilter("com.elvaza.kate.intent.action.bot_buttons")
		);

		receivers_registered=true;
		UpdateAttachmentsCount();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			if(receivers_registered)
			{
				getActivity().unregisterReceiver(mIntentReceiver);
				LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(typingBroadcastReceiver);
				LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(botButtonsBroadcastReceiver);
				receivers_registered=false;
			}
		}
		catch (Throwable e) 
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	/**
	 * Reverse order is the default, because the preference string defaults to "1"; any exception
	 * yields false.
	 */
	public boolean isReverseOrder()
	{
		try
		{
			SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(getActivity());
			return sPref.getString("key_messages_reverse_2", "1").equals("1");
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	
	private boolean receivers_registered=false;
	
	/**
	 * Requests the next page of older history, using the number of stored messages as the offset;
	 * with 30 rows stored, it asks for page_size more after them. state 2 stops the scroll
	 * listener from starting another request until callback_load_more sets it back to 0.
	 */
	final void loadMore()
	{
		Thread t=new Thread(){
			public void run() 
			{	
				try
				{
					state=2;
					KApplication.getSession(group_id).getMessagesHistory(getPeerId(), 0, null, messages_in_db, (long)page_size, null, callback_load_more, getActivity());
				}
				catch (Throwable e)
				{
					state=0;
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		};
		
		t.start();
	}
	
	/**
	 * Keeps inline keyboards in memory, keyed by message id.
	 */
	final void storeInlineButtonsInMemory(ArrayList new_messages)
	{
		for(Message m:(ArrayList<Message>)new_messages)
		{
			if(m.keyboard!=null && m.keyboard.inline)
				inline_bot_buttons.put(m.mid, m.keyboard);
		}
	}
	
	final void setMessageActivity()
	{
		if(group_id!=0) return;
		// The difference is divided into whole seconds, so the notification goes out only after
		// more than 5 full seconds: after 6000 ms but not after 5900 ms. Group sessions never send
		// it.
		long time=System.currentTimeMillis();
		//не чаще раза в 5 секунд
		if((time-last_activity)/1000>5)
		{
			last_activity=time;
			Thread t=new Thread()
			{
				public void run()
				{
					try
					{
						KApplication.getSession(group_id).setMessageActivity(getPeerId(), null, true, null, getActivity());
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			};
			
			t.start();
		}
	}
	
	/**
	 * Each branch matches one request code from a picker or uploader started here, and
	 * PhotoChooser sees every result first. Pickers that return an id add a typed attachment
	 * string; uploaders start an upload whose callback adds the attachment later. The counter is
	 * refreshed once near the end, and any exception is reported instead of crashing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		try{
		
		PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, intent, photoChooserCallback);
		
		if(requestCode == SHOW_NEW_MESSAGE_ACTIVITY && resultCode == Activity.RESULT_OK)
		{
			clearNewMessageEditText();
		}
		
		if(requestCode == 13 && resultCode == Activity.RESULT_OK)
		{
			refreshInThread(0);
		}
		// Both the own-audio picker and the audio search return a comma-separated list; 'a,b' adds
		// two attachments, each typed audio.
		if( (requestCode==ADD_AUDIO || requestCode==4) && resultCode==Activity.RESULT_OK)
		{
			String new_audios=intent.getStringExtra("audios");
			if(new_audios!=null && new_audios.length()>0)
			{
				String[] s_temp=new_audios.split(",");
				
				for(String audio_string:s_temp)
				{
					attachments.add(audio_string);
					attachments_objects.add("audio");
				}
			}
			Toast.makeText(getActivity().getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
		}
        if((requestCode==6 || requestCode==ADD_VIDEO) && resultCode==Activity.RESULT_OK)
        {
       	 	Long attached_video_id=intent.getLongExtra("video_id", 0);
       	 	Long attached_video_owner_id=intent.getLongExtra("owner_id", 0);
       	 	Log.i("Kate.MessageThreadFragm", "attached_video_id="+attached_video_id+" attached_video_owner_id="+attached_video_owner_id);
       	 	
       	 	// The video attachment string is video<owner>_<id>; a missing extra puts 0 in its
       	 	// place.
       	 	String new_video="video"+attached_video_owner_id+"_"+attached_video_id;
       	 	attachments.add(new_video);
       	 	attachments_objects.add("video");
       	 	Toast.makeText(getActivity().getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
        }
        // The uploaded video is attached later by MyVideoUploadCallback, once the upload finishes.
        if(requestCode==VIDEO_UPLOAD && resultCode==Activity.RESULT_OK)
        {
        	 Uri uri=(Uri)intent.getParcelableExtra("uri");
        	 String name=intent.getStringExtra("name");
        	 String description=intent.getStringExtra("desc");
        	 MyVideoUploadCallback c=new MyVideoUploadCallback();
        	 c.name=name;
        	 VideoUploader uploader=new VideoUploader(getActivity(), uri, null, c);
        	 uploader.upload(name, description, null, null, null, true);
        	 displayToast(R.string.upload_started);
        }

		// Map picker coordinates arrive as strings and become a location attachment.
		if(Helper.isGoogleMapsSupported() && requestCode==GoogleMapsActivity.CHOOSE_LOCATION && resultCode==Activity.RESULT_OK){
			String latitude = intent.getStringExtra("latitude");
			String longitude = intent.getStringExtra("longitude");
			updateLocation(latitude, longitude);
		}
		
		// Result of the photo options screen: a single uri is uploaded directly, and several go
		// through MultiUploader on a separate thread. uploadCallback attaches each finished photo.
		if(requestCode==7 && resultCode==Activity.RESULT_OK)
		{
			ArrayList uris=(ArrayList)intent.getSerializableExtra("uris");
			int resize_option=intent.getIntExtra("resize_option", 2);
			
			int photo_rotate=intent.getIntExtra("rotate", 0);
			displayToast(R.string.photo_upload_started);
			
			if(uris.size()==1)
			{
				Uri data = (Uri)uris.get(0);
				
				MessageUploader message_uploader = new MessageUploader(getActivity(), data, resize_option, uploadCallback, photo_rotate, null, group_id);
				message_uploader.upload();
			}
			else
			{
				new MultiUploader(uris, resize_option).start();
			}
		}
		
		// A single uri passed as text is uploaded with resize option 0 and rotation 0.
		if(requestCode==8 && resultCode==Activity.RESULT_OK)
		{
			Uri data=Uri.parse(intent.getStringExtra("uri"));
			MessageUploader message_uploader = new MessageUploader(getActivity(), data, 0, uploadCallback, 0, null, group_id);
			message_uploader.upload();
		}
		
		// Picked documents are attached as doc<owner>_<id>.
		if(requestCode==DOC_SELECT && resultCode==Activity.RESULT_OK)
		{
			Long attached_doc_id=intent.getLongExtra("doc_id", 0);
			Long attached_doc_owner_id=intent.getLongExtra("owner_id", 0);
			Log.i("Kate.MessageThreadFragm", "attached_doc_id="+attached_doc_id+" attached_doc_owner_id="+attached_doc_owner_id);
			
			String new_doc="doc"+attached_doc_owner_id+"_"+attached_doc_id;
			attachments.add(new_doc);
			attachments_objects.add("doc");
		}
		
		// The external recorder result is used only when new_voice is false.
		if(!new_voice && requestCode==DOC_SELECT_VOICE && resultCode==Activity.RESULT_OK)
		{
			String filepath=intent.getStringExtra("file");
			File f = new File(filepath);
			DocUploader doc_uploader = new DocUploader(getActivity(), f, null, null, 0, voiceUploadCallback, "audio_message");
			doc_uploader.upload();
		}
		
		if(requestCode==1 && resultCode==Activity.RESULT_OK){
			Uri fileUri = intent.getData();
			showVideoUploadActivity(fileUri);
		}
		 
	 	// The poll attachment string is poll<owner>_<id>.
	 	if(requestCode==POLL_CREATE && resultCode==Activity.RESULT_OK)
	 	{
	 		Long id = intent.getLongExtra("poll_id", 0);
	 		
	 		String s="poll"+intent.getLongExtra("owner_id", 0)+"_"+id;
	 		attachments.add(s);
	 		attachments_objects.add("poll");
	 	}
		
		// Placed after all attachment branches, so the counter and button visibility include the
		// additions.
		UpdateAttachmentsCount();
	 	
		// The picked image becomes this conversation's own background.
		if(requestCode==REQUEST_CHAT_BG && resultCode==Activity.RESULT_OK)
		{
			Uri data=intent.getData();
			setCutomBackground(data);
		}
		} catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	/**
	 * Request codes; ADD_AUDIO and the request code 4 used by showSearchActivity both land in the
	 * audio branch of onActivityResult.
	 */
	final private int ADD_VIDEO=3;
	final private int ADD_AUDIO=0;
	final private int POLL_CREATE=12;
	final private static int DOC_SELECT=10;

	public static final int REQUEST_CHAT_BG=2004;
	
	/**
	 * Receives the uploaded video's attachment string and attaches it on the UI thread, unless the
	 * fragment is detached.
	 */
	private class MyVideoUploadCallback extends VideoUploadCallback
	{
		String name;
		
		@Override
		public void uploadFinished(final String att_video)
		{
			if(getActivity()==null) return;
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run()
				{
					attachments.add(att_video);
		       	 	attachments_objects.add("video");
		       	 	UpdateAttachmentsCount();
		       	 	Toast.makeText(getActivity().getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Starts a MessageUploader for each uri in turn from its own thread, all reporting to
	 * uploadCallback.
	 */
	private class MultiUploader extends Thread
	{
		private ArrayList uris;
		private int resize_option;
		
		MultiUploader(ArrayList uris, int resize_option)
		{
			this.uris=uris;
			this.resize_option=resize_option;
		}
		
		@Override
		public void run()
		{
			for(Object uri:uris)
				new MessageUploader(getActivity(), (Uri)uri, resize_option, uploadCallback, 0, null, group_id).upload();
		}
	}
	
	/**
	 * Inserts the smile text at the cursor with its images applied, rather than appending it at
	 * the end.
	 */
	void addSmile(String text)
	{
		SpannableStringBuilder ssb=new SpannableStringBuilder(text);
		SmileHelper.insertSmiles(getActivity(), text, ssb, false);
		et_new_message.getText().insert(et_new_message.getSelectionEnd(), ssb);
	}
	
	void onBackspace()
	{
		SmileHelper.sendBackspace(et_new_message);
	}
	
	/**
	 * Toggles a message in the selection and switches delete mode on or off by the new selection
	 * size. The Long cast makes remove drop the element rather than treat the id as an index.
	 */
	final void selectMessageForDelete(long lg_uid)
	{
		if(selectedMessages.contains(lg_uid))
		{
			selectedMessages.remove((Long)lg_uid);
		}
		else
		{
			selectedMessages.add((Long)lg_uid);
		}
		
		thread_list_adapter.notifyDataSetChanged();
		checkDeleteMessages();
	}

	/**
	 * Shows the action bar for delete mode and labels it with the count; three selected messages
	 * give Delete(3).
	 */
	private void checkDeleteMessages()
	{
		if(getView()==null) return;
		
		selected_mode_for_delete=selectedMessages.size()>0;
		getView().findViewById(R.id.ll_forward_region).setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);
		((TextView)getView().findViewById(R.id.btn_forward)).setText(selected_mode_for_delete ? getText(R.string.delete)+"("+selectedMessages.size()+")" : getText(R.string.delete));
	}
	
	/**
	 * Same toggle as selectMessageForDelete, but for forwarding and replying; checkForwardMessages
	 * also hides the compose area while anything is selected.
	 */
	final void selectMessage(long lg_uid)
	{
		if(selectedMessages.contains(lg_uid))
		{
			selectedMessages.remove((Long)lg_uid);
		}
		else
		{
			selectedMessages.add((Long)lg_uid);
		}
		
		thread_list_adapter.notifyDataSetChanged();
		checkForwardMessages();
	}
	
	/**
	 * Empties the selection. Both checks run, so the shared action bar is hidden whichever mode
	 * was active, and reply mode is reset.
	 */
	public void clearSelectedMessages()
	{
		selectedMessages.clear();
		checkForwardMessages();
		checkDeleteMessages();
	}
	
	/**
	 * Passes the selected ids as a long array to the member picker for forwarding, then leaves
	 * selection mode.
	 */
	final void forwardSelectedMessages()
	{
		long[] old_uids_temp=new long[selectedMessages.size()]; 
		for(int i=0;i<selectedMessages.size();i++) old_uids_temp[i]=(Long)selectedMessages.get(i); 
		
		Intent intent=new Intent();
		intent.setClass(getActivity(), MembersActivity.class);
		intent.putExtra("com.elvaza.kate.only_members", false);
		intent.putExtra("com.elvaza.kate.new_message", true);
		intent.putExtra("com.elvaza.kate.forward_messages", old_uids_temp);
		getActivity().startActivity(intent);
		
		clearSelectedMessages();
	}

	private void checkForwardMessages()
	{
		if(getView()==null) return;
		
		selected_mode=selectedMessages.size()>0;
		if(!selected_mode) selected_mode_for_reply=false;
		getView().findViewById(R.id.ll_forward_region).setVisibility(selected_mode ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.compose).setVisibility(selected_mode ? View.GONE : View.VISIBLE);
		((TextView)getView().findViewById(R.id.btn_forward)).setText(selected_mode ? getText(R.string.label_forward)+"("+selectedMessages.size()+")" : getText(R.string.label_forward));
	}
	
	/**
	 * Releases views, popups, listeners and sensor objects; handler is nulled so that
	 * typingBroadcastReceiver stops touching views.
	 */
	@Override
	public void onDestroy() 
	{
		if(thread_list_adapter!=null) thread_list_adapter.destroy();
		thread_list_adapter=null;
		clearSelectedMessages();
		if(lv_message_thread!=null) lv_message_thread.setAdapter(null);
		lv_message_thread=null;
		if(et_new_message!=null) ((GifEditText)et_new_message).setBaseFragment(null);
		et_new_message=null;
		
		typingTextView=null;
		
		handler=null;
		pauser=null;
		if(stickerHintsWindow!=null) stickerHintsWindow.dismiss();
		stickerHintsWindow=null;
		stickerHintsView=null;
		stickerHintListener=null;
		stickerHintsAdapter=null;
		
		if(mentionHintsWindow!=null) mentionHintsWindow.dismiss();
		mentionHintsWindow=null;
		mentionHintsView=null;
		mentionHintListener=null;
		mentionHintsAdapter=null;

		view_bot_buttons=null;
		botKeyboard=null;

		mSensorManager=null;
		mProximity=null;
		proximityListener=null;
		
		super.onDestroy();
	}
	
	/**
	 * Queues the compose text with the pending attachments and forwards, unless real-time mode has
	 * already sent it; in that case the sent message is edited to the final text. Either way the
	 * field and attachments are reset and the list is redrawn.
	 */
	final void sendClicked()
	{
		//в режиме rtt сообщение уже отправлено, его надо только обновить
		if(!is_editting || !rtt)
			queue.add(et_new_message.getText().toString(), message_uid, chat_id, attachments, attachments_objects, null, group_id, forward_messages, null);
		if(is_editting)
		{
			updateMessageText();
			is_editting=false;
		}
		clearNewMessageEditText();
		requeryOnUiThread();
		onlineWarning(getActivity());
	}

	/**
	 * Sends an offline status unless KApplication.online is enabled or there is no session.
	 */
	static void setOffline()
	{
		if(KApplication.online.isEnabled()) return;
		Session session=KApplication.session;
		if(session==null) return;
		session.setOffline(null, null);
	}

	private boolean sendOnEnterEnabled()
	{
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sPref.getBoolean("key_send_on_enter", false);
	}

	/**
	 * Stores a non-empty draft under the conversation key, or removes the stored draft when the
	 * field is empty.
	 */
	public void saveDraft()
	{
		if(et_new_message!=null && et_new_message.getText()!=null)
		{
			String text=et_new_message.getText().toString();
			long key=message_uid==0 ? chat_id : message_uid;
			if(!text.equals("")) TempMessages.put(key, text);
			else TempMessages.clear(key);
		}
	}

	@Override
	protected void onRefreshButton()
	{
		refreshInThread(0);
	}

	/**
	 * Switches this fragment to another conversation without recreating it. It redraws, rebinds
	 * the queue, drops the old bot keyboard, reloads history and status, hides the pinned banner
	 * for non-chats and stops any recording.
	 */
	public void displayThread(long message_uid, long chat_id)
	{
		this.message_uid=message_uid;
		this.chat_id=chat_id;
		displayDraft();
		user=KApplication.db.fetchUserFull(this.message_uid);
		requeryOnUiThread(null, true);
		displayLastSeen();
		initQueue();
		resetBotKeyboard();
		refreshInThread(0);
		if(this.message_uid!=0) refreshOnlineStatusInThread();
		if(this.chat_id>0) refreshConversation();
		else
		{
			pinned_container.setVisibility(View.GONE);
			if(this.message_uid<0) getBotButtons();
		}
		cancelVoice();
	}

	final void displayLastSeen()
	{
		if(typingTextView==null) return;
		if(user==null)
		{
			typingTextView.setVisibility(View.GONE);
			return;
		}
		if(!user.online && user.last_seen!=0)
		{
			// A missing sex value or the value 2 selects the is_male wording; online_mobile must
			// be non-null here.
			boolean is_male=user.sex==null || user.sex.intValue()==2;
			typingTextView.setText(Helper.getLastSee(KApplication.current, user.last_seen, is_male, user.online_mobile.booleanValue()));
			typingTextView.setVisibility(View.VISIBLE);
			return;
		}
		typingTextView.setVisibility(View.GONE);
	}

	/**
	 * Fetches online and last-seen data for the peer user, stores it and updates the status line
	 * through callbackLastActivity; virtual users are skipped.
	 */
	private void refreshOnlineStatusInThread()
	{
		if(User.isVirtualUser(message_uid)) return;
		//не чаще раза в 5 минут
		Long last_refresh=(Long)refresh_time.get(message_uid);
		if(last_refresh!=null && last_refresh>System.currentTimeMillis()-300000) return;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// The timestamp is recorded when the request starts, so a failed request still
					// blocks retries for the throttle period.
					refresh_time.put(message_uid, System.currentTimeMillis());
					KApplication.getSession(group_id).getProfiles(new ArrayList(Collections.singletonList(message_uid)), null, "online,last_seen", null, new Callback(getActivity()){ @Override public void ready(Object users){ KApplication.db.createOrUpdateUsers((ArrayList<User>)users); callbackLastActivity.ready(users); }}, getActivity());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		}.start();
	}

	/**
	 * Asks the server for this peer's bot keyboard; buttonCallback then shows or resets it.
	 */
	final void getBotButtons()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).getBotButtons(getPeerId(), buttonCallback, getActivity());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		}.start();
	}

	/**
	 * Loads the conversation to learn its pinned message; callbackConversation then updates the
	 * banner.
	 */
	final void refreshConversation()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					KApplication.getSession(group_id).getConversationsById(getPeerId(), callbackConversation, getActivity());
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Helper.reportError(e);
				}
			}
		}.start();
	}

	/**
	 * Chooses the bubble-mode list background by theme; themes not listed get an empty drawable.
	 */
	public static int getBgByTheme()
	{
		switch(BaseActivity.Theme)
		{
		case R.style.KateIndigo:
		case R.style.KateLight:
		case R.style.KateOldLight:
			return R.drawable.d_message_bg_for_bubbles;
		case R.style.KatePink:
			return R.drawable.d_message_bg_for_bubbles_pink;
		default:
			return R.drawable.d_empty;
		}
	}

	/**
	 * Times the hiding of the typing indicator; it is nulled in onDestroy.
	 */
	Handler handler=new Handler();
	
	/**
	 * Focusing the compose field hides the bot keyboard.
	 */
	private View.OnFocusChangeListener onFocusChangeListener=new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if(hasFocus) hideBotKeyboard();
		}
	};
	
	private View.OnClickListener newMessageClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			sendClicked();
		}
	};
	
	/**
	 * Records only with the audio permission; otherwise it asks for the permission, and
	 * onRequestPermissionsResult starts recording once it is granted.
	 */
	private View.OnClickListener voiceClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.RECORD_AUDIO")!=PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, PERMISSION_REQUEST_RECORD_AUDIO);
				return;
			}
			
			showRecordActivity();
		}
	};
	
	/**
	 * Any new-messages broadcast re-reads the list from the database; with instant_read on, unread
	 * incoming messages are marked read as well.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			requeryOnUiThread();
			if(instant_read) markAllAsRead();
		}
	};
	
	/**
	 * A reading of exactly 0 counts as near; any non-zero value counts as far and turns the
	 * speakerphone back on through setSpeakerphoneEnabled.
	 */
	SensorEventListener proximityListener = new SensorEventListener(){
	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy)
	    {
	    }

	    @Override
	    public void onSensorChanged(SensorEvent event)
	    {
	        if(event.sensor.getType()!=Sensor.TYPE_PROXIMITY) return;
	        //телефон у уха - выключаем громкую связь
	        setSpeakerphoneEnabled(event.values[0]!=0);
	    }
	};

	private View.OnClickListener addAttachmentClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			hideBotKeyboard();
			createAddAttachmentDialog();
		}
	};

	/**
	 * Triggers loadMore when the oldest end of the list is visible: the top in reverse order, the
	 * bottom otherwise. It stays idle while state is non-zero or when the last requery found no
	 * stored messages.
	 */
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener()
	{
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if(state!=0) return;
			if(messages_in_db==0) return;
			//долистали до старых сообщений - подгрузить ещё
			boolean at_end=reverse_sort_order ? firstVisibleItem==0 : firstVisibleItem+visibleItemCount>=totalItemCount;
			if(at_end) loadMore();
		}
	};

	/**
	 * For callbacks on background threads: refreshes the counter on the UI thread unless the
	 * fragment is detached.
	 */
	final void UpdateAttachmentsCountOnUiThread()
	{
		if(getActivity()==null) return;
		
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UpdateAttachmentsCount();
			}
		});
	}

	final private static int ADD_AUDIO_MENU=0;

	/**
	 * Audio picker: id 0 opens the user's audio list (request ADD_AUDIO), and id 2 opens the
	 * search (request 4).
	 */
	final void createAttachAudioDialog()
	{
		final ArrayList items=new ArrayList();
		items.add(new MenuItemDetails(R.string.select_audio, 0));
		items.add(new MenuItemDetails(R.string.select_search_audio, 2));
		
		Dialog dialog=new AlertDialog.Builder(getActivity())
		.setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				int menu_id=((MenuItemDetails)items.get(id)).id;
				if(menu_id==ADD_AUDIO_MENU)
				{
					showAudioActivity();
				}
				else if(menu_id==2)
				{
					showSearchActivity(false);
				}
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	final void showAudioActivity()
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), AudioActivity2.class);
		intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra("com.elvaza.kate.select_audio", true );
		startActivityForResult(intent, ADD_AUDIO);
	}

	/**
	 * Search results come back with request 6 for video and request 4 for audio.
	 */
	final void showSearchActivity(boolean select_video)
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), SearchActivity.class);
		if(select_video)
		{
			intent.putExtra("com.elvaza.kate.select_video", true);
			startActivityForResult(intent, 6);
		}
		else
		{
			intent.putExtra("com.elvaza.kate.select_audio", true);
			startActivityForResult(intent, 4);
		}
	}

	final private static int ADD_VIDEO_MENU=0;

	/**
	 * Video options are own videos, search, or a gallery file; the gallery path returns with
	 * request 1 and continues in VideoUploadActivity.
	 */
	final void createAttachVideoDialog()
	{
		final ArrayList items=new ArrayList();
		items.add(new MenuItemDetails(R.string.select_video, 0));
		items.add(new MenuItemDetails(R.string.select_search_audio, 1));
		items.add(new MenuItemDetails(R.string.from_gallery, 2));

		Dialog dialog=new AlertDialog.Builder(getActivity())
		.setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				int menu_id=((MenuItemDetails)items.get(id)).id;
				if(menu_id==ADD_VIDEO_MENU)
				{
					attachVideo();
				}
				else if(menu_id==1)
				{
					showSearchActivity(true);
				}
				else if(menu_id==2)
				{
					Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("video/*");
					startActivityForResult(intent, 1);
				}
			}
		})
		.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	final void attachVideo()
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), VideoActivity2.class);
		intent.putExtra("com.elvaza.kate.user_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra("com.elvaza.kate.select_video", true );
		startActivityForResult(intent, ADD_VIDEO);
	}

	final private static int ADD_LOCATION=104;

	/**
	 * Asks the activity for coarse location permission if it is missing, and otherwise picks a
	 * location; the attachment type is logged in both cases.
	 */
	final void attachGeo()
	{
		if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION")!=PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, PERMISSION_REQUEST_LOCATION);
		else getLocationWithCheck();
		
		reportMessageAttachment("geo");
	}

	/**
	 * Opens the upload options screen through PhotoChooser with request 7, which onActivityResult
	 * uses to start the uploads.
	 */
	final void editPhotoBeforeUpload(ArrayList uris)
	{
		Intent intent=new Intent(getActivity(), PhotoUploadOptionsActivity.class);
		intent.putExtra("uris", uris);
		PhotoChooser.startActivity(getActivity(), this, intent, 7);
	}

	/**
	 * Attaches only the first uploaded photo, as photo<owner>_<id>; an empty list is ignored. The
	 * lists are changed on the UI thread, and with send_now the message goes out right after.
	 */
	final void photoAttachmentsUploaded(final ArrayList photos, final boolean send_now)
	{
		if(photos.size()==0) return;
		Photo photo=(Photo)photos.get(0);
		final String att_photo="photo"+photo.owner_id+"_"+photo.pid;
		if(getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				attachments.add(att_photo);
				attachments_objects.add("photo");
				UpdateAttachmentsCount();
				if(send_now) sendClicked();
			}
		});
	}

	/**
	 * Sends the sticker as its own queued message. When the first forward entry is negative, the
	 * pending attachments and forwards go with it and the fields get new empty lists; otherwise
	 * they stay pending for the next send.
	 */
	public void sendSticker(Integer sticker_id)
	{
		//если первым идёт пересылаемое сообщение, то стикер отправляется вместе с вложениями
		boolean with_attachments=forward_messages!=null && forward_messages.size()>0 && (Long)forward_messages.get(0)<0;
		ArrayList sticker_attachments=with_attachments ? attachments : null;
		ArrayList sticker_attachments_objects=with_attachments ? attachments_objects : null;
		ArrayList sticker_forward_messages=with_attachments ? forward_messages : null;
		queue.add("", message_uid, chat_id, sticker_attachments, sticker_attachments_objects, sticker_id, group_id, sticker_forward_messages, null);
		if(with_attachments)
		{
			attachments=new ArrayList();
			attachments_objects=new ArrayList();
			forward_messages=new ArrayList();
			UpdateAttachmentsCount();
		}
		requeryOnUiThread();
	}

	private void getLocationWithCheck()
	{
		if (Helper.isGoogleMapsSupported())
		{
			showGoogleMapsActivity();
		}
		else
		{
			getLocation();
		}
	}

	private void getLocation()
	{
		new MyLocation(getActivity()).getLocation(new MyLocation.LocationResult()
		{
			@Override
			public void gotLocation(Location location)
			{
				updateLocation(location);
			}
		});
	}

	/**
	 * Builds a Location from the map picker's text coordinates; unparsable text throws, and
	 * onActivityResult catches it.
	 */
	private void updateLocation(String latitude, String longitude)
	{
		Location location = new Location("network");
		location.setLatitude(Double.parseDouble(latitude));
		location.setLongitude(Double.parseDouble(longitude));
		
		updateLocation(location);
	}

	/**
	 * Adds at most one location per message: a second location is ignored until the lists are
	 * reset. Example: latitude 55.75 and longitude 37.62 become location:55.75;37.62.
	 */
	final void updateLocation(Location location)
	{
		if(location==null) return;
		if(attachments_objects.contains("location")) return;
		
		String s = "location:"+ location.getLatitude()+ ";"+ location.getLongitude();
		attachments.add(s);
		attachments_objects.add("location");
		
		AttachmentsActivity.attachmentsChanged();
		UpdateAttachmentsCountOnUiThread();
	}

	private void showGoogleMapsActivity()
	{
		Intent mapsIntent = new Intent();
		mapsIntent.setClass(getActivity(), GoogleMapsActivity.class);
		startActivityForResult(mapsIntent, GoogleMapsActivity.CHOOSE_LOCATION);
	}
	
	/**
	 * The document picker returns with DOC_SELECT, and onActivityResult attaches the result.
	 */
	final void showDocsActivity()
	{
		Intent intent=new Intent(getActivity(), DocsActivity2.class);
		intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
		intent.putExtra("select", true);
		startActivityForResult(intent, DOC_SELECT);
	}
	
	final void showAttachments()
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), AttachmentsActivity.class);
		intent.putExtra("com.elvaza.kate.is_thread_attachments", true);
		startActivity(intent);
	}
	
	private void makeSceenshot()
	{
		ScreenshotHelper.makeScreenshot(getActivity());
	}
	
	/**
	 * After confirmation, leaves the chat on a new thread and closes the screen without waiting
	 * for the result.
	 */
	private void leaveConversation()
	{
		DialogInterface.OnClickListener leaveListener=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which)
			{
				Thread t=new Thread()
				{
					public void run()
					{
						try
						{
							KApplication.getSession(group_id).removeUserFromChat(chat_id, account_id, null, getActivity());
						}
						catch(Throwable ex) 
						{
							ex.printStackTrace();
						}
					}
				};
				
				t.start();
				
				getActivity().finish();
			}
		};
		new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_left_conversation).setPositiveButton(R.string.label_leave_conversation, leaveListener).setNegativeButton(R.string.no, null).create().show();
	}
	final private static int VIDEO_UPLOAD=5;
	
	private void showVideoUploadActivity(Uri uri)
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), VideoUploadActivity.class);
		intent.putExtra("com.elvaza.kate.is_private", true);
		intent.setData(uri);
		startActivityForResult(intent, VIDEO_UPLOAD);
	}
	
	private boolean closeUnreadEnabled()
	{
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sPref.getBoolean("key_close_unread", false);
	}
	
	/**
	 * Offered only when a per-conversation background exists: item 0 picks another image, and item
	 * 1 deletes the current one.
	 */
	private void showBackgroundDialog()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		CharSequence[] options={getString(R.string.label_select_another), getString(R.string.delete)};
		builder.setTitle(R.string.title_chat_background).setItems(options, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dia, int which)
			{
				if(which==0) showGallery();
				else clearBackground();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Removes this conversation's image and re-runs checkChatBackground, which falls back to the
	 * global background when that preference is on.
	 */
	final void clearBackground()
	{
		long main_uid=message_uid==0 ? chat_id : message_uid;
		MessageThreadBgHelper.clear(main_uid);
		
		if(image_background!=null)
		{
			image_background.setImageDrawable(null);
			image_background.setVisibility(View.VISIBLE);
		}
		
		checkChatBackground();
	}
	
	/**
	 * The result arrives with REQUEST_CHAT_BG and goes to setCutomBackground.
	 */
	@SuppressLint("IntentReset")
	final void showGallery()
	{
		try
		{
			Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CHAT_BG);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	
	/**
	 * Copies the image locally, records it for this conversation and evicts this conversation's
	 * cached bitmap, so checkChatBackground decodes the new image.
	 */
	private void setCutomBackground(Uri uri)
	{
		long main_uid=message_uid==0 ? chat_id : message_uid;
		Uri bg=MessageThreadBackground.makeLocalCopy(uri, main_uid);
		MessageThreadBgHelper.put(main_uid, bg.toString());
		KApplication.getImageLoader().memoryCache.remove("[message_thread_background]"+Long.toString(main_uid));
		checkChatBackground();
	}

	public void showMyStickersActivity(){
		Intent intent=new Intent();
		intent.setClass(getActivity(), MyStickersActivity.class);
		getActivity().startActivityForResult(intent, 0);
	}
	
	private void searchByUser()
	{
		Intent intent=new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("com.elvaza.kate.search_messages", true);
		intent.putExtra("com.elvaza.kate.peer_id", getPeerId());
		startActivity(intent);
	}
	
	//у чатов peer_id смещён на 2000000000
	final long getPeerId()
	{
		return message_uid!=0 ? message_uid : 2000000000+chat_id;
	}
	
	/**
	 * Flips the per-conversation notification setting and reports the new state.
	 */
	private void disableNotifications()
	{
		boolean disabled=!ChatNotificationsHelper.isDisabledChat(getActivity(), message_uid, chat_id);
		ChatNotificationsHelper.setDisabledChat(getActivity(), message_uid, chat_id, disabled);
		displayToast(getString(disabled ? R.string.toast_disabled_notification_this_chat : R.string.toast_enabled_notification_this_chat));
	}
	
	/**
	 * Inline keyboards from loaded messages, keyed by message id.
	 */
	HashMap inline_bot_buttons=new HashMap();
	
	/**
	 * Starts recording. When new_voice is false, RecordEpisodeActivity is opened instead and
	 * returns a file with DOC_SELECT_VOICE. The inline recorder replaces the compose area only
	 * after both init and start succeed.
	 */
	final void showRecordActivity()
    {
    	if(!new_voice)
    	{
    		Intent intent=new Intent();
            intent.setClass(getActivity(), RecordEpisodeActivity.class);
            startActivityForResult(intent, DOC_SELECT_VOICE);
            return;
    	}
    	
    	rec=new VoiceRecorder();
    	LeakDetector.getInstance().monitorObject(rec);
        boolean initialized=rec.init((TimerTextView) getView().findViewById(R.id.current_time));
        if(!initialized) return;

        if(!rec.start(getActivity())) return;

        showVoiceRecorder(true);

        View send_button=getView().findViewById(R.id.voice_send);
        if(BaseActivity.IsCustomTheme) send_button.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        send_button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                sendVoice();
            }
        });

        getView().findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                cancelVoice();
            }
        });
        
        getView().findViewById(R.id.listenButton).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	if(rec!=null) rec.play(getActivity());
            }
        });
    }

    /**
     * Stops recording. When stop reports a complete file, it is uploaded as an audio_message
     * document and voiceUploadCallback sends or attaches it. The recorder UI closes in either
     * case.
     */
    private void sendVoice()
    {
        if(rec==null) return;
        boolean complete=rec.stop(getActivity());
        rec.releasePlayer();

        if(complete)
        {
        	File f=new File(rec.filepath);
            DocUploader doc_uploader=new DocUploader(getActivity(), f, null, null, 0, voiceUploadCallback, "audio_message");
            doc_uploader.upload();
        }

        showVoiceRecorder(false);
        rec=null;
    }

    /**
     * Stops a running recording without uploading; with no recorder it only resets the UI.
     */
    private void cancelVoice()
    {
        if(rec!=null){
            if(rec.isRecord) rec.stop(getActivity());
            rec.releasePlayer();
        }
        showVoiceRecorder(false);
        rec=null;
    }

    /**
     * Gives the compose area and the recorder opposite visibility.
     */
    private void showVoiceRecorder(boolean show)
    {
        View compose_reply=getView().findViewById(R.id.compose);
        compose_reply.setVisibility(show ? View.GONE : View.VISIBLE);

        View voice_recorder=getView().findViewById(R.id.voice_recorder);
        voice_recorder.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
	//отправляем статистику только для 10% случаев
	static void reportMessageAttachment(String type)
	{
		// Only a nanoTime remainder of 9 passes, which is one value in ten.
		if(System.nanoTime()%10<9) return;
		Map data=new TreeMap();
		data.put("type", type);
		Helper.reportEvent("MESSAGE_ATTACHMENT", data, 1);
	}

    /**
     * Selects the inline VoiceRecorder over the external recording activity.
     */
    boolean new_voice=true;

	
	/**
	 * Closes the hint popups and the bot keyboard on configuration changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		hideStickerHints();
		hideMentionHints();
		hideBotKeyboard();
	}
	
	/**
	 * Shows the voice button only for an empty field with no attachments; when the first forward
	 * entry is negative, one attachment is tolerated. Example: empty text, one attachment and
	 * forwards [-5] give 1 > 1, which is false, so the voice button stays visible.
	 */
	void setVoiceButtonVisibility()
	{
		if(!isVoiceButtonEnabled()) return;
		if(et_new_message==null) return;
		boolean show_voice = et_new_message.getText().length()>0 ? false : true;
		int first_non_forward_message=forward_messages!=null && forward_messages.size()>0 && (Long)forward_messages.get(0)<0 ? 1 : 0;
		if(attachments.size()>first_non_forward_message) show_voice=false;
		voiceButton.setVisibility(show_voice ? View.VISIBLE : View.GONE);
		sendButton.setVisibility(show_voice ? View.GONE : View.VISIBLE);
	}
	
	final static int DOC_SELECT_VOICE=11;
	
	static boolean isVoiceButtonEnabled()
	{
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sPref.getBoolean("voice_button", true);
	}
	
	final boolean isVoiceAutoSend()
	{
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sPref.getBoolean("voice_auto_send", true);
	}
	
	/**
	 * The bot keyboard button appears only with an empty field, no attachments and a keyboard that
	 * has buttons.
	 */
	final void setBotButtonsVisibility()
	{
		boolean show=et_new_message!=null && et_new_message.getText().length()>0 ? false : true;
		if(attachments.size()>0) show=false;
		if(botKeyboard==null || botKeyboard.buttons.size()==0) show=false;
		if(botKeyboardButton!=null) botKeyboardButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private View.OnClickListener botKeyboardButtonClick=new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(is_bot_keyboard_shown) hideBotKeyboard();
			else showBotKeyboard(true);
		}
	};

	BotKeyboard botKeyboard;
	/**
	 * For buttonCallback: updates the button and shows the keyboard on the UI thread, unless the
	 * keyboard was reset meanwhile.
	 */
	final void showBotKeyboardInUiThread()
	{
		if(getActivity()==null) return;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(botKeyboard==null) return;
				setBotButtonsVisibility();
				showBotKeyboard(true);
			}
		});
	}
	
	/**
	 * Bot buttons carry their BotButton in the view tag.
	 */
	private View.OnClickListener botButtonClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getTag()==null || !(v.getTag() instanceof BotButton)) return;
			BotButton button=(BotButton)v.getTag();
			
			actionBotButton(button);
		}
	};

	/**
	 * With for_new_thread, the button views are rebuilt and shown at once if the field and
	 * attachments are empty. Otherwise only visibility is restored, after 200 ms, once the field
	 * is rechecked. Inline and empty keyboards are never shown here, and the soft and smile
	 * keyboards are closed first.
	 */
	final void showBotKeyboard(boolean for_new_thread)
	{
		if(view_bot_buttons==null) return;

		if(botKeyboard==null) return;
		if(botKeyboard.buttons.size()==0) return;
		//inline-клавиатуры показываются в самих сообщениях
		if(botKeyboard.inline) return;
		Helper.hideKeyboard(getActivity());
		((MessageThreadActivity)getActivity()).smileKeyboard.onKeyDown();
		if(for_new_thread)
		{
			view_bot_buttons.removeAllViews();
			BotKeyboardHelper.fillKeyboard(botKeyboard, view_bot_buttons, getContext(), botButtonClickListener);
			if(et_new_message.getText().length()==0 && attachments.size()==0)
				visibleBotKeyboard();
		}
		else view_bot_buttons.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				//если за время ожидания ввели текст, то клавиатуру не показываем
				if(et_new_message==null || et_new_message.getText().length()!=0) return;
				if(attachments.size()!=0) return;
				visibleBotKeyboard();
			}
		}, 200);
	}
	
	/**
	 * Makes the keyboard visible and switches the toggle button to its active image.
	 */
	final void visibleBotKeyboard()
	{
		if(view_bot_buttons==null) return;
		view_bot_buttons.setVisibility(View.VISIBLE);
		is_bot_keyboard_shown=true;
		botKeyboardButton.setImageResource(BotKeyboardHelper.getImageBotKeyboardActive());
	}

	/**
	 * The bot keyboard changed: redraw and fetch the current buttons.
	 */
	private final BroadcastReceiver botButtonsBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			requeryOnUiThread();
			getBotButtons();
		}
	};
	
	/**
	 * A location button attaches the user's location instead of sending text; any other button
	 * sends its label and payload. A one-time keyboard is dropped after any press.
	 */
	final void actionBotButton(BotButton button)
	{
		if(!checkPayload(button.action_payload))
		{
			String payload=button.action_payload;
			Long author_id=null;
			if(botKeyboard!=null) author_id=botKeyboard.author_id;
			sendBotCommand(button.action_label, payload, author_id);
		}
		if(botKeyboard!=null && botKeyboard.one_time) resetBotKeyboard();
	}

	private boolean checkPayload(String payload_string)
	{
		if(payload_string!=null && payload_string.length()>0 && "location".equals(BotButton.parseButtonTypeFromPayload(payload_string)))
		{
			attachGeo();
			return true;
		}

		return false;
	}

	/**
	 * Queues the label as a message carrying the button payload. In a chat with a negative bot id,
	 * the text gets the bot's mention from the database as a prefix, so the label Start becomes
	 * the mention, a space, then Start.
	 */
	public void sendBotCommand(String action_label, String payload, Long bot_id)
	{
		String message=action_label;

		//в чате команда боту отправляется с упоминанием бота
		if(chat_id>0 && bot_id!=null && bot_id<0)
		{
			message=KApplication.db.getFullMentionForBot(bot_id)+" "+message;
		}

		queue.add(message, message_uid, chat_id, null, null, null, 0, null, payload);
		requeryOnUiThread();
	}

	/**
	 * Hides the keyboard panel but keeps botKeyboard, so the toggle button can show it again.
	 */
	public void hideBotKeyboard()
	{
		if(view_bot_buttons!=null && is_bot_keyboard_shown)
		{
			view_bot_buttons.setVisibility(View.GONE);
			is_bot_keyboard_shown=false;
			botKeyboardButton.setImageResource(BotKeyboardHelper.getImageBotKeyboard(false));
		}
	}

	/**
	 * Drops the keyboard entirely and hides its toggle button.
	 */
	private void resetBotKeyboard()
	{
		hideBotKeyboard();
		botKeyboard=null;
		botKeyboardButton.setVisibility(View.GONE);
	}

	final void resetBotKeyboardInUiThread()
	{
		if(getActivity()==null) return;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				resetBotKeyboard();
			}
		});
	}

	/**
	 * Back-key hook: returns true when it closed the bot keyboard, so the caller stops there.
	 */
	public boolean onKeyDown()
	{
		if(is_bot_keyboard_shown)
		{
			hideBotKeyboard();
			return true;
		}
		return false;
	}

	void showKeyboard()
	{
		et_new_message.requestFocus();
		//показываем с задержкой, пока поле не получило фокус
		et_new_message.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(getActivity()==null) return;
				InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_new_message, 0);
			}
		}, 200);
	}

	/**
	 * Lists the attachment sources, and each item's id routes the click. The gallery item uses id
	 * 2 for the internal gallery and 0 for the system one, and the attachments-list item appears
	 * only when something is attached.
	 */
	final void createAddAttachmentDialog()
	{
		final ArrayList items=new ArrayList();
		if(attachments.size()!=0) items.add(new MenuItemDetails(R.string.attachments_list, 106));
		items.add(new MenuItemDetails(R.string.photo_from_gallery, PhotoChooser.internalGalleryEnabled() ? 2 : 0));
		items.add(new MenuItemDetails(R.string.photo_from_camera, 1));
		items.add(new MenuItemDetails(R.string.photo_from_my_albums, 3));
		items.add(new MenuItemDetails(R.string.photo_by_link, 5));
		//если голосовой кнопки нет, то запись доступна отсюда
		if(!isVoiceButtonEnabled()) items.add(new MenuItemDetails(R.string.record_audio, 107));
		items.add(new MenuItemDetails(R.string.title_audio_info, 101));
		items.add(new MenuItemDetails(R.string.title_videos_info, 102));
		items.add(new MenuItemDetails(R.string.label_attach_graffiti, 103));
		items.add(new MenuItemDetails(R.string.label_attach_geo, ADD_LOCATION));
		if(chat_id>0) items.add(new MenuItemDetails(R.string.label_add_poll, 108));
		items.add(new MenuItemDetails(R.string.str_document, 105));

		Dialog addAttachmentMenuItemsDialog=new AlertDialog.Builder(getActivity())
		.setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				int menu_id=((MenuItemDetails)items.get(id)).id;
				if(menu_id==1)
				{
	    			PhotoChooser.getFromCamera(getActivity(), MessageThreadFragment.this);
				}
				else if(menu_id==0)
				{
					PhotoChooser.chooseFromGallery(getActivity(), MessageThreadFragment.this);
				}
				else if(menu_id==3)
				{
					PhotoChooser.startAlbumsActivity(getActivity(), MessageThreadFragment.this, false, null);
				}
				else if(menu_id==2)
				{
					PhotoChooser.chooseFromInternalGallery(getActivity(), MessageThreadFragment.this);
				}
				else if(menu_id==5)
				{
					Helper.showPhotoLinkDialog(getActivity(), MessageThreadFragment.this);
				}
				else if(menu_id==102)
				{
					createAttachVideoDialog();
				}
				else if(menu_id==101)
				{
					createAttachAudioDialog();
				}
				else if(menu_id==ADD_LOCATION){
					attachGeo();
				}
				else if(menu_id==103){
					GraffitiActivity.startActivity(MessageThreadFragment.this);
				}
				else if(menu_id==106){
					showAttachments();
				}
				else if(menu_id==105)
				{
					showDocsActivity();
				}
				else if(menu_id==108)
				{
					showCreatePollActivity();
				}
				else if(menu_id==107){
					showRecordActivity();
				}
			}
		})
		.create();
		addAttachmentMenuItemsDialog.setCanceledOnTouchOutside(true);
		addAttachmentMenuItemsDialog.show();
	}

	final void showCreatePollActivity()
	{
		Intent intent=new Intent();
		intent.setClass(getActivity(), PollCreateActivity.class);
		intent.putExtra("save", true);
		startActivityForResult(intent, POLL_CREATE);
	}

	/**
	 * Updates the counter badge and the limit check, then the voice, send and bot buttons, and
	 * also hides the bot keyboard.
	 */
	final void UpdateAttachmentsCount()
	{
		if(tv_attachments_count!=null && attachments!=null)
		{
			tv_attachments_count.setText(String.valueOf(attachments.size()));
			tv_attachments_count.setVisibility(attachments.size()>0 ? View.VISIBLE : View.GONE);
			Helper.checkLimitAttachments((BaseActivity)getActivity(), attachments.size(), false, false);
		}
		setVoiceButtonVisibility();
		setBotButtonsVisibility();
		hideBotKeyboard();
	}

	private TextView tv_attachments_count;
	
	/**
	 * The first page of history arrived: store it, fetch the senders, keep the inline keyboards,
	 * re-enable paging and redraw.
	 */
	Callback callback_messages = new Callback(getActivity())
	{
		@Override
		public void success(Object result)
		{
			ArrayList new_messages=(ArrayList)result;
			KApplication.db.createOrUpdateMessages(new_messages, account_id, true, group_id);
			getMissingUsers(new_messages);
			storeInlineButtonsInMemory(new_messages);
			state=0;
			requeryOnUiThread();
		}
	};

	/**
	 * Rows shown by the adapter. requeryOnUiThread replaces the contents in place, in the order
	 * set by reverse_sort_order.
	 */
	ArrayList messages=new ArrayList();
	
	/**
	 * Non-message rows are ignored. In selection mode a tap toggles the message; otherwise it
	 * opens the context menu, passing the message id as text in the owner_name argument.
	 */
	private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			Object item=adapterView.getAdapter().getItem(position);
			if(!(item instanceof Message)) return;
			Message m=(Message)item;
			if(selected_mode)
			{
				selectMessage(m.mid);
				return;
			}
			CreateContextMenu(m.mid, m.body, Long.toString(m.mid), m.read_state, m.is_out, m.body, position, m);
		}
	};
	
	View.OnKeyListener onKeyListener=new View.OnKeyListener(){
		
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event)
		{
			// Only the key-down event sends, so one Enter press sends once; the key is consumed.
			if(keyCode==KeyEvent.KEYCODE_ENTER && KeyEvent.ACTION_DOWN==event.getAction())
			{
				newMessageClick.onClick(null);
				return true;
			}
			return false;
		}
	};
	
	private TextView.OnEditorActionListener onEditorActionListener=new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
		{
			if(actionId==EditorInfo.IME_ACTION_SEND)
			{
				sendClicked();
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Re-reads the user from the database, which the status request has just updated, and redraws
	 * the status line on the UI thread.
	 */
	Callback callbackLastActivity=new Callback(getActivity())
	{
		@Override
		public void success(Object result)
		{
			user=KApplication.db.fetchUserFull(message_uid);
			if(getActivity()==null) return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					displayLastSeen();
				}
			});
		}
	};

	/**
	 * A missing or empty keyboard resets the UI; otherwise the keyboard is kept and shown.
	 */
	Callback buttonCallback=new Callback(getActivity())
	{
		@Override
		public void success(Object result)
		{
			BotKeyboard keyboard=(BotKeyboard)result;
			if(keyboard==null || keyboard.buttons.size()==0)
			{
				resetBotKeyboardInUiThread();
				return;
			}
			botKeyboard=keyboard;
			showBotKeyboardInUiThread();
		}
	};
	
	Callback callbackConversation=new Callback(getActivity())
	{
		@Override
		public void success(Object result)
		{
			final Message pinned=(Message)result;
			// pinned_message_id is set before the detach check, so the menu reflects the latest
			// pin even without a UI update.
			pinned_message_id=pinned!=null ? pinned.mid : 0;
			if(getActivity()==null) return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(pinned_container==null) return;
					if(pinned==null || HiddenPinnedMessages.isHidden(thread_id, pinned_message_id))
					{
						pinned_container.setVisibility(View.GONE);
						return;
					}
					((TextView)pinned_container.findViewById(R.id.textView)).setText(pinned.body);
					pinned_container.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	/**
	 * Same handling as callback_messages, for the older pages from loadMore.
	 */
	Callback callback_load_more = new Callback(getActivity())
	{
		@Override
		public void success(Object result)
		{
			ArrayList new_messages=(ArrayList)result;
			KApplication.db.createOrUpdateMessages(new_messages, account_id, true, group_id);
			getMissingUsers(new_messages);
			storeInlineButtonsInMemory(new_messages);
			state=0;
			requeryOnUiThread();
		}
	};

	/**
	 * Rows read from the database at the last requery; used as the loadMore offset and as the
	 * stored/queued boundary in CreateContextMenu.
	 */
	int messages_in_db=0;

	static void onlineWarning(Activity activity)
	{
	}

	/**
	 * Photos from the device go through the options screen; album photos arrive as names and are
	 * attached directly as photo attachments.
	 */
	private PhotoChooser.Callback photoChooserCallback=new PhotoChooser.Callback()
	{
		@Override
		public void selected(ArrayList<Uri> uris)
		{
			editPhotoBeforeUpload(uris);
		}

		@Override
		public void selectedFromAlbum(ArrayList<String> files)
		{
			for (String file_name : files) {
				attachments.add(file_name);
				attachments_objects.add("photo");
			}
			UpdateAttachmentsCount();
		}
	};

	/**
	 * Attaches each uploaded photo without sending it.
	 */
	protected UploadCallback uploadCallback=new UploadCallback()
	{
		@Override
		public void uploadFinished(ArrayList photos)
		{
			photoAttachmentsUploaded(photos, false);
		}
	};
	
    /**
     * Shows typing for this peer only. Each event restarts the 10 s timer, after which
     * hideTypingRunnable restores the last-seen text.
     */
    private final BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver() 
    {
    	@Override
    	public void onReceive(Context context, Intent intent) 
    	{
    		long peer_id=ThreadIdHelper.apiPeerId(intent.getLongExtra("user_id", 0), intent.getLongExtra("chat_id", 0));
    		if(peer_id!=getPeerId()) return;
    		if(typingTextView==null || handler==null) return;
    		
   			typingTextView.setText(R.string.typing);
   			typingTextView.setVisibility(View.VISIBLE);
   			handler.removeCallbacks(hideTypingRunnable);
   			handler.postDelayed(hideTypingRunnable, 10000);
    	}
    };

	Runnable hideTypingRunnable=new Runnable() 
	{
		@Override
		public void run()
		{
			displayLastSeen();
		}
	};
    
    /**
     * Time in milliseconds of the last typing notification sent.
     */
    private long last_activity=0;

    /**
     * When a voice upload finishes with auto-send on, the document goes out as its own message.
     * Otherwise it becomes a pending doc attachment and the counter is refreshed on the UI thread.
     */
    protected DocUploadCallback voiceUploadCallback=new DocUploadCallback()
    {
    	@Override
    	public void uploadFinished(ArrayList docs, File file)
    	{
    		Doc doc=(Doc)docs.get(0);
			String att_doc="doc"+Long.toString(doc.owner_id)+"_"+Long.toString(doc.did);
			if(isVoiceAutoSend())
			{
				ArrayList voice_attachments=new ArrayList();
				voice_attachments.add(att_doc);
				ArrayList voice_attachments_objects=new ArrayList();
				voice_attachments_objects.add("doc");
				queue.add("", message_uid, chat_id, voice_attachments, voice_attachments_objects, null, group_id, null, null);
				requeryOnUiThread();
			}
			else
			{
				attachments.add(att_doc);
				attachments_objects.add("doc");
				UpdateAttachmentsCountOnUiThread();
			}
    	}
    	
    	// A failed upload brings up a retry dialog on the UI thread, which uploads the same file
    	// again.
    	@Override
    	public void uploadFailed(final File file)
    	{
    		if(getActivity()==null) return;
    		getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					voiceUploadRetry(file);
				}
			});	
    	}
    };
    
    final void voiceUploadRetry(final File f)
    {
    	Dialog dialog=new AlertDialog.Builder(getActivity())
    	.setMessage(R.string.voice_upload_failed)
		.setPositiveButton(R.string.retry_send, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new DocUploader(getActivity(), f, null, null, 0, voiceUploadCallback, "audio_message").upload();
			}
		})
		.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		})
		.create();
    	 
    	 dialog.setCanceledOnTouchOutside(true);
		 dialog.show();
    }

	/**
	 * Content committed from the keyboard is sent as its own document message once it is uploaded.
	 */
	protected DocUploadCallback gifUploadCallback=new DocUploadCallback()
	{
		@Override
		public void uploadFinished(ArrayList docs, File file)
		{
			Doc doc=(Doc)docs.get(0);
			ArrayList gif_attachments=new ArrayList();
			gif_attachments.add("doc"+Long.toString(doc.owner_id)+"_"+Long.toString(doc.did));
			ArrayList gif_attachments_objects=new ArrayList();
			gif_attachments_objects.add("doc");
			queue.add("", message_uid, chat_id, gif_attachments, gif_attachments_objects, null, group_id, null, null);
			requeryOnUiThread();
		}

		@Override
		public void uploadFailed(File file)
		{
		}
	};

	/**
	 * Uploads keyboard-committed content under a name made of the current time in milliseconds
	 * plus the uri's extension.
	 */
	@Override
	public void onCommitContent(Uri uri)
	{
		String ext=getExtFromUri(uri);
		String file_name=System.currentTimeMillis()+ext;
		new DocUploader(getActivity(), null, uri, file_name, 0, gifUploadCallback, null).upload();
		displayToast(R.string.uploading_doc);
	}

	/**
	 * Takes everything from the last dot of the uri string. Example: a uri ending in anim.gif
	 * gives .gif; with no dot, substring(-1) throws and .gif is used.
	 */
	private String getExtFromUri(Uri uri)
	{
		try
		{
			String uri_string=uri.toString();
			return uri_string.substring(uri_string.lastIndexOf("."));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e, uri!=null ? uri.toString() : "null");
			return ".gif";
		}
	}
}
