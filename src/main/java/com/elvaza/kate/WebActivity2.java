/*
 * Shows a single web page, passed as the "url" intent extra, in an embedded WebView with
 * JavaScript, zoom and wide-viewport layout enabled. onCreate configures and loads the view. The
 * inner WebViewClient2 drives the progress bar and swaps the header title for the page title. The
 * options menu offers opening the same url in a browser or closing. The back key walks the WebView
 * history before leaving the activity, and onDestroy releases the view and clears the field that
 * the back-key handler checks.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import su.ynd.kate81.R;

public class WebActivity2 extends BaseActivity {
    /**
     * Null until onCreate finds it, and null again after onDestroy; onKeyDown and onDestroy both
     * check for that.
     */
    private WebView web_view;
    private String url = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.web_activity);

            setupMenuButton();

            url = getIntent().getStringExtra("url");
            // An absent or empty extra closes the activity at once, before any WebView setup, so
            // web_view stays null.
            if (url == null || url.length() == 0) {
                finish();
                return;
            }
            // Shows the raw url as the title until onPageFinished replaces it with the page title.
            setHeaderTitle(url);
            web_view = findViewById(R.id.web_view);
            web_view.getSettings().setJavaScriptEnabled(true);
            web_view.getSettings().setSavePassword(false);
            web_view.getSettings().setLoadWithOverviewMode(true);
            web_view.getSettings().setUseWideViewPort(true);
            web_view.getSettings().setSupportZoom(true);
            web_view.getSettings().setBuiltInZoomControls(true);
            web_view.getSettings().setDisplayZoomControls(false);
            web_view.setWebViewClient(new WebViewClient2());
            web_view.loadUrl(url);
            Log.i("Kate.WebActivity2", "url="+url);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Item ids 0 and 2 are the ones onOptionsItemSelected matches; any other id goes to the
        // base class.
        menu.add(0, 0, 0, R.string.label_open_profile_web);
        menu.add(0, 2, 0, R.string.close);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Helper.openUrlInBrowser(url, this, true);
                return true;
            case 2:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // Back steps to the previous page while there is one; only on the first page, or with no
        // WebView, does it fall through to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && web_view != null && web_view.canGoBack()) {
            web_view.goBack();
            return false;
        }
        else {
            return super.onKeyDown(keyCode, keyevent);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if(web_view!=null)
                web_view.destroy();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        // Cleared even when destroy throws, so later key events skip the WebView.
        web_view = null;
        super.onDestroy();
    }

    class WebViewClient2 extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgressBar(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showProgressBar(false);
            setHeaderTitle(view.getTitle());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Hides the progress bar on a load error as well as on a finished load.
            showProgressBar(false);
        }
    }
}
