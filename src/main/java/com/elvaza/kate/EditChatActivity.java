/*
 * Shows one conversation's members, name and cover photo, and lets the user rename it, add
 * members, change or delete the photo, rejoin it, or copy an invite link. onCreate draws the
 * members and name cached in KApplication.db. It then starts two background requests through the
 * session chosen by group_id: one for the member list and one for the chat itself. The member
 * response rewrites the cached users, groups and membership and redraws the list. The chat
 * response records the photo, the admin flag and whether the account has left or was removed.
 * Rename, add-member and photo actions each send a request off the UI thread, and their callbacks
 * update the cache and the screen.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Chat;
import com.elvaza.kate.api.ChatMember;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.photoupload.AvatarUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.theme.ColorTheme;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class EditChatActivity extends BaseActivity {
	
	/**
	 * Conversation shown; every server and database call is keyed by it, and an intent without it
	 * gives 0.
	 */
	private long chat_id;
	/**
	 * Passed to KApplication.getSession for every server request here; 0 when the intent has no
	 * such extra.
	 */
	private long group_id;
	/**
	 * The current account's id, parsed from the session; used to keep the account last in the list
	 * and out of the stored member ids.
	 */
	private long account_id;
	private TextView header_text;
	/**
	 * Untyped list of ChatMember; null until the first showMembers loads it from the database,
	 * later replaced by the server result or grown by addMemberToChat.
	 */
	private ArrayList members;
	private ChatMembersAdapter adapter;
    private ListView lv_members_list;
    private LinearLayout ll_buttons;
    private LinearLayout ll_buttons2;
    private TextView tv_chat_name;
    /**
     * Name last confirmed in the rename dialog; read later by the chatEdit thread and by
     * chat_edit_callback.
     */
    private String title;
    private Button btn_chat_edit;
    private Button btn_add_member;
    private Button btn_return_to_conversation;
    private Button btn_change_photo;
    /**
     * Decides whether the photo dialog offers the delete entry; set from the chat response, an
     * upload or a deletion.
     */
    private boolean has_chat_photo=false;
    /**
     * True only when the chat's admin_id equals this account; gates the invite-link menu item.
     */
    private boolean is_admin=false;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try{
			setContentView(R.layout.chat_members);
 			setTitle(R.string.label_edit_chat);
            setButtonsBg();
            setButtonsBg2();
            setupMenuButton();
			
			header_text=(TextView)findViewById(R.id.header_text);
			lv_members_list = (ListView) findViewById(R.id.lv_members_list);
			lv_members_list.setOnItemClickListener(member_click_listener);
			ll_buttons = (LinearLayout) findViewById(R.id.ll_buttons);
			ll_buttons2 = (LinearLayout) findViewById(R.id.ll_buttons2);
            tv_chat_name = (TextView) findViewById(R.id.tv_chat_name);
            btn_chat_edit = (Button) findViewById(R.id.btn_chat_edit);
            btn_add_member = (Button) findViewById(R.id.btn_add_member);
            btn_chat_edit.setOnClickListener(chat_edit_click_listener);
            btn_add_member.setOnClickListener(add_member_click_listener);
            btn_return_to_conversation = (Button) findViewById(R.id.btn_return_to_conversation);
            btn_return_to_conversation.setOnClickListener(return_to_conversation_click_listener);
            btn_change_photo = (Button) findViewById(R.id.btn_change_photo);
            btn_change_photo.setOnClickListener(change_photo_click_listener);

            chat_id=getIntent().getLongExtra("com.elvaza.kate.chat_id", 0);
            group_id=getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
            account_id=Long.parseLong(KApplication.session.getMid());
            if(chat_id==0)
                finish();
            // Cached data is drawn first, then the two server requests refresh it in the
            // background.
            prepareHeader();
            showMembers();
            refreshInThread();
            getChatInThread();
        }
        catch(Throwable ex){
        	Helper.reportError(ex);
        	ex.printStackTrace();
        }
	}

    protected void setButtonsBg2(){
        if(!IsCustomTheme) return;
        // The extra frame is only restyled under a custom theme, and the null check allows a
        // layout without it.
        View fl_button_bg5=findViewById(R.id.fl_button_bg5);
        if(fl_button_bg5!=null)
            fl_button_bg5.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
    }

	private void prepareHeader() {
		setHeaderText(-1);
	}
    @SuppressLint("SetTextI18n")
    protected void setHeaderText(int numMembers){
        // A negative count clears the header; prepareHeader passes -1 before any members are
        // known.
        if(numMembers<0){
            header_text.setText("");
        }
        else{
            // The plural form is picked from the count. 5..20 (also 111 or 112) use str_num_members. Otherwise a
            // last digit of 1 uses str_num_members1 (21 gives form 1), a last digit of 2..4 uses
            // str_num_members2 (3 or 23), and anything else uses str_num_members (25 or 30).
            int digit=numMembers % 10;
            if(numMembers%100>4 && numMembers%100<21)
                header_text.setText(numMembers+" "+getText(R.string.str_num_members));
            else if(digit==1)
                header_text.setText(numMembers+" "+getText(R.string.str_num_members1));
            else if(digit>1 && digit<5)
                header_text.setText(numMembers+" "+getText(R.string.str_num_members2));
            else
                header_text.setText(numMembers+" "+getText(R.string.str_num_members));
        }

    }
	
	private void showMembers(){
		try{
			// With no list yet, members come from the database, and the account's own user is
			// appended last, the same place callback_users puts it.
			if(members==null){
				members=KApplication.db.fetchChatFullMembers(chat_id);
                User user=KApplication.db.fetchUserFull(account_id);
				members.add(new ChatMember(user));
            }
        	setHeaderText(members.size());
        	// A new adapter is built on every call, so each redraw rebuilds the whole list.
        	adapter=new ChatMembersAdapter(members,this,chat_id);
	        lv_members_list.setAdapter(adapter);
	        getChatName();
        }
        catch(Exception ex){
        	Helper.reportError(ex);
        	Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        	ex.printStackTrace();
        }
	}

    private void getChatName(){
        CharSequence name=KApplication.db.fetchChatName(chat_id, account_id);
        if(name!=null)
            tv_chat_name.setText(name);
    }
	
	private Callback callback_users = new Callback(this) {
		@Override
		public void ready(Object result) {
          showProgressBar(false);
          // Members carrying no user are treated as groups.
          ArrayList<ChatMember> res=(ArrayList<ChatMember>)result;

          if(res!=null){
            ArrayList<User> users=new ArrayList<User>();
            ArrayList<Group> groups=new ArrayList<Group>();
            for(ChatMember member:res){
              if(member.user!=null)
                users.add(member.user);
              else
                groups.add(member.group);
            }

            // Stored ids are user ids without the own account, plus negated group ids, e.g. group
            // 42 is stored as -42. The own account still stays in res for display.
            ArrayList<Long> user_ids=new ArrayList<Long>();
            for(User user:users){
                if(user.uid!=account_id)
                    user_ids.add(user.uid);
            }
            for(Group group:groups)
                user_ids.add(group.gid*-1);


            // The cached users, groups and this chat's membership are all rewritten from the
            // response.
            KApplication.db.createOrUpdateUsers(users);
            KApplication.db.createOrUpdateGroups(groups);
            KApplication.db.recreateChatMembers(chat_id, user_ids);
            
        	//invited_by
        	user_ids=new ArrayList<Long>();
			for(User user:users){
				Long invited_by_id = user.invited_by;
				if(invited_by_id!=null){
					user_ids.add(invited_by_id);
				}
			}
			KApplication.getMissingUsers(user_ids);//Не ждем выполнения

            
    		//Перемещаю наш аккаунт в конец списка
            for(int i=0;i<res.size();++i){
				ChatMember member=res.get(i);
				if(member.user!=null && member.user.uid==account_id){
					res.remove(i);
					res.add(member);
					break;
				}
            }
            
            // Replacing members makes showMembers skip the database branch and draw the server
            // list.
            members=res;
            // showMembers touches views, so it is posted through runOnUiThread.
            requeryOnUiThread();
          }
		}

		@Override
		public void error(Throwable arg0) {
          showProgressBar(false);
		}
	};

    private Callback chat_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            Chat chat=(Chat)result;
            if(chat!=null){
                // A photo counts as present when photo_100 is non-empty, and the value is cached
                // for this chat.
                has_chat_photo=Helper.isNotEmpty(chat.photo_100);
                KApplication.db.updateChatPhoto(chat_id, chat.photo_100, account_id);
                is_admin = account_id == chat.admin_id;
            }
            // left or kicked equal to 1 switches the screen to the rejoin layout; null fields
            // count as still a member.
            if(chat!=null && ((chat.left!=null && chat.left==1) || (chat.kicked!=null && chat.kicked==1))){
                showYouAreLeftTheConversation(true);
            }
        }

        @Override
        public void error(Throwable throwable) {}
    };

    private android.view.View.OnClickListener chat_edit_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditDialog();
        }
    };

    private android.view.View.OnClickListener add_member_click_listener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // MembersActivity answers with request code 1, handled in onActivityResult through the
            // member_id extra.
            Intent intent = new Intent();
            intent.setClass(EditChatActivity.this, MembersActivity.class);
            startActivityForResult(intent, 1);
        }
    };

    private void refreshInThread() {
        new Thread() {
            public void run() {
                refresh();
            }
        }.start();
    }

    private void refresh(){
        // The progress bar shown here is hidden in both branches of callback_users.
        showProgressBar(true);
        KApplication.getSession(group_id).getChatUsers(chat_id, "online, photo_100", callback_users, this);
    }

    public void requeryOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMembers();
            }
        });
    }

    private void getChatInThread(){
        new Thread() {
            public void run() {
                KApplication.getSession(group_id).getChat(chat_id, null, chat_callback, EditChatActivity.this);
            }
        }.start();
    }

    /**
     * Opens the rename dialog prefilled with the current name. The text and cursor are set after
     * show(), with the cursor at the end (a name "Team" puts it at 4). The keyboard is requested
     * 20 ms later; flag 1 is InputMethodManager.SHOW_IMPLICIT. Confirming shows the new name at
     * once and then sends it; on failure errorEditChatName puts the stored name back.
     */
    private void showEditDialog(){
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.edit_chat, null);
        final EditText et_message=(EditText) textEntryView.findViewById(R.id.et_chat_name);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.str_chat_name)
            .setView(textEntryView)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    title=et_message.getText().toString();
                    tv_chat_name.setText(title);
                    chatEdit();
                }
            }).setNegativeButton(R.string.no, null);
        AlertDialog ad=alert.create();
        ad.show();
        String str_name=tv_chat_name.getText().toString();
        et_message.setText(str_name);
        et_message.setSelection(str_name.length());
        et_message.postDelayed(new Runnable(){
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(et_message, 1);
            }
        }, 20);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // PhotoChooser sees every result first and calls photoChooserCallback when it recognises
        // one of its own.
        super.onActivityResult(requestCode, resultCode, data);
        PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
        // Request 0 comes back from PhotoUploadOptionsActivity. Only the first uri is uploaded,
        // with resize option 2 and rotation 0 when those extras are absent.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> uris=(ArrayList<Uri>)data.getSerializableExtra("uris");
            int option=data.getIntExtra("resize_option", 2);
            int rotate=data.getIntExtra("rotate",0);
            AvatarUploader uploader=new AvatarUploader(this, uris.get(0), option, uploadCallback, rotate);
            uploader.uploadForChat(chat_id);
        }
        // Request 1 comes back from MembersActivity; ids of 0 or below are ignored.
        if(requestCode==1 && resultCode==Activity.RESULT_OK){
            long mid=data.getLongExtra("com.elvaza.kate.member_id",0);
            if(mid>0)
                addMemberToChat(mid);
        }
    }

    private void chatEdit(){
        new Thread() {
            public void run() {
                // Sends the title field as it is when the thread runs.
                KApplication.getSession(group_id).chatEdit(chat_id, title, chat_edit_callback, EditChatActivity.this);
            }
        }.start();
    }

    private Callback chat_edit_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            // Only a result of 1 counts as success and stores the new title; any other result
            // restores the old one.
            if(((Integer)result)==1)
                KApplication.db.updateChatTitle(chat_id, title, account_id);
            else
                errorEditChatName();
        }

        @Override
        public void error(Throwable throwable) {
            errorEditChatName();
            throwable.printStackTrace();
        }
    };

    /**
     * Reloads the name from the database, which still holds the old title, and tells the user the
     * rename failed.
     */
    private void errorEditChatName(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getChatName();
                Toast.makeText(EditChatActivity.this, R.string.str_error_chat_edit, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The server list is refetched on success and on error, replacing the entry addMemberToChat
     * added in advance. On success the list layout is restored in case the account itself has just
     * rejoined.
     */
    private Callback add_member_listener = new Callback(this) {
        @Override
        public void ready(Object result) {
            refreshInThread();
            showYouAreLeftTheConversation(false);
        }
        @Override
        public void error(Throwable e) {
            super.error(e);
            refreshInThread();
        }
    };

    private AdapterView.OnItemClickListener member_click_listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                long id) {
            // Each row's tag holds the member id as a Long. A negative id opens a group, e.g. -42
            // opens group 42; any other id opens a user profile.
            long uid=(Long) view.getTag(); 
            if(uid<0)
                Helper.showGroup(uid*-1, EditChatActivity.this);
            else
                Helper.ShowProfile(uid, EditChatActivity.this);
        }
    };

    /**
     * Sends the addition on a new thread, but writes the member to the database and the list at
     * once without waiting. The added user is marked as invited by this account.
     */
    private void addMemberToChat(final long uid){
        new Thread() {
            public void run() {
                KApplication.getSession(group_id).addUserToChat(chat_id, uid, add_member_listener, EditChatActivity.this);
            }
        }.start();
        //Добавляем сразу в базу.
        KApplication.db.createChatMember(chat_id, uid);
        // и в список участников.
        User user = KApplication.db.fetchUser(uid);
        user.invited_by=account_id;
        members.add(new ChatMember(user));
        showMembers();
    }

    /**
     * true hides the member list and main buttons, shows ll_buttons2 and puts the
     * left-conversation text in the header. false only restores the visibility and leaves the
     * header for the next showMembers.
     */
    private void showYouAreLeftTheConversation(final boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(show){
                    header_text.setText(getString(R.string.toast_you_left_conversation));
                }
                lv_members_list.setVisibility(show ? View.GONE : View.VISIBLE);
                ll_buttons.setVisibility(show ? View.GONE : View.VISIBLE);
                ll_buttons2.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    private View.OnClickListener return_to_conversation_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rejoining is done by adding the account's own id to the chat.
            addMemberToChat(account_id);
        }
    };

    private android.view.View.OnClickListener change_photo_click_listener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
            showRequestPhotoDialog();
        }
    };

    /**
     * Choices are matched by code, not by position, because the delete entry is optional. With a
     * photo there are three items, and which 2 maps to code 2 (delete).
     */
    public void showRequestPhotoDialog(){
        final ArrayList<MenuItemDetails> menuItems=new ArrayList<MenuItemDetails>();
        menuItems.add(new MenuItemDetails(R.string.from_gallery,0));
        menuItems.add(new MenuItemDetails(R.string.from_camera,1));
        if(has_chat_photo)
            menuItems.add(new MenuItemDetails(R.string.label_delete_cover_photo, 2));
        String[] items=MenuItemDetails.toArray(menuItems);

        AlertDialog dialog=new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(menuItems.get(which).code){
                                    case 0:
                                        PhotoChooser.chooseFromGallery(EditChatActivity.this, null);
                                        break;
                                    case 1:
                                        PhotoChooser.getFromCamera(EditChatActivity.this, null);
                                        break;
                                    case 2:
                                        deleteChatPhoto();
                                        break;
                                }
                            }
                        }
                ).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Only a picked set of uris is used; album picks and cancellation do nothing.
     */
    private PhotoChooser.Callback photoChooserCallback=new PhotoChooser.Callback() {
        @Override
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> urls) {}
        @Override
        public void canceled() {}
    };
    /**
     * The options screen answers with request code 0, which triggers the upload in
     * onActivityResult.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris){
        Intent intent=new Intent(this,PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent,0);
    }
    protected UploadCallback uploadCallback=new UploadCallback() {
        @Override
        public void success(ArrayList<Photo> photos) {
            // The chat is fetched again so the new photo_100 is cached.
            has_chat_photo=true;
            getChatInThread();
            displayToast(R.string.toast_conversation_cover_changed);
        }
    };
    private void deleteChatPhoto(){
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.getSession(group_id).deleteChatPhoto(chat_id, delete_chat_photo_listener, EditChatActivity.this);
            }
        }.start();
    }
    private Callback delete_chat_photo_listener = new Callback(this) {
        @Override
        public void ready(Object result) {
            Long res = (Long)result;
            // A non-null Long result counts as success; the cached photo is then cleared.
            if(res!=null){
                has_chat_photo=false;
                KApplication.db.updateChatPhoto(chat_id, null, account_id);
                displayToast(R.string.toast_conversation_cover_deleted);
            }
            // The progress bar from deleteChatPhoto is hidden on both success and error.
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected boolean fillMenuItems(Menu menu){
        //Приглашение по ссылке. Пока только в свою переписку.
        if(is_admin)
            menu.add(0, 1, 1003, R.string.label_copy_video_link);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case 1:
                getInviteLink();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void getInviteLink(){
        new Thread() {
            public void run() {
                // Unlike the other calls, the id sent is chat_id plus 2000000000, e.g. chat 15 is
                // sent as 2000000015.
                KApplication.getSession(group_id).getInviteLinkForChat(chat_id+2000000000, callback_invite_link, EditChatActivity.this);
            }
        }.start();
    }
    private Callback callback_invite_link=new Callback(this) {
        @Override
        public void ready(Object result) {
            String url = (String)result;
            if(url!=null)
                copyInviteLink(url);
        }
    };
    private void copyInviteLink(final String url){
        runOnUiThread(new Runnable(){
            public void run(){
                // A non-null link from the callback is copied through Helper.copyText on the UI
                // thread.
                Helper.copyText(url, EditChatActivity.this);
            }
        });
    }
}
