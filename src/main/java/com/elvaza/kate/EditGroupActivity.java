/*
 * Shows a settings form for one group, loads its current settings from the session on a background
 * thread, fills the form and sends the edited values back. onCreate binds the views, reads the
 * group id and type from the intent, starts the load and then shapes the form by type. The load
 * callback hands the result to displaySettings on the UI thread, which enables saving only once
 * settings have arrived. Spinner positions serve as setting values, while subject and category
 * names are mapped back to ids through caches filled during display. saveSettingsGroup builds a
 * fresh GroupSettings and posts it through editGroupSettings.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvaza.kate.api.ExStrPair;
import com.elvaza.kate.api.GroupSettings;
import com.elvaza.kate.api.StrPair;
import com.elvaza.kate.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import su.ynd.kate81.R;

/**
 * The group type from the intent decides which controls are shown, loaded and saved. Type 0 uses
 * the communities access spinner and type 2 the events access spinner. Any other type hides both
 * and shows category, link, event, place, contact and publication date controls, whose values are
 * read and sent only for type 1.
 */
public class EditGroupActivity extends BaseActivity {
	private EditText ed_title;
	private EditText ed_description;
	private EditText ed_page_address;
	private EditText ed_page_web_site;
	private Spinner sp_communities_access;
	private Spinner sp_events_access;
	private Spinner sp_community_subject;
	   
	private Spinner sp_wall_flag;
	private Spinner sp_photos_flag;
	private Spinner sp_videos_flag;
    private Spinner sp_audios_flag;
    private Spinner sp_docs_flag;
    private Spinner sp_topics_flag;
    private Spinner sp_materials_flag;

    private Spinner sp_category;
    private Spinner sp_subcategory;
    private TextView tv_category;
    private TextView tv_subcategory;
    private Spinner sp_links_flag;
    private Spinner sp_events_flag;
    private Spinner sp_places_flag;
    private Spinner sp_contacts_flag;
    
    private TextView tv_wall_flag;
    private TextView tv_community_subject;
    private TextView tv_links_flag;
    private TextView tv_events_flag;
    private TextView tv_places_flag;
    private TextView tv_contacts_flag;
    
    private Button btn_public_date;
    private Button btn_save;
    private Button btn_cancel;
    private FrameLayout fl_button_bg;

    private TextView tv_public_date;
    private TextView tv_docs_flag;
    private TextView tv_materials_flag;
    /**
     * Publication date as text in dd.MM.yyyy or dd.MM form; this string is what gets sent on save,
     * while public_date seeds the date picker and the button label.
     */
    private String public_date_str;
    private Date public_date;
    
	private long group_id;
    private int group_type;
    /**
     * Fallback address built from the group id, e.g. group 42 gives club42; it is shown as the
     * hint and sent when the address field is left empty.
     */
    private String default_address;
    /**
     * Address as loaded; saving sends an address only when the field differs from it.
     */
    private String address;
    /**
     * Loaded settings; stays null when loading fails, and is replaced on save by a new object
     * holding only the edited fields.
     */
    private GroupSettings gs=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_group);
        setHeaderTitle(R.string.title_community_settings);
        setButtonsBg();
        
        ed_title=(EditText)findViewById(R.id.ed_title);
        ed_description=(EditText)findViewById(R.id.ed_description);
        ed_page_address=(EditText)findViewById(R.id.ed_page_address);
        ed_page_web_site=(EditText)findViewById(R.id.ed_page_web_site);
        sp_communities_access=(Spinner)findViewById(R.id.sp_communities_access);
        sp_events_access=(Spinner)findViewById(R.id.sp_events_access);
        sp_community_subject=(Spinner)findViewById(R.id.sp_community_subject);
        tv_community_subject=(TextView)findViewById(R.id.tv_community_subject);
        sp_category=(Spinner)findViewById(R.id.sp_category);
        sp_category.setOnItemSelectedListener(category_listener);
        tv_category=(TextView)findViewById(R.id.tv_category);
        sp_subcategory=(Spinner)findViewById(R.id.sp_subcategory);
        tv_subcategory=(TextView)findViewById(R.id.tv_subcategory);
        tv_wall_flag=(TextView)findViewById(R.id.tv_wall_flag);
        
        sp_wall_flag=(Spinner)findViewById(R.id.sp_wall_flag);
        sp_photos_flag=(Spinner)findViewById(R.id.sp_photos_flag);
        sp_videos_flag=(Spinner)findViewById(R.id.sp_videos_flag);
        sp_audios_flag=(Spinner)findViewById(R.id.sp_audios_flag);
        sp_docs_flag=(Spinner)findViewById(R.id.sp_docs_flag);
        sp_topics_flag=(Spinner)findViewById(R.id.sp_topics_flag);
        sp_materials_flag=(Spinner)findViewById(R.id.sp_materials_flag);

        sp_links_flag=(Spinner)findViewById(R.id.sp_links_flag);
        sp_events_flag=(Spinner)findViewById(R.id.sp_events_flag);
        sp_places_flag=(Spinner)findViewById(R.id.sp_places_flag);
        sp_contacts_flag=(Spinner)findViewById(R.id.sp_contacts_flag);
        tv_links_flag=(TextView)findViewById(R.id.tv_links_flag);
        tv_events_flag=(TextView)findViewById(R.id.tv_events_flag);
        tv_places_flag=(TextView)findViewById(R.id.tv_places_flag);
        tv_contacts_flag=(TextView)findViewById(R.id.tv_contacts_flag);
        tv_public_date=(TextView)findViewById(R.id.tv_public_date);
        fl_button_bg=(FrameLayout)findViewById(R.id.fl_button_bg);
        btn_public_date = (Button)findViewById(R.id.btn_public_date);  
        btn_public_date.setOnClickListener(public_date_clickListener);
        
        btn_save=(Button)findViewById(R.id.btn_done);
        btn_save.setOnClickListener(save_ClickListener);
        btn_cancel=(Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_ClickListener);

       tv_docs_flag=(TextView)findViewById(R.id.tv_docs_flag);
       tv_materials_flag=(TextView)findViewById(R.id.tv_materials_flag);

        ed_title.requestFocus();
        
        // Both extras default to 0, so a missing type is handled as type 0.
        group_id=getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        group_type=getIntent().getIntExtra("com.elvaza.kate.group_type", 0);
        
        // Saving stays disabled until displaySettings has filled the form from loaded settings, so
        // the form cannot be sent before it holds the current values.
        btn_save.setEnabled(false);
                
        default_address = "club"+String.valueOf(group_id);
        ed_page_address.setHint(default_address);
        
        // The load runs off the UI thread and its result is posted back, so prepareFieldsByType
        // finishes first and the adapters it sets are in place when displaySettings restores
        // selections.
        getGroupSettingsInThread();
        prepareFieldsByType();
    }
    
    /**
     * For types other than 0 and 2, the wall, photo, video, audio and topic spinners get adapters
     * from items_values1 and items_values2, so their positions index those arrays. Types 0 and 2
     * keep the entries defined in the layout. One adapter instance is shared by four spinners, and
     * each spinner still keeps its own selection.
     */
    private void prepareFieldsByType(){
    	if (group_type==0) {
    		sp_communities_access.setVisibility(View.VISIBLE);
        	sp_events_access.setVisibility(View.GONE);
		} else if (group_type==2) {
			sp_communities_access.setVisibility(View.GONE);
        	sp_events_access.setVisibility(View.VISIBLE);
		}else {
			sp_communities_access.setVisibility(View.GONE);
        	sp_events_access.setVisibility(View.GONE);
        	tv_community_subject.setVisibility(View.GONE);
        	sp_community_subject.setVisibility(View.GONE);
        	
        	tv_docs_flag.setVisibility(View.GONE);
        	sp_docs_flag.setVisibility(View.GONE);
        	tv_materials_flag.setVisibility(View.GONE);
        	sp_materials_flag.setVisibility(View.GONE);
        	
        	sp_category.setVisibility(View.VISIBLE);
        	tv_category.setVisibility(View.VISIBLE);
        	
        	sp_links_flag.setVisibility(View.VISIBLE);
        	sp_events_flag.setVisibility(View.VISIBLE);
        	sp_places_flag.setVisibility(View.VISIBLE);
        	sp_contacts_flag.setVisibility(View.VISIBLE);
        	
        	tv_links_flag.setVisibility(View.VISIBLE);
            tv_events_flag.setVisibility(View.VISIBLE);
            tv_places_flag.setVisibility(View.VISIBLE);
            tv_contacts_flag.setVisibility(View.VISIBLE);
            
            tv_wall_flag.setText(R.string.label_menu_comments);
            String[] list1 = getResources().getStringArray(R.array.items_values1);
            ArrayAdapter<String> arrayadap1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list1); 
			arrayadap1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_wall_flag.setAdapter(arrayadap1);
			
			String[] list2 = getResources().getStringArray(R.array.items_values2);
			ArrayAdapter<String> arrayadap2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list2); 
			arrayadap2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_photos_flag.setAdapter(arrayadap2);
			sp_videos_flag.setAdapter(arrayadap2);
			sp_audios_flag.setAdapter(arrayadap2);
			sp_topics_flag.setAdapter(arrayadap2);
			
			tv_public_date.setVisibility(View.VISIBLE);
			fl_button_bg.setVisibility(View.VISIBLE);
		}
    }
    
   
    /**
     * Shows the progress bar and loads settings on a new thread; the result arrives through
     * get_settings_callback.
     */
    private void getGroupSettingsInThread(){
    	showProgressBar(true);
    	new Thread() {
    		public void run() {
    			KApplication.session.getGroupSettings(group_id, get_settings_callback, EditGroupActivity.this);    	
    		}
    	}.start();          
    }
    
    /**
     * Both outcomes hide the progress bar and go through displaySettings; on error gs stays null,
     * so displaySettings reports the failure and keeps saving disabled.
     */
    private Callback get_settings_callback=new Callback(this){
		public void ready(Object result) {
			showProgressBar(false);
			gs=(GroupSettings)result;
			displaySettingsInUiThread();
		}
		public void error(Throwable e){
			showProgressBar(false);
			displaySettingsInUiThread();
		}
	};
	
	/**
	 * Posts displaySettings to the UI thread because the callback may run on the loading thread;
	 * skipped once the activity is finishing, so a closing screen's views are not touched.
	 */
	private void displaySettingsInUiThread(){
		if(isFinishing())
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				displaySettings();
			}
		});
	}
	
	/**
	 * These caches map ids to display names for the subject, category and subcategory spinners.
	 * ex_category_list_cache maps a category id to its list of subcategory pairs and is read by
	 * category_listener.
	 */
	private HashMap<String, String> subject_list_cache = new HashMap<String, String>();
	private HashMap<String, String> category_list_cache = new HashMap<String, String>();
	private HashMap ex_category_list_cache = new HashMap();
	private HashMap<String, String> subcategory_list_cache = new HashMap<String, String>();
	/**
	 * Fills every control from gs and then enables saving; a null gs, or any exception while
	 * filling, ends in onError, which shows a toast and disables saving.
	 */
	private void displaySettings() {
        try {
			if(gs != null){
				
			    ed_title.setText(gs.title);
			    ed_description.setText(gs.description);
			    ed_page_address.setText(gs.address);
			    address = gs.address;
			    ed_page_web_site.setText(gs.website);
	            // The access value is used directly as a spinner position, so it must be a valid
	            // index into that spinner's entries.
	            if (gs.access != null) {       
	                if (group_type==0)
	                	sp_communities_access.setSelection(gs.access);	
	                if (group_type==2)
	                	sp_events_access.setSelection(gs.access);
	            }
	            subject_list_cache.clear();
	            if (Helper.isNotEmpty(gs.subject)){
		            if ((gs.subject_list!= null) && (gs.subject_list.size()>0)){
		            	// The subject spinner gets an extra first entry for no subject, so subject
		            	// k of the list sits at position k+1; e.g. three subjects give four
		            	// entries.
		            	String[] arraySpinner = new String[gs.subject_list.size()+1];
		            	//Additional item "not selected"
		            	arraySpinner[0] = getString(R.string.label_no_selected);
		            	int index=1;
		            	for (StrPair strPair : gs.subject_list) {
		            		subject_list_cache.put(strPair.id, strPair.name);
		            		arraySpinner[index] = strPair.name;
		            		index++;
						}
		            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,arraySpinner);
		            	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            	sp_community_subject.setAdapter(adapter);
		            	String item_lable = null;
		            	if (subject_list_cache.containsKey(gs.subject))
		            	   item_lable =   (String)subject_list_cache.get(gs.subject);
		            	
		            	// When the stored subject id is not in the cache, item_lable stays null
		            	// and getPosition returns -1.
		            	int spinnerPosition = adapter.getPosition(item_lable);
		            	sp_community_subject.setSelection(spinnerPosition);
		            }
	            }
	            
	            if (Helper.isNotEmpty(gs.public_category)){
		            if ((gs.public_category_list!= null) && (gs.public_category_list.size()>0)){
		            	// Unlike the subject list, categories have no not-selected entry, so
		            	// positions match list order. Selecting a category in this spinner is what
		            	// runs category_listener, which builds the subcategory spinner.
		            	String[] arraySpinner = new String[gs.public_category_list.size()];
		            	int index=0;
		            	for (ExStrPair strPair : gs.public_category_list) {
		            		category_list_cache.put(strPair.id, strPair.name);
		            		ex_category_list_cache.put(strPair.id, strPair.sublist);
		            		arraySpinner[index] = strPair.name;
		            		index++;
						}
		            	
		            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,arraySpinner);
		            	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            	sp_category.setAdapter(adapter);
		            	String item_lable = null;
		            	if (category_list_cache.containsKey(gs.public_category))
		            		item_lable =   (String)category_list_cache.get(gs.public_category);
		            	
		            	int spinnerPosition = adapter.getPosition(item_lable);
		            	sp_category.setSelection(spinnerPosition);
		            }
	            }
	            
	            
	            // Each flag value is applied as a spinner position; a null flag leaves its spinner
	            // at the current entry.
	            if (gs.wall != null){
	            	sp_wall_flag.setSelection(gs.wall);
	            }
	            
	            if (gs.photos != null){
	            	sp_photos_flag.setSelection(gs.photos);
	            }
	            
	            if (gs.video != null){
	            	sp_videos_flag.setSelection(gs.video);
	            }
	            
	            if (gs.audio != null){
	            	sp_audios_flag.setSelection(gs.audio);
	            }
	            
	            // Docs and materials flags are skipped for type 1, whose docs and materials views
	            // prepareFieldsByType has hidden.
	            if (group_type!=1){	 
		            if (gs.docs != null){
		            	sp_docs_flag.setSelection(gs.docs);
		            }
	            }
	            
	            if (gs.topics != null){
	            	sp_topics_flag.setSelection(gs.topics);
	            }
	            
	            if (group_type!=1){	
		            if (gs.wiki != null){
		            	sp_materials_flag.setSelection(gs.wiki);
		            }
	            }
	            
	            if (group_type==1){	
		            if (gs.links != null){
		            	sp_links_flag.setSelection(gs.links);
		            }
		            
		            if (gs.events != null){
		            	sp_events_flag.setSelection(gs.events);
		            }
		            
		            if (gs.places != null){
		            	sp_places_flag.setSelection(gs.places);
		            }
		            
		            if (gs.contacts != null){
		            	sp_contacts_flag.setSelection(gs.contacts);
		            }
		            
		            // The date string is parsed and normalised before the button label is built
		            // from it.
		            if (gs.public_date!= null){
		            	public_date_str = gs.public_date;
		            	parsePublicDate();
		            	updateButtonLabel();
		                }   
	            }
	            
			    // Reached only when gs was non-null and every step above completed without
			    // throwing.
			    btn_save.setEnabled(true);
			}else{
				onError();
			}
		} catch (Throwable e) {
			onError();
			Helper.reportError(e);
			e.printStackTrace();
		}
    }
	
	/**
	 * Splits on literal dots. A first part of 0 means no date and leaves public_date unset. Two
	 * parts, as in 15.3, are read as day and month; anything else is tried as day, month and year.
	 */
	private void parsePublicDate(){
    	if(public_date_str != null){
			String[] values = public_date_str.split("\\.");
			if("0".equals(values[0])){
				return;
			}
			if(values.length == 2){
				tryParsePublicDateWithoutYear();
			}else{
				tryParsePublicDate();
			}
    	}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void tryParsePublicDate() {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		try {
			public_date = format.parse(public_date_str);
			public_date_str = format.format(public_date);
		} catch (Exception e) {
			e.printStackTrace();
			tryParsePublicDateWithoutYear();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void tryParsePublicDateWithoutYear() {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM");
		try {
			public_date = format.parse(public_date_str);
			public_date_str = format.format(public_date);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
    
    /**
     * Used whenever loading or displaying settings fails; disabling save keeps a partly filled
     * form from being sent.
     */
    private void onError(){
    	displayToast(R.string.toast_community_settings_get_error);
    	btn_save.setEnabled(false);
    }
    
    @SuppressLint("SimpleDateFormat")
	private void updateButtonLabel() {
    	SimpleDateFormat format;
    	
    	if(public_date != null) {
			if(public_date.getYear() == 70){
				format = new SimpleDateFormat("d MMMM");
			}else{
				format = new SimpleDateFormat("d MMMM yyyy");
			}
			btn_public_date.setText(format.format(public_date));
		} else {
			btn_public_date.setText(R.string.label_no_selected);
		}
	}
    
    /**
     * Recovers the category id from the selected name, then rebuilds the subcategory spinner from
     * that category's sublist, hiding it when the sublist is null or empty.
     */
    private AdapterView.OnItemSelectedListener category_listener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			String cat_name = (String)sp_category.getSelectedItem();       
            String category_id="0";
            
            // Every selected position is looked up by name. If two
            // categories share a name, the id is whichever matching entry the HashMap yields
            // first.
            if (category_list_cache.containsValue(cat_name)&&(sp_category.getSelectedItemPosition()>=0)){
            	for (java.util.Map.Entry<String,String> ark_e : category_list_cache.entrySet()) {
            		if (cat_name.equals(ark_e.getValue())){
            			category_id = ark_e.getKey();
            			break;
            		}
            	}
            	
            }      
            // If the id has no entry in ex_category_list_cache, for example when no name matched
            // and the id stayed 0, the subcategory views are left as they were.
            if (ex_category_list_cache.size()>0){
            	if (ex_category_list_cache.containsKey(category_id)){
            		// The cast assumes every stored sublist is an ArrayList of StrPair.
            		ArrayList<StrPair> sublist = (ArrayList<StrPair>)ex_category_list_cache.get(category_id);
            		if ((sublist!=null)&&(sublist.size()>0)) {
		            	String[] arraySpinner = new String[sublist.size()];
		            	
		            	subcategory_list_cache.clear();
		            	int index=0;
		            	for (StrPair strPair : sublist) {
		            		subcategory_list_cache.put(strPair.id, strPair.name);
		            		arraySpinner[index] = strPair.name;
		            		index++;
						}
		            	
		            	ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditGroupActivity.this, android.R.layout.simple_spinner_item,arraySpinner);
		            	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		            	tv_subcategory.setVisibility(View.VISIBLE);
		            	sp_subcategory.setVisibility(View.VISIBLE);
		            	sp_subcategory.setAdapter(adapter);
		            	String item_lable = null;
		            	// The saved subcategory is preselected only while the loaded category is
		            	// selected; after switching to another category the new list shows its
		            	// first entry.
		            	if (Helper.isNotEmpty(gs.public_subcategory)&&(category_id.equals(gs.public_category))){
			            	if (subcategory_list_cache.containsKey(gs.public_subcategory))
			            		item_lable =   (String)subcategory_list_cache.get(gs.public_subcategory);
			            	
			            	int spinnerPosition = adapter.getPosition(item_lable);
			            	sp_subcategory.setSelection(spinnerPosition);
		            	}
            		} else {
            			tv_subcategory.setVisibility(View.GONE);
    	            	sp_subcategory.setVisibility(View.GONE);
    	            	sp_subcategory.setAdapter(null);
            		}
            	}
            }
		}

		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
    	
    };
    
    private View.OnClickListener save_ClickListener=new  View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	saveSettingsGroup();
        }
    };
    
    private View.OnClickListener cancel_ClickListener=new  View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	finish();
        }
    };
    
    /**
     * Opens a date picker seeded with public_date, or with the current date when none is set.
     */
    private View.OnClickListener public_date_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			final Calendar c = Calendar.getInstance();
			if (public_date != null)
				c.setTime(public_date);
			
			int year = c.get(Calendar.YEAR);
			int monthOfYear = c.get(Calendar.MONTH);
			int dayOfMonth  = c.get(Calendar.DAY_OF_MONTH);
			
			DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				@SuppressLint("SimpleDateFormat")
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// The day is set to 1 before year and month so that changing the month cannot
					// roll over; e.g. from 31 January, setting February directly would roll into
					// March. The final setDate then applies the picked day.
					if (public_date == null)
						public_date = new Date();
                    	public_date.setDate(1);
                    	public_date.setYear(year-1900);
                    	public_date.setMonth(monthOfYear);
                    	public_date.setDate(dayOfMonth);    
                    	// A picked date is always stored with its year, so dd.MM.yyyy is used even
                    	// when the loaded date had none.
                    	SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");				
                    	public_date_str = format.format(public_date);   
                    	updateButtonLabel();
				}
			};
		   new DatePickerDialog(EditGroupActivity.this, mDateSetListener, year, monthOfYear, dayOfMonth).show();
        }
    };
    
    /**
     * Requires a non-empty title; otherwise shows a toast and sends nothing. Only fields assigned
     * below are set in the new GroupSettings, so settings that do not apply to the current type
     * stay unset.
     */
    private void saveSettingsGroup(){
    	String title = ed_title.getText().toString();
        if (Helper.empty(title)){
        	displayToast(R.string.toast_empty_title);
            return;
        }
        gs = new GroupSettings();
        gs.title = title;
        gs.description = ed_description.getText().toString();
        // An empty field falls back to default_address, and the address is sent only when it
        // differs from the loaded one; e.g. loaded club42 and an empty field send no address.
        String page_address = ed_page_address.getText().toString();
        if (page_address.length() == 0)
        	page_address = default_address;
        if (!page_address.equals(address))
        	gs.address =  page_address;
        gs.website = ed_page_web_site.getText().toString();
        if  (group_type==0)
        	gs.access = sp_communities_access.getSelectedItemPosition();
        if  (group_type==2)
        	gs.access = sp_events_access.getSelectedItemPosition();
        
        // Position 0 is the not-selected entry and sends subject 0, as does a name missing from
        // the cache. The id comes from a reverse lookup on the name, so duplicate names resolve to
        // whichever entry the map yields first.
        if (sp_community_subject.getSelectedItemPosition() > -1) {
            if ((subject_list_cache.size()>0)){
            	String item_lable = (String)sp_community_subject.getSelectedItem();
            	String subject_id="0";
                if (subject_list_cache.containsValue(item_lable)&&(sp_community_subject.getSelectedItemPosition()>0)){
                	for (java.util.Map.Entry<String,String> ark_e : subject_list_cache.entrySet()) {
	            		if (item_lable.equals(ark_e.getValue())){
	            			subject_id = ark_e.getKey();
	            			break;
	            		}
                	}
            	}  
            	gs.subject  = subject_id;
            }
        }
        
        // Flags are sent as spinner positions, the same way displaySettings applied them.
        if (sp_wall_flag.getSelectedItemPosition() > -1)
        	gs.wall=sp_wall_flag.getSelectedItemPosition();
        
        if (sp_photos_flag.getSelectedItemPosition() > -1)
        	gs.photos=sp_photos_flag.getSelectedItemPosition();
        
        if (sp_videos_flag.getSelectedItemPosition() > -1)
        	gs.video=sp_videos_flag.getSelectedItemPosition();
        
        if (sp_audios_flag.getSelectedItemPosition() > -1)
        	gs.audio=sp_audios_flag.getSelectedItemPosition();
        
        if (group_type != 1)
            if (sp_docs_flag.getSelectedItemPosition() > -1)
        	gs.docs=sp_docs_flag.getSelectedItemPosition();
        
        if (sp_topics_flag.getSelectedItemPosition() > -1)
        	gs.topics=sp_topics_flag.getSelectedItemPosition();
        
        if (group_type!=1)
            if (sp_materials_flag.getSelectedItemPosition() > -1)
        	   gs.wiki=sp_materials_flag.getSelectedItemPosition();
        
        // Category, subcategory, link, event, place, contact and publication date values are sent
        // only for type 1.
        if (group_type==1){
            if (sp_category.getSelectedItemPosition() > -1) {
	            if ((category_list_cache.size()>0)){
	            	String item_lable = (String)sp_category.getSelectedItem();
	            	String category_id="0";
	                if (category_list_cache.containsValue(item_lable)&&(sp_category.getSelectedItemPosition()>=0)){
	                	for (java.util.Map.Entry<String,String> ark_e : category_list_cache.entrySet()) {
		            		if (item_lable.equals(ark_e.getValue())){
		            			category_id = ark_e.getKey();
		            			break;
		            		}
	                	}
	            	}  
	            	gs.public_category = category_id;
	            }
            }
            
            // The subcategory cache holds the list built for the category last handled by
            // category_listener, so ids match the subcategory names currently shown.
            if (sp_subcategory.getSelectedItemPosition() > -1) {
	            if ((subcategory_list_cache.size()>0)){
	            	String item_lable = (String)sp_subcategory.getSelectedItem();
	            	String subcategory_id="0";
	                if (subcategory_list_cache.containsValue(item_lable)&&(sp_subcategory.getSelectedItemPosition()>=0)){
	                	for (java.util.Map.Entry<String,String> ark_e : subcategory_list_cache.entrySet()) {
		            		if (item_lable.equals(ark_e.getValue())){
		            			subcategory_id = ark_e.getKey();
		            			break;
		            		}
	                	}
	            	}  
	            	gs.public_subcategory = subcategory_id;
	            }
            }
            
            if (sp_links_flag.getSelectedItemPosition() > -1)
            	gs.links=sp_links_flag.getSelectedItemPosition();
            
            if (sp_events_flag.getSelectedItemPosition() > -1)
            	gs.events=sp_events_flag.getSelectedItemPosition();
            
            if (sp_places_flag.getSelectedItemPosition() > -1)
            	gs.places=sp_places_flag.getSelectedItemPosition();
            
            if (sp_contacts_flag.getSelectedItemPosition() > -1)
            	gs.contacts=sp_contacts_flag.getSelectedItemPosition();
            
            // The date is sent only when one was parsed or picked; a loaded value starting with 0
            // leaves public_date null, so nothing is sent.
            if ((public_date!= null)&&(public_date_str!= null)){
            	gs.public_date = public_date_str;
            }
        }
        
        // Submission runs on a new thread; the outcome arrives in edit_callback.
        showProgressBar(true);
    	new Thread() {
    		public void run() {
    			KApplication.session.editGroupSettings(group_id, gs, edit_callback, EditGroupActivity.this);    	
    		}
    	}.start();
    }
    
    /**
     * A result of 1 counts as success: the activity returns RESULT_OK and closes. Any other
     * result, including null, shows the save error toast and keeps the form open.
     */
    private Callback edit_callback=new Callback(this){
		public void ready(Object result) {
			showProgressBar(false);
			Integer res = (Integer)result;
			if ((res!=null)&&(res==1)){
				setResult(RESULT_OK);
				finish();
				displayToast(R.string.toast_community_settings_saved);
			}else{
				displayToast(R.string.toast_community_settings_save_error);
			}
		}
		public void error(Throwable e){
			showProgressBar(false);
			// Errors whose message mentions the address being taken get a dedicated toast; all
			// others, including those with no message, get the generic save error.
			if (((e.getMessage()!=null)&&(e.getMessage().contains("address is taken"))) || ((e.getMessage()!=null)&&(e.getMessage().contains("address taken")))){
				displayToast(R.string.toast_address_is_taken);
			}else{
			   displayToast(R.string.toast_community_settings_save_error);
			}
		}
	};
	
}
