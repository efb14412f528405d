/*
 * Edits the signed-in user's profile: names, sex, relationship status and partner, birth date with
 * its visibility, country, city and home town. The form is pre-filled from the local user cache,
 * then from a profile request run on a worker thread; save and cancel stay disabled until that
 * request returns a profile. Country choices load in stages held in static fields shared by every
 * instance: three built-in countries, then a short list from the server, then the full list. Each
 * stage ends with a "more" item that fetches the next stage. Typing a city triggers a debounced
 * lookup within the selected country. Save collects the widgets into the value fields and sends
 * them with one saveProfileInfo call. Cancelling a pending name request uses the same call with
 * only the request id set.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvaza.kate.api.City;
import com.elvaza.kate.api.Country;
import com.elvaza.kate.api.NameRequest;
import com.elvaza.kate.api.ProfileInfo;
import com.elvaza.kate.api.SaveProdfileInfoResult;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import su.ynd.kate81.R;

public class EditProfileActivity extends BaseActivity {

	/**
	 * Shared across instances; its contents depend on which loading stage the two flags below
	 * record.
	 */
	public static ArrayList<Country> countries = new ArrayList<>();
	public static boolean countries_loaded = false;
	/**
	 * Spinner position of the "more" item while only the three built-in countries are shown: blank
	 * at 0, countries at 1 to 3, "more" at 4.
	 */
	public static int c1 = 4;
	/**
	 * Spinner position of the "more" item once the short list is loaded. The countries callback
	 * sets it to the list size plus one; for example, 17 countries put "more" at 18.
	 */
	public static int c2 = 18;
	public static boolean full_countries_loaded = false;
	private TextView tv_label_new_name;
	private TextView tv_label_cancel_request;
	private Button btn_save;
	private Button btn_cancel;
	private EditText ed_first_name;
	private EditText ed_last_name;
	private EditText ed_maiden_name;
	private View ll_edited_values;
	private Spinner sp_sex;
	private Spinner sp_status;
	private Button btn_bdate;
	private Spinner sp_bdate_visibility;
	private Spinner sp_country;
	private EditText ed_hometown;
	private AutoCompleteTextView sp_city;
	private LinearLayout ll_relation_partner;
	private LinearLayout ll_relation_partner_buttons;
	private TextView tv_relation_partner;
	private TextView tv_label_change_partner;
	private TextView tv_label_delete_partner;
	
	/**
	 * Fields from here to city_id hold the values that are sent on save. updateValueFields
	 * refreshes them from the widgets, and displayData seeds some of them from the server profile.
	 */
	private String first_name = null;
	private String last_name = null;
	private String maiden_name = null;
	private Long cancel_request_id = null;
	private Integer sex = null;
	private Integer relation = null;
	private Long relation_partner_id = null;
	private String bdate = null;
	private Integer bdate_visibility = null;
	private String home_town = null;
	private Integer country_id = null;
	private Integer city_id = null;
	
	/**
	 * The birth date kept as separate parts with a 1-based month. A null or 0 part means that part
	 * is unknown.
	 */
	private Integer birth_day = null;
	private Integer birth_month = null;
	private Integer birth_year = null;
	
	private ArrayList<City> cities = new ArrayList<>();
	
	/**
	 * When false, the country dropdown is not opened automatically after a list loads. It is
	 * cleared while a list is fetched only to locate the profile's stored country.
	 */
	private boolean allow_perform_click = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_layout);
		setHeaderTitle(R.string.label_editing_profile);
		setButtonsBg();
		
		tv_label_new_name = (TextView) findViewById(R.id.tv_label_new_name);
		tv_label_cancel_request = (TextView) findViewById(R.id.tv_label_cancel_request);
		tv_label_cancel_request.setOnClickListener(cancel_request_OnClickListener);
		
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListener);
		btn_save = (Button) findViewById(R.id.btn_done);
		btn_save.setOnClickListener(save_OnClickListener);
		
		ed_first_name = (EditText) findViewById(R.id.ed_first_name);
		ed_last_name = (EditText) findViewById(R.id.ed_last_name);
		ed_maiden_name = (EditText) findViewById(R.id.ed_maiden_name);
		ll_edited_values = findViewById(R.id.ll_edited_values);
		
		sp_sex = (Spinner) findViewById(R.id.sp_sex);
		sp_sex.setOnItemSelectedListener(sex_change_listener);
		
		sp_status = (Spinner) findViewById(R.id.sp_status);
		sp_status.setOnItemSelectedListener(status_change_listener);
		
		btn_bdate = (Button) findViewById(R.id.btn_bdate);
		btn_bdate.setOnClickListener(bdate_OnClickListener);
		sp_bdate_visibility = (Spinner) findViewById(R.id.sp_birth_visibility);
		
		sp_country = (Spinner) findViewById(R.id.sp_country);
		sp_country.setOnItemSelectedListener(sp_country_listener);
		sp_city = (AutoCompleteTextView) findViewById(R.id.sp_city);
		sp_city.setOnItemClickListener(sp_city_click_listener);
		sp_city.addTextChangedListener(sp_city_watcher);
		ed_hometown = (EditText) findViewById(R.id.ed_hometown);
		
		ll_relation_partner = (LinearLayout) findViewById(R.id.ll_relation_partner);
		ll_relation_partner_buttons = (LinearLayout) findViewById(R.id.ll_relation_partner_buttons);
		tv_relation_partner = (TextView) findViewById(R.id.tv_relation_partner);
		tv_label_change_partner = (TextView) findViewById(R.id.tv_label_change_partner);
		tv_label_delete_partner = (TextView) findViewById(R.id.tv_label_delete_partner);
		tv_relation_partner.setOnClickListener(change_relation_partner_OnClickListener);
		tv_label_change_partner.setOnClickListener(change_relation_partner_OnClickListener);
		tv_label_delete_partner.setOnClickListener(delete_relation_partner_OnClickListener);
		
		// Buttons stay off until the profile arrives, so the user cannot save a half-filled form.
		setEnabledButtonsInUI(false);
		
		// Countries are filled before the profile loads, so that displayCountry can look up the
		// stored country in the current list.
		fillCountries();
		
		displayNameFromCache();
		getProfileInfoInThread();
	}
	
	/**
	 * Posts to the UI thread, so the network callbacks can call it without touching views
	 * directly.
	 */
	private void setEnabledButtonsInUI(final boolean enabled) {
		runOnUiThread(new Runnable() {
            public void run() {
                btn_save.setEnabled(enabled);
                btn_cancel.setEnabled(enabled);
            }
        });
	}
	
	/**
	 * Before any download, seeds the list with three built-in countries; the spinner is then
	 * filled from whichever list is current.
	 */
	private void fillCountries() {
		// Seeds only when no server list has loaded yet. A later instance reuses the downloaded
		// static list instead of overwriting it.
		if (!countries_loaded && !full_countries_loaded) {
			countries.clear();
			Country country = new Country();
			country.cid = 1;
			country.name = getString(R.string.label_russia);
			Country country2 = new Country();
			country2.cid = 2;
			country2.name = getString(R.string.label_ukraine);
			Country country3 = new Country();
			country3.cid = 3;
			country3.name = getString(R.string.label_belarus);
			
			countries.add(country);
			countries.add(country2);
			countries.add(country3);
			fillCountriesSpinner();
		} else {
			fillCountriesSpinner();
		}
	}

	/** fill items spinner from var countries */
	private void fillCountriesSpinner() {
		// The array has one blank first entry plus, before the full list, one trailing "more"
		// entry. For example, three countries give five entries, with "more" at index 4.
		int count_countries = countries.size();
		int extra;
		if (!full_countries_loaded) {
			extra = 2;
		} else  {
			extra = 1;
		}
		count_countries = count_countries + extra;
		String[] arr = new String[count_countries];
		arr[0] = "";
		int i = 0;
		while (i < count_countries - extra) {
			arr[i+1] = countries.get(i).name;
			i++;
		}
		if (!full_countries_loaded)
			arr[count_countries-1] = getString(R.string.label_more_countries);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_country.setAdapter(adapter);
	}
	
	/** подстановка имени пользователя из кэша */
	private void displayNameFromCache() {
		// Shows names from the local database before the network reply. Any failure, such as an
		// unparsable id or a missing user, is only reported and does not stop the screen.
		try{
			long mid = Long.parseLong(KApplication.session.getMid());
			User me = KApplication.db.fetchUser(mid);
			ed_first_name.setText(me.first_name);
			ed_last_name.setText(me.last_name);
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	private void getProfileInfoInThread() {
		showProgressBar(true);
		new Thread(new Runnable(){
			@Override
			public void run() {
			    KApplication.session.getProfileInfo(get_profile_info_callback, EditProfileActivity.this);
			}
		}).start();
	}
	
	/**
	 * Fills the form on the UI thread. The buttons are enabled only when a non-null profile
	 * arrives.
	 */
	private Callback get_profile_info_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			ProfileInfo pinfo = (ProfileInfo) data;
			if (pinfo != null) {
				displayDataInUiThread(pinfo);
				setEnabledButtonsInUI(true);
			}
		}
		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			super.error(ex);
			displayToast(R.string.toast_profile_failed_get_info);
		}
	};
	
	/** start display data in GUI thread */
	private void displayDataInUiThread(final ProfileInfo profile_info) {
		// Skips the update if the activity is closing by the time the reply arrives.
		if(isFinishing()) return;
        runOnUiThread(new Runnable() {
            public void run() {
                displayData(profile_info);
            }
        });
	}
	
	@SuppressLint("SetTextI18n")
	private void displayData(ProfileInfo profile_info) {
		allowEdit();
		
		// Shows the pending name request together with its cancel link when it is processing, or a
		// declined notice when it was refused.
		if (profile_info.nameRequest != null) {
			tv_label_new_name.setVisibility(View.VISIBLE);
			
			if (profile_info.nameRequest.id != null && 
					profile_info.nameRequest.status.equals("processing")) {
				// show cancel button for request of change name
				tv_label_cancel_request.setVisibility(View.VISIBLE);
				// Kept for cancelRequestInThread, which sends only this id.
				cancel_request_id = profile_info.nameRequest.id;
				String str = getString(R.string.label_new_name) + " " +
						 profile_info.nameRequest.first_name + " " +
						 profile_info.nameRequest.last_name + " " +
						 getString(R.string.label_name_processing);
				tv_label_new_name.setText(str);
			} else if (profile_info.nameRequest.status.equals("declined")) {
				String str = getString(R.string.label_request_change_name) + " " +
				 getString(R.string.label_name_declined);
				tv_label_new_name.setText(str);
			}
		} else {
			tv_label_new_name.setVisibility(View.GONE);
		}
		
		ed_first_name.setText(profile_info.first_name);
		ed_last_name.setText(profile_info.last_name);
		ed_maiden_name.setText(profile_info.maiden_name);
		
		if (profile_info.sex != null) {
			// The spinner index is used directly as the sex value, and the same holds for relation
			// below. Selecting an item fires the listeners that set the matching fields.
			sp_sex.setSelection(profile_info.sex);
		}
		
		if (profile_info.relation != null) {
			sp_status.setSelection(profile_info.relation);
		}
		
		if (profile_info.relation != null) {
			relation = profile_info.relation;
		}
		
		// relation partner
		if (profile_info.relation_partner_id != null) {
			relation_partner_id = profile_info.relation_partner_id;
			tv_relation_partner.setText(getString(R.string.label_partner) + ": " + profile_info.relation_partner_first_name +
					" " + profile_info.relation_partner_last_name);
			ll_relation_partner_buttons.setVisibility(View.VISIBLE);
		} else {
			tv_relation_partner.setText(R.string.str_no_specified_and_tap);
			ll_relation_partner_buttons.setVisibility(View.GONE);
		}
		// Expects "day.month.year", for example "7.11.1990" gives day 7, month 11, year 1990. Any
		// other part count leaves bdate and the parts unchanged. A non-numeric part is reported,
		// and the parts parsed before it stay set.
		if (profile_info.birthdate != null) {
			try{
				String[] arr = profile_info.birthdate.split("\\.");
				if (arr.length == 3) {
					birth_day = Integer.parseInt(arr[0]);
					birth_month = Integer.parseInt(arr[1]);
					birth_year = Integer.parseInt(arr[2]);
	
					bdate = profile_info.birthdate;
				}
			} catch(Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
		
		updateBdateButtonLabel();
		
		sp_bdate_visibility.setSelection(profile_info.birthdate_visibility);
		
		if (profile_info.country != null) {
			country_id = profile_info.country;
			displayCountry();
		}
		
		if (profile_info.city != null) {
			city_id = profile_info.city;
			
			sp_city.setText(profile_info.title_city);
		}
		
		if (profile_info.home_town != null) {
			home_town = profile_info.home_town;
			ed_hometown.setText(home_town);
		}
		
		checkVisibilityMaidenTextBox();
		checkVisibilityRelationPartnerTextBox();
	}
	
	/**
	 * Position 0 means the country is not in the current list, so the next stage is loaded. The
	 * countries callback then calls this method again, with auto-open disabled.
	 */
	private void displayCountry() {
		if (country_id != null) {
			int pos = getCountryPosition();
			if (pos == 0) {
				allow_perform_click = false;
				if (!countries_loaded)
					loadCountries(0);
				else
					loadCountries(1);
			} else {
				sp_country.setSelection(pos);
				// Re-enables auto-open 500 ms after selecting the stored country.
				if (!full_countries_loaded) {
					changeAllowPerformClickWithDelay();
				}
			}
		}
	}
	
	private void changeAllowPerformClickWithDelay() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				allow_perform_click  = true;
			}
		}, 500);
	}
	
	/**
	 * The maiden name box is shown only for sex value 1.
	 */
	private void checkVisibilityMaidenTextBox() {
		ed_maiden_name.setVisibility(sex != null && sex == 1 ? 
				View.VISIBLE : View.GONE);
	}
	
	/**
	 * The partner row is hidden for relation values 0, 1 and 6, and also while relation is unset.
	 */
	private void checkVisibilityRelationPartnerTextBox() {
		ll_relation_partner.setVisibility(relation != null && 
				relation != 0 && relation != 1 && relation != 6 ? View.VISIBLE : View.GONE);
	}
	
	/** set access for editing profile information */
	private void allowEdit() {
		ed_first_name.setEnabled(true);
		ed_last_name.setEnabled(true);
		ll_edited_values.setVisibility(View.VISIBLE);	
	}

	private View.OnClickListener save_OnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Reads the widgets before the buttons are disabled and the worker thread starts. That
	    	// thread reads only the fields, not the views.
	    	updateValueFields();
	    	setEnabledButtonsInUI(false);
			saveInThread();
	    }
	};
	
	private View.OnClickListener cancel_OnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	finish();
	    }
	};
	
	private View.OnClickListener cancel_request_OnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	setEnabledButtonsInUI(false);
			cancelRequestInThread();
	    }
	};
	
	private View.OnClickListener bdate_OnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			// Opens the picker on 1 January 2000 unless all three parts are positive. Month 0 is
			// January, because the picker counts months from 0.
			int day = 1;
			int month = 0;
			int year = 2000;
			
			if (birth_day != null && birth_day > 0 && birth_month != null &&
					birth_month > 0 && birth_year != null && birth_year > 0) {
				// default show current birth date
				day = birth_day;
				month = birth_month - 1;
				year = birth_year;
			}
			
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					birth_day = dayOfMonth;
					// Converts the picker's 0-based month back to the 1-based month stored in
					// birth_month.
					birth_month = monthOfYear + 1;
					birth_year = year;
					
					updateBdateButtonLabel();
				}
			};
			
			DatePickerDialog dialog = new DatePickerDialog(EditProfileActivity.this,
					listener, year, month, day);
			dialog.show();
	    }
	};
	
	private AdapterView.OnItemSelectedListener sex_change_listener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
			sex = position;
			checkVisibilityMaidenTextBox();
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private AdapterView.OnItemSelectedListener status_change_listener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
			relation = position;
			checkVisibilityRelationPartnerTextBox();
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	private void updateBdateButtonLabel() {
		// Formats the date with the device locale, for example 7, 11, 1990 becomes "7 November
		// 1990". Calendar takes the month minus one. Missing or non-positive parts show the "not
		// selected" label.
		String label = null;
		if (birth_day != null && birth_day > 0 && birth_month != null &&
				birth_month > 0 && birth_year != null && birth_year > 0) {
			
			Calendar c = Calendar.getInstance();
			c.set(birth_year, birth_month - 1, birth_day);
			
			label = new SimpleDateFormat("d MMMM yyyy").format(c.getTime());
		} else {
			label = getString(R.string.label_no_selected);
		}
		
		btn_bdate.setText(label);
	}
	
	private void saveInThread() {
		showProgressBar(true);
		new Thread(new Runnable(){
			@Override
			public void run() {
				// A date whose year is 0, for example "5.3.0" received from the server, is sent as
				// null. updateValueFields does not rebuild bdate while any part is 0.
				String bdate_to_save = bdate;
				if (bdate != null && bdate.endsWith(".0"))
					bdate_to_save = null;
				KApplication.session.saveProfileInfo(
						first_name, last_name,
						maiden_name, 
						null /*cancel_request_id*/, sex, relation, relation_partner_id,
						bdate_to_save, bdate_visibility, 
						home_town, country_id,
						city_id, save_profile_info_callback, EditProfileActivity.this);
			}
		}).start();
	}

	private void updateValueFields() {
		first_name = ed_first_name.getText().toString();
		last_name = ed_last_name.getText().toString();
		maiden_name = ed_maiden_name.getText().toString();
		
		// Position -1 means nothing is selected. In that case the previous value is kept.
		if (sp_sex.getSelectedItemPosition() > -1)
			sex = sp_sex.getSelectedItemPosition();
		if (sp_status.getSelectedItemPosition() > -1)
			relation = sp_status.getSelectedItemPosition();
		
		// Rebuilds bdate only when every part is non-zero. Otherwise the value received from the
		// server is kept.
		if (birth_day != null && birth_day != 0 && birth_month != null &&
				birth_month != 0 && birth_year != null && birth_year != 0)
			bdate = birth_day + "." + birth_month + "." + birth_year;
		
		bdate_visibility = sp_bdate_visibility.getSelectedItemPosition();
		
		if (sp_country.getSelectedItemPosition() > -1) {
			// Subtracts one to skip the blank first entry. Blank or "more" positions fall outside
			// the list and give 0.
			country_id = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);
			if (sp_city.getVisibility() == View.VISIBLE)
				city_id = getCityIdByTitle(sp_city.getText().toString());
			else
				city_id = 0;
		}
		
		home_town = ed_hometown.getText().toString();
	}

	private Callback save_profile_info_callback = new Callback(this) {
		
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);
			
			SaveProdfileInfoResult result = (SaveProdfileInfoResult) data;
			// Closes the screen only when the server reports a change. A processing name request
			// adds the requested name to the toast, and any status other than processing or
			// success keeps the screen open with an error.
			if (result != null && result.changed == 1) {
				if (result.nameRequest != null) {
					if ("processing".equals(result.nameRequest.status)) {
						String toast_text = getString(R.string.toast_request_accepted) + ". " + 
								getString(R.string.label_new_name) + " " +
								result.nameRequest.first_name + " " + result.nameRequest.last_name + " " + 
								getString(R.string.label_name_processing);
						OnSavedInUiThread(toast_text);
					} else if ("success".equals(result.nameRequest.status)) {
						OnSavedInUiThread(null);
					} else {
						displayToast(R.string.toast_profile_failed_change_info);
					}
				} else {
					OnSavedInUiThread(null);
				}
			} else {
				displayToast(R.string.toast_profile_failed_change_info);
			}
		}
		
		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);
			super.error(ex);
			displayToast(R.string.toast_profile_failed_change_info);
		}
	};
	
	/** if ok when saved data in service */
	private void OnSavedInUiThread(final String toast_text) {
		if(isFinishing()) return;
        runOnUiThread(new Runnable() {
            public void run() {
            	if (!TextUtils.isEmpty(toast_text)) {
            		displayToast(toast_text);
            	} else {
            		displayToast(R.string.toast_profile_info_changed);
            	}
            	
            	// Tells the caller that the profile changed before closing.
            	setResult(RESULT_OK);
				finish();
            }
        });
	}
	
	private View.OnClickListener change_relation_partner_OnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			Intent i = new Intent();
			i.setClass(EditProfileActivity.this, MembersActivity.class);
			// Request code 1 is the one checked in onActivityResult.
			startActivityForResult(i, 1);
	    }
	};
	
	private View.OnClickListener delete_relation_partner_OnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
			// Sets 0 instead of null, so clearing the partner still passes a value to
			// saveProfileInfo.
			relation_partner_id = 0L;
			tv_relation_partner.setText(R.string.str_no_specified_and_tap);
			ll_relation_partner_buttons.setVisibility(View.GONE);
	    }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1 && resultCode == RESULT_OK){
			// A missing extra or an id of 0 is ignored and keeps the current partner.
			long member_id = data.getLongExtra("com.elvaza.kate.member_id", 0L);
			if(member_id > 0){
				UpdateRelationPartner(member_id);
			}
		}
	}
	
	/** update view for display name of relation partner */
	@SuppressLint("SetTextI18n")
	private void UpdateRelationPartner(long relation_partner_id) {
		this.relation_partner_id = relation_partner_id;
		
		// Shows the partner's name only if the user is in the local database. Otherwise the row
		// reads as unset, but the id is still kept for saving.
		User user = KApplication.db.fetchUser(relation_partner_id);
		if (user != null) {
			tv_relation_partner.setText(getString(R.string.label_partner) + ": " + user.first_name +
					" " + user.last_name);
			ll_relation_partner_buttons.setVisibility(View.VISIBLE);
		} else {
			tv_relation_partner.setText(R.string.str_no_specified_and_tap);
			ll_relation_partner_buttons.setVisibility(View.GONE);
		}
	}
	
	private void cancelRequestInThread() {
		showProgressBar(true);
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Every profile field is null and only the request id is set, so this call just
				// cancels the name request.
				KApplication.session.saveProfileInfo(null, null,
						null, cancel_request_id, null, null, null,
						null, null, null, 
						null, null, cancel_request_info_callback, EditProfileActivity.this);
			}
		}).start();
	}

	private Callback cancel_request_info_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);
			
			// Hides the request labels without checking the reply data.
			onCancelRequestInUiThread();
		}
		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			setEnabledButtonsInUI(true);
			super.error(ex);
		}
	};
	
	/** if ok when canceled request for change name */
	private void onCancelRequestInUiThread() {
		if(isFinishing()) return;
        runOnUiThread(new Runnable() {
            public void run() {
            	cancel_request_id = null;
            	tv_label_new_name.setVisibility(View.GONE);
				tv_label_cancel_request.setVisibility(View.GONE);
				displayToast(R.string.toast_request_canceled);
            }
        });
	}
	
	private void checkCityVisibility() {
		// Position 0 is the blank entry. With no country chosen the city box is hidden.
		boolean visible = sp_country.getSelectedItemPosition() > 0;
		sp_city.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if (!visible)
			sp_city.setSelection(0);
	}
	
	private AdapterView.OnItemSelectedListener sp_country_listener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { 
			// Choosing the "more" item loads the next stage. need_full 1 asks for the full list, 0
			// for the short list. Any other position loads cities for that country.
			if (countries_loaded && !full_countries_loaded &&
					position == c2) {
				loadCountries(1);
			}
			else if (!countries_loaded && position == c1) {
				loadCountries(0);
			} else
				loadCitiesByCountry(position);
			checkCityVisibility();
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private void loadCountries(final int need_full) {
		showProgressBar(true);
		// The spinner stays disabled until the list arrives, so "more" cannot be tapped twice.
		disableCountriesSpinner(true);
		new Thread(new Runnable(){
			@Override
			public void run() {
				KApplication.session.getCountriesByCode(need_full, null, countries_callback, EditProfileActivity.this);
			}
		}).start();
	}
	
	private Callback countries_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			final ArrayList<Country> new_countries = (ArrayList<Country>) data;
			if (new_countries != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The static list is replaced on the UI thread before the isFinishing
						// check, so a later instance still sees the downloaded list and its stage.
						countries.clear();
						countries.addAll(new_countries);
						// Moves through the stages in order: built-in list to short list, then
						// short list to full list. c2 is recomputed for the short list, where
						// "more" ends up last.
						if (!countries_loaded && !full_countries_loaded) {
							countries_loaded = true;
							c2 = new_countries.size() + 1;
						} else if(countries_loaded && !full_countries_loaded) {
							full_countries_loaded = true;
						}
						if(isFinishing()) return;
						fillCountries();
						disableCountriesSpinner(false);
						displayCountry();
						// Opens the refreshed dropdown after a user-triggered load. It is skipped
						// when the load was only to find the stored country.
						if (allow_perform_click)
							performClickCountriesSpinner();
					}
				});
			}
		}
		
		@Override
		public void error(Throwable ex) {
			showProgressBar(false);
			super.error(ex);
		}
	};
	
	private void disableCountriesSpinner(boolean disable) {
		if (sp_country == null)
			return;
		
		sp_country.setEnabled(!disable);
	}
	
	/** open dropdown when download whole countries */
	private void performClickCountriesSpinner() {
		if (sp_country == null)
			return;
		
		Handler handler = new Handler();
		// Waits 300 ms so the spinner has its new adapter before the dropdown opens.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sp_country.performClick();
			}
		}, 300);
	}
	
	private void loadCitiesByCountry(int country_id) {
		// The blank position clears the city list without a request.
		if (country_id <= 0) {
			fillCities(null);
			return;
		}
		
		// country_id here is a spinner position, and one is subtracted to skip the blank entry.
		final int cid = getCountryByPosition(country_id - 1);
		new Thread(new Runnable(){
			@Override
			public void run() {
				KApplication.session.getCitiesByCountry(cid, null, cities_callback, EditProfileActivity.this);
			}
		}).start();
	}
	
	private int getCountryByPosition(int position) {
		// Returns 0 for any index outside the list, including -1 from the blank position.
		if (countries.size() > 0 && position < countries.size() && position > -1)
			return (int) countries.get(position).cid;
		return 0;
	}
	
	private int getCountryPosition() {
		// Returns a 1-based position that matches the spinner's leading blank, or 0 if not found.
		// For example, cid 2 at list index 1 gives 2.
		int index = 0;
		int i = 0;
		if (country_id != null && country_id > 0 && countries.size() > 0) {
			for (Country country : countries) {
				if ((int) country.cid == country_id) {
					index  = ++i;
					break;
				}
				i++;
			}
		}
		
		return index;
	}
	
	private int getCityIdByTitle(String title) {
		if (cities.size() > 0) {
			for (City city : cities) {
				// The title match ignores case, and the first match wins.
				if (city.name.toLowerCase().equals(title.toLowerCase())) {
					return (int) city.cid;
				}
			}
		}
		
		return 0;
	}
	
	private Callback cities_callback = new Callback(this) {
		@Override
		public void ready(Object data) {
			final ArrayList<City> new_cities = (ArrayList<City>) data;
			// Drops results that arrive after the activity began finishing. Views are updated on
			// the UI thread.
			if(isFinishing()) return;
			runOnUiThread(new Runnable() {
				public void run() {
					fillCities(new_cities);
				}
			});
		}
	};
	
	/** fill cities from var cities */
	private void fillCities(ArrayList<City> new_cities) {
		// A null or empty result leaves the suggestions empty.
		cities.clear();
		if (new_cities != null && new_cities.size() > 0) {
			cities.addAll(new_cities);
		}
		fillCitiesSpinner();
	}
	
	private void fillCitiesSpinner() {
		// Unlike the country spinner, this list has no blank entry.
		String[] arr = new String[cities.size()];
		for (int i = 0; i < cities.size(); i++) {
			arr[i] = cities.get(i).name;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, arr);
		sp_city.setAdapter(adapter);
	}
	
	private AdapterView.OnItemClickListener sp_city_click_listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
			city_id = getCityIdByTitle(sp_city.getText().toString());
		}
	};
	
	private TextWatcher sp_city_watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit drops the chosen city id. A dropdown pick sets it again through the click
			// listener, and on save the id is re-derived from the title.
			city_id = 0;
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void afterTextChanged(Editable s) {
			// Schedules a lookup of the current text, 500 ms later.
			getCitiesByTextWithDelay(s.toString());
		}
	};
	
	private Handler cities_handler = new Handler();
	private Runnable startGetCitiesRunnable = new Runnable() {
		public void run() {
			// Reads the box's text when the lookup runs, rather than the text passed when it was
			// scheduled.
			String s = sp_city.getText().toString();
			getCitiesByText(s);
		}
	};
	
	private void getCitiesByTextWithDelay(String text) {
		if (cities_handler != null) {
			// Removing the pending run first means only the last edit within 500 ms triggers a
			// request.
			cities_handler.removeCallbacks(startGetCitiesRunnable);
			cities_handler.postDelayed(startGetCitiesRunnable, 500);
		}
	}
	
	private void getCitiesByText(final String text) {
		if(isFinishing()) return;
		
		if (sp_country.getSelectedItemPosition() > -1) {
			// Uses the same offset as updateValueFields. With no country chosen the id is 0.
			final int cid = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);
			new Thread(new Runnable(){
				@Override
				public void run() {
					String q = null;
					// Texts of fewer than two characters send a null query.
					if (text != null && text.length() > 1)
						q = text;
					KApplication.session.getCitiesByCountry(cid, q, cities_callback, EditProfileActivity.this);
				}
			}).start();
		}
	}
	
	@Override
	public void onDestroy() {
		sp_city.removeTextChangedListener(sp_city_watcher);
		// Once this is null, later text changes no longer schedule lookups.
		cities_handler = null;
		super.onDestroy();
	}
}
