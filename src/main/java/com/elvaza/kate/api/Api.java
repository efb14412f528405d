/*
 * Calls the network's HTTP API and shapes each reply for the app. Each public method passes its
 * server method name and name/value pairs to call. call builds a URL-encoded form body, adds the
 * captcha answer from the Command when present, the access token and the version, POSTs it and
 * returns the JSON "response" value. Small helpers then turn that value into the method's result:
 * one and list parse objects with a Parser, longs collects ids, get reads a field, and lng, num,
 * ok and str convert scalars. A null parameter is left out of the request, which is how optional
 * arguments work throughout.
 */
package com.elvaza.kate.api;

import android.text.TextUtils;
import android.util.Log;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.session.Command;
import com.elvaza.utils.ProxyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the network's HTTP API. Each request method posts its server method with the given
 * parameters and turns the reply into model objects. A server error becomes a KException; IO and
 * JSON failures are thrown as RuntimeException.
 */
public class Api {
    /**
     * The server method name is appended to this base to form each request URL.
     */
    static final String BASE_URL = "https://api.example/method/";
    /**
     * Sent as "v" with every request.
     */
    static final String VERSION = "5.131";
    /**
     * Chat peer ids are this offset plus the chat id, so chat 5 is peer 2000000005; getChatUsers
     * and setChatMemberRole add it.
     */
    static final long CHAT_PEER = 2000000000L;

    /**
     * When set, call logs each method name with its HTTP status.
     */
    public static boolean is_dev;
    /**
     * Static, so it is shared by all instances; the User-Agent header is set only when this is not
     * null.
     */
    public static String user_agent;
    /**
     * call reads this at each request, so setAccessToken affects every later call on this
     * instance.
     */
    public String access_token;
    /**
     * Sent only by refreshToken, as client_id.
     */
    String api_id;

    public Api(String access_token, String api_id) {
        this.access_token = access_token;
        this.api_id = api_id;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    public static String unescape(String text) {
        // Turns "<br>" into a newline before the entity replacements, so "a<br>&lt;b&gt;" gives
        // "a\n<b>".
        return text == null ? null : unescapeForPush(text.replace("<br>", "\n"));
    }

    public static String unescapeForPush(String text) {
        if (text == null)
            return null;
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Name/value pairs follow command; a null value is not sent. */
    private Object call(String method, Command command, Object... params) throws KException {
        StringBuilder body = new StringBuilder();
        try {
            // Reads the arguments in pairs: even positions are names, odd ones values. A trailing
            // name without a value is ignored because i + 1 must be in range, and a name that is
            // not a String throws ClassCastException.
            for (int i = 0; i + 1 < params.length; i += 2)
                add(body, (String) params[i], params[i + 1]);
            // The captcha pair is sent only when the command carries a captcha sid; a null key is
            // then left out by add.
            if (command != null && command.captcha_sid != null) {
                add(body, "captcha_sid", command.captcha_sid);
                add(body, "captcha_key", command.captcha_key);
            }
            // Token and version go after the method's own parameters; a null token is left out.
            add(body, "access_token", access_token);
            add(body, "v", VERSION);
            String url = BASE_URL + method;
            // ProxyManager supplies the connection for the URL.
            HttpURLConnection conn = ProxyManager.getConnection(new URL(url));
            // Connect and read each time out after 30 seconds. A timeout is an IOException and
            // ends as RuntimeException.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (user_agent != null)
                conn.setRequestProperty("User-Agent", user_agent);
            int rc;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    // The body is written as UTF-8, matching the UTF-8 that add uses when encoding
                    // values.
                    out.write(body.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                rc = conn.getResponseCode();
                // A status of 400 or above is read from the error stream so its body can still be
                // parsed. If there is no stream at all, an IOException naming the status is
                // thrown.
                InputStream in = rc < 400 ? conn.getInputStream() : conn.getErrorStream();
                if (in == null)
                    throw new IOException("HTTP " + rc);
                try {
                    byte[] buffer = new byte[8192];
                    // The whole reply is buffered in memory, read 8 KB at a time.
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
            } finally {
                // The connection is released in finally, also when writing or reading fails.
                conn.disconnect();
            }
            if (is_dev)
                Log.i("Kate.Api", method + " rc=" + rc);
            // The body is decoded as UTF-8 and must be one JSON object; anything else throws
            // JSONException, which becomes RuntimeException.
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            JSONObject error = root.optJSONObject("error");
            // An "error" object becomes a KException with its code, message and the request URL
            // with its body. The captcha and redirect fields are copied so the caller can answer a
            // captcha with the next Command.
            if (error != null) {
                KException ex = new KException(error.optInt("error_code"), error.optString("error_msg"), url + "?" + body);
                ex.captcha_sid = error.optString("captcha_sid", null);
                ex.captcha_img = error.optString("captcha_img", null);
                ex.redirect_uri = error.optString("redirect_uri", null);
                throw ex;
            }
            // Returns the raw value under "response": a JSONObject, JSONArray, Number, String or
            // Boolean, or null when the key is absent.
            return root.opt("response");
        } catch (IOException | JSONException ex) {
            // Only IO and JSON failures are wrapped; a KException thrown above passes through
            // unchanged.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Skips null values. A Collection is joined with commas, a Boolean becomes "1" or "0", and
     * everything else uses toString. Values are URL-encoded but names are not, and pairs are
     * joined by "&": a list [1, 2] under "ids" followed by true under "flag" gives
     * "ids=1%2C2&flag=1".
     */
    private static void add(StringBuilder body, String name, Object value) throws IOException {
        if (value == null)
            return;
        if (value instanceof Collection)
            value = TextUtils.join(",", (Collection) value);
        else if (value instanceof Boolean)
            value = (Boolean) value ? "1" : "0";
        if (body.length() > 0)
            body.append('&');
        body.append(name).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
    }

    interface Parser<T> {
        /**
         * Lets list and one take a method reference such as User::parse, or a lambda that parses a
         * nested object.
         */
        T parse(JSONObject o) throws JSONException;
    }

    private static <T> T one(Object r, Parser<T> parser) {
        try {
            // Anything other than a JSONObject, including null, gives null without calling the
            // parser; a JSONException from the parser becomes RuntimeException.
            return r instanceof JSONObject ? parser.parse((JSONObject) r) : null;
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The reply itself when it is an array, else its "items". */
    private static JSONArray items(Object r) {
        // {"count": 2, "items": [...]} gives the items array; an object without "items" gives
        // null.
        if (r instanceof JSONObject)
            return ((JSONObject) r).optJSONArray("items");
        // A bare array is returned as is; a number, a string or null gives null.
        return r instanceof JSONArray ? (JSONArray) r : null;
    }

    /**
     * Never returns null: a reply without an array gives an empty list. Elements that are not
     * objects are skipped, so the list can be shorter than the array.
     */
    private static <T> ArrayList<T> list(Object r, Parser<T> parser) {
        ArrayList<T> res = new ArrayList<>();
        JSONArray a = items(r);
        for (int i = 0; a != null && i < a.length(); ++i)
            if (a.optJSONObject(i) != null)
                res.add(one(a.optJSONObject(i), parser));
        return res;
    }

    private static <T> T first(ArrayList<T> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    /** Ids, or the "id" of each object. */
    private static ArrayList<Long> longs(Object r) {
        // Each element yields an object's "id" or the element read as a number, and a non-numeric
        // element becomes 0: [5, {"id": 7}] gives [5, 7].
        ArrayList<Long> res = new ArrayList<>();
        JSONArray a = items(r);
        for (int i = 0; a != null && i < a.length(); ++i)
            res.add(a.optJSONObject(i) != null ? a.optJSONObject(i).optLong("id") : a.optLong(i));
        return res;
    }

    private static Object get(Object r, String key) {
        // A reply that is not an object is returned unchanged, so scalars pass through and null
        // stays null.
        return r instanceof JSONObject ? ((JSONObject) r).opt(key) : r;
    }

    private static Long lng(Object r) {
        // Only a JSON number converts; a numeric string gives null.
        return r instanceof Number ? ((Number) r).longValue() : null;
    }

    private static Integer num(Object r) {
        // Same rule as lng, narrowed to int, so values beyond the int range are truncated.
        return r instanceof Number ? ((Number) r).intValue() : null;
    }

    private static Boolean ok(Object r) {
        // Never null: a number is true only when it equals 1, a Boolean only when it is true, and
        // anything else is false.
        return r instanceof Number ? ((Number) r).intValue() == 1 : Boolean.TRUE.equals(r);
    }

    private static String str(Object r) {
        // JSON null and a missing value both give null; other values use toString.
        return r == null || r == JSONObject.NULL ? null : r.toString();
    }

    private static Long nz(long v) {
        // Turns 0 into null so that add leaves the parameter out of the request.
        return v != 0 ? v : null;
    }

    private static String json(Collection values) {
        // Encodes the values as JSON array text, so a list of "yes" and "no" becomes ["yes","no"];
        // null stays null and is not sent.
        return values == null ? null : new JSONArray(values).toString();
    }

    /** A new comment's id, or [id, thread id] when the comment went into a thread. */
    private static Object commentId(Object r) {
        Long id = lng(get(r, "comment_id"));
        // Without "parents_stack", or with it empty, only the id is returned, as a Long or null.
        JSONArray stack = r instanceof JSONObject ? ((JSONObject) r).optJSONArray("parents_stack") : null;
        if (stack == null || stack.length() == 0)
            return id;
        // {"comment_id": 10, "parents_stack": [7]} gives [10, 7]: the new comment followed by the
        // first entry of the stack.
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(id);
        ids.add(stack.optLong(0));
        return ids;
    }

    private static String uploadUrl(Object r) {
        // The reply's "upload_url" field as text, or null.
        return str(get(r, "upload_url"));
    }

    public String refreshToken(String receipt) throws KException {
        // Sends api_id as client_id and returns the reply's "token" field, or null if it is
        // absent.
        return str(get(call("auth.refreshToken", null, "receipt", receipt, "client_id", api_id), "token"));
    }

    public Object registerDevice(String token, String device_model, String system_version, Integer no_text, String settings, String device_id) throws KException {
        // Each value is sent only when it is not null; the raw response is returned.
        return call("account.registerDevice", null, "token", token, "device_model", device_model, "system_version", system_version,
                "no_text", no_text, "settings", settings, "device_id", device_id);
    }

    public Object registerAdEvents(String events) throws KException {
        return call("adsint.registerAdEvents", null, "events", events);
    }

    public Object trackEvents(String events) throws KException {
        return call("stats.trackEvents", null, "events", events);
    }

    public ArrayList<Video> getVideo(String videos, Long owner_id, Long offset, String count, Long width, Long album_id, boolean extended) throws KException {
        // Same as the full getVideo with null account and command, so no captcha answer is sent.
        return getVideo(videos, owner_id, offset, count, width, album_id, extended, null, null);
    }

    //database

    public ArrayList<City> getCitiesbyCountry(int country_id, String q, Account account, Command command) throws KException {
        // list reads "items" from an object reply, or takes the reply array itself, and parses
        // each element with City::parse.
        return list(call("database.getCitiesbyCountry", command, "country_id", country_id, "q", q), City::parse);
    }

    public ArrayList<City> getCitiesById(ArrayList city_ids, Account account, Command command) throws KException {
        // city_ids is joined with commas by add, so [1, 2] sends "1,2".
        return list(call("database.getCitiesById", command, "city_ids", city_ids), City::parse);
    }

    public ArrayList<Country> getCountriesByCode(Integer code, String lang, Account account, Command command) throws KException {
        // A null code or lang is left out of the request.
        return list(call("database.getCountriesByCode", command, "code", code, "lang", lang), Country::parse);
    }

    public ArrayList<Country> getCountriesById(ArrayList country_ids, Account account, Command command) throws KException {
        return list(call("database.getCountriesById", command, "country_ids", country_ids), Country::parse);
    }

    public ArrayList<City> getUniversities(int country, Account account, Command command) throws KException {
        return list(call("database.getUniversities", command, "city_id", country), City::parse);
    }

    //users, friends

    public ArrayList<User> getProfiles(ArrayList uids, ArrayList gids, String fields, String name_case, Account account, Command command) throws KException {
        // uids and gids are each sent as one comma-separated value, and every object in the reply
        // becomes a User.
        return list(call("friends.getProfiles", command, "user_ids", uids, "group_ids", gids, "fields", fields, "name_case", name_case), User::parse);
    }

    public ArrayList<User> getFriends(Long uid, String fields, Account account, Command command) throws KException {
        // A null uid is left out of the request.
        return list(call("friends.get", command, "user_id", uid, "fields", fields), User::parse);
    }

    public ArrayList<User> getFriendsByLid(Long uid, String fields, Integer lid, Account account, Command command) throws KException {
        return list(call("execute.getFriendsByLid", command, "user_id", uid, "fields", fields, "lid", lid), User::parse);
    }

    public ArrayList<Long> getOnlineFriends(Long uid, Account account, Command command) throws KException {
        // The reply's ids come back as longs; an empty or missing reply gives an empty list.
        return longs(call("friends.getOnline", command, "user_id", uid));
    }

    public ArrayList<Long> getMutual(Long source_uid, Long target_uid, Account account, Command command) throws KException {
        // Both ids are optional; the mutual ids come back through longs.
        return longs(call("friends.getMutual", command, "source_uid", source_uid, "target_uid", target_uid));
    }

    public Long addFriend(Long uid, String text, String follow, Account account, Command command) throws KException {
        // Only a numeric reply is returned; anything else gives null.
        return lng(call("friends.add", command, "user_id", uid, "text", text, "follow", follow));
    }

    public Integer deleteFriend(Long uid, Account account, Command command) throws KException {
        // Tests the reply's "out_request_deleted", or the reply itself when it is not an object. A
        // value of 1 or true gives 1; anything else gives 0.
        return ok(get(call("friends.delete", command, "user_id", uid), "out_request_deleted")) ? 1 : 0;
    }

    public ArrayList<Long> getRequestsFriends(Integer offset, boolean out, Account account, Command command) throws KException {
        // out is sent as "1" or "0", and the request ids come back as longs.
        return longs(call("friends.getRequests", command, "offset", offset, "out", out));
    }

    public InterestingPages getSubscriptions(Long uid, int offset, int count, Integer extended, Account account, Command command) throws KException {
        // A single object reply is parsed by InterestingPages; a non-object reply gives null.
        return one(call("users.getSubscriptions", command, "user_id", uid, "offset", offset, "count", count, "extended", extended), InterestingPages::parse);
    }

    public ArrayList<User> getFollowers(Long target_id, int offset, int count, String fields, String name_case, Account account, Command command) throws KException {
        return list(call("users.getFollowers", command, "user_id", target_id, "offset", offset, "count", count, "fields", fields, "name_case", name_case), User::parse);
    }

    public ArrayList<FriendsList> getLists(Long uid, boolean return_system, Account account, Command command) throws KException {
        // return_system is sent as "1" or "0".
        return list(call("friends.getLists", command, "user_id", uid, "return_system", return_system), FriendsList::parse);
    }

    public ArrayList<User> getSuggestions(String filter, String fields, Account account, Command command) throws KException {
        return list(call("friends.getSuggestions", command, "filter", filter, "fields", fields), User::parse);
    }

    public Integer isFriend(long uid, Integer need_sig, Account account, Command command) throws KException {
        JSONArray a = items(call("friends.areFriends", command, "user_ids", uid, "need_sign", need_sig));
        // Reads "friend_status" of the first array element; an empty or missing array gives null.
        return num(a == null ? null : get(a.opt(0), "friend_status"));
    }

    public Integer friendsEdit(long uid, Collection add_list_ids, Account account, Command command) throws KException {
        // The list ids are sent comma-joined as list_ids.
        return num(call("friends.edit", command, "user_id", uid, "list_ids", add_list_ids));
    }

    public ArrayList<User> searchUser(String q, String fields, Long city, Long country, Integer sex, Integer marital_status, Integer age_from, String age_to,
            Integer has_photo, Integer count, Integer offset, Integer online, Integer from_list, Integer uid, Integer school, Integer university,
            Integer year_from, Integer year_to, Integer company, Integer university_faculty, Integer university_chair, Integer school_city,
            Integer school_class, Integer school_year, String position, String screen_ref, String hometown, long birth_day, Long group_id,
            Account account, Command command) throws KException {
        // Most filters are boxed so that null ones are left out. birth_day is a primitive long and
        // goes through nz, so 0 sends nothing.
        return list(call("users.search", command, "q", q, "fields", fields, "city", city, "country", country, "sex", sex, "status", marital_status,
                "age_from", age_from, "age_to", age_to, "has_photo", has_photo, "count", count, "offset", offset, "online", online,
                "from_list", from_list, "user_id", uid, "school", school, "university", university, "university_year_from", year_from,
                "university_year_to", year_to, "company", company, "university_faculty", university_faculty, "university_chair", university_chair,
                "school_city", school_city, "school_class", school_class, "school_year", school_year, "position", position,
                "screen_ref", screen_ref, "hometown", hometown, "birth_day", nz(birth_day), "group_id", group_id), User::parse);
    }

    public ArrayList<User> searchUserExtended(String q, String fields, Long city, Long country, Integer sex, Integer marital_status, Integer age_from, String age_to,
            Integer has_photo, Integer count, Integer offset, Integer online, Integer from_list, Integer uid, Integer school, Integer university,
            Integer year_from, Integer year_to, Integer company, Integer university_faculty, Integer university_chair, Integer school_city,
            Integer school_class, Integer school_year, String position, String screen_ref, String hometown, long birth_day, Long group_id,
            Account account, Command command) throws KException {
        // Same parameters and parsing as searchUser, sent to an execute method instead.
        return list(call("execute.searchUsersExtended", command, "q", q, "fields", fields, "city", city, "country", country, "sex", sex, "status", marital_status,
                "age_from", age_from, "age_to", age_to, "has_photo", has_photo, "count", count, "offset", offset, "online", online,
                "from_list", from_list, "user_id", uid, "school", school, "university", university, "university_year_from", year_from,
                "university_year_to", year_to, "company", company, "university_faculty", university_faculty, "university_chair", university_chair,
                "school_city", school_city, "school_class", school_class, "school_year", school_year, "position", position,
                "screen_ref", screen_ref, "hometown", hometown, "birth_day", nz(birth_day), "group_id", group_id), User::parse);
    }

    public Integer reportUser(long user_id, String type, String comment, Account account, Command command) throws KException {
        return num(call("users.report", command, "user_id", user_id, "type", type, "comment", comment));
    }

    //messages

    public ArrayList<Message> getMessages(long out, int offset, String fields, Integer count, Account account, Command command) throws KException {
        // out is always sent, even when 0, because it is a primitive passed without nz.
        return list(call("messages.get", command, "out", out, "offset", offset, "fields", fields, "count", count), Message::parse);
    }

    public ArrayList<Message> getMessagesHistory(long peer_id, long post_id, Long uid, int offset, Long count, Integer reverse, Account account, Command command) throws KException {
        // peer_id and post_id pass through nz, so 0 leaves them out; post_id is sent as
        // start_message_id.
        return list(call("messages.getHistory", command, "peer_id", nz(peer_id), "start_message_id", nz(post_id), "user_id", uid, "offset", offset,
                "count", count, "rev", reverse), Message::parse);
    }

    public ArrayList<Message> getMessagesDialogs(long userId, int offset, boolean unread, Account account, Command command) throws KException {
        // A userId of 0 is left out; unread goes as "1" or "0".
        return list(call("messages.getDialogs", command, "user_id", nz(userId), "offset", offset, "unread", unread), Message::parse);
    }

    /** The conversation's pinned message, or null. */
    public Message getConversationsById(long peer_id, Account account, Command command) throws KException {
        JSONArray a = items(call("messages.getConversationsById", command, "peer_ids", peer_id, "extended", 1));
        // Asks for the one peer with extended data and returns the "pinned_message" of the first
        // conversation, or null when there is none.
        return one(get(a == null ? null : a.opt(0), "pinned_message"), Message::parse);
    }

    public BotKeyboard getBotButtons(long peer_id, Account account, Command command) throws KException {
        return one(call("messages.getBotButtons", command, "peer_id", peer_id), BotKeyboard::parse);
    }

    public Long sendMessage(Long user_id, long chat_id, String message, String lat, String lng, ArrayList attachments, ArrayList fwd_messages, String sticker_id,
            String payload, Integer reply_to, String domain, Long random_id, Account account, Command command) throws KException {
        // A chat_id of 0 is left out, while attachments and fwd_messages are comma-joined. Only a
        // numeric reply is returned.
        return lng(call("messages.send", command, "user_id", user_id, "chat_id", nz(chat_id), "message", message, "lat", lat, "long", lng,
                "attachment", attachments, "forward_messages", fwd_messages, "sticker_id", sticker_id, "payload", payload, "reply_to", reply_to,
                "domain", domain, "random_id", random_id));
    }

    public Integer markAsRead(Long peer_id, Long message_id, Account account, Command command) throws KException {
        // Either id may be null and is then left out.
        return num(call("messages.markAsRead", command, "peer_id", peer_id, "start_message_id", message_id));
    }

    public Object deleteMessage(ArrayList message_id, Integer spam, boolean for_all, Account account, Command command) throws KException {
        // The message ids are comma-joined and for_all goes as "1" or "0"; the raw response is
        // returned.
        return call("messages.delete", command, "message_ids", message_id, "spam", spam, "delete_for_all", for_all);
    }

    public Integer deleteMessageThread(Long uid, Long chat, Account account, Command command) throws KException {
        return num(call("messages.deleteDialog", command, "user_id", uid, "chat_id", chat));
    }

    public Object getLongPollServer(Account account, Command command) throws KException {
        // Only the token and version are sent; the raw response goes back to the caller.
        return call("messages.getLongPollServer", command);
    }

    public ArrayList<Message> getMessagesById(ArrayList message_ids, Account account, Command command) throws KException {
        // The message ids are comma-joined.
        return list(call("messages.getById", command, "message_ids", message_ids), Message::parse);
    }

    public Long chatCreate(ArrayList uids, String title, Account account, Command command) throws KException {
        // The user ids are comma-joined; the numeric reply is returned, or null.
        return lng(call("messages.createChat", command, "user_ids", uids, "title", title));
    }

    public Integer chatEdit(long chat_id, String title, Account account, Command command) throws KException {
        return num(call("messages.editChat", command, "chat_id", chat_id, "title", title));
    }

    public ArrayList<ChatMember> getChatUsers(long chat_id, String fields, Account account, Command command) throws KException {
        // The chat id becomes a peer id by adding CHAT_PEER. An object reply goes to
        // ChatMember.parse; anything else gives an empty list.
        Object r = call("messages.getConversationMembers", command, "peer_id", CHAT_PEER + chat_id, "fields", fields);
        return r instanceof JSONObject ? ChatMember.parse((JSONObject) r) : new ArrayList<>();
    }

    public Integer addUserToChat(long chat_id, long uid, Account account, Command command) throws KException {
        return num(call("messages.addChatUser", command, "chat_id", chat_id, "user_id", uid));
    }

    public Integer removeUserFromChat(long chat_id, long uid, Account account, Command command) throws KException {
        return num(call("messages.removeChatUser", command, "chat_id", chat_id, "user_id", uid));
    }

    public Integer setChatMemberRole(long chat_id, long user_id, boolean admin, Account account, Command command) throws KException {
        // Uses the same peer conversion; admin picks the role "admin" or "member".
        return num(call("messages.setMemberRole", command, "peer_id", CHAT_PEER + chat_id, "member_id", user_id, "role", admin ? "admin" : "member"));
    }

    public Integer setMessageActivity(Long peer_id, Long group_id, boolean status, Account account, Command command) throws KException {
        // When status is false, no type is sent at all, since null values are dropped.
        return num(call("messages.setActivity", command, "peer_id", peer_id, "group_id", group_id, "type", status ? "typing" : null));
    }

    public ArrayList<Message> searchMessages(String q, Long peer_id, int offset, int count, Integer date, String preview_length, Account account, Command command) throws KException {
        // date and preview_length are left out when null.
        return list(call("messages.search", command, "q", q, "peer_id", peer_id, "offset", offset, "count", count, "date", date,
                "preview_length", preview_length), Message::parse);
    }

    public Object searchDialogs(String q, String fields, Integer limit, Account account, Command command) throws KException {
        return call("messages.searchDialogs", command, "q", q, "fields", fields, "limit", limit);
    }

    public ArrayList<Long> messageMarkAsImportant(Collection message_ids, boolean important, Account account, Command command) throws KException {
        // important is sent as "1" or "0", and the reply is read as ids through longs.
        return longs(call("messages.markAsImportant", command, "message_ids", message_ids, "important", important));
    }

    public Long setChatPhoto(String file, Account account, Command command) throws KException {
        // Returns the reply's "message_id" field.
        return lng(get(call("messages.setChatPhoto", command, "file", file), "message_id"));
    }

    public Long deleteChatPhoto(long chat_id, Account account, Command command) throws KException {
        // Returns the reply's "message_id" field, or null when it is not a number.
        return lng(get(call("messages.deleteChatPhoto", command, "chat_id", chat_id), "message_id"));
    }

    public Chat getChat(long chat_id, String fields, Account account, Command command) throws KException {
        return one(call("messages.getChat", command, "chat_id", chat_id, "fields", fields), Chat::parse);
    }

    public Integer getUnreadDialogsCount(Account account, Command command) throws KException {
        // Reads "count" from the reply object.
        return num(get(call("messages.getUnreadDialogsCount", command), "count"));
    }

    public Integer denyMessagesFromGroup(long group_id, Account account, Command command) throws KException {
        return num(call("messages.denyMessagesFromGroup", command, "group_id", group_id));
    }

    public Integer allowMessagesFromGroup(long group_id, Account account, Command command) throws KException {
        return num(call("messages.allowMessagesFromGroup", command, "group_id", group_id));
    }

    public Integer deleteDialogs(ArrayList user_ids, ArrayList peer_ids, Account account, Command command) throws KException {
        // Both id lists are comma-joined.
        return num(call("execute.deleteDialogs", command, "user_ids", user_ids, "peer_ids", peer_ids));
    }

    public Integer editMessage(long message_id, String message, long peer_id, ArrayList attachments, Account account, Command command) throws KException {
        // attachments is comma-joined; peer_id is always sent.
        return num(call("messages.edit", command, "message_id", message_id, "message", message, "peer_id", peer_id, "attachment", attachments));
    }

    public Message messagesPin(long peer_id, long message_id, Account account, Command command) throws KException {
        // Parses the reply object as the pinned message.
        return one(call("messages.pin", command, "peer_id", peer_id, "message_id", message_id), Message::parse);
    }

    public Integer messagesUnpin(long peer_id, Account account, Command command) throws KException {
        return num(call("messages.unpin", command, "peer_id", peer_id));
    }

    public ChatPreview messagesGetChatPreview(String link, Account account, Command command) throws KException {
        return one(call("messages.getChatPreview", command, "link", link), ChatPreview::parse);
    }

    public Long messagesJoinChatByInviteLink(String link, Account account, Command command) throws KException {
        // Returns the reply's "chat_id" field.
        return lng(get(call("messages.joinChatByInviteLink", command, "link", link), "chat_id"));
    }

    /** peer_id: the chat's id plus 2000000000, as EditChatActivity passes it. */
    public String getInviteLinkForChat(long peer_id, Account account, Command command) throws KException {
        // Returns the "link" field as text, or null.
        return str(get(call("messages.getInviteLink", command, "peer_id", peer_id), "link"));
    }

    //status, account

    public VkStatus getStatus(Long uid, Long gid, Account account, Command command) throws KException {
        return one(call("status.get", command, "user_id", uid, "group_id", gid), VkStatus::parse);
    }

    public String setStatus(String text, Long gid, Account account, Command command) throws KException {
        // The reply is converted with toString, so a number 1 gives "1".
        return str(call("status.set", command, "text", text, "group_id", gid));
    }

    public Integer setOnline(Account account, Command command) throws KException {
        // Only the numeric reply is returned; anything else gives null.
        return num(call("account.setOnline", command));
    }

    public Integer setOffline(Account account, Command command) throws KException {
        return num(call("account.setOffline", command));
    }

    public Integer unregisterDevice(String registration_id, Account account, Command command) throws KException {
        // The id is sent under the name device_id.
        return num(call("account.unregisterDevice", command, "device_id", registration_id));
    }

    public Counters getCounters(Account account, Command command) throws KException {
        return one(call("account.getCounters", command), Counters::parse);
    }

    public ArrayList<User> getBlackList(Long offset, Long count, Account account, Command command) throws KException {
        // Users are taken from the "profiles" field of the reply.
        return list(get(call("account.getBanned", command, "offset", offset, "count", count), "profiles"), User::parse);
    }

    public Integer addToBlackList(long owner_id, Account account, Command command) throws KException {
        return num(call("account.ban", command, "owner_id", owner_id));
    }

    public Integer deleteFromBlackList(long owner_id, Account account, Command command) throws KException {
        return num(call("account.unban", command, "owner_id", owner_id));
    }

    public ProfileInfo getProfileInfo(Account account, Command command) throws KException {
        return one(call("account.getProfileInfo", command), ProfileInfo::parse);
    }

    /** Parameters in EditProfileActivity's order (Session names them otherwise). */
    public SaveProdfileInfoResult saveProfileInfo(String first_name, String last_name, String maiden_name, Long cancel_request_id, Integer sex, Integer relation,
            Long relation_partner_id, String bdate, Integer bdate_visibility, String home_town, Integer country_id, Integer city_id, Account account, Command command) throws KException {
        // Each null field is left out, so only the given fields are sent.
        return one(call("account.saveProfileInfo", command, "first_name", first_name, "last_name", last_name, "maiden_name", maiden_name,
                "cancel_request_id", cancel_request_id, "sex", sex, "relation", relation, "relation_partner_id", relation_partner_id, "bdate", bdate,
                "bdate_visibility", bdate_visibility, "home_town", home_town, "country_id", country_id, "city_id", city_id), SaveProdfileInfoResult::parse);
    }

    public String changePassword(String old_pswd, String new_pswd, String sid, String code, Account account, Command command) throws KException {
        // restore_sid and change_password_hash are sent when set; the reply's "token" field is
        // returned.
        return str(get(call("account.changePassword", command, "old_password", old_pswd, "new_password", new_pswd, "restore_sid", sid,
                "change_password_hash", code), "token"));
    }

    public PrivacySettings getPrivacySettings(Account account, Command command) throws KException {
        return one(call("account.getPrivacySettings", command), PrivacySettings::parse);
    }

    public Object setPrivacySettings(String key, String value, Account account, Command command) throws KException {
        return call("account.setPrivacy", command, "key", key, "value", value);
    }

    //photos

    public ArrayList<Album> getAlbums(Long uid, Collection album_ids, Integer offset, Integer count, Integer need_system, Account account, Command command) throws KException {
        // album_ids is comma-joined; need_system is sent only when given.
        return list(call("photos.getAlbums", command, "owner_id", uid, "album_ids", album_ids, "offset", offset, "count", count,
                "need_system", need_system), Album::parse);
    }

    public Album createAlbum(String name, Long gid, String description, String privacy, String comment_privacy, Account account, Command command) throws KException {
        // Returns the created album parsed from the reply object.
        return one(call("photos.createAlbum", command, "title", name, "group_id", gid, "description", description, "privacy_view", privacy,
                "privacy_comment", comment_privacy), Album::parse);
    }

    public Integer editAlbum(long aid, Long uid, String name, String description, String privacy, String comment_privacy, Account account, Command command) throws KException {
        return num(call("photos.editAlbum", command, "album_id", aid, "owner_id", uid, "title", name, "description", description,
                "privacy_view", privacy, "privacy_comment", comment_privacy));
    }

    public Integer deleteAlbum(Long group_id, Long album_id, Account account, Command command) throws KException {
        return num(call("photos.deleteAlbum", command, "group_id", group_id, "album_id", album_id));
    }

    public Integer reorderAlbums(long owner_id, long album_id, Long before, Long after, Account account, Command command) throws KException {
        // before and after are optional neighbours; a null one is left out.
        return num(call("photos.reorderAlbums", command, "owner_id", owner_id, "album_id", album_id, "before", before, "after", after));
    }

    public ArrayList<Photo> getPhotos(Long uid, Long aid, Integer offset, Integer count, String photo_ids, boolean rev, Integer extended, Account account, Command command) throws KException {
        // rev is always sent, as "1" or "0"; photo_ids is passed as one string.
        return list(call("photos.get", command, "owner_id", uid, "album_id", aid, "offset", offset, "count", count, "photo_ids", photo_ids,
                "rev", rev, "extended", extended), Photo::parse);
    }

    public ArrayList<Photo> getUserPhotos(Long uid, Integer offset, Integer count, boolean rev, Account account, Command command) throws KException {
        return list(call("photos.getUserPhotos", command, "user_id", uid, "offset", offset, "count", count, "sort", rev), Photo::parse);
    }

    public ArrayList<Photo> getAllPhotos(Long uid, Integer offset, Integer count, boolean extended, Integer no_service_albums, boolean rev, Integer skip_hidden,
            Account account, Command command) throws KException {
        return list(call("photos.getAll", command, "owner_id", uid, "offset", offset, "count", count, "extended", extended,
                "no_service_albums", no_service_albums, "rev", rev, "skip_hidden", skip_hidden), Photo::parse);
    }

    public ArrayList<Photo> getPhotosById(String photos, Integer extended, Integer photo_sizes, Account account, Command command) throws KException {
        // photos is sent as one string; null options are left out.
        return list(call("photos.getById", command, "photos", photos, "extended", extended, "photo_sizes", photo_sizes), Photo::parse);
    }

    public ArrayList<Photo> getPhotoCountsByIdWithExecute(String photos, boolean extended, Account account, Command command) throws KException {
        return list(call("execute.getPhotoCountsById", command, "photos", photos, "extended", extended), Photo::parse);
    }

    public ArrayList<Photo> getNewPhotoTags(Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("photos.getNewTags", command, "offset", offset, "count", count), Photo::parse);
    }

    public Integer deletePhoto(Long oid, Long pid, Account account, Command command) throws KException {
        return num(call("photos.delete", command, "owner_id", oid, "photo_id", pid));
    }

    public Integer deletePhotos(ArrayList photo_ids, Account account, Command command) throws KException {
        // The photo ids are sent comma-joined under "photos".
        return num(call("execute.deletePhotos", command, "photos", photo_ids));
    }

    public Integer movePhoto(Long owner_id, long photo_id, long target_album_id, Account account, Command command) throws KException {
        return num(call("photos.move", command, "owner_id", owner_id, "photo_id", photo_id, "target_album_id", target_album_id));
    }

    public Integer movePhotos(ArrayList photo_ids, long group_id, Account account, Command command) throws KException {
        return num(call("execute.movePhotos", command, "photos", photo_ids, "group_id", group_id));
    }

    public Long photoCopy(long owner_id, long photo_id, String access_key, Account account, Command command) throws KException {
        // access_key is sent only when not null; the numeric reply is returned.
        return lng(call("photos.copy", command, "owner_id", owner_id, "photo_id", photo_id, "access_key", access_key));
    }

    public Integer photoEdit(Long oid, long pid, String caption, Account account, Command command) throws KException {
        return num(call("photos.edit", command, "owner_id", oid, "photo_id", pid, "caption", caption));
    }

    public Integer reorderPhotos(long owner_id, long photo_id, Long before, Long after, Account account, Command command) throws KException {
        return num(call("photos.reorderPhotos", command, "owner_id", owner_id, "photo_id", photo_id, "before", before, "after", after));
    }

    public Integer makeMainProfilePhoto(Long photo, Account account, Command command) throws KException {
        return num(call("execute.makeMainProfilePhoto", command, "photo_id", photo));
    }

    public Integer reportPhoto(long owner_id, long photo_id, int reason, Account account, Command command) throws KException {
        return num(call("photos.report", command, "owner_id", owner_id, "photo_id", photo_id, "reason", reason));
    }

    public Integer reportPhotoComment(long owner_id, long comment_id, int reason, Account account, Command command) throws KException {
        return num(call("photos.reportComment", command, "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    public ArrayList<PhotoTag> getPhotoTagsById(Long oid, Long pid, Account account, Command command) throws KException {
        // The parsed tags do not get the photo from this call, so each tag is given pid and an
        // owner: oid when given, else the account's own mid parsed as a number. With a null oid,
        // account must not be null.
        ArrayList<PhotoTag> tags = list(call("photos.getTags", command, "owner_id", oid, "photo_id", pid), PhotoTag::parse);
        for (PhotoTag t : tags) {
            t.pid = pid;
            t.owner_id = oid != null ? oid : Long.parseLong(account.mid);
        }
        return tags;
    }

    public Long putPhotoTag(PhotoTag tag, Account account, Command command) throws KException {
        // Sends the tag's owner, photo, user and corner coordinates; returns the numeric reply.
        return lng(call("photos.putTag", command, "owner_id", tag.owner_id, "photo_id", tag.pid, "user_id", tag.uid, "x", tag.x, "y", tag.y,
                "x2", tag.x2, "y2", tag.y2));
    }

    public Integer confirmPhotoTag(Long owner_id, long photo_id, long tag_id, Account account, Command command) throws KException {
        return num(call("photos.confirmTag", command, "owner_id", owner_id, "photo_id", photo_id, "tag_id", tag_id));
    }

    public Integer removePhotoTag(Long owner_id, long photo_id, long tag_id, Account account, Command command) throws KException {
        return num(call("photos.removeTag", command, "owner_id", owner_id, "photo_id", photo_id, "tag_id", tag_id));
    }

    public CommentList getPhotoComments(Long photo_id, Long uid, int offset, int count, Long access_key, Account account, Command command) throws KException {
        // access_key is a Long here and is sent as its decimal text.
        return one(call("photos.getComments", command, "photo_id", photo_id, "owner_id", uid, "offset", offset, "count", count,
                "access_key", access_key), CommentList::parse);
    }

    public ArrayList<Comment> getAlbumComments(Long album_id, Long owner_id, Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("photos.getAllComments", command, "album_id", album_id, "owner_id", owner_id, "offset", offset, "count", count), Comment::parse);
    }

    public Object createPhotoComment(Long photo_id, Long uid, String message, Long reply_to, ArrayList attachments, boolean w, Integer sticker_id,
            Account account, Command command) throws KException {
        // attachments is comma-joined and w is sent as from_group "1" or "0"; commentId returns
        // the id or [id, thread id].
        return commentId(call("photos.createComment", command, "photo_id", photo_id, "owner_id", uid, "message", message, "reply_to_comment", reply_to,
                "attachments", attachments, "from_group", w, "sticker_id", sticker_id));
    }

    public Boolean editPhotoComment(long photo_id, long cid, Long uid, String message, ArrayList attachments, Account account, Command command) throws KException {
        // ok gives true only for a reply of 1 or true.
        return ok(call("photos.editComment", command, "photo_id", photo_id, "comment_id", cid, "owner_id", uid, "message", message,
                "attachments", attachments));
    }

    public Boolean deletePhotoComment(long owner_id, Long photo_id, long comment_id, Account account, Command command) throws KException {
        return ok(call("photos.deleteComment", command, "owner_id", owner_id, "photo_id", photo_id, "comment_id", comment_id));
    }

    //uploads

    public String photosGetUploadServer(long album_id, Long group_id, Account account, Command command) throws KException {
        // Each upload-server method returns only the "upload_url" string, or null.
        return uploadUrl(call("photos.getUploadServer", command, "album_id", album_id, "group_id", group_id));
    }

    public String storiesGetPhotoUploadServer(Integer add_to_news, Account account, Command command) throws KException {
        return uploadUrl(call("stories.getPhotoUploadServer", command, "add_to_news", add_to_news));
    }

    public String storiesGetVideoUploadServer(Account account, Command command) throws KException {
        return uploadUrl(call("stories.getVideoUploadServer", command));
    }

    public String photosGetWallUploadServer(Long gid, Long uid, Account account, Command command) throws KException {
        return uploadUrl(call("photos.getWallUploadServer", command, "group_id", gid, "user_id", uid));
    }

    public String getAudioUploadServer(Account account, Command command) throws KException {
        return uploadUrl(call("audio.getUploadServer", command));
    }

    public String photosGetMessagesUploadServer(Account account, Command command) throws KException {
        return uploadUrl(call("photos.getMessagesUploadServer", command));
    }

    public String photosGetOwnerPhotoUploadServer(Long owner_id, Account account, Command command) throws KException {
        return uploadUrl(call("photos.getOwnerPhotoUploadServer", command, "owner_id", owner_id));
    }

    public String photosGetChatUploadServer(long chat_id, Integer crop_x, Integer crop_y, Integer crop_width, Account account, Command command) throws KException {
        // The crop values are left out when null.
        return uploadUrl(call("photos.getChatUploadServer", command, "chat_id", chat_id, "crop_x", crop_x, "crop_y", crop_y, "crop_width", crop_width));
    }

    public String docsGetUploadServer(Long group_id, String type, Account account, Command command) throws KException {
        return uploadUrl(call("docs.getUploadServer", command, "group_id", group_id, "type", type));
    }

    public String marketGetPhotoUploadServer(long group_id, Integer main_photo, Account account, Command command) throws KException {
        return uploadUrl(call("photos.getMarketUploadServer", command, "group_id", group_id, "main_photo", main_photo));
    }

    public String marketAlbumGetPhotoUploadServer(long group_id, Account account, Command command) throws KException {
        return uploadUrl(call("photos.getMarketAlbumUploadServer", command, "group_id", group_id));
    }

    public ArrayList<Photo> photosSave(String server, String photos_list, Long aid, Long gid, String hash, String caption, Account account, Command command) throws KException {
        // Parses the saved photos from the reply.
        return list(call("photos.save", command, "server", server, "photos_list", photos_list, "album_id", aid, "group_id", gid, "hash", hash,
                "caption", caption), Photo::parse);
    }

    public ArrayList<Photo> saveWallPhoto(String photo, String server, String hash, Long uid, Long gid, Account account, Command command) throws KException {
        return list(call("photos.saveWallPhoto", command, "photo", photo, "server", server, "hash", hash, "user_id", uid, "group_id", gid), Photo::parse);
    }

    public ArrayList<Photo> saveMessagesPhoto(String photo, String server, String hash, Account account, Command command) throws KException {
        return list(call("photos.saveMessagesPhoto", command, "photo", photo, "server", server, "hash", hash), Photo::parse);
    }

    public Object saveOwnerPhoto(String hash, String server, String photo, Account account, Command command) throws KException {
        return call("photos.saveOwnerPhoto", command, "hash", hash, "server", server, "photo", photo);
    }

    public ArrayList<Photo> saveMarketPhoto(long group_id, String photo, String server, String hash, String crop_data, Account account, Command command) throws KException {
        return list(call("photos.saveMarketPhoto", command, "group_id", group_id, "photo", photo, "server", server, "hash", hash,
                "crop_data", crop_data), Photo::parse);
    }

    public ArrayList<Photo> saveMarketAlbumPhoto(long group_id, String photo, String server, String hash, Account account, Command command) throws KException {
        return list(call("photos.saveMarketAlbumPhoto", command, "group_id", group_id, "photo", photo, "server", server, "hash", hash), Photo::parse);
    }

    public Audio saveAudio(String server, String audio, String hash, String artist, String title, Account account, Command command) throws KException {
        // Parses the single saved audio object, or gives null.
        return one(call("audio.save", command, "server", server, "audio", audio, "hash", hash, "artist", artist, "title", title), Audio::parse);
    }

    /** docs.save answers one {type, <type>: {id, owner_id}}. */
    public ArrayList<Doc> saveDoc(String file, String title, Account account, Command command) throws KException {
        // The result always has exactly one element, which is null when the reply is not an
        // object.
        ArrayList<Doc> res = new ArrayList<>();
        res.add(one(call("docs.save", command, "file", file, "title", title), Doc::parse));
        return res;
    }

    public Object saveVideo(String name, String description, Long group_id, String link, String vid, boolean wallpost, String is_private,
            Account account, Command command) throws KException {
        // wallpost is sent as "1" or "0"; the raw response is returned.
        return call("video.save", command, "name", name, "description", description, "group_id", group_id, "link", link, "video_id", vid,
                "wallpost", wallpost, "is_private", is_private);
    }

    //wall

    public WallResponse getWall(Long ouid, int offset, int count, String filter, Account account, Command command) throws KException {
        return one(call("wall.get", command, "owner_id", ouid, "offset", offset, "count", count, "filter", filter), WallResponse::parse);
    }

    public Integer getWallCount(long user_id, boolean only_from_channel, Account account, Command command) throws KException {
        // Asks for one post only to read the total from "count". only_from_channel sends filter
        // "owner"; otherwise no filter is sent.
        return num(get(call("wall.get", command, "owner_id", user_id, "count", 1, "filter", only_from_channel ? "owner" : null), "count"));
    }

    public ArrayList<WallMessage> getWallMessage(ArrayList posts, Account account, Command command) throws KException {
        // The post ids are comma-joined, so ["1_2", "-3_4"] sends "1_2,-3_4".
        return list(call("wall.getById", command, "posts", posts), WallMessage::parse);
    }

    public ArrayList<WallMessage> searchWall(long owner_id, String domain, String query, Integer owners_only, int count, int offset, Integer extended,
            Account account, Command command) throws KException {
        // An owner_id of 0 is left out of the request.
        return list(call("wall.search", command, "owner_id", nz(owner_id), "domain", domain, "query", query, "owners_only", owners_only, "offset", offset,
                "count", count, "extended", extended), WallMessage::parse);
    }

    public Long createWallPost(long owner_id, String message, ArrayList attachments, String services, boolean from_group, boolean signed, boolean friends_only,
            String lat, String lng, Long publish_date, long service_flags, String guid, Account account, Command command) throws KException {
        // Booleans go as "1" or "0", and a service_flags of 0 is left out. Returns the reply's
        // "post_id", or null.
        return lng(get(call("wall.post", command, "owner_id", owner_id, "message", message, "attachments", attachments, "services", services,
                "from_group", from_group, "signed", signed, "friends_only", friends_only, "lat", lat, "long", lng, "publish_date", publish_date,
                "service_flags", nz(service_flags), "guid", guid), "post_id"));
    }

    public Long editWallPost(long owner_id, long post_id, String message, ArrayList attachments, String fbs, String lat, long lng, Long publish_date,
            boolean sig, String guid, Account account, Command command) throws KException {
        // A lng of 0 is left out; returns the reply's "post_id", or null.
        return lng(get(call("wall.edit", command, "owner_id", owner_id, "post_id", post_id, "message", message, "attachments", attachments,
                "services", fbs, "lat", lat, "long", nz(lng), "publish_date", publish_date, "signed", sig, "guid", guid), "post_id"));
    }

    public Object repostWallPost(String object, String message, Long group_id, Long flags, Account account, Command command) throws KException {
        return call("wall.repost", command, "object", object, "message", message, "group_id", group_id, "flags", flags);
    }

    public Boolean removeWallPost(Long oid, long post_id, Account account, Command command) throws KException {
        // Gives true only when the server answers 1 or true.
        return ok(call("wall.delete", command, "owner_id", oid, "post_id", post_id));
    }

    public Integer pinPost(Long owner_id, long post_id, Account account, Command command) throws KException {
        return num(call("wall.pin", command, "owner_id", owner_id, "post_id", post_id));
    }

    public Integer unpinPost(Long owner_id, long post_id, Account account, Command command) throws KException {
        return num(call("wall.unpin", command, "owner_id", owner_id, "post_id", post_id));
    }

    public Integer deleteLastWallPosts(long user_id, int count, String filter, Account account, Command command) throws KException {
        // Forwards count and filter to an execute method; the numeric reply is returned.
        return num(call("execute.deleteLastWallPosts", command, "owner_id", user_id, "count", count, "filter", filter));
    }

    public Integer getWallOffsetByDate(long owner_id, long offset, int by, Account account, Command command) throws KException {
        return num(call("execute.getWallOffsetByDate", command, "owner_id", owner_id, "offset", offset, "by", by));
    }

    public Integer archiveWallPost(long post_id, Account account, Command command) throws KException {
        return num(call("wall.postToArchive", command, "post_id", post_id));
    }

    public Integer revealWallPost(long post_id, Account account, Command command) throws KException {
        return num(call("wall.postFromArchive", command, "post_id", post_id));
    }

    public Integer wallCloseComments(long owner_id, long post_id, Account account, Command command) throws KException {
        return num(call("wall.closeComments", command, "owner_id", owner_id, "post_id", post_id));
    }

    public Integer wallOpenComments(long owner_id, long post_id, Account account, Command command) throws KException {
        return num(call("wall.openComments", command, "owner_id", owner_id, "post_id", post_id));
    }

    public Integer reportPost(long owner_id, long post_id, int reason, Account account, Command command) throws KException {
        return num(call("wall.reportPost", command, "owner_id", owner_id, "post_id", post_id, "reason", reason));
    }

    public Integer reportPostComment(long owner_id, long comment_id, int reason, Account account, Command command) throws KException {
        return num(call("wall.reportComment", command, "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    public CommentList getWallComments(Long owner_id, Long post_id, int offset, int count, boolean sort, Long start_comment_id, long comment_id,
            Account account, Command command) throws KException {
        // sort true asks for "desc" and false for "asc"; a comment_id of 0 is left out.
        return one(call("wall.getComments", command, "owner_id", owner_id, "post_id", post_id, "offset", offset, "count", count,
                "sort", sort ? "desc" : "asc", "start_comment_id", start_comment_id, "comment_id", nz(comment_id)), CommentList::parse);
    }

    public Comment getWallComment(long owner_id, long comment_id, Account account, Command command) throws KException {
        // Returns the first parsed comment, or null when the reply has none.
        return first(list(call("wall.getComment", command, "owner_id", owner_id, "comment_id", comment_id), Comment::parse));
    }

    public Object createWallComment(Long owner_id, Long post_id, String message, Long reply_to_comment, ArrayList attachments, Long guid, Integer sticker_id,
            Account account, Command command) throws KException {
        return commentId(call("wall.createComment", command, "owner_id", owner_id, "post_id", post_id, "message", message,
                "reply_to_comment", reply_to_comment, "attachments", attachments, "from_group", guid, "sticker_id", sticker_id));
    }

    public Boolean editWallComment(long owner_id, Long comment_id, String message, ArrayList attachments, Account account, Command command) throws KException {
        return ok(call("wall.editComment", command, "owner_id", owner_id, "comment_id", comment_id, "message", message, "attachments", attachments));
    }

    public Boolean deleteWallComment(Long owner_id, long cid, Account account, Command command) throws KException {
        return ok(call("wall.deleteComment", command, "owner_id", owner_id, "comment_id", cid));
    }

    public Long deleteRecentWallComments(long owner_id, long post_id, Account account, Command command) throws KException {
        // Returns the numeric reply, or null.
        return lng(call("execute.deleteRecentWallComments", command, "owner_id", owner_id, "post_id", post_id));
    }

    //notes

    public ArrayList<Note> getNotes(Long user_id, ArrayList note_ids, String sort, Long offset, Long count, Account account, Command command) throws KException {
        // note_ids is comma-joined.
        return list(call("notes.get", command, "user_id", user_id, "note_ids", note_ids, "sort", sort, "offset", offset, "count", count), Note::parse);
    }

    public Integer getWallNotesCount(long user_id, Account account, Command command) throws KException {
        // Asks for one note only to read the total from "count".
        return num(get(call("notes.get", command, "user_id", user_id, "count", 1), "count"));
    }

    public Long createNote(String title, String text, Account account, Command command) throws KException {
        return lng(call("notes.add", command, "title", title, "text", text));
    }

    public Integer deleteNote(Long note_id, Account account, Command command) throws KException {
        return num(call("notes.delete", command, "note_id", note_id));
    }

    public CommentList getNoteComments(Long note_id, Long user_id, int offset, int count, Account account, Command command) throws KException {
        return one(call("notes.getComments", command, "note_id", note_id, "owner_id", user_id, "offset", offset, "count", count), CommentList::parse);
    }

    public Object createNoteComment(Long note_id, Long uid, String message, Account account, Command command) throws KException {
        // commentId returns the new id or [id, thread id].
        return commentId(call("notes.createComment", command, "note_id", note_id, "owner_id", uid, "message", message));
    }

    public Boolean editNoteComment(long comment_id, Long owner_id, String message, Account account, Command command) throws KException {
        return ok(call("notes.editComment", command, "comment_id", comment_id, "owner_id", owner_id, "message", message));
    }

    public Boolean deleteNoteComment(Long owner_id, long cid, Account account, Command command) throws KException {
        return ok(call("notes.deleteComment", command, "owner_id", owner_id, "comment_id", cid));
    }

    //video

    public ArrayList<Video> getVideo(String videos, Long oid, Long offset, String count, Long width, Long album_id, boolean extended,
            Account account, Command command) throws KException {
        return list(call("video.get", command, "videos", videos, "owner_id", oid, "offset", offset, "count", count, "width", width,
                "album_id", album_id, "extended", extended), Video::parse);
    }

    public ArrayList<Video> searchVideo(String q, Integer offset, Integer count, Long longer, Long adult, Integer search_own, String filters,
            Account account, Command command) throws KException {
        return list(call("video.search", command, "q", q, "offset", offset, "count", count, "longer", longer, "adult", adult,
                "search_own", search_own, "filters", filters), Video::parse);
    }

    public Integer addVideo(Long owner_id, Long target_id, Long gid, Account account, Command command) throws KException {
        // target_id is sent as video_id.
        return num(call("video.add", command, "owner_id", owner_id, "video_id", target_id, "group_id", gid));
    }

    public Integer deleteVideo(Long video_id, Long owner_id, long access_key, Account account, Command command) throws KException {
        // An access_key of 0 is left out.
        return num(call("video.delete", command, "video_id", video_id, "owner_id", owner_id, "access_key", nz(access_key)));
    }

    public Integer editVideo(long owner_id, Long video_id, String name, String desc, String privacy, String comment_privacy, Integer group_id,
            Account account, Command command) throws KException {
        return num(call("video.edit", command, "owner_id", owner_id, "video_id", video_id, "name", name, "desc", desc, "privacy_view", privacy,
                "privacy_comment", comment_privacy, "group_id", group_id));
    }

    public Integer reportVideo(long owner_id, long video_id, int reason, String comment, String search_query, Account account, Command command) throws KException {
        return num(call("video.report", command, "owner_id", owner_id, "video_id", video_id, "reason", reason, "comment", comment,
                "search_query", search_query));
    }

    public Integer reportVideoComment(long owner_id, long comment_id, int reason, Account account, Command command) throws KException {
        return num(call("video.reportComment", command, "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    public ArrayList<AudioAlbum> getVideoAlbums(long group_id, Integer offset, Integer count, boolean io_system, Account account, Command command) throws KException {
        return list(call("video.getAlbums", command, "owner_id", group_id, "offset", offset, "count", count, "need_system", io_system), AudioAlbum::parse);
    }

    public Long addVideoAlbum(Long group_id, String title, String privacy, Account account, Command command) throws KException {
        // Returns the reply's "album_id" field.
        return lng(get(call("video.addAlbum", command, "group_id", group_id, "title", title, "privacy", privacy), "album_id"));
    }

    public Integer editVideoAlbum(long user_id, Long album_id, String title, String privacy, Account account, Command command) throws KException {
        return num(call("video.editAlbum", command, "owner_id", user_id, "album_id", album_id, "title", title, "privacy", privacy));
    }

    public Integer deleteVideoAlbum(long user_id, Long album_id, Account account, Command command) throws KException {
        return num(call("video.deleteAlbum", command, "owner_id", user_id, "album_id", album_id));
    }

    public Integer videoAddToAlbum(Long group_id, long album_id, long video_id, long user_id, Account account, Command command) throws KException {
        return num(call("video.addToAlbum", command, "group_id", group_id, "album_id", album_id, "video_id", video_id, "owner_id", user_id));
    }

    public ArrayList<Long> getAlbumsByVideo(long owner_id, Long video_id, Long target_id, Account account, Command command) throws KException {
        // The album ids come back as longs.
        return longs(call("video.getAlbumsByVideo", command, "owner_id", owner_id, "video_id", video_id, "target_id", target_id));
    }

    public Integer removeVideoFromAlbum(long owner_id, long video_id, Long album_id, Long target_id, Account account, Command command) throws KException {
        return num(call("video.removeFromAlbum", command, "owner_id", owner_id, "video_id", video_id, "album_id", album_id, "target_id", target_id));
    }

    public CommentList getVideoComments(long video_id, Long uid, int offset, int count, Long access_key, Account account, Command command) throws KException {
        return one(call("video.getComments", command, "video_id", video_id, "owner_id", uid, "offset", offset, "count", count,
                "access_key", access_key), CommentList::parse);
    }

    public Object createVideoComment(Long video_id, Long uid, String message, Long reply_to, ArrayList attachments, boolean w, Integer sticker_id,
            Account account, Command command) throws KException {
        // w goes as from_group "1" or "0"; commentId returns the id or [id, thread id].
        return commentId(call("video.createComment", command, "video_id", video_id, "owner_id", uid, "message", message, "reply_to_comment", reply_to,
                "attachments", attachments, "from_group", w, "sticker_id", sticker_id));
    }

    public Boolean editVideoComment(long video_id, Long uid, String message, ArrayList attachments, Account account, Command command) throws KException {
        return ok(call("video.editComment", command, "comment_id", video_id, "owner_id", uid, "message", message, "attachments", attachments));
    }

    public Boolean deleteVideoComment(Long owner_id, long comment_id, Account account, Command command) throws KException {
        return ok(call("video.deleteComment", command, "owner_id", owner_id, "comment_id", comment_id));
    }

    //audio

    public ArrayList<Audio> getAudio(Long oid, Long album_id, Long playlist_id, ArrayList ids, int offset, int count, String audio_ids, String access_key,
            boolean need_user, Account account, Command command) throws KException {
        // ids is comma-joined and need_user is sent as "1" or "0".
        return list(call("audio.get", command, "owner_id", oid, "album_id", album_id, "playlist_id", playlist_id, "ids", ids, "offset", offset,
                "count", count, "audio_ids", audio_ids, "access_key", access_key, "need_user", need_user), Audio::parse);
    }

    public ArrayList<Audio> getAudioById(String audios, String access_key, boolean need_user, Account account, Command command) throws KException {
        return list(call("audio.getById", command, "audios", audios, "access_key", access_key, "need_user", need_user), Audio::parse);
    }

    public ArrayList<Audio> searchAudio(String query, String sort, String search_own, Integer offset, Long count, Long oid, Integer performer_only, Account account, Command command) throws KException {
        // A null filter is left out, while offset and count are sent when given.
        return list(call("audio.search", command, "q", query, "sort", sort, "search_own", search_own, "offset", offset, "count", count,
                "owner_id", oid, "performer_only", performer_only), Audio::parse);
    }

    public ArrayList<Audio> getAudioRecommendations(String target_audio, int offset, int count, Account account, Command command) throws KException {
        return list(call("audio.getRecommendations", command, "target_audio", target_audio, "offset", offset, "count", count), Audio::parse);
    }

    public ArrayList<Audio> getAudioPopular(Integer only_eng, int offset, int count, Account account, Command command) throws KException {
        return list(call("audio.getPopular", command, "only_eng", only_eng, "offset", offset, "count", count), Audio::parse);
    }

    public ArrayList<Audio> getPodcasts(long owner_id, Long offset, Long count, Account account, Command command) throws KException {
        return list(call("podcasts.get", command, "owner_id", owner_id, "offset", offset, "count", count), Audio::parse);
    }

    public Long addAudio(Long audio_id, Long oid, Long gid, String audio_hash, Account account, Command command) throws KException {
        return lng(call("audio.add", command, "audio_id", audio_id, "owner_id", oid, "group_id", gid, "audio_hash", audio_hash));
    }

    public Long editAudio(long owner_id, long aid, String artist, String title, String text, Integer genre_id, Integer no_search,
            Account account, Command command) throws KException {
        // Null text fields are left out; the numeric reply is returned.
        return lng(call("audio.edit", command, "owner_id", owner_id, "audio_id", aid, "artist", artist, "title", title, "text", text,
                "genre_id", genre_id, "no_search", no_search));
    }

    public Integer deleteAudios(ArrayList audios, long owner_id, Account account, Command command) throws KException {
        // The audio ids are comma-joined.
        return num(call("execute.deleteAudios", command, "audio_ids", audios, "owner_id", owner_id));
    }

    public Integer audioReorder(long owner_id, long audio_id, Long after, Long before, Long album_id, Account account, Command command) throws KException {
        return num(call("audio.reorder", command, "owner_id", owner_id, "audio_id", audio_id, "after", after, "before", before, "album_id", album_id));
    }

    public String getLyrics(Long lyrics_id, long owner_id, Account account, Command command) throws KException {
        // Returns the reply's "text" field.
        return str(get(call("audio.getLyrics", command, "lyrics_id", lyrics_id, "owner_id", owner_id), "text"));
    }

    public ArrayList<Long> audioSetBroadcast(String audio, String target_ids, Account account, Command command) throws KException {
        // The target ids come back as longs.
        return longs(call("audio.setBroadcast", command, "audio", audio, "target_ids", target_ids));
    }

    public ArrayList<AudioAlbum> getAudioAlbums(Long gid, Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("audio.getAlbums", command, "group_id", gid, "offset", offset, "count", count), AudioAlbum::parse);
    }

    public AudioAlbum getPlaylistById(long owner_id, long album_id, Account account, Command command) throws KException {
        // album_id is sent as playlist_id.
        return one(call("audio.getPlaylistById", command, "owner_id", owner_id, "playlist_id", album_id), AudioAlbum::parse);
    }

    public Long addAudioAlbum(String title, Long group_id, Account account, Command command) throws KException {
        // A group_id of 0 is left out; returns the reply's "album_id".
        return lng(get(call("audio.addAlbum", command, "title", title, "group_id", nz(group_id)), "album_id"));
    }

    public Integer editAudioAlbum(String title, long group_id, long album_id, Account account, Command command) throws KException {
        // A group_id of 0 is left out of the request.
        return num(call("audio.editAlbum", command, "title", title, "group_id", nz(group_id), "album_id", album_id));
    }

    public Integer deleteAudioAlbum(long group_id, long album_id, Account account, Command command) throws KException {
        // A group_id of 0 is left out of the request.
        return num(call("audio.deleteAlbum", command, "group_id", nz(group_id), "album_id", album_id));
    }

    public Integer moveToAudioAlbum(ArrayList audio_ids, long group_id, long album_id, Account account, Command command) throws KException {
        // The audio ids are comma-joined; a group_id of 0 is left out.
        return num(call("audio.moveToAlbum", command, "audio_ids", audio_ids, "group_id", nz(group_id), "album_id", album_id));
    }

    public Integer removeFromAudioAlbum(String audio_ids, long group_id, long album_id, Account account, Command command) throws KException {
        // A group_id of 0 is left out of the request.
        return num(call("audio.removeFromAlbum", command, "audio_ids", audio_ids, "group_id", nz(group_id), "album_id", album_id));
    }

    public Object audioFollowPlaylist(long owner_id, long playlist_id, String access_key, Account account, Command command) throws KException {
        return call("audio.followPlaylist", command, "owner_id", owner_id, "playlist_id", playlist_id, "access_key", access_key);
    }

    public Object audioSubscribeToQueue(String queue_id, String key, Account account, Command command) throws KException {
        return call("audio.subscribeToQueue", command, "queue_id", queue_id, "key", key);
    }

    public Integer audioSendStartEvent(String event, String id, Account account, Command command) throws KException {
        return num(call("audio.sendStartEvent", command, "event", event, "id", id));
    }

    //likes

    public ArrayList<Long> getLikeUsers(String type, long owner_id, long item_id, String filter, Integer offset, Integer count,
            Account account, Command command) throws KException {
        // filter, offset and count are optional; the user ids come back as longs.
        return longs(call("likes.getList", command, "type", type, "owner_id", owner_id, "item_id", item_id, "filter", filter,
                "offset", offset, "count", count));
    }

    /** [friends who liked, first page of all who liked]. */
    public ArrayList<ArrayList<Long>> getLikeUsersWithExecute(String type, long owner_id, long item_id, String filter, Account account, Command command) throws KException {
        JSONArray a = items(call("execute.getLikeUsers", command, "type", type, "owner_id", owner_id, "item_id", item_id, "filter", filter));
        ArrayList<ArrayList<Long>> res = new ArrayList<>();
        // Each element of the reply array goes through longs on its own, so [[1,2],{"items":[3]}]
        // gives [[1,2],[3]].
        for (int i = 0; a != null && i < a.length(); ++i)
            res.add(longs(a.opt(i)));
        return res;
    }

    public Long addLike(Long owner_id, Long item_id, String type, String access_key, Account account, Command command) throws KException {
        // Returns the reply's "likes" field.
        return lng(get(call("likes.add", command, "owner_id", owner_id, "item_id", item_id, "type", type, "access_key", access_key), "likes"));
    }

    public Long deleteLike(Long owner_id, String type, Long item_id, Account account, Command command) throws KException {
        // Returns the reply's "likes" field.
        return lng(get(call("likes.delete", command, "owner_id", owner_id, "type", type, "item_id", item_id), "likes"));
    }

    //newsfeed, notifications

    public Newsfeed getNews(Long start_time, long end_time, String start_from, String filters, String return_banned, String source_ids, Integer count,
            Account account, Command command) throws KException {
        // An end_time of 0 is left out of the request.
        return one(call("newsfeed.get", command, "start_time", start_time, "end_time", nz(end_time), "start_from", start_from, "filters", filters,
                "return_banned", return_banned, "source_ids", source_ids, "count", count), Newsfeed::parse);
    }

    public Newsfeed getRecommendedNews(Long start_time, long end_time, Long start_from, String source_ids, Integer count, Account account, Command command) throws KException {
        // An end_time of 0 is left out of the request.
        return one(call("newsfeed.getRecommended", command, "start_time", start_time, "end_time", nz(end_time), "start_from", start_from,
                "source_ids", source_ids, "count", count), Newsfeed::parse);
    }

    public Newsfeed getNewsComments(Account account, Command command) throws KException {
        return one(call("newsfeed.getComments", command), Newsfeed::parse);
    }

    public Newsfeed searchNews(String q, String extended, int offset, Long start_time, Long end_time, long count, double lat, double lon,
            Account account, Command command) throws KException {
        // A latitude or longitude of exactly 0 is left out of the request.
        return one(call("newsfeed.search", command, "q", q, "extended", extended, "offset", offset, "start_time", start_time, "end_time", end_time,
                "count", count, "latitude", lat != 0 ? lat : null, "longitude", lon != 0 ? lon : null), Newsfeed::parse);
    }

    public ArrayList<WallMessage> newsfeedGetMentions(String oid, long start_time, long end_time, Account account, Command command) throws KException {
        // A start_time or end_time of 0 is left out.
        return list(call("newsfeed.getMentions", command, "owner_id", oid, "start_time", nz(start_time), "end_time", nz(end_time)), WallMessage::parse);
    }

    public Object getBanned(boolean extended, String fields, Account account, Command command) throws KException {
        // extended goes as "1" or "0"; the raw response is returned.
        return call("newsfeed.getBanned", command, "extended", extended, "fields", fields);
    }

    public Integer addBan(Collection user_ids, Collection group_ids, Account account, Command command) throws KException {
        // The user and group ids are each comma-joined.
        return num(call("newsfeed.addBan", command, "user_ids", user_ids, "group_ids", group_ids));
    }

    public Integer deleteBan(Collection user_ids, Collection group_ids, Account account, Command command) throws KException {
        return num(call("newsfeed.deleteBan", command, "user_ids", user_ids, "group_ids", group_ids));
    }

    public Integer newsfeedUnsubscribe(String type, Long source_id, Long ban_hash, Account account, Command command) throws KException {
        // source_id goes as owner_id and ban_hash as item_id.
        return num(call("newsfeed.unsubscribe", command, "type", type, "owner_id", source_id, "item_id", ban_hash));
    }

    public Integer ignoreItem(String type, long owner_id, long item_id, Account account, Command command) throws KException {
        return num(call("newsfeed.ignoreItem", command, "type", type, "owner_id", owner_id, "item_id", item_id));
    }

    public Notifications getNotifications(String filters, Long start_time, Long end_time, Integer count, String start_from, Account account, Command command) throws KException {
        return one(call("notifications.get", command, "filters", filters, "start_time", start_time, "end_time", end_time, "count", count,
                "start_from", start_from), Notifications::parse);
    }

    public Integer markNotificationsAsViewed(Account account, Command command) throws KException {
        return num(call("notifications.markAsViewed", command));
    }

    //fave

    public ArrayList<User> getFaveUsers(String fields, Integer offset, Integer count, Account account, Command command) throws KException {
        // Each item holds the user under "user". An item without it throws JSONException, which
        // one turns into RuntimeException.
        return list(call("fave.getPages", command, "type", "users", "fields", fields, "offset", offset, "count", count), o -> User.parse(o.getJSONObject("user")));
    }

    public ArrayList<Group> getFaveGroups(String extended, Integer offset, Integer count, Account account, Command command) throws KException {
        // Each item holds the group under "group".
        return list(call("fave.getPages", command, "type", "groups", "extended", extended, "offset", offset, "count", count), o -> Group.parse(o.getJSONObject("group")));
    }

    public ArrayList<Photo> getFavePhotos(boolean photo_sizes, Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("fave.getPhotos", command, "photo_sizes", photo_sizes, "offset", offset, "count", count), Photo::parse);
    }

    public ArrayList<Video> getFaveVideos(Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("fave.getVideos", command, "offset", offset, "count", count), Video::parse);
    }

    public ArrayList<Video> getFaveVideosNew(Integer offset, Integer count, Account account, Command command) throws KException {
        // Each item holds the video under "video".
        return list(call("fave.get", command, "item_type", "video", "offset", offset, "count", count), o -> Video.parse(o.getJSONObject("video")));
    }

    public ArrayList<WallMessage> getFavePosts(Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("fave.getPosts", command, "offset", offset, "count", count), WallMessage::parse);
    }

    public ArrayList<WallMessage> getFavePostsNew(Integer offset, Integer count, Account account, Command command) throws KException {
        // Each item holds the post under "post".
        return list(call("fave.get", command, "item_type", "post", "offset", offset, "count", count), o -> WallMessage.parse(o.getJSONObject("post")));
    }

    public ArrayList<Link> getFaveLinks(Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("fave.getLinks", command, "offset", offset, "count", count), Link::parse);
    }

    public Boolean faveAddPost(Long owner_id, long id, Account account, Command command) throws KException {
        // Gives true only when the server answers 1 or true.
        return ok(call("fave.addPost", command, "owner_id", owner_id, "id", id));
    }

    public Boolean faveRemovePost(Long owner_id, long id, Account account, Command command) throws KException {
        return ok(call("fave.removePost", command, "owner_id", owner_id, "id", id));
    }

    public Integer faveAddVideo(long oid, long vid, String access_key, Account account, Command command) throws KException {
        return num(call("fave.addVideo", command, "owner_id", oid, "id", vid, "access_key", access_key));
    }

    public Integer faveRemoveVideo(long oid, long vid, Account account, Command command) throws KException {
        return num(call("fave.removeVideo", command, "owner_id", oid, "id", vid));
    }

    public Integer faveAddPage(Long user_id, Long group_id, Account account, Command command) throws KException {
        return num(call("fave.addPage", command, "user_id", user_id, "group_id", group_id));
    }

    public Integer faveRemovePage(Long user_id, Long group_id, Account account, Command command) throws KException {
        return num(call("fave.removePage", command, "user_id", user_id, "group_id", group_id));
    }

    public Integer faveAddLink(String link_url, Account account, Command command) throws KException {
        return num(call("fave.addLink", command, "link", link_url));
    }

    public Integer faveRemoveLink(String link_url, Account account, Command command) throws KException {
        return num(call("fave.removeLink", command, "link", link_url));
    }

    //polls

    public VkPoll getPoll(long owner_id, long poll_id, boolean board, Account account, Command command) throws KException {
        // is_board goes as "1" or "0".
        return one(call("polls.getById", command, "owner_id", owner_id, "poll_id", poll_id, "is_board", board), VkPoll::parse);
    }

    public Integer addPollVote(long owner_id, ArrayList ids, long poll_id, boolean is_board, Account account, Command command) throws KException {
        // The answer ids are comma-joined.
        return num(call("polls.addVote", command, "owner_id", owner_id, "answer_ids", ids, "poll_id", poll_id, "is_board", is_board));
    }

    public Integer deletePollVote(long owner_id, long poll_id, long answer_id, boolean is_board, Account account, Command command) throws KException {
        return num(call("polls.deleteVote", command, "owner_id", owner_id, "poll_id", poll_id, "answer_id", answer_id, "is_board", is_board));
    }

    /** Voters of the first answer asked for. */
    public ArrayList<User> getPollVoters(long owner_id, long poll_id, ArrayList answer_ids, Long offset, Long count, String fields, boolean is_board,
            Account account, Command command) throws KException {
        JSONArray a = items(call("polls.getVoters", command, "owner_id", owner_id, "poll_id", poll_id, "answer_ids", answer_ids, "offset", offset,
                "count", count, "fields", fields, "is_board", is_board));
        // Reads "users" of the first element of the reply array; an empty reply gives an empty
        // list.
        return list(a == null ? null : get(a.opt(0), "users"), User::parse);
    }

    public VkPoll createPoll(String question, boolean anonymous, boolean multiple, Long owner_id, Long end_date, ArrayList answers,
            Account account, Command command) throws KException {
        // The answers are sent as JSON array text through json, not comma-joined.
        return one(call("polls.create", command, "question", question, "is_anonymous", anonymous, "is_multiple", multiple, "owner_id", owner_id,
                "end_date", end_date, "add_answers", json(answers)), VkPoll::parse);
    }

    public Boolean editPoll(long owner_id, long poll_id, String question, Long end_date, ArrayList answers, ArrayList add_answers, ArrayList edit_answers,
            Account account, Command command) throws KException {
        // All three answer lists are sent as JSON text; a null list is left out.
        return ok(call("polls.edit", command, "owner_id", owner_id, "poll_id", poll_id, "question", question, "end_date", end_date,
                "answers", json(answers), "add_answers", json(add_answers), "edit_answers", json(edit_answers)));
    }

    //docs

    public ArrayList<Document> getDocs(Long owner_id, Long count, Long offset, Account account, Command command) throws KException {
        return list(call("docs.get", command, "owner_id", owner_id, "count", count, "offset", offset), Document::parse);
    }

    public ArrayList<Document> getDocsById(String docs, Account account, Command command) throws KException {
        return list(call("docs.getById", command, "docs", docs), Document::parse);
    }

    public ArrayList<Document> searchDocs(String q, Integer count, Integer offset, Account account, Command command) throws KException {
        return list(call("docs.search", command, "q", q, "count", count, "offset", offset), Document::parse);
    }

    public Long docsAdd(long owner_id, long doc_id, String access_key, Account account, Command command) throws KException {
        return lng(call("docs.add", command, "owner_id", owner_id, "doc_id", doc_id, "access_key", access_key));
    }

    public Integer editDoc(long owner_id, long doc_id, String title, String tags, Account account, Command command) throws KException {
        return num(call("docs.edit", command, "owner_id", owner_id, "doc_id", doc_id, "title", title, "tags", tags));
    }

    public Integer deleteDoc(Long owner_id, Long doc_id, Account account, Command command) throws KException {
        return num(call("docs.delete", command, "owner_id", owner_id, "doc_id", doc_id));
    }

    //groups

    public ArrayList<Group> getGroups(ArrayList group_ids, String fields, Account account, Command command) throws KException {
        // The group ids are comma-joined.
        return list(call("groups.getById", command, "group_ids", group_ids, "fields", fields), Group::parse);
    }

    public ArrayList<Group> getUserGroups(Long uid, String filter, Integer offset, Integer count, String fields, Account account, Command command) throws KException {
        // extended is always sent as 1.
        return list(call("groups.get", command, "user_id", uid, "filter", filter, "offset", offset, "count", count, "fields", fields,
                "extended", 1), Group::parse);
    }

    public ArrayList<Group> searchGroup(String q, Long city, Long market, String place_id, Account account, Command command) throws KException {
        return list(call("groups.search", command, "q", q, "city_id", city, "market", market, "place_id", place_id), Group::parse);
    }

    public ArrayList<Group> getGroupsInvites(Long offset, Long count, Account account, Command command) throws KException {
        return list(call("groups.getInvites", command, "offset", offset, "count", count), Group::parse);
    }

    public String joinGroup(Long group_id, Integer not_sure, Account account, Command command) throws KException {
        // The reply is returned as text.
        return str(call("groups.join", command, "group_id", group_id, "not_sure", not_sure));
    }

    public String leaveGroup(Long gid, Account account, Command command) throws KException {
        return str(call("groups.leave", command, "group_id", gid));
    }

    public Integer deleteGroups(ArrayList gids, Account account, Command command) throws KException {
        // The group ids are comma-joined.
        return num(call("execute.leaveGroups", command, "group_ids", gids));
    }

    public Group createGroup(String title, String description, String group_type, Integer subtype, Account account, Command command) throws KException {
        return one(call("groups.create", command, "title", title, "description", description, "type", group_type, "subtype", subtype), Group::parse);
    }

    /** Parameters in the callers' order (Session names them otherwise). */
    public ArrayList<User> getGroupsMembers(long group_id, Integer count, Integer offset, String sort, String filter, String fields,
            Account account, Command command) throws KException {
        // Parameters are sent by name, so their order in the call does not need to match the
        // method's signature.
        return list(call("groups.getMembers", command, "group_id", group_id, "offset", offset, "count", count, "sort", sort, "fields", fields,
                "filter", filter), User::parse);
    }

    public ArrayList<User> getRequestsGroups(long group_id, String fields, Integer offset, Integer count, Account account, Command command) throws KException {
        return list(call("groups.getRequests", command, "group_id", group_id, "fields", fields, "offset", offset, "count", count), User::parse);
    }

    public Integer groupsApproveRequest(long group_id, long user_id, Account account, Command command) throws KException {
        return num(call("groups.approveRequest", command, "group_id", group_id, "user_id", user_id));
    }

    public Integer groupsRemoveUser(long group_id, long user_id, Account account, Command command) throws KException {
        return num(call("groups.removeUser", command, "group_id", group_id, "user_id", user_id));
    }

    public Boolean removeUserFromGroup(long group_id, long user_id, Account account, Command command) throws KException {
        // Same server method as groupsRemoveUser, with the reply read as a Boolean.
        return ok(call("groups.removeUser", command, "group_id", group_id, "user_id", user_id));
    }

    public Integer groupsInvite(long group_id, ArrayList user_ids, Account account, Command command) throws KException {
        // The user ids are comma-joined.
        return num(call("groups.invite", command, "group_id", group_id, "user_ids", user_ids));
    }

    public Integer groupsEditManager(long group_id, long user_id, String level, Integer role, String title, String phone, String email,
            Account account, Command command) throws KException {
        return num(call("groups.editManager", command, "group_id", group_id, "user_id", user_id, "role", level, "is_contact", role,
                "contact_position", title, "contact_phone", phone, "contact_email", email));
    }

    public ArrayList<GroupBanItem> getGroupBannedUsers(long group_id, Long offset, Long count, Long fields, Account account, Command command) throws KException {
        return list(call("groups.getBanned", command, "group_id", group_id, "offset", offset, "count", count, "owner_id", fields), GroupBanItem::parse);
    }

    public Boolean addGroupBanUser(long group_id, long user_id, Long end_date, Integer reason, String comment, boolean comment_visible,
            Account account, Command command) throws KException {
        // comment_visible is sent as "1" or "0", and the user is sent as owner_id.
        return ok(call("groups.ban", command, "group_id", group_id, "owner_id", user_id, "end_date", end_date, "reason", reason, "comment", comment,
                "comment_visible", comment_visible));
    }

    public Integer deleteGroupBanUser(long group_id, long user_id, Account account, Command command) throws KException {
        return num(call("groups.unban", command, "group_id", group_id, "owner_id", user_id));
    }

    public GroupSettings getGroupSettings(long group_id, Account account, Command command) throws KException {
        return one(call("groups.getSettings", command, "group_id", group_id), GroupSettings::parse);
    }

    public Integer editGroupSettings(long group_id, GroupSettings s, Account account, Command command) throws KException {
        // Sends every field of s; fields that are null are left out.
        return num(call("groups.edit", command, "group_id", group_id, "title", s.title, "description", s.description, "website", s.website,
                "access", s.access, "subject", s.subject, "wall", s.wall, "topics", s.topics, "photos", s.photos, "video", s.video, "audio", s.audio,
                "links", s.links, "events", s.events, "places", s.places, "contacts", s.contacts, "docs", s.docs, "wiki", s.wiki,
                "public_category", s.public_category, "public_subcategory", s.public_subcategory, "public_date", s.public_date, "address", s.address));
    }

    public Link addGroupLink(long group_id, String link, String name, Account account, Command command) throws KException {
        // Parses the created link from the reply object.
        return one(call("groups.addLink", command, "group_id", group_id, "link", link, "text", name), Link::parse);
    }

    public Integer editGroupLink(long group_id, long link_id, String answer, Account account, Command command) throws KException {
        return num(call("groups.editLink", command, "group_id", group_id, "link_id", link_id, "text", answer));
    }

    public Integer deleteGroupLink(long group_id, long link_id, Account account, Command command) throws KException {
        return num(call("groups.deleteLink", command, "group_id", group_id, "link_id", link_id));
    }

    public ArrayList<PeriodStats> getStats(Long group_id, Long app_id, Long date_from, Long date_to, Account account, Command command) throws KException {
        return list(call("stats.get", command, "group_id", group_id, "app_id", app_id, "date_from", date_from, "date_to", date_to), PeriodStats::parse);
    }

    //board

    /** Parameters in GroupTopicsActivity's order (Session names them otherwise). */
    public ArrayList<GroupTopic> getGroupTopics(long gid, Integer topic_ids, int order, int count, int offset, Account account, Command command) throws KException {
        // Each parsed topic has gid set to the requested group; a null topic_ids is left out.
        return list(call("board.getTopics", command, "group_id", gid, "topic_ids", topic_ids, "order", order, "count", count, "offset", offset), o -> {
            GroupTopic t = GroupTopic.parse(o);
            t.gid = gid;
            return t;
        });
    }

    public CommentList getGroupTopicComments(long group_id, long topic_id, int extended, int need_likes, int count, int offset, boolean reverse, Long comment_id,
            Account account, Command command) throws KException {
        // reverse picks "desc" or "asc", and a null comment_id is left out.
        return one(call("board.getComments", command, "group_id", group_id, "topic_id", topic_id, "offset", offset, "count", count,
                "sort", reverse ? "desc" : "asc", "extended", extended, "need_likes", need_likes, "start_comment_id", comment_id), CommentList::parse);
    }

    public Object createGroupTopicComment(long group_id, long topic_id, String message, ArrayList attachments, boolean guid, Integer sticker_id,
            Account account, Command command) throws KException {
        return commentId(call("board.createComment", command, "group_id", group_id, "topic_id", topic_id, "message", message, "attachments", attachments,
                "from_group", guid, "sticker_id", sticker_id));
    }

    public Boolean editGroupTopicComment(long group_id, long topic_id, long comment_id, String message, ArrayList attachments, Account account, Command command) throws KException {
        return ok(call("board.editComment", command, "group_id", group_id, "topic_id", topic_id, "comment_id", comment_id, "message", message,
                "attachments", attachments));
    }

    public Boolean deleteGroupTopicComment(long group_id, long topic_id, long comment_id, Account account, Command command) throws KException {
        return ok(call("board.deleteComment", command, "group_id", group_id, "topic_id", topic_id, "comment_id", comment_id));
    }

    public Long deleteRecentTopicComments(long group_id, long topic_id, Account account, Command command) throws KException {
        return lng(call("execute.deleteRecentTopicComments", command, "group_id", group_id, "topic_id", topic_id));
    }

    public Long createGroupTopic(long group_id, String title, String text, boolean from_group, Account account, Command command) throws KException {
        // from_group goes as "1" or "0"; the numeric reply is returned.
        return lng(call("board.addTopic", command, "group_id", group_id, "title", title, "text", text, "from_group", from_group));
    }

    public Boolean deleteGroupTopic(long group_id, long topic_id, Account account, Command command) throws KException {
        // Shares topic() with closeTopic, openTopic, fixTopic and unfixTopic.
        return topic("board.deleteTopic", group_id, topic_id, command);
    }

    public Boolean editTopic(long group_id, long topic_id, String title, Account account, Command command) throws KException {
        return ok(call("board.editTopic", command, "group_id", group_id, "topic_id", topic_id, "title", title));
    }

    public Boolean closeTopic(long group_id, long topic_id, Account account, Command command) throws KException {
        return topic("board.closeTopic", group_id, topic_id, command);
    }

    public Boolean openTopic(long group_id, long topic_id, Account account, Command command) throws KException {
        return topic("board.openTopic", group_id, topic_id, command);
    }

    public Boolean fixTopic(long group_id, long topic_id, Account account, Command command) throws KException {
        return topic("board.fixTopic", group_id, topic_id, command);
    }

    public Boolean unfixTopic(long group_id, long topic_id, Account account, Command command) throws KException {
        return topic("board.unfixTopic", group_id, topic_id, command);
    }

    private Boolean topic(String method, long group_id, long topic_id, Command command) throws KException {
        // Sends the group and topic ids; gives true when the server answers 1 or true.
        return ok(call(method, command, "group_id", group_id, "topic_id", topic_id));
    }

    //market

    public ArrayList<MarketAlbum> getMarketAlbums(long group_id, Integer offset, Integer count, Account account, Command command) throws KException {
        // owner_id is the negated group id, so group 42 is sent as -42.
        return list(call("market.getAlbums", command, "owner_id", -group_id, "offset", offset, "count", count), MarketAlbum::parse);
    }

    public ArrayList<MarketItem> getMarketItems(long group_id, Long album_id, Integer offset, Integer count, Account account, Command command) throws KException {
        // extended is always 1.
        return list(call("market.get", command, "owner_id", -group_id, "album_id", album_id, "offset", offset, "count", count, "extended", 1), MarketItem::parse);
    }

    public ArrayList<MarketItem> getMarketItem(String item_ids, Account account, Command command) throws KException {
        return list(call("market.getById", command, "item_ids", item_ids, "extended", 1), MarketItem::parse);
    }

    public ArrayList<MarketCategory> getMarketCategories(int count, int offset, Account account, Command command) throws KException {
        // A count or offset of 0 is left out.
        return list(call("market.getCategories", command, "count", nz(count), "offset", nz(offset)), MarketCategory::parse);
    }

    public Long addMarket(long owner_id, String name, String desc, long category, long main_photo_id, Double price, ArrayList photos, int deleted, int disabled,
            Account account, Command command) throws KException {
        // A deleted or disabled value of 0 is left out; returns the reply's "market_item_id".
        return lng(get(call("market.add", command, "owner_id", owner_id, "name", name, "description", desc, "category_id", category, "main_photo_id", main_photo_id,
                "price", price, "photo_ids", photos, "deleted", nz(deleted), "disabled", nz(disabled)), "market_item_id"));
    }

    public Boolean editMarket(long owner_id, long item_id, String name, String desc, long category, Long main_photo_id, Double price, ArrayList photos,
            Account account, Command command) throws KException {
        return ok(call("market.edit", command, "owner_id", owner_id, "item_id", item_id, "name", name, "description", desc, "category_id", category,
                "main_photo_id", main_photo_id, "price", price, "photo_ids", photos));
    }

    public Integer deleteMarket(long owner_id, long item_id, Account account, Command command) throws KException {
        return num(call("market.delete", command, "owner_id", owner_id, "item_id", item_id));
    }

    public Integer addMarketToAlbum(long owner_id, long item_id, ArrayList album_id, Account account, Command command) throws KException {
        // The album ids are comma-joined.
        return num(call("market.addToAlbum", command, "owner_id", owner_id, "item_id", item_id, "album_ids", album_id));
    }

    public Integer removeMarketFromAlbum(long owner_id, long item_id, ArrayList album_id, Account account, Command command) throws KException {
        return num(call("market.removeFromAlbum", command, "owner_id", owner_id, "item_id", item_id, "album_ids", album_id));
    }

    public Long addMarketAlbum(long owner_id, String name, Long photo_id, Account account, Command command) throws KException {
        // Returns the reply's "market_album_id".
        return lng(get(call("market.addAlbum", command, "owner_id", owner_id, "title", name, "photo_id", photo_id), "market_album_id"));
    }

    public Integer editMarketAlbum(long owner_id, long album_id, String name, Long photo_id, Account account, Command command) throws KException {
        return num(call("market.editAlbum", command, "owner_id", owner_id, "album_id", album_id, "title", name, "photo_id", photo_id));
    }

    public Integer deleteMarketAlbum(long owner_id, long album_id, Account account, Command command) throws KException {
        return num(call("market.deleteAlbum", command, "owner_id", owner_id, "album_id", album_id));
    }

    public CommentList getMarketComments(Long owner_id, Long item_id, int offset, int count, Long comment_id, Account account, Command command) throws KException {
        return one(call("market.getComments", command, "owner_id", owner_id, "item_id", item_id, "offset", offset, "count", count,
                "start_comment_id", comment_id), CommentList::parse);
    }

    public Object createMarketComment(Long owner_id, Long post_id, String message, Long reply_to_comment, ArrayList attachments, boolean from_group,
            Integer sticker_id, Account account, Command command) throws KException {
        // post_id is sent as item_id; commentId returns the id or [id, thread id].
        return commentId(call("market.createComment", command, "owner_id", owner_id, "item_id", post_id, "message", message,
                "reply_to_comment", reply_to_comment, "attachments", attachments, "from_group", from_group, "sticker_id", sticker_id));
    }

    public Boolean editMarketComment(long owner_id, Long comment_id, String message, ArrayList attachments, Account account, Command command) throws KException {
        return ok(call("market.editComment", command, "owner_id", owner_id, "comment_id", comment_id, "message", message, "attachments", attachments));
    }

    public Boolean deleteMarketComment(Long owner_id, long cid, Account account, Command command) throws KException {
        return ok(call("market.deleteComment", command, "owner_id", owner_id, "comment_id", cid));
    }

    public Integer reportMarketComment(long owner_id, long comment_id, int reason, Account account, Command command) throws KException {
        return num(call("market.reportComment", command, "owner_id", owner_id, "comment_id", comment_id, "reason", reason));
    }

    //stories

    public ArrayList<Story> getStories(Long owner_id, Account account, Command command) throws KException {
        return list(call("stories.get", command, "owner_id", owner_id), Story::parse);
    }

    public ArrayList<Story> getStoriesById(String stories, Account account, Command command) throws KException {
        return list(call("stories.getById", command, "stories", stories), Story::parse);
    }

    public Integer deleteStory(long owner_id, long story_id, Account account, Command command) throws KException {
        return num(call("stories.delete", command, "owner_id", owner_id, "story_id", story_id));
    }

    public ArrayList<Long> storiesGetViewers(long story_id, long owner_id, int extended, Account account, Command command) throws KException {
        // The viewer ids come back as longs.
        return longs(call("stories.getViewers", command, "story_id", story_id, "owner_id", owner_id, "extended", extended));
    }

    //other

    public ArrayList<Gift> getGifts(Long user_id, Long offset, Long count, Account account, Command command) throws KException {
        // Each item holds the gift under "gift".
        return list(call("gifts.get", command, "user_id", user_id, "offset", offset, "count", count), o -> Gift.parse(o.getJSONObject("gift")));
    }

    public ArrayList<Product> getProducts(String type, String merchant, boolean extended, Account account, Command command) throws KException {
        return list(call("store.getProducts", command, "type", type, "merchant", merchant, "extended", extended), Product::parse);
    }

    public Object getStickersKeywords(Account account, Command command) throws KException {
        return call("store.getStickersKeywords", command);
    }

    public ArrayList<Game> getGames(Account account, Command command) throws KException {
        // filter is always "games".
        return list(call("apps.getCatalog", command, "filter", "games"), Game::parse);
    }

    public Long getServerTime(Account account, Command command) throws KException {
        // The reply is returned only when it is a number.
        return lng(call("utils.getServerTime", command));
    }

    public Object resolveScreenName(String screen_name, Account account, Command command) throws KException {
        return call("utils.resolveScreenName", command, "screen_name", screen_name);
    }

    public String getPageUrl(long owner_id, Long page_id, String page_type, Account account, Command command) throws KException {
        // Returns the reply's "view_url" field.
        return str(get(call("pages.get", command, "owner_id", owner_id, "page_id", page_id, "page_type", page_type), "view_url"));
    }

    public Integer reportAd(String campaign_id, String ad_id, Account account, Command command) throws KException {
        return num(call("ads.reportAd", command, "campaign_id", campaign_id, "ad_id", ad_id));
    }

    public Integer ignoreAd(String ad_id, boolean ignore, Account account, Command command) throws KException {
        return num(call("ads.ignoreAd", command, "ad_id", ad_id, "ignore", ignore));
    }

    public NewsList.Result getNewsLists(Account account, Command command) throws KException {
        NewsList.Result r = new NewsList.Result();
        // Only newsLists is set on the new Result here.
        r.newsLists = list(call("newsfeed.getLists", command), NewsList::parse);
        return r;
    }

    public ArrayList<Message> getImportantMessages(int offset, int count, Account account, Command command) throws KException {
        // Reads the reply's "messages" field, which list accepts as an array or as an object with
        // "items".
        return list(get(call("messages.getImportantMessages", command, "offset", offset, "count", count), "messages"), Message::parse);
    }

    public Boolean checkFakeProfile(long uid, Account account, Command command) throws KException {
        // Gives true only when the reply is 1 or true.
        return ok(call("execute.checkFakeProfile", command, "user_id", uid));
    }
}
