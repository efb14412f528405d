/*
 * Builds complaint dialogs for posts, comments, photos, users and ads, and sends the chosen
 * complaint through KApplication.session. Each public method wraps one session call in a Report
 * lambda. show lists the reasons under a title taken from the reported text, and a tap passes the
 * tapped index to send. send runs the lambda on a new thread with a callback that shows a toast
 * when the call succeeds. The ad dialog asks yes or no instead of listing reasons.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.session.Callback;

import su.ynd.kate81.R;

/**
 * Complaint dialogs: the user picks a reason and the complaint is sent off the UI thread. The
 * reason's index in R.array.report_reasons is the reason code sent.
 */
public class ReportHelper {
    /**
     * Used for resources, dialogs and toasts, and passed to each session call.
     */
    private final Activity activity;
    /**
     * The reported text, shown as the dialog title.
     */
    private final String text;

    public ReportHelper(Activity activity) {
        this(activity, null, null);
    }

    public ReportHelper(Activity activity, String text, String copy_text) {
        this.activity = activity;
        // When text is null or empty, copy_text becomes the title; if both are empty, show falls
        // back to the generic complaint label.
        this.text = TextUtils.isEmpty(text) ? copy_text : text;
    }

    private interface Report {
        /**
         * Called on a worker thread with the tapped list index and the callback that reports
         * completion.
         */
        void send(int which, Callback callback);
    }

    /**
     * A post reported from the news is also hidden from the news.
     */
    public void showReportPostDialog(final long post_id, final long owner_id, final boolean from_news) {
        showReasons((reason, callback) -> {
            KApplication.session.reportPost(owner_id, post_id, reason, callback, activity);
            // The hide request follows the report on the same worker thread, with no callback,
            // whatever the report's outcome.
            if (from_news)
                KApplication.session.ignoreItem("wall", owner_id, post_id, null, activity);
        });
    }

    public void showReportPostCommentDialog(final long comment_id, final long owner_id) {
        showReasons((reason, callback) -> KApplication.session.reportPostComment(owner_id, comment_id, reason, callback, activity));
    }

    public void showReportPhotoDialog(final long photo_id, final long owner_id) {
        showReasons((reason, callback) -> KApplication.session.reportPhoto(owner_id, photo_id, reason, callback, activity));
    }

    public void showReportPhotoCommentDialog(final long comment_id, final long owner_id) {
        showReasons((reason, callback) -> KApplication.session.reportPhotoComment(owner_id, comment_id, reason, callback, activity));
    }

    public void showReportVideoCommentDialog(final long comment_id, final long owner_id) {
        showReasons((reason, callback) -> KApplication.session.reportVideoComment(owner_id, comment_id, reason, callback, activity));
    }

    public void showReportMarketCommentDialog(final long comment_id, final long owner_id) {
        showReasons((reason, callback) -> KApplication.session.reportMarketComment(owner_id, comment_id, reason, callback, activity));
    }

    public void showReportUserDialog(final Long user_id) {
        // types and report_user_reasons are matched by index, so tapping reason i sends types[i];
        // both arrays must keep the same order and length.
        final String[] types = activity.getResources().getStringArray(R.array.report_user_types);
        show(activity.getResources().getStringArray(R.array.report_user_reasons),
                (which, callback) -> KApplication.session.reportUser(user_id, types[which], null, callback, activity));
    }

    public void showReportAdDialog(final String ad_data) {
        // Confirmation only: the index 0 given to send is ignored by the lambda.
        new AlertDialog.Builder(activity).setMessage(R.string.label_complain_report)
                .setPositiveButton(R.string.yes, (dialog, which) -> send((w, callback) -> KApplication.session.reportAd(null, ad_data, callback, activity), 0))
                .setNegativeButton(R.string.no, null).show();
    }

    private void showReasons(Report report) {
        show(activity.getResources().getStringArray(R.array.report_reasons), report);
    }

    private void show(CharSequence[] items, final Report report) {
        // Long text is cut for the title: a 150-character text becomes its first 100 characters
        // plus an ellipsis.
        CharSequence title = TextUtils.isEmpty(text) ? activity.getText(R.string.label_complain_report)
                : text.length() > 100 ? text.substring(0, 100) + "…" : text;
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setItems(items, (d, which) -> send(report, which)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void send(final Report report, final int which) {
        // Only success is handled here; failures go to Callback's own error handling.
        final Callback callback = new Callback(activity) {
            @Override
            public void ready(Object result) {
                BaseActivity.displayToast(activity.getText(R.string.done), activity);
            }
        };
        // A new thread per complaint keeps the network call off the UI thread.
        new Thread(() -> report.send(which, callback)).start();
    }
}
