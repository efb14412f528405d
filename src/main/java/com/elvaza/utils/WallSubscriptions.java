/*
 * Keeps a persisted list of wall subscriptions, each an owner id with a type, a last-post time and
 * an error time, and switches the app's regular background refresh on or off around it.
 * getInstance builds one shared instance and loads it from the "wall_subscriptions" preferences
 * file. Every change to the list ends with save, which rewrites that file as indexed keys that
 * init later reads back. The static helpers change default preferences and schedule or cancel
 * UpdateService. shouldSkip and wallFailed let callers hold back a wall for a day after it fails.
 */
package com.elvaza.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.UpdateService;

import java.util.ArrayList;
import java.util.HashSet;

import su.ynd.kate81.R;

public class WallSubscriptions {
    private static WallSubscriptions instance = null;
    /**
     * In-memory copy of the stored subscriptions in stored order; a change only persists once
     * save() runs.
     */
    ArrayList<WallSubscription> list = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls create and load a single instance; init reads
     * through KApplication.current, so the application must already be set.
     */
    public static synchronized WallSubscriptions getInstance() {
        if (instance == null) {
            instance = new WallSubscriptions();
            instance.init();
        }
        return instance;
    }

    private WallSubscriptions() {

    }

    public void subscribe(long owner_id) {
        subscribe(owner_id, 0);
    }

    /**
     * Only owner_id is checked, so subscribing an owner that already exists under another type
     * does nothing.
     */
    public void subscribe(long owner_id, int type) {
        if (subscribed(owner_id)) {
            return;
        }
        WallSubscription s = new WallSubscription();
        s.owner_id = owner_id;
        // A new subscription starts from the current time in seconds, passed through
        // TimeFix.unfix.
        s.last_post = TimeFix.unfix(System.currentTimeMillis() / 1000);
        s.type = type;
        list.add(s);
        save();
    }

    /**
     * If the owner is absent, remove(null) finds nothing, but the store is still rewritten.
     */
    public void unsubscribe(long owner_id) {
        WallSubscription s = get(owner_id);
        list.remove(s);
        save();
    }

    public boolean subscribed(long owner_id) {
        WallSubscription s = get(owner_id);
        return s != null;
    }

    private WallSubscription get(long owner_id) {
        for (WallSubscription s : list) {
            if (s.owner_id == owner_id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so callers see later changes and disableRegularRefreshIfRequired
     * reads its size directly.
     */
    public ArrayList getList() {
        return list;
    }

    public void save() {
        Application c = KApplication.current;
        SharedPreferences.Editor editor = c.getSharedPreferences("wall_subscriptions", 0).edit();
        // Clearing first drops keys left over from a longer earlier list, so init cannot read past
        // the new end.
        editor.clear();
        int i = 0;
        // built-in data-structure to ensure no duplicates
        HashSet<String> duplicates = new HashSet<>();
        for (WallSubscription s : list) {
            // For example, owner 123 with type 0 gives "123:0"; a later entry with the same pair
            // is not written.
            String unique = Long.toString(s.owner_id) + ":" + s.type;
            if (duplicates.contains(unique)) {
                // skip adding duplicates
                continue;
            }
            duplicates.add(unique);
            editor.putLong(keyOwner(i), s.owner_id);
            editor.putLong(keyTime(i), s.last_post);
            editor.putInt(keyType(i), s.type);
            editor.putLong(keyError(i), s.error_time);
            // i advances only for written entries, so three entries with one duplicate are stored
            // as indices 0 and 1 and stay contiguous for init.
            i++;
        }

        editor.apply();
    }

    private String keyTime(int i) {
        return "item_" + i + "_time";
    }

    private String keyOwner(int i) {
        return "item_" + i + "_id";
    }

    private String keyType(int i) {
        return "item_" + i + "_type";
    }

    private String keyError(int i) {
        return "item_" + i + "_error";
    }

    public void init() {
        Application c = KApplication.current;
        SharedPreferences pref = c.getSharedPreferences("wall_subscriptions", 0);
        list.clear();
        int i = 0;
        // Reads item_0, item_1, and so on, and stops at the first index without an id key; missing
        // time, type or error values load as 0.
        while (pref.contains(keyOwner(i))) {
            WallSubscription s = new WallSubscription();
            s.owner_id = pref.getLong(keyOwner(i), 0);
            s.last_post = pref.getLong(keyTime(i), 0);
            s.type = pref.getInt(keyType(i), 0);
            s.error_time = pref.getLong(keyError(i), 0);
            list.add(s);
            i++;
        }
    }

    /**
     * Does nothing if refresh is already on; otherwise it turns autoupdate on, turns off the news,
     * message and reply notifications, and schedules the service.
     */
    public static void ensureRegularRefreshEnabled() {
        Context c = KApplication.current;
        if (UpdateService.regularRefreshEnabled()) {
            return;
        }
        //enable autoupdate
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        prefs.edit().putBoolean(c.getString(R.string.key_autoupdate), true).apply();

        //disable other types of notifications
        prefs.edit().putBoolean("key_notify_news", false).
                putBoolean("key_notify_messages", false).
                putBoolean("key_notify_replies", false).
                apply();

        UpdateService.schedule(c);
    }

    public static void disableRegularRefreshIfRequired() {
        Context c = KApplication.current;
        // Refresh stays on while any subscription exists.
        boolean empty = WallSubscriptions.getInstance().getList().size() == 0;
        if (!empty) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Missing notification keys count as enabled, so refresh is only cancelled once all three
        // are stored as false.
        boolean n = prefs.getBoolean("key_notify_news", true);
        boolean m = prefs.getBoolean("key_notify_messages", true);
        boolean c1 = prefs.getBoolean("key_notify_replies", true);

        if (n || m || c1) {
            return;
        }
        UpdateService.cancel(c);
        //disable autoupdate
        prefs.edit().putBoolean(c.getString(R.string.key_autoupdate), false).apply();
    }

    public static class WallSubscription {
        public long owner_id;
        public long last_post = 0;
        public int type;
        /**
         * Time of the last failure in milliseconds, or 0 when there is none.
         */
        public long error_time = 0;
    }


    public static boolean shouldSkip(WallSubscriptions.WallSubscription s) {
        long cur_time = System.currentTimeMillis();
        //skip the wall for a day after an error
        boolean skip = s.error_time != 0 &&
                cur_time < s.error_time + 24 * 60 * 60 * 1000 &&
                cur_time > s.error_time;
        if (skip)
            Log.i("WallSubscriptions", "Skipped wall");
        return skip;
    }

    public void wallFailed(WallSubscriptions.WallSubscription s) {
        // Milliseconds, unlike last_post; save rewrites every entry, including this one.
        s.error_time = System.currentTimeMillis();
        save();
    }
}
