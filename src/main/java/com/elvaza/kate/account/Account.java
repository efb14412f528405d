/*
 * Holds one signed-in account's id, token, display data, push flags and per-group tokens, and
 * converts it to and from a JSONObject. save writes every field, with group_tokens as an array of
 * {group_id, token} objects, and parse reads that same shape back, so the two must change
 * together. Both rethrow any JSON error unwrapped through sneakyThrow rather than declaring it.
 */
package com.elvaza.kate.account;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Account {
    public String mid;
    public String access_token;
    public String user_name;
    public String profile_photo;

    public boolean push_registered = false;
    public boolean is_fcm = true;
    /**
     * Raw map from group id to token string; parse fills it with Long keys taken from getLong.
     */
    public HashMap group_tokens = new HashMap();

    @Override
    public String toString() {
        // Falls back to mid when no user name was stored.
        if(user_name != null)
            return user_name;
        else
            return mid;
    }

    public JSONObject save()  {
        try {
            JSONObject json = new JSONObject();
            json.put("mid", mid);
            json.put("access_token", access_token);
            json.put("user_name", user_name);
            json.put("profile_photo", profile_photo);
            json.put("push_registered", push_registered);
            json.put("is_fcm", is_fcm);
            JSONArray arr = new JSONArray();
            // Example: a map holding 123 -> "abc" is written as [{"group_id":123,"token":"abc"}].
            for(Map.Entry entry : (Set<Map.Entry>) group_tokens.entrySet()) {
                JSONObject obj = new JSONObject();
                obj.put("group_id", entry.getKey());
                obj.put("token", entry.getValue());
                arr.put(obj);
            }
            json.put("group_tokens", arr);
            return json;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static Account parse(JSONObject o) {
        try {
            Account account = new Account();
            // mid and access_token are required: a missing one makes getString throw
            // JSONException, which reaches the caller unwrapped.
            account.mid = o.getString("mid");
            account.access_token = o.getString("access_token");
            // A missing user_name comes back as null, so toString then
            // falls back to mid.
            account.user_name = o.optString("user_name", null);
            // With no default given, a missing photo becomes an empty string, not null.
            account.profile_photo = o.optString("profile_photo");
            // Missing flags read as false.
            account.push_registered = o.optBoolean("push_registered");
            account.is_fcm = o.optBoolean("is_fcm");
            // A missing array leaves group_tokens empty.
            JSONArray arr = o.optJSONArray("group_tokens");
            if(arr != null) {
                for(int i=0; i<arr.length(); i++){
                    JSONObject obj = arr.getJSONObject(i);
                    long group_id = obj.getLong("group_id");
                    String token = obj.getString("token");
                    account.group_tokens.put(group_id, token);
                }
            }
            return account;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows the original exception unwrapped, even if it is checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
