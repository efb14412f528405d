/*
 * Turns contact syncing for the signed-in account on or off and edits its settings. onCreate reads
 * the settings from default shared preferences into the static syncSettings. SyncSelectionActivity
 * edits that same object, and pressing OK while checked writes it back and makes sure the sync
 * account exists. Pressing OK while unchecked asks for confirmation and then deletes the synced
 * contacts and the account, if one exists. Contact read and write permissions are requested on
 * create, and the screen closes if they are not both granted.
 */
package com.elvaza.kate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.kate.sync.SyncLogic;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class SyncActivity extends BaseActivity{
	CheckBox checkbox;
	Button start_button, select_button, photo_button;
	/**
	 * Holds the photo-size choice made in the open dialog; -1 means nothing was tapped.
	 */
	int selected;
	String user_id;
	CheckBox with_phones_only;
	/**
	 * Shared with SyncSelectionActivity, which reads and writes it directly, so it must be loaded
	 * here before that screen opens.
	 */
	public static SyncSettings syncSettings=new SyncSettings();
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			String user_name=KApplication.session.getAccount().user_name;
			// When checked, settings are saved and the account is created if missing, and the
			// screen always closes.
			if (checkbox.isChecked()){
				saveSettings();
				SyncLogic.ensureAccountExists(user_id, SyncActivity.this, user_name);
				finish();
			}else{
				// When unchecked, confirmation is asked only if an account exists; otherwise the
				// screen just closes.
				if(SyncLogic.accountExists(user_id, SyncActivity.this)){
					displayRemoveConfirmation();
				}else{
					finish();
				}
			}
		}
	};
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
	private View.OnClickListener selectListener = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(SyncActivity.this, SyncSelectionActivity.class));
		}
	};
	private View.OnClickListener photoSizeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Reset each time the dialog opens, so pressing OK without tapping an item keeps the
			// current size.
			selected = -1;
			CharSequence[] items={getText(R.string.sync_photo_size_1),
					getText(R.string.sync_photo_size_2),
					getText(R.string.sync_photo_size_3)};
			int current=SyncLogic.getPhotoSize();
			AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
			builder.setTitle(R.string.sync_photo_size);
			// The current size from SyncLogic preselects one of the three items, indices 0 to 2.
			builder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item_clicked) {
					selected = item_clicked;
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A tapped choice is stored only on OK; Cancel discards it.
					if(selected != -1) {
						SyncLogic.setPhotoSize(selected);
					}
				}
			});
			builder.setNegativeButton(R.string.label_cancel, null);

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync);
		setHeaderTitle(R.string.sync_contacts);
		setButtonsBg();

		// Replaces the static settings with a fresh copy from preferences each time, dropping any
		// selection that was made earlier but not saved.
		syncSettings = readSettings(this);

		select_button = (Button)findViewById(R.id.select_button);
		start_button = (Button)findViewById(R.id.btn_done);
		start_button.setText(R.string.ok);
		start_button.setOnClickListener(listener);
		checkbox = (CheckBox)findViewById(R.id.check_sync);
		checkbox.setOnCheckedChangeListener(checkListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
		photo_button = (Button) findViewById(R.id.photo_button);
		photo_button.setOnClickListener(photoSizeListener);
        with_phones_only = (CheckBox) findViewById(R.id.with_phones_only);
        with_phones_only.setChecked(syncSettings.with_phones_only);
        if(isInstalledOnSdCard()) {
            View v = findViewById(R.id.sd_warning);
            v.setVisibility(View.VISIBLE);
        }

		user_id=KApplication.session.getMid();
		// The checkbox shows whether the sync account exists, not a stored preference. Because
		// checkListener is already set, setChecked(true) also calls enableScreen.
		if(SyncLogic.accountExists(user_id, this)){
			checkbox.setChecked(true);
		}
		// Covers the unchecked case, where no change event fires, so the dependent controls start
		// disabled.
		enableScreen();
		select_button.setOnClickListener(selectListener);

        // Both permissions are requested if either is missing. Request code 1 is the one handled
        // in onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS},
                    1);
        }
    }

    @SuppressLint("SdCardPath")
    public boolean isInstalledOnSdCard() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        boolean installedOnSdCard = false;

        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            // Tests the external-storage bit; if the package lookup fails, the method returns
            // false.
            if((info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                installedOnSdCard = true;
        } catch (PackageManager.NameNotFoundException e) {
            //nop
        }

        return installedOnSdCard;
    }

    private void displayRemoveConfirmation(){
		new AlertDialog.Builder(this)
			.setMessage(R.string.sync_remome_confirmation)
		     .setPositiveButton(R.string.ok, positiveClick)
		     .setNegativeButton(R.string.label_cancel, null)
		     .show();
	}
	private DialogInterface.OnClickListener positiveClick= new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			// The synced contacts are deleted before the account itself is removed.
			SyncLogic.deleteRawContacts(user_id, SyncActivity.this);
			SyncLogic.removeAccount(user_id, SyncActivity.this);
			finish();
		}
	};

	CheckBox.OnCheckedChangeListener checkListener=new CheckBox.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			enableScreen();
		}
	};
	private void enableScreen(){
		// The settings controls can be used only while sync is checked.
		boolean b=checkbox.isChecked();
		select_button.setEnabled(b);
		photo_button.setEnabled(b);
        with_phones_only.setEnabled(b);
	}

	private void saveSettings(){
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putInt("sync_type", syncSettings.sync_type);
		// Joins the group ids with commas; for example, [3, 8] becomes "3,8", and an empty list
		// becomes "".
		String group_ids="";
		for (Object o : syncSettings.checkedGroups) {
			if(!group_ids.equals("")){
				group_ids+=",";
			}
			group_ids+=o;
		}
		ed.putString("lists", group_ids);
		// The phones-only value comes from the checkbox, not from syncSettings.
		ed.putBoolean("sync_with_phones_only", with_phones_only.isChecked());
		ed.apply();
	}

	public static SyncSettings readSettings(Context ctx){
		SyncSettings syncSettings=new SyncSettings();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		syncSettings.sync_type = prefs.getInt("sync_type", 0);

		String lists=prefs.getString("lists", "");
		// Splitting "" yields one empty string, which the check below skips, so nothing stored
		// gives an empty list. "3,8" gives [3, 8], while a non-numeric part would throw
		// NumberFormatException.
		String[] group_ids_str=lists.split(",");
		syncSettings.checkedGroups = new ArrayList();
		for (String s: group_ids_str) {
			if(!s.equals("")){
				// Ids are stored as Integer so that contains() in SyncSelectionActivity matches
				// the Integer checkbox tags.
				syncSettings.checkedGroups.add(Integer.parseInt(s));
			}
		}

		// Defaults to true when nothing has been saved yet.
		syncSettings.with_phones_only = prefs.getBoolean("sync_with_phones_only", true);

		return syncSettings;
	}

	/**
	 * sync_type is 0 for all friends and 1 for selected friend lists, as SyncSelectionActivity
	 * sets them.
	 */
	public static class SyncSettings{
		public int sync_type = 0;
		public ArrayList checkedGroups = new ArrayList();
		public boolean with_phones_only = true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The results are expected in request order. Any denial, or an empty result from a
                // cancelled request, closes the screen.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    finish();
                }

                return;
        }

    }
}
