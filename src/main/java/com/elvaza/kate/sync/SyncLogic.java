/*
 * Static helpers that create, find and remove the per-user contact-sync accounts, and that store
 * the photo-size preference the sync reads. Each lookup scans the accounts of ACCOUNT_TYPE and
 * compares the stored user id, so accounts are located by user id, not by name.
 * ensureAccountExists registers a missing account as syncable for the contacts authority, with
 * automatic and daily syncs. It then requests an immediate manual sync whether or not the account
 * was new.
 */
package com.elvaza.kate.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.elvaza.kate.KApplication;

/**
 * The contact-sync account of a user: one account of ACCOUNT_TYPE per user, named after the user,
 * with the user id in its user data.
 */
public abstract class SyncLogic {
    public static final String ACCOUNT_TYPE = "su.ynd.kate81.account";
    /**
     * The mime type of the profile data row that SyncAdapterImpl writes for each contact.
     */
    public static final String MIMETYPE = "vnd.android.cursor.item/vnd.su.ynd.kate81.profile";
    /**
     * The key for the user id in each account's user data; SyncAdapterImpl reads it back to pick
     * the session.
     */
    static final String USER_ID = "user_id";

    static Account findAccount(String user_id, Context context) {
        AccountManager am = AccountManager.get(context);
        // The first match wins; user_id must not be null, while an account without the key simply
        // never matches.
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE))
            if (user_id.equals(am.getUserData(account, USER_ID)))
                return account;
        return null;
    }

    public static boolean accountExists(String user_id, Context context) {
        return findAccount(user_id, context) != null;
    }

    /**
     * Adds the account when missing, syncs it daily and asks for a sync now.
     */
    public static void ensureAccountExists(String user_id, Context context, String user_name) {
        Account account = findAccount(user_id, context);
        // The account is added with no password; only the user data Bundle links it to the user.
        if (account == null) {
            account = new Account(user_name, ACCOUNT_TYPE);
            Bundle data = new Bundle();
            data.putString(USER_ID, user_id);
            AccountManager.get(context).addAccountExplicitly(account, null, data);
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            // The period is in seconds: 24 * 60 * 60 = 86400, once a day.
            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(), 24 * 60 * 60);
        }
        Bundle extras = new Bundle();
        // SYNC_EXTRAS_MANUAL makes this sync run at once, without regard to the automatic sync
        // settings.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
    }

    /**
     * Deletes every raw contact of the account through the sync-adapter URI and leaves the account
     * in place.
     */
    public static void deleteRawContacts(String user_id, Context context) {
        Account account = findAccount(user_id, context);
        if (account != null)
            context.getContentResolver().delete(SyncAdapterImpl.asSyncAdapter(RawContacts.CONTENT_URI, account),
                    RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?", new String[]{account.type, account.name});
    }

    @SuppressWarnings("deprecation")
    public static void removeAccount(String user_id, Context context) {
        Account account = findAccount(user_id, context);
        // A null callback and null handler, so the result is not awaited.
        if (account != null)
            AccountManager.get(context).removeAccount(account, null, null);
    }

    /**
     * 0 small, 1 medium, 2 large.
     */
    public static int getPhotoSize() {
        // Defaults to 1 when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("sync_photo_size", 1);
    }

    public static void setPhotoSize(int size) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("sync_photo_size", size).apply();
    }
}
