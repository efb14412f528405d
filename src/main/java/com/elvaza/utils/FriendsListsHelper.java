/*
 * Caches the signed-in user's friend lists in a static field the first time they are needed, and
 * builds the list-membership dialog from them. showFriendsListsDialogWithCheck works off the UI
 * thread. It loads the lists and asks for each list's members to see which lists hold the friend.
 * It then shows the dialog on the UI thread, and OK sends the checked list ids with friendsEdit
 * from another worker.
 */
package com.elvaza.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.FriendsList;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The signed-in user's friend lists, loaded once per process, and the dialog that puts a friend
 * into lists.
 */
public class FriendsListsHelper {
    /**
     * Null until a load succeeds. After that it is kept for the life of the process and never
     * refreshed here.
     */
    private static ArrayList<FriendsList> lists;

    /**
     * Null when the lists are not loaded or hold no such id.
     */
    public static String getFriendsListName(int id) {
        // A linear scan, where the first list with a matching lid wins.
        if (lists != null)
            for (FriendsList list : lists)
                if (list.lid == id)
                    return list.name;
        return null;
    }

    /**
     * Loads the lists if they are not loaded yet. The request runs on the calling thread, so call
     * this off the UI thread.
     */
    public static void checkFriendsLists(Activity activity) {
        // A failed load leaves the field null, so the next call tries again.
        if (lists != null)
            return;
        KApplication.session.getLists(new Callback(activity) {
            @Override
            public void ready(Object result) {
                lists = (ArrayList<FriendsList>) result;
            }
        }, activity);
    }

    /**
     * Reads which lists hold the user, then shows every list with those checked. OK saves the
     * checked ones as the user's lists.
     */
    public static void showFriendsListsDialogWithCheck(final BaseActivity activity, final Long uid) {
        activity.showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                checkFriendsLists(activity);
                // If loading failed, the dialog still opens, but with no items.
                final ArrayList<FriendsList> all = lists != null ? lists : new ArrayList<FriendsList>();
                // checked[i] belongs to all.get(i), and the dialog later edits this same array in
                // place.
                final boolean[] checked = new boolean[all.size()];
                for (int i = 0; i < all.size(); ++i) {
                    // The index is copied into a final variable so each callback marks its own
                    // slot.
                    final int n = i;
                    // One members request is made per list, with lid narrowed to int for this
                    // call.
                    KApplication.session.getFriendsByLid(null, null, (int) all.get(i).lid, new Callback(activity) {
                        @Override
                        public void ready(Object result) {
                            for (User u : (ArrayList<User>) result)
                                if (u.uid == uid)
                                    checked[n] = true;
                        }
                    }, activity);
                }
                activity.showProgressBar(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The worker may finish after the screen is closed, and a dialog must not
                        // be shown on a finishing activity.
                        if (!activity.isFinishing())
                            showDialog(activity, uid, all, checked);
                    }
                });
            }
        }.start();
    }

    private static void showDialog(final BaseActivity activity, final long uid, final ArrayList<FriendsList> all, final boolean[] checked) {
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; ++i)
            names[i] = all.get(i).name;
        new AlertDialog.Builder(activity).setTitle(R.string.label_friends_lists)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects the lids of the checked rows. When nothing is checked, an empty
                        // list is still sent.
                        final ArrayList<Long> ids = new ArrayList<>();
                        for (int i = 0; i < checked.length; ++i)
                            if (checked[i])
                                ids.add(all.get(i).lid);
                        // The network call is moved off the UI thread, where the click arrives.
                        new Thread() {
                            @Override
                            public void run() {
                                KApplication.session.friendsEdit(uid, ids, new Callback(activity) {
                                    @Override
                                    public void ready(Object result) {
                                        BaseActivity.displayToast(activity.getText(R.string.label_succes), activity);
                                    }
                                }, activity);
                            }
                        }.start();
                    }
                })
                .setNegativeButton(R.string.label_cancel, null).show();
    }
}
