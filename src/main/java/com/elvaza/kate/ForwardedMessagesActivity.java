/*
 * Shows a list of Message objects, passed serialized in the "messages" extra, through
 * MessageAdapter, optionally styled as bubbles. After setup, a worker thread fetches any users
 * missing for those messages and then refreshes the list on the UI thread. Tapping a row reads
 * data the adapter stored as view tags and opens a menu to follow links or copy text.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.User;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class ForwardedMessagesActivity extends BaseActivity {
    MessageAdapter adapter;
    public boolean showBubbles = true;
    ArrayList<Message> messages = new ArrayList<Message>();
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.forwarded_messages);

            setHeaderTitle(R.string.label_menu_messages);
            // This is an unchecked cast of the serialized extra.
            messages = (ArrayList<Message>) getIntent().getSerializableExtra("messages");

            list = (ListView) findViewById(R.id.lv_wall_message_list);

            SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            // Bubbles are on unless the "key_messages_in_bubbles_2" preference is false.
            showBubbles=settings.getBoolean("key_messages_in_bubbles_2", true);

            // Bubble mode uses the themed background and removes the dividers between rows.
            if (showBubbles) {
                findViewById(R.id.root_message_thread).setBackgroundResource(MessageThreadFragment.getBgByTheme());
                list.setDividerHeight(0);
            }
            // Parses the session mid as a long. A non-numeric value throws and is caught below.
            User me = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));

            adapter = new MessageAdapter(messages, this, me, true);
            list.setAdapter(adapter);

            list.setOnItemClickListener(listener);

            getMissingUsersInThread();
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    private void getMissingUsersInThread(){
        // Runs the user fetch off the UI thread; redisplayData hands the refresh back to the UI
        // thread.
        new Thread(){
            public void run() {
                getMissingUsers(messages);
                redisplayData();
            }
        }.start();
    }


    /**
     * Reads one Java-serialized Message and returns null on any failure. Only unexpected errors
     * are also sent to Helper.reportError.
     */
    public static Message deserialize(DataInputStream dis){
        try {
            ObjectInputStream ois = new ObjectInputStream(dis);
            return (Message) ois.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter!=null)
            adapter.destroy();
    }

    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // These tags are set on each row by the adapter: the body under R.id.audio, the
            // message id string under tv_message_body, and the Message under iv_ph_tag_border.
            String body=(String)view.getTag(R.id.audio);
            String mid_str=(String)view.getTag(R.id.tv_message_body);
            Message m = (Message)view.getTag(R.id.iv_ph_tag_border);
            // Rows that carry no message id are ignored.
            if (TextUtils.isEmpty(mid_str))
                return;

            long mid=Long.parseLong(mid_str);
            createContextMenu(body, mid, m);
        }
    };

    private void getMissingUsers(ArrayList<Message> messages){
        ArrayList<Long> users=new ArrayList<Long>();
        for(Message t : messages){
            // Collects each message's uid, duplicates included, for a single lookup call.
            users.add(t.uid);
        }
        KApplication.getMissingUsers(users);
    }

    private void redisplayData(){
        runOnUiThread(new Runnable(){
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The items list maps dialog positions to codes, so positions shift with content. With no
     * links, position 0 is copy (code 6); with links, 0 is links (code 5) and 1 is copy.
     */
    private void createContextMenu(final String text, final long mid, final Message m){
        try {
            final ArrayList<MenuItemDetails> items=new ArrayList<MenuItemDetails>();

            final ArrayList<String> urls = Helper.extractUrl(text, true);

            if (urls.size() > 0)
                items.add(new MenuItemDetails(R.string.links, 5));

            items.add(new MenuItemDetails(R.string.copy_text, 6));

            Dialog dialog=new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int code=items.get(which).code;
                    switch (code){
                        case 5:
                            Helper.displayLinksMenu(urls, ForwardedMessagesActivity.this);
                            break;
                        case 6:
                            // The text to copy is built from both the body and the Message.
                            Helper.copyText(MessageThreadFragment.getTextToCopy(text, m), ForwardedMessagesActivity.this);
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
}
