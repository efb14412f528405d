/*
 * Shows the app lock screen in a mode chosen by two intent extras: unlocking with the stored
 * password, optionally by fingerprint, or entering a new password that either turns the lock on or
 * only replaces the old one. All state lives in default shared preferences as a lock flag and a
 * password string, read and written by the static helpers that other screens can also call. On
 * unlock the flag is cleared, the activity finishes, and either the intent passed as
 * "first_intent" or the main screen is started before message widgets are refreshed. A fingerprint
 * dialog, when shown, is kept in a field so onPause can dismiss it and stop any running scan.
 */
package com.elvaza.kate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.utils.FingerprintManager;

import su.ynd.kate81.R;

public class BlockActivity extends AppCompatActivity {
    /**
     * Entry field of the unlock mode; checkForTextPassword may switch it to text input, and it is
     * checked after every edit.
     */
    private EditText unblock_password;
    /**
     * New-password field of the set or change mode; block_password2 must hold exactly the same
     * text.
     */
    private EditText block_password1;
    private EditText block_password2;
    /**
     * Screen to open after a successful unlock. It is read from the "first_intent" extra only in
     * unlock mode, and when it is null the main screen is opened instead.
     */
    private Intent first_intent;
    /**
     * Set from the "block" extra; true means a password is being set and the lock flag is turned
     * on after saving.
     */
    private boolean block=false;
    /**
     * Set from the "change_block_password" extra; true means only the password is replaced, an
     * empty password is accepted and the lock flag is left as it is.
     */
    private boolean change_block_password=false;
    /**
     * Dialog currently shown for fingerprint unlock, or null; onPause dismisses and clears it.
     */
    private Dialog fingerprintDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme must be resolved and applied before super.onCreate and setContentView so the
        // inflated views take its styles.
        BaseActivity.GetTheme(this);
        setTheme(BaseActivity.Theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_layout);
        if (BaseActivity.IsCustomTheme) {
            View ll_header = findViewById(R.id.ll_header);
            if (ll_header != null) {
                ll_header.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
            }

            if (BaseActivity.Theme == R.style.KateHolo) {
                ImageView iv_header_bottom_line = (ImageView) findViewById(R.id.iv_header_bottom_line);
                if (iv_header_bottom_line != null) {
                    iv_header_bottom_line.setImageDrawable(ColorTheme.getColorTheme().getHeaderBottomLineDrawable());
                }
            }
        }
        setButtonsBg();

        BaseActivity.setStatusBarBg(this);
        Helper.checkTransparentTheme(this);

        View ll_home_button = findViewById(R.id.ll_home_button);
        if (ll_home_button!=null) {
            ll_home_button.setVisibility(View.GONE);
        }

        // Both extras default to false, which selects unlock mode; if both are true, block decides
        // the title and the flag update.
        block=getIntent().getBooleanExtra("block",false);
        change_block_password=getIntent().getBooleanExtra("change_block_password",false);


        LinearLayout unblock_region=findViewById(R.id.unblock_region);
        unblock_password = findViewById(R.id.unblock_password);
        unblock_password.setOnKeyListener(on_key_listener);
        Button unblock_btn = findViewById(R.id.unblock_btn);
        unblock_btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUnblockPassword(true);
            }
        });

        LinearLayout block_region=findViewById(R.id.block_region);
        block_password1 = findViewById(R.id.block_password1);
        block_password2 = findViewById(R.id.block_password2);
        block_password2.setOnKeyListener(block_on_key_listener);
        Button block_btn = findViewById(R.id.block_btn);
        block_btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBlockPassword();
            }
        });
        block_btn.setText(change_block_password ? R.string.label_change : R.string.label_block);

        // Exactly one region is visible: the unlock region in unlock mode, the block region when
        // either block or change mode is requested.
        unblock_region.setVisibility(block || change_block_password ? View.GONE : View.VISIBLE);
        block_region.setVisibility(block || change_block_password ? View.VISIBLE : View.GONE);

        View tv_block_hint = findViewById(R.id.tv_block_hint);
        tv_block_hint.setVisibility(change_block_password ? View.GONE : View.VISIBLE);

        // Must run after unblock_password is looked up, because it may change that field's input
        // type.
        checkForTextPassword();

        // Title priority: block settings if block is set, otherwise change-password in change
        // mode, otherwise the blocked title.
        int title_id = block ? R.string.label_block_settings : change_block_password ? R.string.label_change_block_password : R.string.title_blocked;

        TextView header = (TextView) findViewById(R.id.header_text);
        if (header != null) {
            header.setText(getString(title_id));
        }

        setTitle(title_id);

        if(block || change_block_password){
            block_password1.requestFocus();
            // The 200 ms delay gives the focused field time to be laid out before the soft
            // keyboard is requested for it.
            block_password1.postDelayed(new Runnable(){
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(block_password1, 0);
                }
            },200);
        } else {
            unblock_password.requestFocus();
            unblock_password.postDelayed(new Runnable(){
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(unblock_password, 0);
                }
            },200);
            // Only unlock mode reads the target intent and attaches the text watcher, so typing
            // the right password unlocks without pressing a button.
            first_intent=getIntent().getParcelableExtra("first_intent");
            unblock_password.addTextChangedListener(unblockPasswordChangedListener);

            // Fingerprint unlock is offered only when it is enabled in preferences and, inside
            // checkForFingerprint, only when sensor hardware is detected.
            if (unblockByFingerprint(this)) {
                checkForFingerprint();
            }
        }
    }

    private void checkForFingerprint() {
        if (FingerprintManager.isHardwareDetected(this)) {
            showFingerprintDialog();
        }
    }

    /**
     * With enrolled fingerprints this starts authentication at once and shows a dialog whose text
     * turns into the error message on each failure, while success calls successUnblock. Without
     * enrolled fingerprints it only shows a hint to register one.
     */
    private void showFingerprintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (FingerprintManager.hasEnrolledFingerprints(this)) {
            View fpView = LayoutInflater.from(this).inflate(R.layout.fingerprint_dialog, null);
            final TextView fingerprint_text = (TextView) fpView.findViewById(R.id.fingerprint_text);

            FingerprintManager.Callback fpCallback = new FingerprintManager.Callback() {
                @Override
                public void success() {
                    successUnblock();
                }

                @Override
                public void error(String text) {
                    fingerprint_text.setTextColor(Color.parseColor("#F4511E"));
                    fingerprint_text.setText(text);
                }
            };

            final FingerprintManager fingerprintManager = new FingerprintManager(this, fpCallback);
            // Scanning starts before the dialog is built; the dismiss listener below stops it
            // whether the dialog closes by Cancel or through onPause, which also runs after
            // successUnblock finishes the activity.
            fingerprintManager.startAuth();

            builder.setTitle(R.string.label_unblock);
            builder.setMessage(R.string.confirm_fingerprint_to_continue);
            builder.setView(fpView);
            builder.setNegativeButton(R.string.label_cancel, null);
            fingerprintDialog = builder.create();
            // Touching outside must not close this dialog, because dismissing it also cancels the
            // scan through the listener.
            fingerprintDialog.setCanceledOnTouchOutside(false);

            fingerprintDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    fingerprintManager.cancelIdentify();
                }
            });
        } else {
            // No fingerprint enrolled: an informational dialog only, with no scan and no dismiss
            // listener, so touching outside may close it.
            builder.setTitle(R.string.label_unblock_by_fingerprint);
            builder.setMessage(R.string.register_one_fingerprint);
            builder.setPositiveButton(R.string.ok, null);
            fingerprintDialog = builder.create();
            fingerprintDialog.setCanceledOnTouchOutside(true);
        }

        fingerprintDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing fires the dismiss listener, which cancels the fingerprint scan; clearing the
        // field keeps a later pause from dismissing the same dialog again.
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
            fingerprintDialog = null;
        }
    }

    /**
     * Does nothing unless a custom theme is active; each of the two button backgrounds gets its
     * own drawable from the color theme, and either view may be absent from the layout.
     */
    protected void setButtonsBg() {
        if (!BaseActivity.IsCustomTheme) {
            return;
        }

        View fl_button_bg = findViewById(R.id.fl_button_bg);
        if (fl_button_bg != null) {
            fl_button_bg.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        }
        View fl_button_bg2 = findViewById(R.id.fl_button_bg2);
        if (fl_button_bg2 != null) {
            fl_button_bg2.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        }
    }

    /**
     * Chooses the unlock field's keyboard from the stored password: with no stored password, or
     * one that looks numeric, the layout's input type is kept; otherwise the field becomes plain
     * text input.
     */
    private void checkForTextPassword(){
        String block_password=getBlockPassword(this);
        if (block_password==null || block_password.length()==0){
            return;
        }
        // Только цифры? значит, не текстовый пароль
        if (block_password.matches("-?\\d+(\\.\\d+)?")){
            return;
        }
        // Видимо, текстовый пароль
        unblock_password.setInputType(InputType.TYPE_CLASS_TEXT);
    }
    /**
     * Enter or D-pad center pressed down in the unlock field runs a check that shows errors and
     * consumes the key; every other key returns false, so typing is unaffected.
     */
    private View.OnKeyListener on_key_listener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && ( (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode==KeyEvent.KEYCODE_ENTER) )) {
                checkUnblockPassword(true);
                return true;
            }
            return false;
        }
    };

    /**
     * Same handling on the repeat field of the set or change mode, where it submits the new
     * password pair.
     */
    private View.OnKeyListener block_on_key_listener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && ( (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode==KeyEvent.KEYCODE_ENTER) )) {
                checkBlockPassword();

                return true;
            }
            return false;
        }
    };

    /**
     * Runs a silent check after every edit, so a correct password unlocks as soon as its last
     * character is typed, and partial input shows no toast.
     */
    private TextWatcher unblockPasswordChangedListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkUnblockPassword(false);
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Compares the typed text with the stored password exactly. With showErrors false a mismatch
     * does nothing; with it true, empty input only prompts for a password, while any other
     * mismatch also clears the field. Any exception is printed and reported rather than thrown.
     */
    private void checkUnblockPassword(boolean showErrors) {
        try {
            String password = unblock_password.getText().toString();
            if (password.equals(getBlockPassword(this))) {
                successUnblock();
            } else {
                if (showErrors && password.length() == 0) {
                    Toast.makeText(this, getText(R.string.toast_enter_password), Toast.LENGTH_SHORT).show();
                } else if (showErrors) {
                    Toast.makeText(this, getText(R.string.toast_wrong_password), Toast.LENGTH_SHORT).show();
                    clearWrongPassword();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void successUnblock() {
        try {
            // finish only schedules the activity to end, so the flag update, the next activity
            // start and the widget refresh below still run.
            finish();
            // Clears the stored lock flag; apply updates the in-memory preferences at once and
            // writes them to disk asynchronously.
            setBlockFlag(this, false);
            Intent intent = first_intent == null ? new Intent(this, MainActivity.class) : first_intent;
            startActivity(intent);
            KateWidgetMessages.updateAll(this);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void clearWrongPassword(){
        unblock_password.setText("");
    }

    /**
     * Validates and saves the password pair. Empty input is rejected only outside change mode;
     * then both fields must match exactly, so "12" and "12" are saved while "12" and "21" only
     * show a mismatch toast and keep the screen open. In block mode the lock flag is also set and
     * widgets are refreshed; the screen finishes after every save.
     */
    private void checkBlockPassword(){
        String password1=block_password1.getText().toString();
        String password2=block_password2.getText().toString();

        if(password1.length()==0 && !change_block_password) {
            Toast.makeText(this, getText(R.string.toast_enter_password), Toast.LENGTH_SHORT).show();
            return;
        }
        if(!password1.equals(password2)){
            Toast.makeText(this, getText(R.string.toast_passwords_donotmatch), Toast.LENGTH_SHORT).show();
            return;
        }
        setBlockPassword(this,password1);
        if(block){
            setBlockFlag(this,true);
            Toast.makeText(this, getText(R.string.toast_application_blocked), Toast.LENGTH_SHORT).show();

            KateWidgetMessages.updateAll(this);
        }
        finish();


    }

    /**
     * Stored lock flag; false when it was never written.
     */
    public static boolean getBlockFlag(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_blocked",false);
    }
    public static void setBlockFlag(Context context, boolean state){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key_blocked",state);
        editor.apply();
    }
    public static boolean hasBlockPassword(Context context){
        String block_password=getBlockPassword(context);
        return block_password!=null && block_password.length()>0;
    }

    /**
     * Defaults to an empty string, not null, when nothing was saved; hasBlockPassword counts only
     * a non-empty value as a password.
     */
    public static String getBlockPassword(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("key_block_password","");
    }
    public static void setBlockPassword(Context context, String password){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_block_password",password);
        editor.apply();
    }

    /**
     * Turns the lock flag on when the preference named by key_always_unblock is true; it never
     * turns the flag off.
     */
    public static void checkAlwaysBlock(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(context.getString(R.string.key_always_unblock), false)) {
            setBlockFlag(context, true);
        }
    }

    /**
     * Preference read in onCreate to decide whether the fingerprint dialog is offered; false when
     * never set.
     */
    public static boolean unblockByFingerprint(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("key_unblock_by_fingerprint", false);
    }
}
