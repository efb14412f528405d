/*
 * Collects a community name, description and type from a form and asks the session to create the
 * community on a background thread. The type spinner stores a key from a string array into type,
 * and shows the page subtype spinner only for its third entry, which stores a one-based subtype.
 * The creating flag ignores repeated saves until the callback clears it. On success the new group
 * is written to the local database and linked to the current user, and the screen closes.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class NewGroupActivity extends BaseActivity{
	
	private String title = null;
	private String description = null;
	/**
	 * Sent unchanged unless the type selection listener replaces it with a key from the array.
	 */
	private String type = "group";
	private Integer public_page_type = 1;
	/**
	 * Set by createGroup and cleared in both callback paths; while it is true, further save taps
	 * are ignored.
	 */
	private volatile boolean creating = false;
	
	private EditText ed_title;
	private Spinner sp_communities_type;
	private Spinner sp_public_page_type;
	private EditText ed_description;
	private Button btn_save;
	private Button btn_cancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_group);
		setHeaderTitle(R.string.label_create_community);
		
		ed_title = (EditText) findViewById(R.id.ed_title);
		sp_communities_type = (Spinner) findViewById(R.id.sp_communities_type);
		sp_communities_type.setOnItemSelectedListener(type_SelectedListener);
		sp_public_page_type = (Spinner) findViewById(R.id.sp_public_page_type);
		sp_public_page_type.setOnItemSelectedListener(public_page_type_SelectedListener);
		ed_description = (EditText) findViewById(R.id.ed_description);
		btn_save = (Button) findViewById(R.id.btn_done);
		btn_save.setOnClickListener(save_ClickListener);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_ClickListener);
		ed_title.requestFocus();
	}

	private void createGroup(){
		title = ed_title.getText().toString();
		description = ed_description.getText().toString();
		// The title is checked before the busy flag, so an empty title still gets its toast while
		// a request is pending.
		if(Helper.empty(title)){
			displayToast(R.string.toast_empty_title);
        	return ;
		}
		if(creating)
			return;
		creating = true;
		// The session call runs on a new thread, and its outcome arrives through callback rather
		// than a return value.
		new Thread() {
            public void run() {
            	showProgressBar(true);
            	KApplication.session.createGroup(title, description, type, public_page_type, callback, NewGroupActivity.this);
            }
        }.start();
	}
	
	private AdapterView.OnItemSelectedListener type_SelectedListener = new AdapterView.OnItemSelectedListener()
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
	    	// The key lookup is bounds-checked, so a position outside the array leaves the
	    	// previous type in place. Position 2, the third entry, is the only one that reveals
	    	// the subtype spinner.
	    	String [] types_codes = getResources().getStringArray(R.array.communities_types_keys);
	    	if (position > -1 && position < types_codes.length)
	    		type = types_codes[position];
	    	sp_public_page_type.setVisibility((position == 2 ? View.VISIBLE : View.GONE));
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent){}
	};
	
	private AdapterView.OnItemSelectedListener public_page_type_SelectedListener = new AdapterView.OnItemSelectedListener()
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
	    	// Spinner positions are zero-based but the stored subtype is one-based: the first
	    	// entry gives 1 and the third gives 3.
	    	public_page_type = position + 1;
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent){}
	};
	
	private View.OnClickListener save_ClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			createGroup();
		}
    };
    
	private View.OnClickListener cancel_ClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
    };
    
    private Callback callback = new Callback(this) {
		@Override
		public void ready(final Object obj) {
			// The flag and progress bar are reset before the null check, so a null result leaves
			// the form open and ready for another try.
			creating = false;
			showProgressBar(false);
			Group group = (Group)obj;
			if(group!=null){
				KApplication.db.createGroup(group);
				// The current user id comes from the session as a string and is parsed to long.
				// The group is then linked to that user with the admin flag and level the result
				// carried.
				long my_id=Long.parseLong(KApplication.session.getMid());
				KApplication.db.createUserGroup(my_id,group.gid,group.is_admin,group.admin_level);
				displayToast(R.string.toast_сommunity_created);
				finish();
			}
		}
		@Override
		public void error(Throwable e) {
			creating = false;
			showProgressBar(false);
			super.error(e);
		}
	};
}
