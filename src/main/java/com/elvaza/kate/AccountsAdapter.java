/*
 * Feeds a list view with one row per account, reading KApplication.accountManager.accounts
 * directly on each call, so count, items and rows follow that shared list as it is now. getView
 * reuses or inflates the account_item layout, fills in name and photo, marks the account whose mid
 * matches the current session as active, and tags the row's menu view with its position so one
 * shared click listener can tell which account was tapped.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.session.Session;

import su.ynd.kate81.R;

public class AccountsAdapter extends BaseAdapter{
	
	Activity activity;
	/**
	 * One listener serves every row's menu view; it can find the row from the Integer position
	 * stored as that view's tag.
	 */
	private View.OnClickListener itemMenuClickListener = null;	
	
	public AccountsAdapter(Activity activity, View.OnClickListener itemMenuClickListener){
		super();
		this.activity = activity;
		this.itemMenuClickListener = itemMenuClickListener;
	}
	public int getCount() {
		return KApplication.accountManager.accounts.size();
	}

	public Object getItem(int position) {
		return KApplication.accountManager.accounts.get(position);		
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		 
		if (view == null){
			view = LayoutInflater.from(activity).inflate(R.layout.account_item, parent,false);
		}		

		try {
			Account account=(Account)KApplication.accountManager.accounts.get(position);
			TextView tv_user_name = view.findViewById(R.id.tv_user_name);
			tv_user_name.setText(account.toString());
			
			ImageView img_user_photo = view.findViewById(R.id.img_user_photo);
			
			KApplication.getImageLoader().DisplayImage(account.profile_photo, img_user_photo, true, 90, Helper.getAvaStubId(), true);
			
			
			TextView tv_online = view.findViewById(R.id.online);
			Session session = KApplication.session;
			// Only the account logged in now gets the active label and highlighted background;
			// with no session every row is drawn as inactive.
			if (session!=null && account.mid.equals(session.getMid())){
				tv_online.setText(R.string.active);
				view.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			}
			else{
				tv_online.setText("");
				view.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
			}
			
			View text_menu_item = view.findViewById(R.id.img_menu_item);
			text_menu_item.setOnClickListener(itemMenuClickListener);
			text_menu_item.setTag(position);
		} catch (Throwable e) {								
			e.printStackTrace();
			Helper.reportError(e);
		}			
		
		return view;
	}
}
