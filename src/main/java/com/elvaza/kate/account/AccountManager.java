/*
 * Keeps the list of signed-in accounts and its saved copy in default preferences, a JSON array
 * under "accounts". loadAccounts replaces the list from preferences, while addAccount and
 * saveAccounts write the whole list back. downloadAccountDetails fills in an account's name and
 * photo from the server and then saves again. The methods that change or write the list are
 * synchronized on the manager.
 */
package com.elvaza.kate.account;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The signed-in accounts, kept in preferences as a JSON array of Account.save() under "accounts".
 */
public class AccountManager {
    public ArrayList<Account> accounts = new ArrayList<>();

    public synchronized void loadAccounts(Context context) {
        // With no saved value, the default "[]" leaves the list empty.
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("accounts", "[]");
        try {
            JSONArray arr = new JSONArray(json);
            accounts.clear();
            for (int i = 0; i < arr.length(); i++)
                accounts.add(Account.parse(arr.getJSONObject(i)));
        } catch (JSONException e) {
            // Malformed saved JSON is not skipped; it ends loading with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public synchronized void saveAccounts() {
        JSONArray arr = new JSONArray();
        for (Account account : accounts)
            arr.put(account.save());
        // commit writes synchronously, so the calling thread waits for the disk;
        // KApplication.current supplies the context.
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("accounts", arr.toString()).commit();
    }

    public synchronized void addAccount(Account account) {
        // Saved at once, so the new account is in preferences before this returns.
        accounts.add(account);
        saveAccounts();
    }

    /**
     * Fills user_name and profile_photo from the account's own profile, on a thread of its own.
     */
    public void downloadAccountDetails(final Account account) {
        // Uses a Session made for this account rather than the app's current session, so the
        // profile request goes out for that account.
        final Session session = new Session(KApplication.current, account);
        final ArrayList<Long> ids = new ArrayList<>();
        ids.add(Long.parseLong(account.mid));
        new Thread() {
            @Override
            public void run() {
                // Asks for one profile, the account's own mid, with photo_100 and the "nom" name
                // case. ready takes the first user of the result, sets the two fields and saves
                // every account; saveAccounts is synchronized, whichever thread ready runs on.
                session.getProfiles(ids, null, "photo_100", "nom", new Callback(null) {
                    @Override
                    public void ready(Object result) {
                        User user = (User) ((ArrayList) result).get(0);
                        account.user_name = user.first_name + " " + user.last_name;
                        account.profile_photo = user.photo_medium_rec;
                        saveAccounts();
                    }
                }, null);
            }
        }.start();
    }
}
