/*
 * Builds a User from a user JSON object and offers helpers that map community ids into the user id
 * space. Most string fields are null when absent, and optional numbers are boxed so that absence
 * stays distinguishable from zero, while counts are read as plain ints from the counters object.
 * The nested last_seen, city, country, relation partner, status audio and crop objects are each
 * flattened only when present. parseUsers applies parse to every element of an array.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements java.io.Serializable {
    public long uid;
    public String first_name, last_name, nickname, domain, status, birthdate, deactivated, role;
    public String photo, photo_medium_rec, photo_big, photo_200, photo_400_orig;
    public String mobile_phone, home_phone, university_name, faculty_name;
    public String relation_partner_first_name, relation_partner_last_name;
    public Integer sex, city, country, timezone, rate, university, faculty, graduation, relation, verified;
    public Integer online_friends_count, mutual_friends_count;
    public Integer blacklisted_by_me, can_write_private_message, is_favorite;
    public Boolean online, online_mobile, has_mobile;
    public long last_seen, last_seen_platform;
    public int albums_count, photo_count, videos_count, audios_count, notes_count, friends_count;
    public int user_photos_count, groups_count, followers_count, gifts_count, posts_count;
    public Long relation_partner_id, invited_by;
    public boolean is_admin, is_follower;
    public Rect crop_photo_rect;
    public Audio status_audio;

    /** Crop of the profile photo, in percent of its sides. */
    public static class Rect implements java.io.Serializable {
        public double x1, x2, y1, y2;
    }

    public static User parse(JSONObject o) throws JSONException {
        User u = new User();
        // getLong throws when id is missing or not numeric, so a user without an id fails the
        // whole parse rather than getting uid 0.
        u.uid = o.getLong("id");
        u.first_name = o.optString("first_name", null);
        u.last_name = o.optString("last_name", null);
        u.nickname = o.optString("nickname", null);
        u.domain = o.optString("domain", null);
        u.status = o.optString("status", null);
        u.birthdate = o.optString("bdate", null);
        u.deactivated = o.optString("deactivated", null);
        u.role = o.optString("role", null);
        // The photo fields map to sizes by key: photo_50 goes into photo, photo_100 into
        // photo_medium_rec, and photo_200_orig into photo_big.
        u.photo = o.optString("photo_50", null);
        u.photo_medium_rec = o.optString("photo_100", null);
        u.photo_big = o.optString("photo_200_orig", null);
        u.photo_200 = o.optString("photo_200", null);
        u.photo_400_orig = o.optString("photo_400_orig", null);
        u.mobile_phone = o.optString("mobile_phone", null);
        u.home_phone = o.optString("home_phone", null);
        u.university_name = o.optString("university_name", null);
        u.faculty_name = o.optString("faculty_name", null);
        u.sex = Json.integer(o, "sex");
        u.timezone = Json.integer(o, "timezone");
        u.rate = Json.integer(o, "rate");
        u.university = Json.integer(o, "university");
        u.faculty = Json.integer(o, "faculty");
        u.graduation = Json.integer(o, "graduation");
        u.relation = Json.integer(o, "relation");
        u.verified = Json.integer(o, "verified");
        u.blacklisted_by_me = Json.integer(o, "blacklisted_by_me");
        u.can_write_private_message = Json.integer(o, "can_write_private_message");
        u.is_favorite = Json.integer(o, "is_favorite");
        // is_follower is true only for friend_status 2; every other value, including a missing
        // field read as 0, gives false.
        u.is_follower = o.optInt("friend_status") == 2;
        u.has_mobile = Json.bool(o, "has_mobile");
        u.online = Json.bool(o, "online");
        // online_mobile is set only when online was present, so it stays null when the response
        // has no online status; a missing online_mobile then reads as false.
        if (u.online != null)
            u.online_mobile = o.optInt("online_mobile") == 1;
        JSONObject x = o.optJSONObject("last_seen");
        // last_seen and last_seen_platform stay 0 without a last_seen object.
        if (x != null) {
            u.last_seen = x.optLong("time");
            u.last_seen_platform = x.optLong("platform");
        }
        if ((x = o.optJSONObject("city")) != null)
            u.city = x.optInt("id");
        if ((x = o.optJSONObject("country")) != null)
            u.country = x.optInt("id");
        if ((x = o.optJSONObject("relation_partner")) != null) {
            u.relation_partner_id = x.optLong("id");
            u.relation_partner_first_name = x.optString("first_name", null);
            u.relation_partner_last_name = x.optString("last_name", null);
        }
        if ((x = o.optJSONObject("status_audio")) != null)
            u.status_audio = Audio.parse(x);
        // Without counters, the int counts stay 0, but online_friends_count and
        // mutual_friends_count stay null.
        if ((x = o.optJSONObject("counters")) != null) {
            u.albums_count = x.optInt("albums");
            u.photo_count = x.optInt("photos");
            u.videos_count = x.optInt("videos");
            u.audios_count = x.optInt("audios");
            u.notes_count = x.optInt("notes");
            u.friends_count = x.optInt("friends");
            u.user_photos_count = x.optInt("user_photos");
            u.groups_count = x.optInt("groups");
            u.followers_count = x.optInt("followers");
            u.gifts_count = x.optInt("gifts");
            u.posts_count = x.optInt("posts");
            u.online_friends_count = Json.integer(x, "online_friends");
            u.mutual_friends_count = Json.integer(x, "mutual_friends");
        }
        // x is reused: the second assignment steps from crop_photo into its rect, and the Rect is
        // built only when both exist.
        if ((x = o.optJSONObject("crop_photo")) != null && (x = x.optJSONObject("rect")) != null) {
            u.crop_photo_rect = new Rect();
            // The JSON keys x and y map to x1 and y1; missing coordinates read as NaN through
            // optDouble.
            u.crop_photo_rect.x1 = x.optDouble("x");
            u.crop_photo_rect.y1 = x.optDouble("y");
            u.crop_photo_rect.x2 = x.optDouble("x2");
            u.crop_photo_rect.y2 = x.optDouble("y2");
        }
        return u;
    }

    public static ArrayList<User> parseUsers(JSONArray a) throws JSONException {
        return Json.list(a, User::parse);
    }

    /** Dialogs with a community carry the negated community id in the user id space. */
    public static boolean isVirtualUser(long uid) {
        // Example: a community with id 42 appears as uid -42, while uid 0 and positive ids count
        // as real users.
        return uid < 0;
    }

    /**
     * Negation recovers the community id, so -42 gives 42, and groupIdToVirtualUserId maps 42 back
     * to -42, so the two round-trip.
     */
    public static long virtualUserIdToGroupId(long uid) {
        return -uid;
    }

    public static long groupIdToVirtualUserId(long group_id) {
        return -group_id;
    }
}
