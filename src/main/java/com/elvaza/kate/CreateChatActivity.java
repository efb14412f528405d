/*
 * Creates a group chat from member ids passed as strings in the intent, with an optional name. The
 * button runs session.chatCreate on a new thread. For a positive chat id, the callback saves the
 * chat and its members in the local database, opens MessageThreadActivity with that id and
 * finishes. An empty name is replaced locally by one built from the members' first names. A failed
 * or empty result shows a toast on the UI thread.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class CreateChatActivity extends BaseActivity {

    /**
     * Raw list of Long ids, filled in onCreate and read by the request, the callback and
     * getLocalChatName.
     */
    private ArrayList chat_members;
    private EditText et_chat_name;
    private Button btn_create_chat;
    /**
     * Written by createChat before the request and read by the callback; null means no name was
     * typed.
     */
    private String chat_name=null;
    private Callback callback=new Callback(this) {

        @Override
        public void ready(Object data) {
            showProgressBar(false);
            // The callback data is taken as the new chat id; null or non-positive counts as
            // failure.
            Long chat_id=(Long)data;
            if(chat_id!=null && chat_id>0){
                // The request was sent with a null name; the local record gets one built from
                // member names instead.
                if(chat_name==null)
                    getLocalChatName();
                long my_id=Long.parseLong(KApplication.session.getMid());
                // The chat is stored under ThreadIdHelper.makeThreadId(chat_id, 0) with the
                // current user's id, parsed from the session's mid string.
                KApplication.db.createChat(ThreadIdHelper.makeThreadId(chat_id, 0), chat_name, null, my_id, 0, 0L);
                KApplication.db.createChatMembers(chat_id, chat_members);
                Intent i=new Intent();
                i.setClass(CreateChatActivity.this, MessageThreadActivity.class);
                i.putExtra("com.elvaza.kate.chat_id", chat_id);
                startActivity(i);
                finish();
            } else
                failedToastInUIThread();
        }

        @Override
        public void error(Throwable thr) {
            super.error(thr);
            showProgressBar(false);
            failedToastInUIThread();
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> al_chat_members=getIntent().getStringArrayListExtra("com.elvaza.kate.chat_members");

        //чтобы цепочку id из стрингов перегнать в цепочку id из лонгов
        chat_members=new ArrayList<Long>();
        if(al_chat_members!=null)
            for(String s:al_chat_members){
                // Each entry must be a decimal number; Long.parseLong throws otherwise.
                chat_members.add(Long.parseLong(s));
            }


        setContentView(R.layout.create_chat_layout);
        setHeaderTitle(R.string.label_create_chat);

        et_chat_name=(EditText)findViewById(R.id.et_chat_name);

        btn_create_chat=(Button)findViewById(R.id.btn_save);
        btn_create_chat.setText(R.string.label_create_chat);
        btn_create_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChat();
            }
        });
    }

    private void createChat(){
        // With no members, only a toast is shown and nothing is sent.
        if(chat_members==null || chat_members.size()==0){
            Toast.makeText(this, getString(R.string.toast_donot_selected_chat_members), Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty field sends a null name.
        if(et_chat_name.getText().length()>0)
            chat_name=et_chat_name.getText().toString();
        else
            chat_name=null;

        // The request runs off the UI thread; showProgressBar is called from that thread too.
        new Thread(){
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.chatCreate(chat_members, chat_name, callback, CreateChatActivity.this);
            }
        }.start();
    }

    private void failedToastInUIThread(){
        // Skips the toast once the activity is finishing.
        if(isFinishing())return;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(CreateChatActivity.this, getString(R.string.toast_failed_create_chat), Toast.LENGTH_SHORT).show();}});
    }

    @SuppressWarnings("unchecked")
    private void getLocalChatName(){
        // E.g. members Ann and Bob found in the database give "Ann, Bob, ", trimmed to "Ann, Bob".
        // Users not found are skipped; if none are found, the name stays "".
        chat_name="";
        for (Long id:(ArrayList<Long>)chat_members){
            User u=KApplication.db.fetchUser(id);
            if(u!=null)
                chat_name+=u.first_name+", ";
        }
        if(chat_name.length()>2)
            chat_name=chat_name.substring(0, chat_name.length()-2);
    }
}
