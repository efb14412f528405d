package com.elvaza.kate;

import android.app.Activity;
import android.util.SparseIntArray;

import su.ynd.kate81.R;

/**
 * Gates opening the friends and the photos of profiles: each constant is how many openings of its
 * kind this process allows.
 */
public class AccessRestriction {
    public static final int ACCESS_NUM_FOR_FRIEND = 500;
    public static final int ACCESS_NUM_FOR_PHOTO = 1000;
    private static final SparseIntArray counts = new SparseIntArray();

    /** Counts one opening of the kind; past its number it shows why and returns false. */
    public static boolean isAllow(Activity activity, int access_num) {
        int count = counts.get(access_num);
        if (count >= access_num) {
            BaseActivity.displayToast(activity.getText(R.string.access_limit), activity);
            return false;
        }
        counts.put(access_num, count + 1);
        return true;
    }
}
