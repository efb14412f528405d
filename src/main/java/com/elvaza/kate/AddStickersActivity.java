/*
 * Shows the sticker products the session returns as purchased, leaving out those already in
 * StickerConfig, and hands the tapped one back to the caller. onCreate sets up the list, starts a
 * background fetch through refreshInThread and fills the skip set with installed sticker ids. The
 * callback passes the result to displayDataInUI, which on the UI thread appends only products
 * whose ids are not yet in skip and redraws. Tapping a row finishes with RESULT_OK and the chosen
 * Product in the "product" extra.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.api.Product;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.kate.smile.StickerConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import su.ynd.kate81.R;

public class AddStickersActivity extends BaseActivity {
	private ArrayList products = new ArrayList();
	/**
	 * Ids already installed or already added to products, so a pack returned twice, or one the
	 * user already has, is listed at most once.
	 */
	HashSet skip=new HashSet();
	private StickersAdapter adapter;


	private Callback callback=new Callback(this){
		@Override
		public void ready(Object response) {
			if (isFinishing()){
				return;
			}
			final ArrayList x=(ArrayList) response;
			displayDataInUI(x);
		}
		@Override
		public void error(Throwable e) {
			super.error(e);
		}
	};
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			Intent intent=new Intent();
			// The adapter shows the products list, so the row position indexes straight into it.
			intent.putExtra("product", (Serializable) products.get(position));
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_stickers);
		setHeaderTitle(R.string.stickers);

		ListView lv_stickers_list=findViewById(R.id.lv_stickers_list);
		lv_stickers_list.setOnItemClickListener(listener);
		adapter=new StickersAdapter(AddStickersActivity.this);
		adapter.show_buttons=false;
		lv_stickers_list.setAdapter(adapter);
		
		refreshInThread();
		
		// Filling skip after the fetch has started still comes before the filtering, because the
		// filter runs in a runnable posted to the UI thread, which cannot run until onCreate
		// returns.
		for (Object o:StickerConfig.getStickers()) {
			skip.add(((Product)o).id);
		}
	}


	public void refreshInThread() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				Session session=KApplication.session;
				if (session==null){
					showProgressBar(false);
					return;
				}
				session.getProducts("purchased", "stickers", true, callback, AddStickersActivity.this);
				showProgressBar(false);
			}
		}.start();
	}
	
	@Override
	public void onDestroy() {
		adapter=null;
		super.onDestroy();
	}

	private void displayDataInUI(final ArrayList x) {
		if (isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Object o:x) {
					Product p=(Product)o;
					if (!skip.contains(p.id)){
						products.add(p);
						skip.add(p.id);
					}
				}
				
				displayData();
			}
	    });
	}
	
	private void displayData() {
		try {			
			adapter.displayData(products);			
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}


}
