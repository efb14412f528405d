/*
 * Builds and shows a dialog with the captcha image loaded from captcha_img and a text field, then
 * reports the outcome to the listener. All view work is posted to the activity's UI thread.
 * Pressing OK hands the typed text to onAnswer on a fresh thread. A dismissal without OK (the
 * cancel button, back, or a touch outside) calls onFailure(null) on the UI thread. The answered
 * flag is shared by the button listener and the dismiss listener, so the dismiss that follows OK
 * does not also report a failure.
 */
package com.elvaza.kate.session;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import su.ynd.kate81.R;

/**
 * Shows the captcha image with a field for the answer. It may be called from any thread; the
 * answer is delivered on a new background thread, because the listener repeats the request.
 */
public class CaptchaDialog {
    public static void display(final Activity activity, final String captcha_img, final AnswerListener listener) {
        // runOnUiThread makes display callable from a worker thread; when it is already called on
        // the UI thread, the runnable runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                int padding = Helper.getDIP(16);
                layout.setPadding(padding, padding, padding, 0);
                ImageView image = new ImageView(activity);
                layout.addView(image, new LinearLayout.LayoutParams(Helper.getDIP(130), Helper.getDIP(50)));
                final EditText answer = new EditText(activity);
                layout.addView(answer);
                KApplication.getImageLoader().DisplayImage(captcha_img, image, false, 260, 100, R.drawable.d_empty, false, true, false);

                // A one-element array, because the anonymous listeners can capture only
                // effectively final locals yet must share a mutable flag.
                final boolean[] answered = {false};
                new AlertDialog.Builder(activity)
                        .setView(layout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before the thread starts and before the dialog dismisses
                                // itself after this click, so onDismiss then sees true and skips
                                // onFailure.
                                answered[0] = true;
                                // The text is read here on the UI thread; the worker thread only
                                // receives the string.
                                final String key = answer.getText().toString();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // onAnswer runs on this worker thread and never on the UI
                                        // thread, so it may block.
                                        listener.onAnswer(key);
                                    }
                                }.start();
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // answered is still false here for cancel, back or an outside
                                // touch; the listener then gets null as the error.
                                if (!answered[0])
                                    listener.onFailure(null);
                            }
                        })
                        .show();
            }
        });
    }
}
