/*
 * Hands the URL from the incoming intent to Helper.openVK_COMlink, shows a toast if that returns
 * false, reports any error, and closes itself in the finally block, also after the early returns.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.widget.Toast;

import su.ynd.kate81.R;

public class LinkActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			if (KApplication.session==null){
				return;
			}
			if (blocked){
				return;
			}
			
			String url=getIntent().getData().toString();
			if (!Helper.openVK_COMlink(url,this))
				Toast.makeText(this.getApplicationContext(), R.string.open_link_failed, Toast.LENGTH_SHORT).show();			
		} 
	     catch (Throwable ex) {
	    	 ex.printStackTrace();
	    	 Helper.reportError(ex);
		} finally{
			finish();
		}
	}
}
