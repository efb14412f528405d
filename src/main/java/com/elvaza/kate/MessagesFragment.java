/*
 * Shows the conversation list for the account or for a group from a local database cursor,
 * refreshes it from the network, and handles paging, multi-select deletion, hidden and pinned
 * dialogs, and a pick-a-recipient mode for sharing or forwarding. onCreate reads the arguments and
 * schedules the first refresh, and onCreateView builds the list and opens the cursor. Network
 * callbacks write results into the database, fetch missing users and online statuses, then requery
 * the cursor on the UI thread. The state field coordinates loading: refresh and loadMore set it to
 * 1, callbacks set it to 0, 2 or 3, and the scroll listener starts loadMore only at 0. Receivers
 * registered between onStart and onStop requery on new messages and show typing indicators that
 * clear six seconds after the last typing event.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.FixedChats;
import com.elvaza.utils.ScrollPauser;
import com.elvaza.utils.ShortcutHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import su.ynd.kate81.R;

public class MessagesFragment extends BaseFragment {
	
	private ListView lv_message_list;
	private DialogsAdapter message_list_adapter;
	Cursor cursor;
	/**
	 * When true, a tap opens compose with the shared or forwarded content instead of the thread,
	 * no long-press menu is attached, no automatic refresh is scheduled and the adapter shows
	 * checks.
	 */
	private boolean new_message = false; //опционально новое сообщение

	private Uri shared_photo = null; //если отправляем фотографию

	private String shared_text = null;
	private String photo_attachment;
	
	public boolean is_left_pane=false;
	long account_id=0;
	ScrollPauser pauser=new ScrollPauser();
	/**
	 * Starts at -1, so paging stays off until a first refresh callback sets 0, while the refresh
	 * guard (which only rejects 1) still lets the first refresh run.
	 */
	private int state=-1;//0-готов к загрузке, 1-идет загрузка,2-ошибка загрузки,3-всё загружено, повторная загрузка не требуется
	
	/**
	 * Passed to getSession and to every database query; a nonzero value forces an online refresh
	 * in onCreate and drops the hide, unhide, chat-creation and hidden-dialog menu entries.
	 */
	public long group_id;
	
	private LinearLayout ll_delete_region;
	private Button btn_delete;
	private boolean selected_mode_for_delete=false;
	/**
	 * Thread ids picked for bulk deletion, shared by reference with the adapter; a nonempty set
	 * switches taps into delete-selection mode.
	 */
	HashSet selectedDialogs=new HashSet();

	private long[] forward_messages; //массив сообщений для пересылки

	ArrayList uris_shared;

	/**
	 * Threshold for paging: a page with more than 15 dialogs (half of 30) keeps state 0, and a
	 * page of 15 or fewer sets state 3.
	 */
	int page_size=30;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.messages_list, container, false);
		initSwipeRefreshLayout(v);

		lv_message_list = (ListView) v.findViewById(R.id.lv_message_list);
		lv_message_list.setOnItemClickListener(listener);
		// Only the normal list gets the long-press menu, so the pick-recipient list cannot delete,
		// hide or pin.
		if (!new_message)
			lv_message_list.setOnItemLongClickListener(longClickListener);
		
		lv_message_list.setOnScrollListener(onScrollListener);

		if (MainActivity.isHeaderScrollEnabled()) {
			ViewCompat.setNestedScrollingEnabled(lv_message_list, true);
		}

		ll_delete_region=(LinearLayout) v.findViewById(R.id.ll_delete_region);
		
		View btn_delete_cancel=v.findViewById(R.id.btn_delete_cancel);
		btn_delete_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clearSelectedDialogs();
			}});
		
		btn_delete=(Button) v.findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteSelectedDialogs();
			}});
		
		setButtonsBg(v);

		// Opens the cursor from the database right away, so stored dialogs appear before any
		// network refresh finishes.
		showMessages();

		reportColdStartTime(v);

		return v;
	}

	static boolean reported;
	/**
	 * Reports the time from process start to this first view, at most once per process, only on
	 * API 24 and later (where getStartUptimeMillis exists) and only on the phone layout.
	 */
	private void reportColdStartTime(View v) {
		if (reported)
			return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return;

		if (KApplication.isTabletUi)
			return;

		// Set before the sampling check, so a process that is not sampled does not try again on
		// later views.
		reported = true;

		// Continues only when the wall clock in milliseconds modulo 100000 is 0, 1 or 2, about 3
		// starts in 100000.
		if (System.currentTimeMillis() % 100_000L >= 3L)
			return;

		// Posting defers the measurement until the view's queue runs this task, after the current
		// creation pass.
		v.post(() -> {
			long passed = SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis();
			// Measurements over one minute are discarded.
			if (passed > 60000)
				return;
			// The report is an exception with one synthetic frame, so all such reports share one
			// stack, and the elapsed milliseconds go in as the message text.
			Exception e = new Exception();
			StackTraceElement s0 = new StackTraceElement("FakeClass", "coldStart", "FakeClass.java",
					1);
			e.setStackTrace(new StackTraceElement[]{s0});
			Helper.reportError(e, String.valueOf(passed), true);

		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Without a session the method stops before reading arguments, leaving account_id at 0 and
		// scheduling no refresh.
		if (KApplication.session == null)
			return;
		
		if (getArguments() != null) {
			new_message = getArguments().getBoolean("com.elvaza.kate.new_message", false);
			forward_messages = getArguments().getLongArray("com.elvaza.kate.forward_messages");
			photo_attachment = getArguments().getString("com.elvaza.kate.photo_attachment");
			shared_photo = getArguments().getParcelable("shared_photo");

			uris_shared = (ArrayList) getArguments().getSerializable("shared_photos");

			shared_text = getArguments().getString("shared_text");
		}

		account_id = Long.parseLong(KApplication.session.getMid());
		if (getArguments() != null)
			group_id = getArguments().getLong("group_id");

		// The first load waits 500 ms on the creating thread's handler; online mode or a group
		// session gets the full dialogs request, otherwise the offline message search.
		if (!new_message)
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					if (KApplication.online.isEnabled() || group_id!=0)
						refreshInThread(); //простое обновление
					else
						offlineRefreshInThread();
				}}, 500);

	}
	@Override
	protected void onRefreshButton() {
		refreshInThread();
	}
	
	/**
	 * Network and database work runs on a plain background thread; overlapping calls are dropped
	 * by the state==1 guard inside refresh.
	 */
	void refreshInThread(){
		new Thread(){
			@Override
			public void run() {
				refresh();
			}}.start();
	}
	void offlineRefreshInThread(){
		new Thread(){
			@Override
			public void run() {
				offlineRefresh();
			}}.start();
	}
	
	/**
	 * Opens the dialogs cursor with the current hidden and pinned ids and no unread filter, lets
	 * the activity manage it, and builds an adapter that shares typing_users and selectedDialogs
	 * by reference so later changes appear after notifyDataSetChanged. On failure the error is
	 * reported and toasted, and the list is left without an adapter.
	 */
	protected void showMessages(){
		try{
			long before = System.nanoTime();
			cursor=KApplication.db.fetchDialogs(account_id, group_id, HiddenChats.getHiddenNow(),FixedChats.get(), false);
			Helper.reportDbReadDuration(before, "mf_fetchDialogs", cursor);

			startManagingCursor(cursor);
			User me = KApplication.db.fetchUser(account_id);
			message_list_adapter = new DialogsAdapter((BaseActivity)getActivity(), cursor, me, typing_users, selectedDialogs);
			message_list_adapter.show_checks=new_message;
			lv_message_list.setAdapter(message_list_adapter);
		}
		catch(Exception e){
			Helper.reportError(e);
			Toast.makeText(getActivity().getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Requests the first page (offset 0) of dialogs with the current unread filter;
	 * callback_messages stores the result and sets the paging state.
	 */
	private void refresh(){
		try{
			if (state==1)
				return;
			
			state=1;
			showProgressBar(true);
			account_id=Long.parseLong(KApplication.session.getMid());
			KApplication.getSession(group_id).getMessagesDialogs(0, 0, unread, callback_messages, getActivity());
			showProgressBar(false);
			MessageThreadFragment.onlineWarning(getActivity());
			// setOffline is called only for the account's own dialogs, never for a group session.
			if (group_id==0) MessageThreadFragment.setOffline();
		}
		catch(Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Offline mode searches all messages ("*", count 10) instead of the dialogs list; its callback
	 * sets state 3, so scrolling never pages here.
	 */
	private void offlineRefresh(){
		try{
			if (state==1)
				return;

			state=1;
			showProgressBar(true);
			account_id=Long.parseLong(KApplication.session.getMid());
			KApplication.getSession(group_id).searchMessages("*",null,0,10,null, null,callback_messages_offline, getActivity());
			showProgressBar(false);

		}
		catch(Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}
	

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions match cursor positions because the adapter wraps this same cursor.
			if (cursor==null || !cursor.moveToPosition(position))
				return;

			long thread_id = cursor.getLong(cursor.getColumnIndex("chat_id"));
			// A thread id encodes either a user or a chat; ThreadIdHelper splits it into the two
			// ids used below.
			long chat_id = ThreadIdHelper.getChatId(thread_id);
			long user_id = ThreadIdHelper.getUserId(thread_id);
			int unread_count=cursor.getInt(cursor.getColumnIndex("unread_count"));
			// Branch order matters: compose mode wins over the left pane, which wins over delete
			// selection, so in the left-pane layout a tap never toggles selection.
			if (new_message)
				showCompose(user_id, chat_id);
			else if (is_left_pane){
				((MessageThreadActivity)getActivity()).dialogSelected(user_id, chat_id);
				message_list_adapter.selected_thread_id=thread_id;
				message_list_adapter.notifyDataSetChanged();
			}
			else if (selected_mode_for_delete)
				selectDialogForDelete(thread_id);
			else
				ShowMessageThread(user_id, chat_id,unread_count);
			
		}
	};

	
	/**
	 * Static flag: once set, the next onStart of any instance rebuilds the cursor once and clears
	 * it.
	 */
	public static boolean redisplay_data=false;
	@Override
	public void onStart() { 
		super.onStart();
		// Both receivers are registered here and unregistered in onStop, so updates arrive only
		// while the fragment is started.
		getActivity().registerReceiver(mIntentReceiver, new IntentFilter("com.elvaza.kate.intent.action.new_messages"));
		LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(typingBroadcastReceiver,
				new IntentFilter("com.elvaza.kate.intent.action.typing"));
		
		if (redisplay_data){
			MessagesFragment.redisplay_data=false;
			refetchData();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(mIntentReceiver);
		LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(typingBroadcastReceiver);
	}
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Log.i("Kate.MessagesFragment", "Broadcast received");
	        // The cursor is null before the view is created and after onDestroy.
	        if (cursor==null)
				return;
	        
	        // Requeries the stored dialogs first, then fetches any users they mention that are
	        // missing from the database.
	        cursor.requery();
			getMissingUsersInThread();
	    }
	};

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
			// Returns false in delete mode so the long press is not consumed.
			if (selected_mode_for_delete)
				return false;
			
			// The adapter stores the user id in the row's default tag and the thread id under the
			// R.id.btn_add key.
			final long user_id = (Long)view.getTag();
			final long thread_id = (Long) view.getTag(R.id.btn_add);
			final long chat_id = ThreadIdHelper.getChatId(thread_id);

            // Menu codes: 1 delete, 2 shortcut, 3 hide, 4 unhide, 5 pin, 6 unpin; the click
            // handler switches on the code, not the position, because the list varies with
            // group_id and pin state.
            ArrayList menuItems = new ArrayList();
            menuItems.add(new MenuItemDetails(R.string.add_shortcut_for_dialog, 2));
			menuItems.add(new MenuItemDetails(R.string.delete_thread, 1));
            if (group_id == 0) {
                if (HiddenChats.isHidden(thread_id)) {
                    menuItems.add(new MenuItemDetails(R.string.unhide_dialog, 4));
                } else {
                    menuItems.add(new MenuItemDetails(R.string.hide_dialog, 3));
                }
            }

            if (!FixedChats.isFixed(thread_id)) {
                menuItems.add(new MenuItemDetails(R.string.label_pin_post, 5));
            } else {
                menuItems.add(new MenuItemDetails(R.string.label_unpin_post, 6));
            }

			Dialog dl = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							switch (((MenuItemDetails)menuItems.get(which)).code) {
								case 1:
									//удаление переписки
									if (is_left_pane){
										DeleteCallback o=new DeleteCallback(){
											@Override
											public void deleted() {
												selectDialog(0);
											}};
										deleteThread(user_id, chat_id,account_id,o,getActivity(),group_id);
									} else {
										selectDialogForDelete(thread_id);
									}
									break;
								case 2:
                                    ShortcutHelper.createShortcutIcon(getActivity(), user_id, chat_id, group_id);
                                    break;
                                case 3:
                                    // The first hide asks for a PIN when none is stored; later
                                    // hides reuse the stored PIN.
                                    if (TextUtils.isEmpty(HiddenChats.getPin())) {
                                        askPin(thread_id);
                                    } else {
                                        hideDialog(thread_id);
                                    }
                                    break;
                                case 4:
                                    HiddenChats.remove(thread_id);
                                    displayToast(R.string.done);
									break;
								case 5:
									// Pin and unpin change FixedChats and rebuild the cursor so
									// the order updates at once.
									FixedChats.add(thread_id);
                                    refetchData();
                                    break;
                                case 6:
                                    FixedChats.remove(thread_id);
                                    refetchData();
                                    break;
							}

                        }
				}).create();
			dl.setCanceledOnTouchOutside(true);
			dl.show();
			return true;
		}
	};
	/**
	 * Static map from user id to the time in milliseconds of the last profile fetch, shared by
	 * every instance and read by refreshOnlineStatus.
	 */
	static HashMap refresh_time=new HashMap();
	/**
	 * Unread-only filter toggled from the menu; it is passed to both the database query and the
	 * network request.
	 */
	boolean unread=false;

	Callback callback_profiles=new Callback(null){
		@Override
		public void ready(Object data) {
			// Each returned user is timestamped before the database write, so the next status
			// refresh skips them for two minutes.
			ArrayList<User> users=(ArrayList<User>) data;
			for (User u:users)
				refresh_time.put(u.uid, System.currentTimeMillis());
			long before = System.nanoTime();
			KApplication.db.createOrUpdateUsers(users);
			Helper.reportDbWriteDuration(before, "mf_createOrUpdateUsers");
		}
	};
	
	Callback callback_messages=new Callback(getActivity()){
		@Override
		public void ready(Object data) {
			final ArrayList<Message> messages=(ArrayList<Message>) data;
			// Resets offset to the size of the first page, so the next loadMore continues after
			// it.
			offset=messages.size();

			// A nonempty result in which every message fails LongPoll.isMessageBroken is treated
			// as a server error: state 2 and nothing stored.
			if (allMessagesBroken(messages)){
				state=2;
				displayToast(R.string.server_error);
				return;
			}
			
			long before = System.nanoTime();
			KApplication.db.createOrUpdateDialogs(messages, account_id, true, group_id, FixedChats.get());
			Helper.reportDbWriteDuration(before, "mf_createOrUpdateDialogs1");
			getUsers(messages);
			refreshOnlineStatus(messages);
			requeryOnUiThread();
			if (getActivity()!=null)
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (messages.size()>page_size/2)
						state=0;
					else
						state=3;
				}});
		}
		@Override
		public void error(Throwable exx) {
			super.error(exx);
			state=2;
		}
	};

	Callback callback_messages_offline=new Callback(getActivity()){
		@Override
		public void ready(Object data) {
			// Offline results are stored as messages rather than dialogs, and state becomes 3 at
			// once because there is no paging.
			final ArrayList<Message> messages=(ArrayList<Message>) data;

			long before = System.nanoTime();
			KApplication.db.createOrUpdateMessages(messages, account_id, true, group_id);
			Helper.reportDbWriteDuration(before, "mf_createOrUpdateMessages");
			getUsers(messages);
			refreshOnlineStatus(messages);
			requeryOnUiThread();
			state=3;
		}
		@Override
		public void error(Throwable exx) {
			super.error(exx);
			state=2;
		}
	};

	/**
	 * Reloads the own user for the adapter on the calling thread, then requeries the cursor on the
	 * UI thread because the cursor is bound to the list.
	 */
	private void requeryOnUiThread(){
		if (getActivity()==null)
			return;

		if (message_list_adapter!=null)
			message_list_adapter.me=KApplication.db.fetchUser(account_id);

		// Checked again because the fragment can detach during the database read above.
		if (getActivity()==null)
			return;

		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (cursor!=null)
					cursor.requery();
			}
		});
	}

	/**
	 * Collects non-virtual sender and chat-member ids plus the own id, drops those fetched within
	 * the last 120000 ms, and requests only the online field for the rest. For example, a user
	 * fetched 90 s ago is skipped and one fetched 150 s ago is requested.
	 */
	private void refreshOnlineStatus(ArrayList<Message> messages){
		ArrayList<Long> ll=new ArrayList<Long>();
		for (Message m:messages){
            if (!User.isVirtualUser(m.uid))
                ll.add(m.uid);
			ArrayList<Long> mem=m.chat_members;
			if (mem!=null)
				for (Long u:mem) {
					if (!User.isVirtualUser(u)) {
						ll.add(u);
					}
				}
		}

		if (KApplication.session!=null)
			ll.add(Long.parseLong(KApplication.session.getMid()));

		ArrayList<Long> ll2=new ArrayList<Long>(ll.size());
		for (Long uid:ll){
			long current_time=System.currentTimeMillis();
			Long val=(Long) refresh_time.get(uid);
			if (val!=null && val>=current_time-120000){//в базе профиль свежее 2 минут
				continue;
			}
			ll2.add(uid);
		}
		if (ll2.size()==0)
			return;
		if (KApplication.session!=null)
			KApplication.session.getProfiles(ll2, null, "online", "nom", callback_profiles, null);

	}
	
	/** загружаем инфу о присланных в диалоги профилях, если её нет в базе */
	public static void getUsers(ArrayList<Message> messages){
		//массив для пользователей
		ArrayList<Long> ll=new ArrayList<Long>();
		ArrayList<Long> ll_groups=new ArrayList<Long>();
		//формируем массив для пользователей, от которых пришли сообщения
		for (Message m:messages) {
			if (!User.isVirtualUser(m.uid)) {
				ll.add(m.uid);
			}
			else {
				// Virtual user ids stand for groups, so they are converted and fetched through
				// getMissingGroups.
				ll_groups.add(User.virtualUserIdToGroupId(m.uid));
			}

			if (m.chat_members!=null)
				ll.addAll(m.chat_members);
		}
		
		// The own id is always included so the adapter's own-user lookup can succeed.
		if (KApplication.session!=null)
			ll.add(Long.parseLong(KApplication.session.getMid()));
		KApplication.getMissingUsers(ll);
		KApplication.getMissingGroups(ll_groups);
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		if(!new_message) {
            if (group_id == 0) {
                menu.add(0, 25, 7200, R.string.label_create_chat);
            }
            if (group_id == 0) {
                menu.add(0, 63, 7300, R.string.important_messages);
                menu.add(0, 65, 7500, R.string.show_hidden_dialogs);
            }
            // The unread item is checkable and shows the current filter.
            MenuItem check_service = menu.add(0, 64, 7400, R.string.unread);
            check_service.setCheckable(true);
            check_service.setChecked(unread);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 25:
			newChat();
			return true;
		case 63:
			Intent intent=new Intent(getActivity(), DialogAttachmentsActivity.class);
			intent.putExtra("important", true);
			startActivity(intent);
			return true;
		case 65:
			askPinToShowHidden();
			return true;
		case 64:
			 // Toggles the filter, requeries the database at once, and also fetches from the
			 // network when online.
			 if (unread) {
				 unread = false;
			 } else {
				 unread = true;
			 }
			 refetchData();
			if (KApplication.online.isEnabled()){
				refreshInThread();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	

	private void ShowMessageThread(long user_id, long chat_id, int unread_count){
		Intent intent = new Intent();
		intent.setClass(getActivity(), MessageThreadActivity.class);
		// A positive chat_id opens a group chat; otherwise the thread is addressed by user id.
		if (chat_id>0)
			intent.putExtra("com.elvaza.kate.chat_id", chat_id);
		else
			intent.putExtra("com.elvaza.kate.message_uid", user_id);
		intent.putExtra("unread_count", unread_count);
		intent.putExtra("group_id", group_id);
		startActivity(intent);
	}

	@Override public void onResume() {
		super.onResume();
		
		// Message notifications are cancelled each time the list becomes visible.
		MessagesNotification.cancel(getActivity());
	}
	
	private void getMissingUsersInThread(){
		new Thread(){
			@Override
			public void run() {
				try {
					// Requeries only when getMissingUsers returns true.
					if (KApplication.getMissingUsers(KApplication.db.getUsersInMessages(account_id, group_id)))
						requeryOnUiThread();
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		}.start();
	}

	private void askPin(final long thread_id) {
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.hidden_chat_pin_dialog, null);
        final EditText edittext = (EditText) layout.findViewById(R.id.editText);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(R.string.pin_description);

        alert.setView(layout);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pin = edittext.getText().toString();
                // An empty PIN closes the dialog without storing anything or hiding the dialog.
                if (TextUtils.isEmpty(pin)) {
                    return;
                }

                HiddenChats.setPin(pin);
                hideDialog(thread_id);
            }
        });

		alert.setNegativeButton(R.string.label_cancel, null);
		Dialog dl = alert.create();
		dl.setCanceledOnTouchOutside(true);
		dl.show();
    }

    private void askPinToShowHidden() {
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.hidden_chat_pin_dialog, null);
        final EditText edittext = (EditText) layout.findViewById(R.id.editText);
        Dialog dl = new AlertDialog.Builder(getActivity()).setMessage(R.string.pin_description).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The input must equal the stored PIN exactly; on a match, shown is set
                        // and the cursor is rebuilt so the query re-reads the hidden list.
                        if (!edittext.getText().toString().equals(HiddenChats.getPin())) {
                            displayToast(R.string.incorrect_pin);
                            return;
                        }
                        HiddenChats.shown = true;
                        refetchData();
                    }
                }).setNegativeButton(R.string.label_cancel, null).create();
		dl.setCanceledOnTouchOutside(true);
		dl.show();
    }

    private void hideDialog(long thread_id) {
        HiddenChats.add(thread_id);
        // Clearing shown makes hidden dialogs filtered again before the refetch; the following
        // notice explains how to show them.
        HiddenChats.shown = false;
        refetchData();
        Dialog dl = new AlertDialog.Builder(getActivity()).setMessage(R.string.show_hidden_dialog)
                .setPositiveButton("OK", null).create();
		dl.setCanceledOnTouchOutside(true);
		dl.show();
    }

    /**
     * Stops managing and closes the old cursor before opening a new one with the current unread
     * filter, then swaps it into the adapter; showMessages must have created the adapter first.
     */
    private void refetchData(){
		if(cursor != null) {
			stopManagingCursor(cursor);
            cursor.close();
		}

		cursor = KApplication.db.fetchDialogs(account_id, group_id, HiddenChats.getHiddenNow(), FixedChats.get(), unread);
        startManagingCursor(cursor);
        message_list_adapter.changeCursor(cursor);
    }

	interface DeleteCallback{
		public void deleted();
	}
	
	/**
	 * Static so other screens can reuse it. After confirmation it deletes the thread locally,
	 * calls the callback at once, and then sends the server deletion on a background thread; zero
	 * ids are sent as null, so only the user or the chat is named.
	 */
	public static void deleteThread(final long user_id, final long chat_id, final long account_id, final DeleteCallback callback, final Activity activity, final long group_id){
		
		DialogInterface.OnClickListener realDelete = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				KApplication.db.deleteMessageThread(user_id, chat_id, account_id, group_id);
				callback.deleted();
				
				new Thread(){
					@Override
					public void run() {
						KApplication.getSession(group_id).deleteMessageThread(user_id!=0 ? user_id : null, chat_id!=0 ? chat_id : null, null, activity);
					}
				}.start();
				
			}};
			
		
		Dialog alertDialog = new AlertDialog.Builder(activity).setMessage(R.string.label_confirm_delete).setPositiveButton(R.string.yes, realDelete)
				  .setNegativeButton(R.string.no, null).create();
				alertDialog.show();
	}
	
	private void newChat(){
		Intent intent = new Intent(getActivity(), CheckMembersActivity.class);
		intent.putExtra("com.elvaza.kate.new_chat", true);
		startActivity(intent);
	}
	
	private void showCompose(long user_id, long chat_id){
		Intent intent = new Intent(getActivity(), NewMessageActivity.class);
		intent.putExtra("com.elvaza.kate.chat_id", chat_id);
		intent.putExtra("com.elvaza.kate.user_id", String.valueOf(user_id));

		if (forward_messages!=null)
			intent.putExtra("com.elvaza.kate.forward_messages", forward_messages);
		intent.putExtra("com.elvaza.kate.photo_attachment", photo_attachment);
		intent.putExtra("shared_photo", shared_photo);

		intent.putExtra("shared_text", shared_text);

		intent.putExtra("shared_photos", uris_shared);
		
		// Request code 1 is matched in onActivityResult, which finishes the host activity when
		// compose returns.
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onDestroy() {
		// Tears down the adapter and nulls the cursor and views, so receivers and background
		// callbacks that run later hit their null checks and return.
		if (message_list_adapter!=null)
			message_list_adapter.Destroy();
		message_list_adapter=null;
		if (lv_message_list!=null)
			lv_message_list.setAdapter(null);
		lv_message_list=null;
		listener=null;
		cursor=null;
		
		super.onDestroy();
	}

	/**
	 * Highlights one thread in the left pane; deleteThread's callback passes 0 to clear it.
	 */
	public void selectDialog(long thread_id){
		if (message_list_adapter==null)
			return;
		message_list_adapter.selected_thread_id=thread_id;
		message_list_adapter.notifyDataSetChanged();
	}

	private AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			checkIfLoadMoreRequired(firstVisibleItem+visibleItemCount, totalItemCount);
		}@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
	};
	/**
	 * Loads more when the last visible row is within two of the end and state is 0. For example,
	 * first visible 20 with 8 visible gives 28, and 28 >= 30-2 triggers a load.
	 */
	private void checkIfLoadMoreRequired(int lastInScreen, int totalItemCount) {
		if (totalItemCount==0)
			return;

		if ((lastInScreen >= totalItemCount-2) && (state==0)){
           	Log.i("Kate.MessagesFragment", "Loading more");
			// State is set to 1 before the thread starts, so repeated onScroll calls do not start
			// more loads.
			state=1;
            loadMore();
        	showProgressBar(true);
        }
    }

    /**
     * Number of dialogs already loaded: refresh resets it and each loaded page adds its size.
     */
    long offset=0;
	Callback callback_load_more=new Callback(getActivity()){
		@Override
		public void ready(Object data) {
			final ArrayList<Message> messages=(ArrayList<Message>) data;
			// Load-more pages are stored with false for the flag that the first page passes as
			// true.
			offset+=messages.size();
			long before = System.nanoTime();
			KApplication.db.createOrUpdateDialogs(messages, account_id, false, group_id, FixedChats.get());
			Helper.reportDbWriteDuration(before, "mf_createOrUpdateDialogs2");
			getUsers(messages);
			refreshOnlineStatus(messages);
			requeryOnUiThread();
			if (getActivity()!=null)
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (messages.size()>page_size/2)
						state=0;
					else
						state=3;
				}});
			showProgressBar(false);
		}
		@Override
		public void error(Throwable exx) {
			super.error(exx);
			state=2;
			showProgressBar(false);
		}
	};
	/**
	 * Uses the current offset as the page start; it does nothing when the cursor is gone or no
	 * session exists.
	 */
	private void loadMore(){
		new Thread(){
			@Override
			public void run() {
				if (cursor==null)
					return;
				if (KApplication.session==null)
					return;
				
				account_id=Long.parseLong(KApplication.session.getMid());
				KApplication.getSession(group_id).getMessagesDialogs(0, (int) offset, unread, callback_load_more, getActivity());
				if (group_id==0) MessageThreadFragment.setOffline();
			}
		}.start();
	}

	boolean allMessagesBroken(ArrayList<Message> messages){
		// An empty page counts as not broken, so it is stored normally and sets state 3.
		if (messages.size()==0)
			return false;
		for (Message m:messages){
			if (!LongPoll.isMessageBroken(m)){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: 
			getActivity().finish();
			break;
		}
	}

	/**
	 * Toggles the thread in the selection; new picks are added only while fewer than 25 are
	 * selected, so a 26th pick is ignored.
	 */
	private void selectDialogForDelete(long thread_id){
		
		if (selectedDialogs.contains(thread_id))
			selectedDialogs.remove(thread_id);
		else if (selectedDialogs.size()<25)
			selectedDialogs.add(thread_id);

		message_list_adapter.notifyDataSetChanged();
		checkDeleteDialogs();
	}
	
	/**
	 * Delete mode follows whether the set is nonempty, and the button shows the count, for example
	 * "Delete(3)"; it returns early before the view exists.
	 */
	private void checkDeleteDialogs(){
		if (ll_delete_region==null || btn_delete==null)
			return;
		selected_mode_for_delete=selectedDialogs.size()>0;

		ll_delete_region.setVisibility(selected_mode_for_delete?View.VISIBLE : View.GONE);
		btn_delete.setText(selected_mode_for_delete?getText(R.string.delete)+"("+selectedDialogs.size()+")" : getText(R.string.delete));
	}
	
	private void clearSelectedDialogs(){
		selectedDialogs.clear();
		checkDeleteDialogs();
	}
	
	private void deleteSelectedDialogs(){
		// Copies the ids before clearing the selection on the UI thread, so the background thread
		// works on its own list.
		final ArrayList<Long> ids=new ArrayList<Long>(selectedDialogs);
		clearSelectedDialogs();
		Thread t=new Thread(){
			@Override
			public void run() {
				ArrayList<Long> users=new ArrayList<Long>();
				ArrayList<Long> chats=new ArrayList<Long>();
				for (Long id:ids){
					long thread_id=(Long) id;
					KApplication.db.deleteMessageThread(ThreadIdHelper.getUserId(thread_id), ThreadIdHelper.getChatId(thread_id), account_id, group_id);

					// User threads are sent as user ids and chat threads as full thread ids, all
					// in one deleteDialogs call after the local deletes and requery.
					if (ThreadIdHelper.isUser(thread_id))
						users.add(ThreadIdHelper.getUserId(thread_id));
					else
						chats.add(thread_id);
				}
				requeryOnUiThread();
				showProgressBar(true);
				KApplication.getSession(group_id).deleteDialogs(users, chats, null, getActivity());
				showProgressBar(false);
			}
		};
		t.start();
	}
	
	/**
	 * Shared by reference with the adapter, which shows typing indicators from it.
	 */
	ArrayList<TypingInfo> typing_users=new ArrayList<TypingInfo>();

	public static class TypingInfo{
		long user_id;
		long chat_id;
	}
	/**
	 * With header scrolling on and the pager inside a CoordinatorLayout, hands the delete bar to
	 * the pager's FixedBottomBehavior through setLayout3; the cast requires that behavior type.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!MainActivity.isHeaderScrollEnabled())
			return;
		View pager = getActivity().findViewById(R.id.pager);
		if (pager == null)
			return;

		ViewGroup.LayoutParams pagerLayoutParams = pager.getLayoutParams();
		if (! (pagerLayoutParams instanceof CoordinatorLayout.LayoutParams))
			return;

		CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) pagerLayoutParams).getBehavior();

		((FixedBottomBehavior) behavior).setLayout3(getView().findViewById(R.id.ll_delete_region));
	}

	private final BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Kate.MessagesFragment", "Typing broadcast received");
			if (getActivity()==null || getActivity().isFinishing())
				return;

			// Missing extras become -1.
			long chat_id = intent.getLongExtra("chat_id", -1);
			long user_id = intent.getLongExtra("user_id", -1);

			TypingInfo info=new TypingInfo();
			info.chat_id=chat_id;
			info.user_id=user_id;
			// Each event is appended; the whole list is cleared 6000 ms after the last event
			// because every event reschedules the clear. For example, events at 0 s and 4 s are
			// cleared at 10 s.
			typing_users.add(info);
			if (message_list_adapter!=null)
				message_list_adapter.notifyDataSetChanged();

			handler.removeCallbacks(hideTypingRunnable);
			handler.postDelayed(hideTypingRunnable, 6000);

		}
	};

	/**
	 * Bound to the looper of the thread that constructs the fragment; it runs hideTypingRunnable.
	 */
	Handler handler=new Handler();
	Runnable hideTypingRunnable=new Runnable() {
		@Override
		public void run() {
			if (getActivity()==null || getActivity().isFinishing())
				return;
			typing_users.clear();
			if (message_list_adapter!=null)
				message_list_adapter.notifyDataSetChanged();
		}
	};
}
