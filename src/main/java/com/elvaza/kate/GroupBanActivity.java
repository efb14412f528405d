/*
 * Lets the user set or edit a group ban on a user or community. The screen takes the user and
 * group ids, and optionally existing ban details, from the launching intent. It fills the form
 * from those details; when none were passed, it asks the session in the background whether a ban
 * already exists. The end-date spinner, the hasEndDate flag and banInfo together decide which end
 * time is sent, and hasEndDate shifts spinner positions by one when an existing date is shown
 * first. The done button sends the ban through the session on a worker thread, and the shared
 * callback either closes the screen with the updated details or re-enables the buttons.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvaza.kate.api.BanInfo;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.GroupBanItem;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import su.ynd.kate81.R;

public class GroupBanActivity extends BaseActivity {
    private long group_id;
    private long user_id;
    private ImageView img_user_photo;
    private TextView tv_user_name;
    private TextView tv_group_text;
    private Spinner sp_end_date;
    private TextView tv_end_date;
    private Spinner sp_ban_reason;
    private EditText ed_comment;
    private CheckBox cb_comment_visible;
    private Button btn_ban_user;
    private Button btn_cancel;

    /**
     * Formats end times for both the existing-date spinner entry and the label under the spinner.
     * The input is milliseconds, so ban times held in seconds are multiplied by 1000 first.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy H:mm");

    /**
     * True once the spinner has an extra first entry holding the existing end date. Every position
     * read from sp_end_date is then reduced by one before it is mapped to a preset duration.
     */
    private boolean hasEndDate = false;
    /**
     * Ban details being edited. It stays null for a new ban until the lookup finds one. Its fields
     * are overwritten from the form on submit and returned to the caller on success.
     */
    private BanInfo banInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_ban);

        setHeaderTitle(R.string.label_block_settings);

        img_user_photo = (ImageView) findViewById(R.id.img_user_photo);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_group_text = (TextView) findViewById(R.id.tv_group_text);
        sp_end_date = (Spinner) findViewById(R.id.sp_end_date);
        sp_end_date.setOnItemSelectedListener(end_date_listener);
        tv_end_date = (TextView) findViewById(R.id.tv_end_date);
        sp_ban_reason = (Spinner) findViewById(R.id.sp_ban_reason);
        ed_comment = (EditText) findViewById(R.id.ed_comment);
        cb_comment_visible = (CheckBox) findViewById(R.id.cb_comment_visible);
        btn_ban_user = (Button) findViewById(R.id.btn_done);
        btn_ban_user.setOnClickListener(ban_clickListener);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);

        // Both ids are required. A missing extra reads as 0 and closes the screen before any field
        // is filled or any request is made.
        user_id = getIntent().getLongExtra("com.elvaza.kate.user_id", 0);
        group_id = getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        if (user_id == 0 || group_id == 0) {
            finish();
            return;
        }

        //ban info
        banInfo = (BanInfo) getIntent().getSerializableExtra("com.elvaza.kate.ban_info");
        if (banInfo != null) {
            fillFields();
        } else {
            //unknown state
            btn_ban_user.setText(R.string.label_block);
            // With no existing-date entry inserted, position 3 is preset index 3, which
            // getEndDateByPos maps to one week from now.
            sp_end_date.setSelection(3);
            getBannedStatusForUser();
        }

        // Runs in both branches and reads only the local database, so the names show without
        // waiting for the ban lookup.
        displayInfo();
    }

    /**
     * Queries the ban list for this single user in the group on a worker thread. The result is
     * applied only when exactly one entry comes back; otherwise the form keeps its new-ban
     * defaults.
     */
    public void getBannedStatusForUser() {
        Callback banned_status_callback = new Callback(GroupBanActivity.this) {
            @SuppressWarnings("unchecked")
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                ArrayList<GroupBanItem> banItems = (ArrayList<GroupBanItem>) result;
                if (banItems != null && banItems.size() == 1) {
                    GroupBanItem banItem = banItems.get(0);
                    displayBanInfoInUi(banItem);

                }
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false);
            }
        };
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getGroupBannedUsers(group_id, null, null, user_id, banned_status_callback, GroupBanActivity.this);
            }
        }.start();
    }

    private void displayBanInfoInUi(final GroupBanItem banItem) {
        // Skips the UI update when the screen is already closing, because the lookup can finish
        // after the user has left.
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayBanInfo(banItem);
            }
        });
    }

    /**
     * Switches the form into edit mode for a ban the lookup found. Replacing banInfo makes submit
     * update this object and return it to the caller.
     */
    private void displayBanInfo(GroupBanItem banItem) {
        // user is already banned: switch button to save label
        btn_ban_user.setText(R.string.label_save);
        banInfo = banItem.banInfo;
        fillFields();
        displayToast(R.string.already_blacklisted);
    }


    /**
     * Builds the spinner list as the existing end date followed by the preset entries. For
     * example, five presets give six items, with the stored date at position 0.
     */
    private void fillEndDateSpinner() {
        String[] items = getResources().getStringArray(R.array.ban_end_date_values);
        String[] items2 = new String[items.length + 1];
        items2[0] = df.format(new Date(banInfo.end_date * 1000));
        for (int i = 0; i < items.length; i++) {
            items2[i + 1] = items[i];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items2);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_end_date.setAdapter(adapter);
    }

    private void fillFields() {
        // Only a positive end date gets its own spinner entry. With 0 the presets stay as they
        // are, and position 0 is the first preset, which getEndDate treats as no end date.
        if (banInfo.end_date > 0) {
            fillEndDateSpinner();
            hasEndDate = true;
        }
        sp_end_date.setSelection(0);
        // The stored reason is used directly as the spinner position, which matches getReason
        // sending the position as the reason.
        sp_ban_reason.setSelection(banInfo.reason);
        ed_comment.setText(banInfo.comment);
        cb_comment_visible.setChecked(banInfo.comment_visible);
    }

    private void displayInfo() {
        //fill user
        if (user_id > 0) {
            User user = KApplication.db.fetchUser(user_id);
            if (user != null) {
                String name = user.first_name + " " + user.last_name;
                tv_user_name.setText(name);
                KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true);
            }
        }
        if (user_id < 0) {
            Group group = KApplication.db.fetchGroup(-user_id);
            if (group != null) {
                tv_user_name.setText(group.name);
                KApplication.getImageLoader().DisplayImage(group.photo_medium, img_user_photo, true, 90, Helper.getAvaStubId(), true);
            }
        }

        //fill group
        Group ban_group = KApplication.db.fetchGroup(group_id);
        if (ban_group != null) {
            tv_group_text.setText(ban_group.name);
        }
    }

    private AdapterView.OnItemSelectedListener end_date_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            updateEndDateLabel(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private View.OnClickListener ban_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Long end_date = getEndDate();
            final Integer reason = getReason();
            final String comment = getComment();
            final boolean comment_visible = getCommentVisible();

            showProgressBar(true);
            // Both buttons stay disabled until the callback re-enables them after a failure, so no
            // second submit or cancel can start while the request runs.
            btn_cancel.setEnabled(false);
            btn_ban_user.setEnabled(false);

            //update info
            if (banInfo != null) {
                // banInfo is changed before the request completes. A null end date or reason is
                // stored as 0, and admin_id comes from the session's current member id.
                banInfo.end_date = (end_date != null ? end_date : 0);
                banInfo.reason = (reason != null ? reason : 0);
                banInfo.comment = comment;
                banInfo.comment_visible = comment_visible;
                banInfo.admin_id = Long.parseLong(KApplication.session.getMid());
            }

            new Thread() {
                @Override
                public void run() {
                    KApplication.session.addGroupBanUser(group_id, user_id, end_date, reason, comment, comment_visible, callback, GroupBanActivity.this);
                }
            }.start();
        }
    };


    //callback
    private Callback callback = new Callback(GroupBanActivity.this) {
        @Override
        public void ready(final Object result) {
            // The result is a Boolean. True closes the screen with the result; false leaves it
            // open with the buttons enabled so the user can try again.
            final Boolean r = (Boolean) result;
            showProgressBar(false);
            if (r) {
                finishOnUiThread();
            } else {
                enableButtonOnUiThread();
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            enableButtonOnUiThread();
        }
    };

    private void enableButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_cancel.setEnabled(true);
                btn_ban_user.setEnabled(true);
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void updateEndDateLabel(int idx) {
        // Example with an existing date: position 0 gives idx -1 and hides the label, since the
        // spinner item already shows the date. Position 2 gives idx 1, one year from now.
        if (hasEndDate) idx--;
        if (idx > 0) {
            long postedMillis = getEndDateByPos(idx);
            tv_end_date.setText(df.format(new Date(postedMillis)));
            tv_end_date.setVisibility(View.VISIBLE);
        } else {
            tv_end_date.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a preset index to now plus a fixed span in milliseconds: 1 is 365 days, 2 is 31 days, 3
     * is 7 days, 4 is one day and 5 is one hour. For example, index 4 adds 24*3600*1000 =
     * 86,400,000 ms. Any other index returns the current time unchanged.
     */
    private long getEndDateByPos(int pos) {
        long now = new Date().getTime();
        long delta;
        switch (pos) {
            case 1:
                delta = 365L * 24 * 3600 * 1000;
                break;
            case 2:
                delta = 31L * 24 * 3600 * 1000;
                break;
            case 3:
                delta = 7L * 24 * 3600 * 1000;
                break;
            case 4:
                delta = 24L * 3600 * 1000;
                break;
            case 5:
                delta = 3600 * 1000;
                break;
            default:
                return now;
        }
        long postedMillis = now + delta;
        return postedMillis;
    }


    private boolean getCommentVisible() {
        // Returns the check state, or false when the checkbox is absent.
        return cb_comment_visible != null && cb_comment_visible.isChecked() ? cb_comment_visible.isChecked() : false;
    }

    private String getComment() {
        // An empty field yields null rather than an empty string.
        return ed_comment != null && ed_comment.getText().length() > 0 ? ed_comment.getText().toString() : null;
    }

    private Integer getReason() {
        // Position 0 of the reason spinner means no reason and yields null. Any other position is
        // sent as the reason value itself.
        return sp_ban_reason != null && sp_ban_reason.getSelectedItemPosition() > 0 ? sp_ban_reason.getSelectedItemPosition() : null;
    }


    /**
     * Returns the end time in seconds, or null for a ban with no end. With an existing date,
     * position 0 (idx -1) returns the stored banInfo.end_date unchanged. Preset positions are
     * recomputed from the current time, so preset index 3 gives now plus 604,800 seconds.
     */
    private Long getEndDate() {
        int idx = sp_end_date.getSelectedItemPosition();
        if (hasEndDate) idx--;
        if (idx == -1 && banInfo != null) {
            return banInfo.end_date;
        }
        if (sp_end_date != null && idx > 0) {
            long endDate = getEndDateByPos(idx);
            return endDate / 1000L;
        }
        return null;
    }


    private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void finishOnUiThread() {
        if(isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns the edited banInfo together with user_id so the caller can update its
                // entry. Without banInfo, only RESULT_OK is set.
                if (banInfo != null) {
                    //return info to caller
                    Intent intent = new Intent();
                    intent.putExtra("com.elvaza.kate.user_id", user_id);
                    intent.putExtra("com.elvaza.kate.ban_info", banInfo);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }
}
