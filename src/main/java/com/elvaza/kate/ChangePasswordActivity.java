/*
 * Changes the account password: three fields are validated on the UI thread, then the request runs
 * through KApplication.session on a background thread. The entered old and new passwords are kept
 * in fields so that thread can read them after validation. A successful reply carries a new access
 * token, which is stored and saved with the accounts before the screen closes; an error re-enables
 * the fields and, for error code 15, moves focus back to the old password. A checkbox toggles
 * masking on all three fields.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.elvaza.kate.api.KException;
import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

public class ChangePasswordActivity extends BaseActivity {
    private EditText et_old_password;
    private EditText et_new_password;
    private EditText et_repeat_password;
    private String new_password;
    private String old_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password);
        setHeaderTitle(R.string.change_password);

        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password = (EditText) findViewById(R.id.et_new_password);
        et_repeat_password = (EditText) findViewById(R.id.et_repeat_password);
        Button btn_save = (Button) findViewById(R.id.btn_done);
        btn_save.setOnClickListener(save_OnClickListerer);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);
        CheckBox show_password = (CheckBox) findViewById(R.id.show_password);
        show_password.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * A null transformation shows the text as typed, and a new PasswordTransformationMethod masks
     * it again; all three fields change together.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                et_old_password.setTransformationMethod(null);
                et_new_password.setTransformationMethod(null);
                et_repeat_password.setTransformationMethod(null);
            } else {
                et_old_password.setTransformationMethod(new PasswordTransformationMethod());
                et_new_password.setTransformationMethod(new PasswordTransformationMethod());
                et_repeat_password.setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    };


    /**
     * Called with true while the request runs, so the values cannot be edited mid-request, and
     * with false when an error comes back.
     */
    private void disableFields(boolean disable) {
        et_old_password.setEnabled(!disable);
        et_new_password.setEnabled(!disable);
        et_repeat_password.setEnabled(!disable);
    }

    /**
     * Checks in order and stops at the first failure: an empty old password only moves focus there
     * with no toast, a new password shorter than 6 characters shows a length toast ("abc12" fails,
     * "abc123" passes), and a differing repeat shows a mismatch toast. The old and new values are
     * saved into fields for saveInThread as a side effect.
     */
    private boolean checkInputPasswords() {
        new_password = et_new_password.getText().toString();
        old_password = et_old_password.getText().toString();
        String repeat_password = et_repeat_password.getText().toString();
        if (old_password.length() == 0) {
            forceFocusToOldPassword();
            return false;
        }
        if (new_password.length() < 6) {
            displayToast(R.string.password_length);
            return false;
        }
        if (!new_password.equals(repeat_password)) {
            displayToast(R.string.toast_passwords_donotmatch);
            return false;
        }
        return true;
    }

    private View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fields are disabled only after validation passes, and re-enabled only through
            // errorOnUiThread.
            if (checkInputPasswords()) {
                disableFields(true);
                saveInThread();
            }
        }
    };

    private void saveInThread() {
        // The session call is made off the UI thread; its outcome arrives through callback, and
        // both callback paths call showProgressBar(false).
        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.changePassword(old_password, new_password, null, null, callback, ChangePasswordActivity.this);
            }
        }.start();
    }

    /**
     * The new token replaces the session's, and saveAccounts persists it with the account list.
     */
    private void updateToken(String accessToken) {
        KApplication.session.setAccessToken(accessToken);
        KApplication.accountManager.saveAccounts();
    }

    private Callback callback = new Callback(this) {
        public void ready(Object result) {
            showProgressBar(false);
            String accessToken = (String) result;
            // Only a non-empty token counts as success; then the token is stored, a toast is shown
            // and the screen closes.
            if (!TextUtils.isEmpty(accessToken)) {
                updateToken(accessToken);
                displayToast(R.string.password_changed);
                successOnUiThread();
            }
        }

        public void error(Throwable ex) {
            boolean focus_to_old_password = false;
            showProgressBar(false);
            // Error code 15 from the API is treated as a wrong old password; any other KException
            // shows its message and is reported, while other exception types show no toast. In
            // every case the fields are re-enabled.
            if (ex instanceof KException) {
                KException kex = (KException) ex;
                if (kex.error_code == 15) {
                    displayToast(R.string.old_password_incorrect);
                    focus_to_old_password = true;
                } else {
                    displayToast(ex.getMessage());
                    Helper.reportError(ex);
                }
            }
            errorOnUiThread(focus_to_old_password);
        }
    };

    private void successOnUiThread() {
        // Skips the UI work when the activity is already finishing; otherwise finish is posted to
        // the UI thread, whichever thread delivered the callback.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /**
     * Same finishing guard; on the UI thread it re-enables the fields and, after a wrong old
     * password, refocuses that field with the keyboard.
     */
    private void errorOnUiThread(final boolean focus_to_old) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                disableFields(false);
                if (focus_to_old) {
                    forceFocusToOldPassword();
                }
            }
        });
    }

    private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * SHOW_IMPLICIT makes a non-forced keyboard request, so the system may decline to show it.
     */
    private void forceFocusToOldPassword() {
        et_old_password.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_old_password, InputMethodManager.SHOW_IMPLICIT);
    }
}
