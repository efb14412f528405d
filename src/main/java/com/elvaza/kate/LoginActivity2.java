package com.elvaza.kate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.LoginLogic;
import com.elvaza.kate.notifications.LoginNotification;
import com.elvaza.utils.ProxyManager;

import java.net.HttpURLConnection;
import java.net.URL;

import su.ynd.kate81.R;

/**
 * Signs in with login and password through LoginLogic.logInDirect, answering its captcha and
 * validation requests, and adds the account as LoginActivity does.
 */
public class LoginActivity2 extends BaseActivity {
    EditText et_login;
    EditText et_password;
    EditText et_captcha;
    View ll_captcha;
    ImageView iv_captcha;
    TextView tv_error;
    View btn_login;
    String captcha_sid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login2);
        setHeaderTitle(R.string.label_login);

        et_login = (EditText) findViewById(R.id.et_login);
        et_password = (EditText) findViewById(R.id.et_password);
        et_captcha = (EditText) findViewById(R.id.et_captcha);
        ll_captcha = findViewById(R.id.ll_captcha);
        iv_captcha = (ImageView) findViewById(R.id.iv_captcha);
        tv_error = (TextView) findViewById(R.id.tv_error);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(loginClick);
    }

    private View.OnClickListener loginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String login = et_login.getText().toString().trim();
            final String password = et_password.getText().toString();
            if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
                showError(getString(R.string.enter_login_password));
                return;
            }
            // The captcha answer goes only with the sid of the last code-2 result.
            final String sid = captcha_sid;
            final String captcha_key = sid != null ? et_captcha.getText().toString() : null;
            tv_error.setVisibility(View.GONE);
            btn_login.setEnabled(false);
            showProgressBar(true);
            new Thread() {
                @Override
                public void run() {
                    Object[] res = new LoginLogic().logInDirect(login, password, sid, captcha_key, Api.user_agent);
                    Bitmap captcha = (Integer) res[0] == 2 ? loadCaptcha((String) res[1]) : null;
                    displayResult(res, captcha, captcha_key != null);
                }
            }.start();
        }
    };

    private void displayResult(final Object[] res, final Bitmap captcha, final boolean captcha_sent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressBar(false);
                btn_login.setEnabled(true);
                int code = (Integer) res[0];
                captcha_sid = code == 2 ? (String) res[2] : null;
                ll_captcha.setVisibility(code == 2 ? View.VISIBLE : View.GONE);
                switch (code) {
                    case 0:
                        Account account = new Account();
                        account.access_token = (String) res[1];
                        account.mid = (String) res[2];
                        KApplication.addAccount(account);
                        LoginNotification.cancel(KApplication.current);
                        MainActivity.restart(LoginActivity2.this);
                        break;
                    case 1:
                        showError(getString(R.string.login_wrong_credentials));
                        break;
                    case 2:
                        iv_captcha.setImageBitmap(captcha);
                        et_captcha.setText("");
                        if (captcha_sent)
                            showError(getString(R.string.captcha_failed));
                        break;
                    case 6:
                        showError(getString(R.string.need_validation));
                        Intent intent = new Intent(LoginActivity2.this, LoginActivity.class);
                        intent.putExtra("validation_uri", (String) res[1]);
                        intent.putExtra("from_login", true);
                        startActivityForResult(intent, 1);
                        break;
                    case 7:
                        showError((String) res[1]);
                        break;
                    default:
                        showError(getString(R.string.login_failed));
                }
            }
        });
    }

    private Bitmap loadCaptcha(String url) {
        HttpURLConnection conn = null;
        try {
            conn = ProxyManager.getConnection(new URL(url));
            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private void showError(String text) {
        tv_error.setText(text);
        tv_error.setVisibility(View.VISIBLE);
    }

    /**
     * LoginActivity has added the account when validation passed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("account_created", false))
            MainActivity.restart(this);
    }
}
