/*
 * Lists a group's managers fetched from the session and runs actions on them. refreshInThread
 * requests the managers on a background thread, members_callback stores them in `members`, and
 * displayDataInUI draws them on the UI thread. Tapping a user offers messages, edit and, except
 * for the creator, dismissal; tapping the row whose role is "add" opens a user search instead. A
 * user picked in the search returns under PROMOTE_REQUEST_CODE and opens the editor with any role
 * found in `members`. A successful edit or dismissal triggers a new fetch. The field `user_name`
 * is set on each tap and read later by the dismissal toast.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Contact;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;
import java.util.Iterator;

import su.ynd.kate81.R;

public class GroupManagementActivity extends BaseActivity {

    private long group_id;
    /**
     * Contacts passed in by the caller may be null; they prefill the editor with contact status
     * and description.
     */
    private ArrayList contacts;
    /**
     * Every fetch uses offset 0, so only the first 50 managers are requested.
     */
    private int user_page_size = 50;
    /**
     * Each successful fetch replaces this list; the promote flow looks up existing roles in it.
     */
    private ArrayList members = new ArrayList();
    private ListView lv_list;
    private GroupManagersAdapter adapter;
    /**
     * These request codes tell the two kinds of activity result apart in onActivityResult.
     */
    static int REFRESH_REQUEST_CODE = 1;
    static int PROMOTE_REQUEST_CODE = 2;
    /**
     * Set when a row is tapped and read when a dismissal completes; a later tap overwrites it.
     */
    private String user_name;

    private Callback members_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            if (GroupManagementActivity.this == null)
                return;
            ArrayList<User> users = (ArrayList) result;
            showProgressBar(false);
            // A null result keeps the previous list, which is still redrawn.
            if (users != null)
                members = users;
            displayDataInUI(members);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = (User) view.getTag();
            if (user == null)
                return;
            String item_role = user.role;
            // A row whose role is "add" acts as the add-manager entry rather than as a user.
            if(item_role!=null&&item_role.equals("add")){
                addNewManager();
                return;
            }
            // The tapped user is cached in the local database before any menu action.
            KApplication.db.createOrUpdateUser(user, false);
            final String user_id = String.valueOf(user.uid);
            final String role=user.role;
            user_name = user.first_name + " " + user.last_name;

            final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
            menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
            menuItems.add(new MenuItemDetails(R.string.label_edit, 2));
            // Dismissal is offered only when the role is known and is not "creator".
            if(user.role!=null&&!user.role.equals("creator"))
                menuItems.add(new MenuItemDetails(R.string.label_dismiss_manager, 3));

            final AlertDialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(GroupManagementActivity.this)).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int code = menuItems.get(which).code;
                    switch (code) {
                        case 1:
                            Helper.showMessages(Long.parseLong(user_id), GroupManagementActivity.this);
                            break;
                        case 2:
                            showEditActivity(Long.parseLong(user_id), role);
                            break;
                        case 3:
                            dismissManager(Long.parseLong(user_id));
                            break;
                    }
                }
            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.title_management);
        setupRefreshButton();
        group_id=getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        contacts = (ArrayList) getIntent().getSerializableExtra("com.elvaza.kate.contacts");
        lv_list = (ListView) findViewById(R.id.lv_members_list);
        lv_list.setOnItemClickListener(onItemClickListener);
        refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    public void refreshInThread() {
        showProgressBar(true);
        Thread thread = new Thread() {
            public void run() {
                // Without a session the fetch is skipped and the spinner cleared.
                if (KApplication.session == null) {
                    showProgressBar(false);
                    return;
                }
                // The call asks for the first page with the "managers" filter and the photo_100
                // and online fields; members_callback receives the result.
                KApplication.session.getGroupsMembers(group_id, user_page_size, 0, null, "managers", "photo_100,online", members_callback, GroupManagementActivity.this);
            }
        };
        thread.start();
    }

    @Override
    public void onDestroy() {
        lv_list.setAdapter(null);
        super.onDestroy();
    }

    private void displayDataInUI(final ArrayList users) {
        // Once the activity is finishing, the result is dropped instead of being posted to the UI
        // thread.
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(users);
            }
        });
    }

    private void displayData(ArrayList users) {
        try {
            if (adapter == null) {
                adapter = new GroupManagersAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(users);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void dismissManager(final long user_id){
        showProgressBar(true);
        Thread thread=new Thread(){
            @Override
            public void run(){
                if(KApplication.session==null){
                    showProgressBar(false);
                    return;
                }
                // Every setting argument is passed as null; dismiss_callback counts a result of 1
                // as a completed dismissal.
                KApplication.session.groupsEditManager(group_id,user_id,null,null,null,null,null,dismiss_callback,GroupManagementActivity.this);
            }
        };
        thread.start();
    }

    private Callback dismiss_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            // A null result, or any value other than 1, only hides the spinner, with no toast or
            // refresh.
            Integer check = (Integer) result;
            if (check == null)
                return;
            if (check==1)
                onComletedDismiss();
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

    };

    private void onComletedDismiss() {
        // The toast names whichever user was tapped last, taken from user_name.
        displayToast(user_name + " " + getString(R.string.toast_demoted));
        refreshInThread();
    }

    private void showEditActivity(long user_id, String role){
        Intent intent = new Intent(this, EditGroupManagerActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        intent.putExtra("com.elvaza.kate.user_id", user_id);
        intent.putExtra("com.elvaza.kate.role", role);
        boolean is_contact = false;
        String position = null;
        if (contacts != null) {
            for (Iterator it = contacts.iterator(); it.hasNext(); ) {
                Contact contact = (Contact) it.next();
                // contact.user_id is checked for null before it is unboxed for the comparison with
                // the long id.
                if (contact.user_id != null && contact.user_id == user_id) {
                    is_contact = true;
                    position = contact.desc;
                    break;
                }
            }
        }
        intent.putExtra("com.elvaza.kate.is_contact", is_contact);
        // The position stays null when the user is not among the contacts.
        intent.putExtra("com.elvaza.kate.contact_position", position);
        startActivityForResult(intent, REFRESH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful edit the list is fetched again so changed roles appear.
        if (requestCode == REFRESH_REQUEST_CODE && resultCode == RESULT_OK)
            refreshInThread();
        if(requestCode==PROMOTE_REQUEST_CODE&&resultCode==RESULT_OK&&data!=null){
            // The search returns the chosen user's id as a string under "user_id"; without it
            // nothing happens.
            String user_id_str=data.getStringExtra("user_id");
            if(user_id_str==null)
                return;
            long user_id=Long.parseLong(user_id_str);
            String role=null;
            // If the chosen user is not yet among the loaded managers, role stays null and the
            // editor opens without one.
            for(User user: (ArrayList<User>) members){
                if(user.uid==user_id){
                    role=user.role;
                    break;
                }
            }
            showEditActivity(user_id, role);
        }
    }

    private void addNewManager(){
        // The search runs in user-selection mode for this group; the chosen user comes back under
        // PROMOTE_REQUEST_CODE.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("com.elvaza.kate.search_user", true);
        intent.putExtra("com.elvaza.kate.members_for_group", group_id);
        intent.putExtra("com.elvaza.kate.select_user", true);
        startActivityForResult(intent, PROMOTE_REQUEST_CODE);
    }

}
