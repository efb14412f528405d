/*
 * Fetches the lyrics text for the lyrics_id and owner_id extras on a background thread, shows it
 * on the UI thread, and offers a menu item that copies the text.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class LyricsActivity extends BaseActivity{
 
	private TextView tv_lyrics_text;
	private long lyrics_id;
	private long audio_id;
	boolean has_cache;
	private String lyrics_text;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lyrics_layout);
        setHeaderTitle(R.string.title_audio_text);
        setupMenuButton();
        
        tv_lyrics_text=(TextView)findViewById(R.id.tv_lyrics_text);
        lyrics_id=getIntent().getLongExtra("com.elvaza.kate.lyrics_id", 0);
        audio_id=getIntent().getLongExtra("audio_id", 0);
    
       // has_cache stays false here, so every request error goes through super.error.
       has_cache=false;

        refresh();
    }
    
    private void refresh(){
		new Thread(){
			public void run(){
					// The progress bar is turned on from the worker thread; both callback paths
					// turn it off.
					showProgressBar(true);
					KApplication.session.getLyrics(lyrics_id,getIntent().getLongExtra("owner_id", 0),callback,LyricsActivity.this); 
			}}.start();    	
    }
    private Callback callback =new Callback(this){
		@Override
		public void ready(Object result) {
			lyrics_text=(String)result;
			showProgressBar(false);
			displayOnUiThread();
		}
		@Override
		public void error(Throwable ex) {
			if (!has_cache)
				super.error(ex);
			showProgressBar(false);
		}
		
	};
	private void displayOnUiThread(){
		// Once the activity is finishing, the text is not posted.
		if (isFinishing()) return;
		runOnUiThread(new Runnable() {
			public void run() {
				tv_lyrics_text.setText(lyrics_text); 
							
			}});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}
	@Override
	protected boolean fillMenuItems(Menu menu) {
		// Item id 6 is matched in onOptionsItemSelected to copy the text.
		menu.add(0, 6, 1000, R.string.copy_text);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 6) {
			// Copies the last fetched text, which is null until the request succeeds.
			Helper.copyText(lyrics_text,this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	  
}
