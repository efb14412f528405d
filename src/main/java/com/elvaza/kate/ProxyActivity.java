/*
 * Edits proxy settings. The checkbox, server field and port field write each change straight into
 * ProxyManager, so there is no separate save step and OK only closes the screen. The check button
 * runs a test request through the proxy on a background thread. The result is posted back to the
 * UI thread and shown as a status line, while the button stays disabled until then.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UkrBlockChecker;

import su.ynd.kate81.R;

public class ProxyActivity extends BaseActivity {
    CheckBox checkbox;
    Button btn_check;
    TextView statusView;

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ProxyManager.setEnabled(isChecked);
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy);
        setHeaderTitle(R.string.proxy);
        setButtonsBg();
        checkbox = findViewById(R.id.check_proxy);
        // The saved state is applied before the listener is attached, so opening the screen does
        // not call ProxyManager.setEnabled.
        checkbox.setChecked(ProxyManager.getEnabled());
        checkbox.setOnCheckedChangeListener(checkListener);
        Button btn_done = findViewById(R.id.btn_done);
        btn_done.setText("OK");
        btn_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        findViewById(R.id.vertical_divider).setVisibility(View.GONE);
        statusView = findViewById(R.id.status);
        btn_check = findViewById(R.id.btn_check);
        btn_check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkProxy();
            }
        });
        EditText edittext_server = findViewById(R.id.ed_server);
        EditText edittext_port = findViewById(R.id.ed_port);

        String oldserver = ProxyManager.getServer();
        // An empty saved server or a non-positive port leaves the field blank.
        if (oldserver.length() > 0)
            edittext_server.setText(oldserver);
        int oldport = ProxyManager.getPort();
        if (oldport > 0)
            edittext_port.setText(String.valueOf(oldport));
        edittext_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProxyManager.setServer(s.toString());
                // Any edit clears the status, because an earlier check no longer matches the
                // current settings.
                statusView.setText("");
            }
        });
        edittext_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty, non-numeric or out-of-int-range input is stored as port 0; for example,
                // "" or "80a" both become 0.
                int port = 0;
                try {
                    port = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                }
                ProxyManager.setPort(port);
                statusView.setText("");
            }
        });
    }

    private void checkProxy() {
        // The network check runs on its own thread, and UI changes are only made inside
        // runOnUiThread.
        new Thread() {
            public void run() {
                final boolean checkUrlWithProxyOkHttp = UkrBlockChecker.checkUrlWithProxyOkHttp("https://yandex.ru");
                ProxyActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        btn_check.setEnabled(true);
                        showProgressBar(false);
                        if (checkUrlWithProxyOkHttp)
                            statusView.setText(R.string.proxy_ok);
                        else
                            statusView.setText(R.string.proxy_fail);
                    }
                });
            }
        }.start();
        // These lines run on the UI thread right after the thread starts. Disabling the button
        // prevents overlapping checks until the result callback enables it again.
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.please_wait);
        btn_check.setEnabled(false);
        showProgressBar(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 200: show log menu item
        if (item.getItemId() == 200)
            startActivity(new Intent(this, SendLogActivity.class));
        // Even after opening the log screen, the item is still passed on to the base handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        return true;
    }
}
