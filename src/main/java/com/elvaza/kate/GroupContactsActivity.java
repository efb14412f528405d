/*
 * Shows a group's contact list taken from the launching intent, resolving contacts that carry a
 * user id to full profiles before display. A worker thread collects those ids and requests the
 * profiles through the session. The callback turns each contact into a list item typed as user,
 * phone or email, then hands the list to the adapter on the UI thread. A tap opens the profile,
 * dials the phone or composes an email depending on the type. A long press on a user with a loaded
 * profile offers viewing messages or writing a new one.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.ContactsListAdapter.ContactItem;
import com.elvaza.kate.ContactsListAdapter.ContactType;
import com.elvaza.kate.api.Contact;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GroupContactsActivity extends BaseActivity {

	private ListView lv_list;
	/**
	 * Raw list from the intent extra; its elements are read as Contact.
	 */
	private ArrayList contacts;
	private ContactsListAdapter adapter;

	/**
	 * Cleared and rebuilt on each profiles result, and the same list object is passed to the
	 * adapter.
	 */
	private ArrayList<ContactItem> items = new ArrayList<ContactItem>();

	@SuppressWarnings("unchecked")
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.group_members);
		setHeaderTitle(R.string.title_group_contacts);

		contacts = (ArrayList) getIntent().getSerializableExtra("com.elvaza.kate.contacts");

		lv_list = (ListView) findViewById(R.id.lv_members_list);
		lv_list.setOnItemClickListener(onItemClickListener);
		lv_list.setOnItemLongClickListener(onItemLongClickListener);

		//Get profiles, on success display
        getProfiles();
	}

    private void getProfiles() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                // Only contacts with a non-null user_id are requested, since phone and email
                // contacts need no lookup.
                ArrayList<Long> uIds = new ArrayList<Long>();
                for (Contact contact : (ArrayList<Contact>) contacts) {
                    if (contact.user_id != null) uIds.add(contact.user_id);
                }
                KApplication.session.getProfiles(uIds, null, "photo_100,online", "nom", profiles_callback, GroupContactsActivity.this);
            }
        }.start();
    }

    @Override
	public void onDestroy() {
		if (lv_list != null) {
		    // Detaches the adapter from the list before the screen is destroyed.
		    lv_list.setAdapter(null);
		}
		super.onDestroy();
	}

    private Callback profiles_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            // Profiles may be null. Users are then still listed without a profile, which disables
            // their tap and long-press actions.
            ArrayList<User> profiles = (ArrayList<User>) result;
            showProgressBar(false);
            items.clear();
            for (Contact contact : (ArrayList<Contact>) contacts) {
                ContactItem contactItem = new ContactItem();
                contactItem.contact = contact;
                if (contact.user_id != null) {
                    contactItem.type = ContactType.USER;
                    if (profiles != null) {
                        // Linear search for each contact. A contact takes the first profile whose
                        // uid equals its user_id, and stays without a profile if none matches.
                        for (User profile : profiles) {
                            if (profile.uid == contact.user_id) {
                                contactItem.user = profile;
                                break;
                            }
                        }
                    }
                } else if (Helper.isNotEmpty(contact.phone)) {
                    contactItem.type = ContactType.PHONE;
                } else {
                    contactItem.type = ContactType.EMAIL;
                }
                items.add(contactItem);
            }
            displayDataInUI(items);
        }

        @Override
        public void error(Throwable exc) {
            super.error(exc);
            showProgressBar(false);
        }
    };

    private void displayDataInUI(ArrayList<ContactItem> items) {
        // Skips the UI update when the screen is closing, because the profiles request can finish
        // after the user has left.
        if (isFinishing()) return;
        final ArrayList<ContactItem> items_ = items;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(items_);
            }
        });
    }

    private void displayData(ArrayList<ContactItem> data) {
        try {
            // The adapter is created on first display and reused for later results.
            if (adapter == null) {
                adapter = new ContactsListAdapter(GroupContactsActivity.this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(data);
         } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View v, int position, long row_index) {
            try {
                ContactItem item = (ContactItem) v.getTag();
                // The item comes from the row view's tag. A USER item without a loaded profile
                // matches no branch, so tapping it does nothing.
                if (item.type == ContactType.USER && item.user != null) {
                    KApplication.db.createOrUpdateUser(item.user, false);
                    Helper.ShowProfile(String.valueOf(item.user.uid), GroupContactsActivity.this);
                } else if (item.type == ContactType.PHONE) {
                    Helper.onDial(GroupContactsActivity.this, item.contact.phone);
                } else if (item.type != ContactType.USER) {
                    Helper.onEmail(GroupContactsActivity.this, item.contact.email, null, null);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
            ContactItem item = (ContactItem) v.getTag();
            // Non-user rows consume the long press without showing a menu. A user without a
            // profile returns false, so the press is not consumed.
            if (item.type != ContactType.USER) return true;
            if (item.user == null) return false;
            KApplication.db.createOrUpdateUser(item.user, false);
            final String user_id = String.valueOf(item.user.uid);
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            // Entries carry codes 1 and 2, and the dialog dispatches on the code rather than on
            // the list position.
            menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
            menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
            AlertDialog d = new AlertDialog.Builder(Helper.getBaseActivity(GroupContactsActivity.this)).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int code = menuItems.get(i).code;
                    switch (code) {
                        case 1:
                            Helper.showMessages(Long.parseLong(user_id), GroupContactsActivity.this);
                            break;
                        case 2:
                            ProfileFragment.showNewMessage(user_id, GroupContactsActivity.this);
                            break;
                    }
                }
            }).create();
            d.setCanceledOnTouchOutside(true);
            d.show();

            return true;
        }
    };


}
