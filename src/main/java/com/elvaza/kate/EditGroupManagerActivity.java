/*
 * Lets the user appoint a group member as a manager with a chosen level, optionally marked as a
 * contact with a position, or edit only the contact settings of the group's creator. onCreate
 * reads the user, group, current role and contact data from intent extras, closes the screen when
 * either id is missing, and fills the form through displayData. The radio-group and checkbox
 * listeners keep role and is_contact in step with the widgets. The save button runs
 * doGroupsEditManager, which calls the session on a background thread. The callback hides the
 * progress bar and, on a result of 1, shows a toast and finishes with RESULT_OK.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import su.ynd.kate81.R;

public class EditGroupManagerActivity extends BaseActivity {
    private long user_id;
    private long group_id;
    /**
     * Value passed to the server as the manager level; "creator" only ever comes from the intent,
     * and in that case the role is sent as null.
     */
    private String role;
    private boolean is_contact;
    private String contact_position;

    private ImageView img_user_photo;
    private TextView tv_user_name;
    private RadioButton rb_moderator;
    private RadioButton rb_editor;
    private RadioButton rb_administrator;
    private Button btn_promote;
    private CheckBox cb_is_contact;
    private EditText ed_contact_position;
    private RadioGroup rdgroup_manager_level;
    private String user_name;
    /**
     * Set once in onCreate; it decides the creator layout in displayData, the null role in the
     * request and which toast onCompleted shows.
     */
    private boolean is_creator = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_group_manager);
        setHeaderTitle(R.string.label_promote_to_manager);
        img_user_photo = findViewById(R.id.img_user_photo);
        tv_user_name = findViewById(R.id.tv_user_name);
        rb_moderator = findViewById(R.id.rb_moderator);
        rb_editor = findViewById(R.id.rb_editor);
        rb_administrator = findViewById(R.id.rb_administrator);
        // Checked before the radio-group listener is attached, so this default does not touch
        // role.
        rb_moderator.setChecked(true);
        rdgroup_manager_level = findViewById(R.id.rdgroup_manager_level);
        rdgroup_manager_level.setOnCheckedChangeListener(radiogroup_listener);

        cb_is_contact = findViewById(R.id.cb_is_contact);
        ed_contact_position = findViewById(R.id.ed_contact_position);
        cb_is_contact.setOnCheckedChangeListener(checkbox_listener);
        btn_promote = findViewById(R.id.btn_save);
        btn_promote.setText(R.string.label_promote);
        btn_promote.setOnClickListener(button_listener);
        Intent intent = getIntent();
        user_id = intent.getLongExtra("com.elvaza.kate.user_id", 0);
        group_id = intent.getLongExtra("com.elvaza.kate.group_id", 0);
        role = intent.getStringExtra("com.elvaza.kate.role");
        is_contact = intent.getBooleanExtra("com.elvaza.kate.is_contact", false);
        contact_position = intent.getStringExtra("com.elvaza.kate.contact_position");

        // getLongExtra returns 0 for an absent extra, so the screen closes before any view is
        // filled or request sent.
        if (user_id == 0 || group_id == 0) {
            finish();
            return;
        }
        is_creator = role != null && role.equals("creator");
        displayData();
    }


    private RadioGroup.OnCheckedChangeListener radiogroup_listener = new RadioGroup.OnCheckedChangeListener() {

        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any checked id other than administrator or editor falls back to moderator.
            if (checkedId == R.id.rb_administrator) role = "administrator";
            else if (checkedId == R.id.rb_editor) role = "editor";
            else role = "moderator";
        }
    };

    private CompoundButton.OnCheckedChangeListener checkbox_listener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            is_contact = isChecked;
            // The position field is visible only while the contact box is ticked.
            ed_contact_position.setVisibility(is_contact ? View.VISIBLE : View.GONE);
        }
    };

    private View.OnClickListener button_listener = new View.OnClickListener() {
        public void onClick(View v) {
            doGroupsEditManager();
        }
    };


    private Callback callback = new Callback(this) {
        public void ready(Object obj) {

            showProgressBar(false);
            // A null result leaves the screen open; any value other than 1 also keeps it open,
            // with the progress bar hidden.
            Integer success = (Integer) obj;
            if (success == null) return;
            if (success == 1) onCompleted();
        }

        public void error(Throwable ex) {
            // Base error handling runs first, then the spinner started in doGroupsEditManager is
            // hidden.
            super.error(ex);
            showProgressBar(false);
        }
    };

    private void displayData() {
        // Name and photo come from the local database; if the user is not stored there, the name
        // view stays empty and user_name stays null.
        User current_user = KApplication.db.fetchUser(user_id);
        if (current_user != null) {
            user_name = current_user.first_name + " " + current_user.last_name;
            tv_user_name.setText(user_name);

            KApplication.getImageLoader().DisplayImage(current_user.photo_medium_rec, img_user_photo, true, 90, R.drawable.no_photo, false);
        }

        if (role != null) {
            // The creator's level cannot be changed, so the level choice is hidden and the header
            // and button are relabelled for saving.
            if (is_creator) {
                rdgroup_manager_level.setVisibility(View.GONE);
                setHeaderTitle(R.string.label_creator);
                btn_promote.setText(R.string.label_save);

            } else if (role.equals("administrator")) rb_administrator.setChecked(true);
            else if (role.equals("editor")) rb_editor.setChecked(true);
            else rb_moderator.setChecked(true);
        } else {
            // With no role in the intent, moderator is the default, so a non-creator request
            // always carries a role.
            role = "moderator";
            rb_moderator.setChecked(true);
        }

        cb_is_contact.setChecked(is_contact);
        if (contact_position != null) ed_contact_position.setText(contact_position);
    }


    private void doGroupsEditManager() {
        // The position is taken from the field only while the contact box is ticked; otherwise
        // null is passed.
        contact_position = is_contact ? ed_contact_position.getText().toString() : null;
        showProgressBar(true);
        // The network call runs off the UI thread; its result comes back through callback.
        new Thread() {
            public void run() {
                Session session = KApplication.session;
                // Without a session nothing is sent and callback is never called.
                if (null == session)
                    return;
                session.groupsEditManager(group_id, user_id, (is_creator ? null : role), (is_contact ? 1 : 0), contact_position, null, null, callback, EditGroupManagerActivity.this);
            }
        }.start();
    }

    private void onCompleted() {
        if (is_creator) displayToast(R.string.toast_changes_saved);
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(user_name).append(" ").append(getString(R.string.toast_appointed_as_manager));
            displayToast(sb.toString());
        }
        // Skips setting the result when the activity is already finishing.
        if (isFinishing()) return;
        setResult(Activity.RESULT_OK);
        finish();
    }

}
