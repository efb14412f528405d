/*
 * Runs a login page in a WebView and watches its URL for the redirect that carries the result.
 * There are three modes: normal login adds an Account, group login returns a token in the result
 * intent, and validation mode loads a given URI and then updates the current session or adds an
 * account. parseUrl is called on every page start and by a one-second poll of the current URL.
 * Once a redirect URL is seen, it sets the result where the URL has no error, stops the poll,
 * cancels the login notification and finishes.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Auth;
import com.elvaza.kate.notifications.LoginNotification;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.TokenHider;
import com.elvaza.utils.Utils;

import su.ynd.kate81.R;

public class LoginActivity extends BaseActivity {
	WebView webview;
	boolean from_login;
	boolean validation_mode=false;
	long group_id;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        String validation_uri=getIntent().getStringExtra("validation_uri");
        // Validation mode is on only when a nonempty validation_uri extra is present.
        if (!TextUtils.isEmpty(validation_uri))
        	validation_mode=true;
        
        from_login = getIntent().getBooleanExtra("from_login", false);   
        group_id = getIntent().getLongExtra("group_id", 0);
        
		setHeaderTitle(R.string.label_login);
		
		if (validation_mode)
			setHeaderTitle(R.string.validation);
			
        
        webview = (WebView) findViewById(R.id.facebookview);
        ProxyManager.setProxyIfRequired(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.clearCache(true);
    	webview.getSettings().setSavePassword(false);
        webview.setWebViewClient(new FacebookWebViewClient());
        CookieSyncManager.createInstance(this);
        
        // clear the cookies so we don't auto login to the last account
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        if (!validation_mode){
			String sett = Auth.getSettings();
			// Group login uses a fixed permission list and adds the group id to the URL, so group
			// 42 appends "&group_ids=42".
			if(group_id != 0) {	// access to group messages
				sett = "messages,photos,docs";
			}
        	String loginurl = Auth.getUrl(KateConstants.API_ID, sett);
        	if(group_id != 0) {
        		loginurl += "&group_ids=" + Long.toString(group_id);
        	}
        	webview.loadUrl(loginurl);
        }
        else        
        	webview.loadUrl(validation_uri);
        
        // Starts the poll; the runnable keeps rescheduling itself every second until the activity
        // is finishing.
        handler.postDelayed(runnable,1000);
        if(group_id != 0) {
        	displayToast(R.string.group_messages_login);
        }
    }
    class FacebookWebViewClient extends WebViewClient {     
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {           
            super.onPageStarted(view, url, favicon);
            showProgressBar(true);
            parseUrl(url);
            
        }
        @Override
        public void onPageFinished(WebView view, String url) {           
            super.onPageFinished(view, url);
            showProgressBar(false);            
        }
    }
    private void parseUrl(String url) {
    	if(url == null) return;
		try {
			if (KApplication.is_dev)
				Log.i("Kate.LoginActivity", "url="+TokenHider.hideAccessToken(url));
        	// Only redirect URLs are acted on; any other page is ignored and the poll keeps going.
        	if (url.startsWith(Auth.redirect_url) || url.startsWith("https://redirect.example/blank.html")){
        		// A URL with "error=" or "fail=" skips setResult, so the caller gets the default
        		// canceled result, but the activity still finishes.
        		if (!url.contains("error=") && !url.contains("fail=")){
					Intent intent=null;
	    			if(group_id != 0) {	// access to group messages
	    				// In group mode the token goes back in the result intent and no account is
	    				// added.
	    				String access_token = Auth.parseGroupRedirectUrl(url, group_id);

    					intent = new Intent();
    					intent.putExtra("access_token", access_token);	    				
	    			}
	    			else {
	    				if (!validation_mode){
	    					Account account = new Account();
	    					// Index 0 is the access token and index 1 the mid.
	    					String[] logininfo = Auth.parseRedirectUrl(url);
	    					account.access_token = logininfo[0];
	    					account.mid=logininfo[1];
	    					KApplication.addAccount(account);					
	    				}
	    			}
	        		if (validation_mode){
	        			String[] logininfo=null;
	        			try{
	        				logininfo=Auth.parseRedirectUrl(url);
	        			}catch (Throwable ex){}
	        			if (logininfo==null || TextUtils.isEmpty(logininfo[0]))
	        				;
	        			else
		        			if (!from_login){
		        				Session session = KApplication.session;
		        				if (session!=null){		        				
				        			session.setAccessToken(logininfo[0]);
				        			KApplication.accountManager.saveAccounts();
				        			
		        				}
		        			}else{
			        			Account account = new Account();
		    					account.access_token = logininfo[0];
		    					account.mid=logininfo[1];
		    					KApplication.addAccount(account);
		    					intent = new Intent();
		    					intent.putExtra("account_created",true);
		        			}
	        		}
	        		setResult(RESULT_OK, intent);
				}
        		// Error redirects are reported with the extracted error text and the full URL.
        		if (url.contains("error=")){
        			String[] err=parseError(url);
           		 	Helper.reportError(new Exception(err[0]),err[1]);
        		}
        	    // The poll is stopped before finishing so it does not parse the same URL again.
        	    handler.removeCallbacks(runnable);
        	    LoginNotification.cancel(KApplication.current);
        	    finish();
			}
			
		} catch (Exception e) {
			com.elvaza.kate.Helper.reportError(e);
			e.printStackTrace();
		}    	
    }
    public static String[] parseError(String url)
    {
    	// Takes the text between "error=" and the next "&".
    	String error=Utils.extractPattern(url,"error=(.*?)&");
    	Log.i("Kate.LoginActivity", "error="+error);
    	String[] res={error,url};
    	return res;
    }
	Handler handler=new Handler();		
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			// getUrl can return null before a page loads, which parseUrl ignores.
			parseUrl(webview.getUrl());
			if (!isFinishing())
				handler.postDelayed(runnable,1000);
		}
	};	
	@Override
	protected void onDestroy() {
		// Removes the pending poll so it cannot run after the activity is destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
