/*
 * Composes and sends a text message with attachments, or edits an existing one, for a single user,
 * a chat, or a set of thread ids. Attachments live in two static lists that share indexes:
 * `attachments` holds a string for each item and `attachments_objects` holds its type tag or a
 * Photo at the same position. Picker screens are started with request codes, and onActivityResult
 * turns each result into a pair of entries. The send button picks one of three paths: queue per
 * recipient, edit through the session, or a single MessageSender. Unsent text is kept in
 * TempMessages and in the static MessageText/UserID pair.
 */
package com.elvaza.kate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.photoupload.MessageUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.smile.SmilePagerAdapter;
import com.elvaza.utils.MyLocation;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.TempMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import su.ynd.kate81.R;

public class NewMessageActivity extends BaseActivity{
	private EditText tb_new_message_text;
	/**
	 * Parsed from a string extra, or 0 when the extra is absent. A non-zero value is the draft
	 * key; otherwise chat_id is used.
	 */
	private Long user_id;
	/**
	 * A positive value means the message goes to a chat. This also decides the hint, the poll menu
	 * item and the typing-status peer.
	 */
	private long chat_id;
	private Button btn_new_message_send;
	private TextView counter;
	private Location geo_location=null;
	/**
	 * Static draft that outlives the activity. onCreate restores MessageText only when UserID
	 * equals the current user_id and the text is non-empty.
	 */
	private static String UserID ="",MessageText="";
	/**
	 * Parallel with attachments_objects: index i of each list describes the same item, so every
	 * add or clear must touch both lists. Example entry: "video5_7" paired with "video".
	 */
	static ArrayList attachments= new ArrayList();
	static ArrayList attachments_objects =new ArrayList();
	/**
	 * All forwarded ids take a single slot in the attachment lists. Three ids give
	 * "forward_messages3" paired with the FORWARD_MESSAGES_PREFIX tag.
	 */
	static ArrayList forward_messages=new ArrayList();//ArrayList of Long
	static String FORWARD_MESSAGES_PREFIX="forward_messages";
	/**
	 * Read from the intent and only passed through to MessageSender.
	 */
	private String message_type;
	private TextView tv_attachments_count;
	private View ff_attachments_count_placeholder;
	/**
	 * When non-null the screen is in edit mode: header and button change, the body and attachments
	 * are preloaded, the save path calls editMessage, and no typing status is sent.
	 */
	Message edit_message;
	/**
	 * Used only as the peer for editMessage.
	 */
	long peer_id;
	/**
	 * Thread ids; ThreadIdHelper splits each one into a user id or a chat id. When set, the send
	 * button queues one message per id.
	 */
	Set user_ids;
	private View.OnClickListener send_clickListener =new View.OnClickListener() {
		public void onClick(View arg0) {
			if(user_ids!=null || edit_message!=null){
				if(edit_message==null){
					// The static lists are cleared just after finish() below while the worker
					// thread is still looping, so the thread works on these copies.
					final ArrayList _attachments=new ArrayList(attachments);
					final ArrayList _attachments_objects=new ArrayList(attachments_objects);
					final ArrayList _forward_messages=new ArrayList(forward_messages);
					new Thread(){
						public void run() {
							try {
								// Each thread id gets its own queue entry. The 500 ms sleep spaces
								// the adds between recipients.
								for(Object _id : user_ids){
									long id=(Long)_id;
									MessageSendQueue queue=MessageSendQueueManager.getQueue(id, 0);
									long uid=ThreadIdHelper.getUserId(id);
									long local_chat_id=ThreadIdHelper.getChatId(id);
									queue.add(tb_new_message_text.getText().toString(), uid, local_chat_id, _attachments, _attachments_objects, null, 0, _forward_messages, null);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							catch (Throwable ex) {
								ex.printStackTrace();
								Helper.reportError(ex);
							}
						};
					}.start();
					// The draft is cleared and the screen closes at once, without waiting for the
					// queued sends.
					MessageText="";
					UserID="";
					TempMessages.clear(user_id!=0 ? user_id : chat_id);
					setResult(RESULT_OK);
					finish();
					forward_messages.clear();
					attachments.clear();
					attachments_objects.clear();
				}
				else{//edit
					// The edit path keeps the activity open. editCallback closes it on success,
					// and it passes the static attachments list itself, not a copy.
					new Thread(){
						public void run() {
							showProgressBar(true);
							KApplication.session.editMessage(edit_message.mid, tb_new_message_text.getText().toString(), peer_id, attachments, editCallback, NewMessageActivity.this);
							showProgressBar(false);
						};
					}.start();
				}
			}
			else{
				// Single-recipient path: user_id or chat_id selects the target. callback3 disables
				// the controls on start, re-enables them on error, and clears state and finishes
				// on ready.
				new MessageSender(NewMessageActivity.this, tb_new_message_text.getText().toString(), user_id, chat_id, message_type, callback3, attachments, attachments_objects, forward_messages, null, 0, null)
					.sendMessage(KApplication.session);
			}
		}};
		/**
		 * Runs when the edit succeeds: it empties both attachment lists and returns RESULT_OK.
		 */
		Callback editCallback=new Callback(this){
			@Override
			public void ready(Object result) {
				displayToast(R.string.done);
				attachments.clear();
				attachments_objects.clear();
				NewMessageActivity.this.setResult(RESULT_OK);
				NewMessageActivity.this.finish();
			}};

			private MessageSender.MessageSenderCallback callback3=new MessageSender.MessageSenderCallback(){
				@Override
				public void ready() {
					MessageText="";
					UserID="";
					// Draft key rule used throughout: user_id when non-zero, otherwise chat_id.
					// The same expression appears in onCreate and onKeyDown.
					TempMessages.clear(user_id!=0 ? user_id : chat_id);
					NewMessageActivity.this.setResult(RESULT_OK);
					NewMessageActivity.this.finish();
					forward_messages.clear();
					attachments.clear();
					attachments_objects.clear();
				}
				@Override
				public void error(Throwable e, String message, final ArrayList<String> failed_attachments, final ArrayList<Object> failed_attachments_objects) {
					// The controls are re-enabled through runOnUiThread. The failed-attachment
					// arguments are ignored, and the lists stay filled so the user can press send
					// again.
					enableButtonOnUiThread();
					showProgressBar(false);
				}
				@Override
				public void start() {
					// Disables sending and every attachment control until ready or error, so a
					// second tap cannot start a duplicate send.
					showProgressBar(true);
					btn_new_message_send.setEnabled(false);
					findViewById(R.id.btn_add_attachment).setEnabled(false);
					findViewById(R.id.add_smile).setEnabled(false);
					findViewById(R.id.btn_attachments).setEnabled(false);
				}
				@Override
				public void refreshed() {
				}
			};

			private View.OnClickListener attachments_OnClickListerer =new View.OnClickListener() {
				public void onClick(View arg0) {
					Intent i=new Intent();
					i.setClass(NewMessageActivity.this, AttachmentsActivity.class);
					// The flag tells AttachmentsActivity it is listing message attachments.
					i.putExtra("com.elvaza.kate.is_message_attachments", true);
					startActivity(i);	
				}
			};
			private View.OnClickListener add_attachment_OnClickListerer =new View.OnClickListener() {
				public void onClick(View arg0) {
					createAddAttachmentDialog();
				}
			};

			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.new_message_layout);
				setHeaderTitle(R.string.label_menu_new_message);
				// The id arrives as a string extra; a non-numeric value makes parseLong throw.
				if (getIntent().hasExtra("com.elvaza.kate.user_id"))
					user_id=Long.parseLong(getIntent().getStringExtra("com.elvaza.kate.user_id"));
				else
					user_id=0l;

				user_ids=(HashSet)getIntent().getSerializableExtra("com.elvaza.kate.user_ids");

				edit_message=(Message)getIntent().getSerializableExtra("message");
				peer_id=getIntent().getLongExtra("peer_id", 0);
				if(edit_message!=null){
					setHeaderTitle(R.string.label_editing_profile);
				}

				chat_id=getIntent().getLongExtra("com.elvaza.kate.chat_id", 0);
				if(user_id==null && chat_id<=0 && user_ids==null && edit_message==null)
					finish();

				// The lists are static, so they are emptied on every creation before the extras
				// below add their items. Otherwise leftovers from an earlier compose would appear.
				attachments.clear();
				attachments_objects.clear();
				forward_messages.clear();

				// Builds the hint's recipient text. Users give "first last" and chats give their
				// title, joined with ", ", e.g. "A B, Chat".
				String name="";
				if(user_id!=null && user_id!=0){
					User u=KApplication.db.fetchUser(user_id);
					if(u!=null)
						name=u.first_name+" "+u.last_name;
				}
				// The current account id, needed by fetchChatName.
				long uid=Long.parseLong(KApplication.session.getMid());
				if(user_ids!=null){
					for(Object _id : user_ids){
						long id=(Long)_id;
						if(ThreadIdHelper.isUser(id)){
							User u=KApplication.db.fetchUser(ThreadIdHelper.getUserId(id));
							if(u!=null){
								if(name.length()>0)
									name+=", ";
								name+=u.first_name+" "+u.last_name;
							}
						}
						else{
							if(name.length()>0)
								name+=", ";
							name+=KApplication.db.fetchChatName(ThreadIdHelper.getChatId(id), uid);
						}
					}
				}

				message_type=getIntent().getStringExtra("com.elvaza.kate.message_type");

				counter = (TextView) findViewById(R.id.counter);
				tb_new_message_text = (EditText) findViewById(R.id.tb_new_message_text);
				// The hint is set only for new messages; in edit mode the body fills the field
				// instead.
				if(edit_message==null){
					if(chat_id>0)
						tb_new_message_text.setHint(getText(R.string.new_message_for)+" "+KApplication.db.fetchChatName(chat_id, uid));
					else
						tb_new_message_text.setHint(getText(R.string.new_message_for)+" "+name);
				}

				// First watcher: it only drives the over-limit counter.
				tb_new_message_text.addTextChangedListener(new TextChangedListener());

				String message_text=getIntent().getStringExtra("com.elvaza.kate.message_text");
				// The static draft comes back only when reopened for the same user. An explicit
				// message_text extra then replaces it; otherwise a TempMessages draft, if any,
				// replaces it.
				if(user_id!=0 && UserID.equals(String.valueOf(user_id)) && MessageText.length()>0)
					tb_new_message_text.setText(MessageText);
				if(message_text!=null && message_text.length()>0){
					MessageText=message_text;
					tb_new_message_text.setText(message_text);

					// Turns smile codes in the text into images inside the field's Editable.
					SmileHelper.insertSmiles(this, message_text, tb_new_message_text.getText(), false);
				}
				else{
					String saved_text = TempMessages.take(user_id != 0 ? user_id : chat_id);
					if(Helper.isNotEmpty(saved_text)){
						tb_new_message_text.setText(saved_text);
						// Puts the cursor after the restored draft.
						tb_new_message_text.setSelection(saved_text.length());

						Editable et = tb_new_message_text.getText();
						SmileHelper.insertSmiles(this, et.toString(), et, false);
					}
				}
				String photo_attachment=getIntent().getStringExtra("com.elvaza.kate.photo_attachment");
				// A pre-attached photo id from the intent, tagged "photo".
				if(photo_attachment!=null && photo_attachment.length()>0){
					attachments.add(photo_attachment);
					attachments_objects.add("photo");
				}
				long[] forward_messages_ids=getIntent().getLongArrayExtra("com.elvaza.kate.forward_messages");
				if(forward_messages_ids!=null && forward_messages_ids.length>0){
					for(long id : forward_messages_ids){
						forward_messages.add(id);
					}
					// One slot for the whole batch, numbered by the count just added.
					attachments.add(FORWARD_MESSAGES_PREFIX+String.valueOf(forward_messages.size()));
					attachments_objects.add(FORWARD_MESSAGES_PREFIX);
				}

				// Records which user the static MessageText belongs to; it is "0" when there is no
				// user.
				UserID=Long.toString(user_id);
				btn_new_message_send = (Button) findViewById(R.id.btn_new_message_send);
				btn_new_message_send.setOnClickListener(send_clickListener);
				tb_new_message_text.requestFocus();

				// Second watcher: it keeps the static draft in sync with the field and, when the
				// preference allows, reports typing (throttled in setMessageActivity).
				tb_new_message_text.addTextChangedListener(new TextWatcher(){

					@Override
					public void afterTextChanged(Editable s) {
						MessageText=s.toString();
						if(MessageText.length()>0 && allowSendTypingStatus()){
							setMessageActivity();
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}});
				ImageButton btn_add_attachment = (ImageButton) findViewById(R.id.btn_add_attachment);
				btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);
				ImageButton btn_attachments= (ImageButton) findViewById(R.id.btn_attachments);
				btn_attachments.setOnClickListener(attachments_OnClickListerer);
				if(edit_message!=null){
					// Edit mode overwrites any text set above, moves the cursor to the end,
					// relabels the button and loads the message's attachments into both lists.
					tb_new_message_text.setText(edit_message.body);
					tb_new_message_text.setSelection(edit_message.body.length(), edit_message.body.length());

					btn_new_message_send.setText(R.string.label_save);

					WallPostActivity.attachmentsToStrings(edit_message.attachments, attachments, attachments_objects);
				}
				tv_attachments_count= (TextView) findViewById(R.id.tv_attachments_count);
				ff_attachments_count_placeholder=findViewById(R.id.ff_attachments_count_placeholder);
				// Shows the count for the items added from the intent before any shared media is
				// handled.
				UpdateAttachmentsCount();

				// A shared photo, like a list of shared photos, first goes to
				// PhotoUploadOptionsActivity (request 7). The upload starts in onActivityResult.
				Uri photo = getIntent().getParcelableExtra("shared_photo");
				if(photo!=null)
					editPhotoBeforeUpload(Helper.makeUriList(photo));

				ArrayList multiple_photos=(ArrayList)getIntent().getSerializableExtra("shared_photos");
				if(multiple_photos!=null)
					editPhotoBeforeUpload(multiple_photos);

				String share_text = getIntent().getStringExtra("shared_text");
				if(Helper.isNotEmpty(share_text)){
					// Shared text replaces whatever the field held and becomes the static draft.
					this.MessageText=share_text;
					tb_new_message_text.setText(share_text);
				}

				smileKeyboard=new SmileKeyboard();
				// Binds the smile keyboard to the add_smile button; picks go to the listener
				// below.
				smileKeyboard.init(this, findViewById(R.id.add_smile), listener);
				smileKeyboard.registerEditText(tb_new_message_text);
			}

			protected void onResume() {
				super.onResume();
				// Recounts whenever the screen returns, e.g. from AttachmentsActivity or a picker.
				UpdateAttachmentsCount();
			}

			/**
			 * Shows the number of attachments on the badge and hides the badge at zero. It runs
			 * the same limit check the attach dialog uses, but with the last flag false.
			 */
			private void UpdateAttachmentsCount() {
				if(tv_attachments_count!=null && this.attachments!=null)
				{
					tv_attachments_count.setText(String.valueOf(attachments.size()));
					ff_attachments_count_placeholder.setVisibility(attachments.size()>0? View.VISIBLE:View.GONE);
					Helper.checkLimitAttachments(this, attachments.size(), false, false);
				}
			}

			private void enableButtonOnUiThread()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						btn_new_message_send.setEnabled(true);
						findViewById(R.id.btn_add_attachment).setEnabled(true);
						// Дополнительные кнопки
						findViewById(R.id.add_smile).setEnabled(true);
						findViewById(R.id.btn_attachments).setEnabled(true);
					}
				});
			}

			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Saves non-empty text under the draft key before the default back handling. Empty
				// text leaves any older draft in place.
				if(keyCode==KeyEvent.KEYCODE_BACK){
					//save message locally
					String text=tb_new_message_text.getText().toString();
					if(!text.equals("")){
						TempMessages.put(user_id!=0 ? user_id : chat_id, text);
					}
				}
				return super.onKeyDown(keyCode, event);
			}

			/* attach audio */
			private void createAttachAudioDialog() {
				// The switch uses each item's code, not its position, so the codes 0 and 2 stay
				// valid if items are reordered.
				ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();
				menuItems.add(new MenuItemDetails(R.string.select_audio, 0));
				menuItems.add(new MenuItemDetails(R.string.select_search_audio,2));
				Dialog dialog = new AlertDialog.Builder(NewMessageActivity.this)
				.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (menuItems.get(which).code) {
						case 0:
							showAudioActivity();
							break;
						case 2:
							showSearchActivity(false);
							break;
						}
					}})
					.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}

			private void showAudioActivity() {
				Intent i=new Intent();
				i.setClass(NewMessageActivity.this,AudioActivity2.class);
				i.putExtra("com.elvaza.kate.owner_id", Long.parseLong(KApplication.session.getMid()));
				i.putExtra("com.elvaza.kate.select_audio", true);
				// Request 0 is the user's own audio list. Its result is read together with request
				// 4.
				startActivityForResult(i, 0);
			}

			private void showSearchActivity(boolean isVideo) {
				Intent i=new Intent();
				i.setClass(NewMessageActivity.this, SearchActivity.class);
				// Video search uses request 6 (read with 3) and audio search uses request 4 (read
				// with 0).
				if (isVideo)
				{
					i.putExtra("com.elvaza.kate.select_video", true);
					startActivityForResult(i, 6);
				}
				else
				{
					i.putExtra("com.elvaza.kate.select_audio", true);
					startActivityForResult(i, 4);
				}
			}

			protected void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				super.onActivityResult(requestCode, resultCode, data);
				// PhotoChooser sees every result first and calls photoChooserCallback for its own
				// codes. The checks below map the rest: 0/4 audio, 3/6 video, CHOOSE_LOCATION, 7
				// upload options, 8 paint, 10 document, 12 poll.
				PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);

				if((requestCode==0 || requestCode==4) && resultCode==RESULT_OK){
					// "audios" is a comma-separated list, so "a,b" adds two entries, each tagged
					// "audio". The toast shows even when the list is empty.
					String s=data.getStringExtra("audios");
					if(s!=null && s.length()>0){
						String[] s_list=s.split(",");
						for(String i : s_list){
							attachments.add(i);
							attachments_objects.add("audio");
						}
					}
					Toast.makeText(getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
				}
				if ((requestCode==6 || requestCode==3) && resultCode==RESULT_OK)
				{
					// Missing extras default to 0. Owner 5 and video 7 give "video5_7".
					Long video_id=data.getLongExtra("video_id", 0);
					Long owner_id=data.getLongExtra("owner_id", 0);
					Log.i("Kate.NewMessageActivity", "attached_video_id="+video_id+" attached_video_owner_id="+owner_id);
					String s="video"+owner_id+"_"+video_id;
					attachments.add(s);
					attachments_objects.add("video");
					Toast.makeText(getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
				}
				// Map results come only when maps are supported; the coordinates arrive as
				// strings.
				if(Helper.isGoogleMapsSupported() && requestCode==GoogleMapsActivity.CHOOSE_LOCATION && resultCode==RESULT_OK){
					String latitude=data.getStringExtra("latitude");
					String longitude=data.getStringExtra("longitude");
					updateLocation(latitude,longitude);
				}
				if(requestCode==7 && resultCode==RESULT_OK){//PhotoUploadOptionsActivity
					ArrayList<Uri> uris = (ArrayList<Uri>)data.getSerializableExtra("uris");
					// The resize option defaults to 2 when the extra is missing.
					int photo_size=data.getIntExtra("resize_option", 2);
					int rotate=data.getIntExtra("rotate", 0);
					// One photo is uploaded directly with the chosen rotation. Several photos go
					// to MultiUploader, which uploads them one after another and passes no
					// rotation.
					if(uris.size()==1)
						new MessageUploader(this, uris.get(0), photo_size, uploadCallback, rotate, null, 0).upload();
					else{
						new MultiUploader(uris, photo_size).start();
					}
				}
				if(requestCode==8 && resultCode==RESULT_OK){//PaintActivity
					// The drawing comes back as a URI string and is uploaded with resize option 0.
					Uri f=Uri.parse(data.getStringExtra("uri"));
					new MessageUploader(this, f, 0, uploadCallback, 0, null, 0).upload();
				}
				if (requestCode==10 && resultCode==RESULT_OK)
				{
					Long doc_id=data.getLongExtra("doc_id", 0);
					Long owner_id=data.getLongExtra("owner_id", 0);
					Log.i("Kate.NewMessageActivity", "attached_doc_id="+doc_id+" attached_doc_owner_id="+owner_id);
					// Same shape as video: owner 5 and doc 9 give "doc5_9".
					String s="doc"+owner_id+"_"+doc_id;
					attachments.add(s);
					attachments_objects.add("doc");
				}
				if (requestCode==12 && resultCode==RESULT_OK)
				{
					// "poll" + owner + "_" + poll id, for a poll created in PollCreateActivity.
					String s="poll"+data.getLongExtra("owner_id", 0)+"_"+data.getLongExtra("poll_id", 0);
					attachments.add(s);
					attachments_objects.add("poll");
				}
				UpdateAttachmentsCount();
			}

			/**
			 * Camera and gallery URIs pass through the upload options screen. Album picks arrive
			 * as attachment strings and are added directly with the tag "photo".
			 */
			private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
				@Override
				public void selected(ArrayList<Uri> uris) {
					editPhotoBeforeUpload(uris);
				}

				@Override
				public void selectedFromAlbum(ArrayList<String> files) {
					for (String file_name : files) {
						attachments.add(file_name);
						attachments_objects.add("photo");
					}
					Toast.makeText(getApplicationContext(), R.string.image_attached, Toast.LENGTH_LONG).show();
				}

				@Override
				public void canceled() {
				}
			};

			/**
			 * Used for single uploads from requests 7 and 8.
			 */
			protected UploadCallback uploadCallback=new UploadCallback(){
				@Override
				public void success(ArrayList<Photo> photos) {
					photoAttachmentsUploaded(photos);
				}};

				SmilePagerAdapter.SmileSelectedListener listener=new SmilePagerAdapter.SmileSelectedListener() {
					@Override
					public void selected(final String code) {
						addSmile(code);
					}

					@Override
					public void backspace() {
						SmileHelper.sendBackspace(tb_new_message_text);
					}
				};

				private void addSmile(final String code){
					// Renders the code as a smile image and inserts it at the selection end, so
					// any selected text is kept.
					SpannableStringBuilder sb=new SpannableStringBuilder(code);
					SmileHelper.insertSmiles(this,code,sb,false);
					tb_new_message_text.getText().insert(tb_new_message_text.getSelectionEnd(), sb);
				}

				/**
				 * Request 7; the chosen resize and rotation come back in onActivityResult.
				 */
				private void editPhotoBeforeUpload(ArrayList uris) {
					Intent intent=new Intent(this, PhotoUploadOptionsActivity.class);
					intent.putExtra("uris", uris);
					startActivityForResult(intent, 7);
				}

				/**
				 * Uploads the URIs one at a time: each success adds the photo and starts the next
				 * upload. index starts at -1 so the first call takes item 0.
				 */
				class MultiUploader{
					int index=-1;
					int resizeOption;
					ArrayList<Uri> uris;
					protected UploadCallback cyclicUploadCallback = new UploadCallback() {
						@Override
						public void success(ArrayList<Photo> photos) {
							photoAttachmentsUploaded(photos);
							uploadNextPhoto();
						}
					};
					public MultiUploader(ArrayList<Uri> uris,
							int resizeOption) {
						this.uris=uris;
						this.resizeOption=resizeOption;
					}
					public void start(){
						uploadNextPhoto();
					}
					final void uploadNextPhoto(){
						index++;
						if(index>=uris.size())
							return;
						if(isFinishing())
							return;
						// The dialog title shows progress, e.g. "… 2/5" for the second of five.
						String title=getText(R.string.title_uploading_image)+" "+(index+1)+"/"+uris.size();
						Uri uri=uris.get(index);
						String type=getContentResolver().getType(uri);
						Log.i("Kate.NewMessageActivity", "type="+type);
						// Non-image or untyped URIs are skipped by recursing to the next index.
						// The recursion stops when the index passes the end or the activity is
						// finishing.
						if(type==null || !type.startsWith("image/"))
							uploadNextPhoto();
						else
							new MessageUploader(NewMessageActivity.this, uri, resizeOption, cyclicUploadCallback, null, title, 0).upload();
					}
				}

				/**
				 * Only the first Photo of the result is used. Owner 5 and pid 9 give "photo5_9",
				 * and the Photo object itself is stored as the paired item. The lists and views
				 * are changed on the UI thread.
				 */
				final void photoAttachmentsUploaded(ArrayList<Photo> photos){
					if(photos.size()==0)
						return;
					final Photo m=photos.get(0);
					final String s="photo"+m.owner_id+"_"+m.pid;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							attachments.add(s);
							attachments_objects.add(photos.get(0));
							AttachmentsActivity.attachmentsChanged();
							UpdateAttachmentsCount();
							Toast.makeText(getApplicationContext(), R.string.image_attached, Toast.LENGTH_LONG).show();
						}});
				}

				private void createAttachVideoDialog() {
					ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();
					menuItems.add(new MenuItemDetails(R.string.select_video, 0));
					// Code 0 opens the user's own videos (request 3). Code 1 opens search in video
					// mode (request 6).
					menuItems.add(new MenuItemDetails(R.string.select_search_audio,1));
					Dialog dialog = new AlertDialog.Builder(NewMessageActivity.this)
					.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (menuItems.get(which).code) {
							case 0:
								attachVideo();
								break;
							case 1:
								showSearchActivity(true);
								break;
							}
						}})
						.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}

				private void attachVideo(){
					Intent i=new Intent();
					i.setClass(NewMessageActivity.this, VideoActivity2.class);
					i.putExtra("com.elvaza.kate.user_id",Long.parseLong(KApplication.session.getMid()));
					i.putExtra("com.elvaza.kate.select_video",true);
					// Request 3, read together with 6.
					startActivityForResult(i,3);
				}

				/**
				 * Menu item codes only; they never reach onActivityResult.
				 */
				private static final int ATTACH_PHOTO=100;
				private static final int ATTACH_AUDIO=101;
				private static final int ATTACH_VIDEO=102;
				private static final int ATTACH_GRAFFITI=103;
				private static final int ATTACH_LOCATION=104;
				private static final int ATTACH_DOCUMENT=105;
				private static final int ATTACH_POLL=108;

				private void createAddAttachmentDialog() {
					ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();
					menuItems.add(new MenuItemDetails(R.string.label_photo,ATTACH_PHOTO));
					menuItems.add(new MenuItemDetails(R.string.title_audio_info,ATTACH_AUDIO));
					menuItems.add(new MenuItemDetails(R.string.title_videos_info,ATTACH_VIDEO));
					menuItems.add(new MenuItemDetails(R.string.label_attach_graffiti,ATTACH_GRAFFITI));
					menuItems.add(new MenuItemDetails(R.string.label_attach_geo,ATTACH_LOCATION));
					// The poll item is offered only for chats.
					if (chat_id>0) menuItems.add(new MenuItemDetails(R.string.label_add_poll,ATTACH_POLL));
					menuItems.add(new MenuItemDetails(R.string.str_document,ATTACH_DOCUMENT));
					Dialog dialog = new AlertDialog.Builder(NewMessageActivity.this)
					.setTitle( R.string.attach )
					.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Each pick first runs the limit check with the last flag true; when
							// it returns true, nothing is opened.
							if (Helper.checkLimitAttachments(NewMessageActivity.this, attachments.size(), false, true)) return;
							switch (menuItems.get(which).code) {
							case ATTACH_PHOTO:
								PhotoChooser.requestPhoto(NewMessageActivity.this, null, true,true,false,null);
								break;
							case ATTACH_AUDIO:
								createAttachAudioDialog();
								break;
							case ATTACH_VIDEO:
								createAttachVideoDialog();
								break;
							case ATTACH_GRAFFITI:
								Intent i=new Intent(NewMessageActivity.this,PaintActivity.class);
								startActivityForResult(i,8);
								break;
							case ATTACH_LOCATION:
								// Permission request 1 is answered in onRequestPermissionsResult,
								// which goes on to the same location step.
								if (ContextCompat.checkSelfPermission(NewMessageActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
									ActivityCompat.requestPermissions(NewMessageActivity.this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
								else getLocationWithCheck();
								break;
							case ATTACH_DOCUMENT:
								showDocsActivity();
								break;
							case ATTACH_POLL:
								showCreatePollActivity();
								break;
							}
						}})
						.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				@Override
				public void onRequestPermissionsResult(int requestCode,	String[] permissions, int[] grantResults) {
					switch (requestCode){
						// A denial or an empty result does nothing.
						case 1: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) getLocationWithCheck();
							break;
					}
				}
				private void showDocsActivity() {
					Intent intent=new Intent(this,DocsActivity2.class);
					intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
					intent.putExtra("select", true);
					// Request 10 returns doc_id and owner_id.
					startActivityForResult(intent,10);
				}

				private void showCreatePollActivity()
				{
					Intent i = new Intent();
					i.setClass(this, PollCreateActivity.class);
					i.putExtra("save", true);
					// Request 12 returns owner_id and poll_id.
					startActivityForResult(i, 12);
				}

				/**
				 * Time of the last typing status sent, in milliseconds; 0 lets the first call
				 * through.
				 */
				private long last_activity=0;

				private void setMessageActivity(){
					if (edit_message!=null) return; // no typing status while editing
					if (user_ids!=null) return;
					long millis=System.currentTimeMillis();
					// Whole seconds since the last send must be greater than 5. After a send at
					// t=0, 5999 ms gives 5 and is skipped, while 6000 ms gives 6 and is sent.
					long seconds=(millis-last_activity)/1000;
					if(seconds>5){
						last_activity=millis;
						new Thread(){
							public void run() {
								// A chat target is converted with apiPeerId(0, chat_id); otherwise
								// user_id is the peer.
								if(chat_id<=0)
									KApplication.session.setMessageActivity(user_id, null, true, null, NewMessageActivity.this);
								else
									KApplication.session.setMessageActivity(ThreadIdHelper.apiPeerId(0, chat_id), null, true, null, NewMessageActivity.this);
							};
						}.start();
					}
				}
				private void getLocationWithCheck() {
					// Uses the map picker when supported; otherwise one device fix from
					// MyLocation.
					if (Helper.isGoogleMapsSupported()) showGoogleMapsActivity();
					else getLocation();
				}
				private void getLocation() {
					MyLocation myLocation = new MyLocation(this);
					myLocation.getLocation(new MyLocation.LocationResult() {
						@Override
						public void gotLocation(final Location location){
							// The fix may arrive after the user has left the screen; a null fix is
							// ignored.
							if(isFinishing())
								return;
							if(location!=null)
								updateLocation(location);
						}
					});
				}
				private void updateLocation(String latitude,String longitude) {
					Location l=new Location("network");
					// Coordinates come as strings from the map result; parseDouble throws on
					// malformed text.
					l.setLatitude(Double.parseDouble(latitude));
					l.setLongitude(Double.parseDouble(longitude));
					updateLocation(l);
				}
				private void updateLocation(Location location) {
					geo_location=location;
					// Only one location attachment is kept. Once a "location" tag exists, later
					// fixes only update geo_location. Example entry: "location:55.7;37.6".
					if ((geo_location!=null) && !attachments_objects.contains("location"))
					{
						String att=("location:"+geo_location.getLatitude()+";"+geo_location.getLongitude());
						attachments.add(att);
						attachments_objects.add("location");
						AttachmentsActivity.attachmentsChanged();
						// The count is posted to the UI thread so this works from the location
						// callback too.
						runOnUiThread(new Runnable(){
							public void run() {
								UpdateAttachmentsCount();
							}
						});
					}
				}
				private void showGoogleMapsActivity(){
					Intent intent=new Intent();
					intent.setClass(this,GoogleMapsActivity.class);
					startActivityForResult(intent,GoogleMapsActivity.CHOOSE_LOCATION);
				}

				static boolean allowSendTypingStatus() {
					// Typing status is on unless the user turned off "key_typing_status".
					return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_typing_status",true);
				}

				class TextChangedListener implements TextWatcher {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					// shows how many characters the text is over the limit
					@SuppressLint("SetTextI18n")
					public void afterTextChanged(Editable arg0) {
						if (counter==null) return;

						int length = arg0.toString().length();

						if(length > 4096) {
							counter.setVisibility(View.VISIBLE);
							counter.setText(Integer.toString(4096 - length));
						}
						else {
							counter.setVisibility(View.GONE);
						}
					}
				}

}
