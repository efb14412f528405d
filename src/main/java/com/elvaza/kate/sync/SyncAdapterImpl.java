/*
 * onPerformSync finds the logged-in Session whose mid matches the user id stored on the account.
 * It fetches the friends with their contact and photo fields, then reconciles them against that
 * account's raw contacts, matched by SOURCE_ID. A matched contact has all its data rows deleted
 * and rewritten, an unmatched friend gets a new raw contact, and raw contacts left unmatched are
 * deleted. Each friend is written in its own batch. Counts and failures are recorded in
 * SyncResult.
 */
package com.elvaza.kate.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.SyncActivity;
import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ProxyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import su.ynd.kate81.R;

/**
 * Writes the account user's friends (all of them or the chosen lists, as SyncActivity saved) into
 * the contacts provider: one raw contact per friend with its id as SOURCE_ID, holding the name,
 * phones, photo and a profile row (MIMETYPE, data1 the id) that opens the profile. Friends no
 * longer synced are removed.
 */
public class SyncAdapterImpl extends AbstractThreadedSyncAdapter {

    public SyncAdapterImpl(Context context) {
        // true asks the framework to auto-initialize the adapter.
        super(context, true);
    }

    /**
     * Marks the URI with CALLER_IS_SYNCADAPTER plus the account name and type, so the contacts
     * provider treats the writes as coming from this account's sync adapter; a delete through such
     * a URI removes rows outright instead of only flagging them deleted.
     */
    static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, final SyncResult syncResult) {
        String user_id = AccountManager.get(getContext()).getUserData(account, SyncLogic.USER_ID);
        Session session = null;
        // There is no break, so if several sessions share the mid, the last one wins; a missing
        // user id matches none.
        for (Session s : KApplication.sessions)
            if (s.getMid().equals(user_id))
                session = s;
        // No matching session counts as an auth failure, and the contacts stay untouched.
        if (session == null) {
            syncResult.stats.numAuthExceptions++;
            return;
        }
        SyncActivity.SyncSettings settings = SyncActivity.readSettings(getContext());
        final LinkedHashMap<Long, User> friends = new LinkedHashMap<>();
        // Overriding ready and error directly bypasses success, fail and Error, so no toast is
        // attempted and a failure only increments numIoExceptions.
        Callback callback = new Callback() {
            @Override
            public void ready(Object result) {
                // Keyed by uid, so a friend returned by several lists is stored once: the
                // first-seen position is kept and the latest User object is stored.
                for (User u : (ArrayList<User>) result)
                    friends.put(u.uid, u);
            }

            @Override
            public void error(Throwable ex) {
                syncResult.stats.numIoExceptions++;
            }
        };
        String fields = "contacts,photo_100,photo_200,photo_400_orig";
        // friends and syncResult are read right after these calls, which relies on the Session
        // calls invoking the callback before they return.
        if (settings.sync_type == 0)
            session.getFriends(null, fields, callback, null);
        else
            for (Object lid : settings.checkedGroups)
                session.getFriendsByLid(null, fields, (Integer) lid, callback, null);
        // Any failed request aborts the whole sync, so a partial friend list never causes contacts
        // to be deleted.
        if (syncResult.hasError())
            return;

        try {
            Uri rawUri = asSyncAdapter(RawContacts.CONTENT_URI, account);
            Uri dataUri = asSyncAdapter(Data.CONTENT_URI, account);
            HashMap<String, Long> existing = new HashMap<>();
            // existing maps SOURCE_ID (the uid as a string) to the raw contact _ID, for this
            // account only.
            Cursor c = provider.query(rawUri, new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                    RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.ACCOUNT_NAME + "=?", new String[]{account.type, account.name}, null);
            while (c.moveToNext())
                existing.put(c.getString(1), c.getLong(0));
            c.close();

            for (User u : friends.values()) {
                // A skipped friend stays in existing, so its earlier contact is deleted further
                // down.
                if (settings.with_phones_only && TextUtils.isEmpty(u.mobile_phone) && TextUtils.isEmpty(u.home_phone))
                    continue;
                // Removing the entry marks the contact as kept; whatever remains in existing after
                // the loop gets deleted.
                Long raw_id = existing.remove(String.valueOf(u.uid));
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // For a new friend, op 0 inserts the raw contact and the data rows back-reference
                // its id; for a known friend, op 0 clears all its data rows before they are
                // inserted again.
                if (raw_id == null)
                    ops.add(ContentProviderOperation.newInsert(rawUri).withValue(RawContacts.ACCOUNT_NAME, account.name)
                            .withValue(RawContacts.ACCOUNT_TYPE, account.type).withValue(RawContacts.SOURCE_ID, String.valueOf(u.uid)).build());
                else
                    ops.add(ContentProviderOperation.newDelete(dataUri).withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(raw_id)}).build());
                ops.add(data(dataUri, raw_id, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.GIVEN_NAME, u.first_name).withValue(StructuredName.FAMILY_NAME, u.last_name).build());
                if (!TextUtils.isEmpty(u.mobile_phone))
                    ops.add(data(dataUri, raw_id, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, u.mobile_phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
                if (!TextUtils.isEmpty(u.home_phone))
                    ops.add(data(dataUri, raw_id, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, u.home_phone).withValue(Phone.TYPE, Phone.TYPE_HOME).build());
                // A blocking download for each friend; on failure the photo row is left out, so an
                // existing contact also loses its old photo.
                byte[] photo = download(photoUrl(u));
                if (photo != null)
                    ops.add(data(dataUri, raw_id, Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo).build());
                // DATA1 carries the uid used to open the profile; DATA2 and DATA3 carry the app
                // name and the profile label text.
                ops.add(data(dataUri, raw_id, SyncLogic.MIMETYPE).withValue(Data.DATA1, String.valueOf(u.uid))
                        .withValue(Data.DATA2, getContext().getString(R.string.app_name))
                        .withValue(Data.DATA3, getContext().getString(R.string.label_menu_profile)).build());
                // One batch per friend, so an exception stops at this friend while the earlier
                // friends stay written.
                provider.applyBatch(ops);
                if (raw_id == null)
                    syncResult.stats.numInserts++;
                else
                    syncResult.stats.numUpdates++;
            }
            // Leftovers are friends no longer returned or filtered out by the phone setting;
            // deleting the raw contact also removes its data rows.
            for (Long raw_id : existing.values()) {
                provider.delete(ContentUris.withAppendedId(rawUri, raw_id), null, null);
                syncResult.stats.numDeletes++;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            // Any exception, from the provider or otherwise, is reported and flagged as a database
            // error; work already applied is kept.
            syncResult.databaseError = true;
        }
    }

    /**
     * A data row of the raw contact: the existing one, or the one inserted first in the batch.
     */
    private static ContentProviderOperation.Builder data(Uri dataUri, Long raw_id, String mimetype) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(dataUri).withValue(Data.MIMETYPE, mimetype);
        // Back-reference 0 points at the raw contact insert, which is op 0 only in the batch of a
        // new friend.
        return raw_id == null ? b.withValueBackReference(Data.RAW_CONTACT_ID, 0) : b.withValue(Data.RAW_CONTACT_ID, raw_id);
    }

    private static String photoUrl(User u) {
        // 0 uses photo_medium_rec; 2 prefers photo_400_orig and falls back to photo_200; 1 or any
        // other value uses photo_200.
        int size = SyncLogic.getPhotoSize();
        if (size == 0)
            return u.photo_medium_rec;
        if (size == 2 && u.photo_400_orig != null)
            return u.photo_400_orig;
        return u.photo_200;
    }

    private static byte[] download(String url) {
        // A null URL or any failure yields null, which the caller treats as having no photo.
        if (url == null)
            return null;
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = ProxyManager.getConnection(new URL(url));
            in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the whole response body into memory.
            Helper.CopyStream(in, bytes);
            return bytes.toByteArray();
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // The stream and the connection are closed on both the success and the failure path.
            Helper.closeStream(in);
            if (conn != null)
                conn.disconnect();
        }
    }
}
