/*
 * Shows an update screen built from three intent extras: a version name, a release message and a
 * store link. The version and message views are hidden when their extras are null or empty. One
 * button opens the store link, or a store page for this package when no link was given. The other
 * downloads an APK whose file name depends on the package type and name, first asking for storage
 * permission where the platform still needs it.
 */
package com.elvaza.kate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.utils.DownloadManagerUpdateHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.ynd.kate81.R;

public class UpdateActivity extends BaseActivity{
	/**
	 * Store link read from the intent; startMarket replaces it with a details URI for this package
	 * when it is null or empty, so later taps reuse that fallback.
	 */
	String market_url;

	@SuppressLint("SetTextI18n")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.update);
        
        Button btn_market=(Button)findViewById(R.id.btn_market);
        btn_market.setOnClickListener(listener);
		View vbtn_download2 = findViewById(R.id.btn_download2);
		vbtn_download2.setOnClickListener(downloadListener);
        // The frame behind the buttons stays visible only when KApplication.isPackageNew returns
        // true.
        if (!KApplication.isPackageNew()) {
            findViewById(R.id.fl_button_bg).setVisibility(View.GONE);
        }

        String ver_message,ver_name;
        ver_name=getIntent().getStringExtra("com.elvaza.kate.version_name");
        ver_message=getIntent().getStringExtra("com.elvaza.kate.version_message");
        market_url=getIntent().getStringExtra("com.elvaza.kate.market_url");

        TextView text_version = (TextView) findViewById(R.id.text_version);
		if (ver_name==null || ver_name.equals("")){
		    text_version.setVisibility(View.GONE);
        } else {
			text_version.setText(getText(R.string.app_name)+" "+ver_name);
        }

        TextView text_message = (TextView) findViewById(R.id.text_message);
		if (ver_message==null || ver_message.equals("")) {
		    text_message.setVisibility(View.GONE);
        } else {
			text_message.setText(ver_message);
		}
		// Link movement is set even when the message view is hidden, so any links in a shown
		// message respond to taps.
		text_message.setMovementMethod(LinkMovementMethod.getInstance());
		setButtonsBg();
    }
    private View.OnClickListener listener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startMarket();
        }
    };

	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Before scoped storage, saving the APK needs WRITE_EXTERNAL_STORAGE. Without it, the
			// request (code 1) is shown and this tap ends without downloading, so the user must
			// tap again once permission is granted.
			if (!PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(UpdateActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(UpdateActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return;
			}
			String apkName = "Kate.apk";
			if (KApplication.isPackagePro(UpdateActivity.this)) {
				apkName = "KatePro.apk";
			}
			// A package name ending in kate_new_ plus digits overrides both names above; for
			// example, a name ending kate_new_5 gives KateNew5.apk. Because the group is \d*, a
			// bare kate_new_ ending gives KateNew.apk.
			try {
				Pattern pattern = Pattern.compile("kate_new_(\\d*)$");
				Matcher m = pattern.matcher(getPackageName());
				if (m.find()) {
					apkName = "KateNew" + m.group(1) + ".apk";
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}

			// The chosen file name is both the last path segment of the download URL and the name
			// handed to the download helper.
			String url = "https://downloads.example/dl/" + apkName;
			new DownloadManagerUpdateHelper().downloadDoc(url, apkName);
		}
    };


    private void startMarket(){
        try {
            Intent mIntent=new Intent(Intent.ACTION_VIEW);
            // Falling back here also overwrites the field, so the log line and later taps show the
            // generated URI.
            if (market_url==null || market_url.length()==0){
                market_url="market://details?id="+getPackageName();
            }
            Log.i("Kate.UpdateActivity","market_url="+market_url);
            mIntent.setData(Uri.parse(market_url));
            startActivity(mIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.failed_to_start_market, Toast.LENGTH_LONG).show();
        }
    }
}
