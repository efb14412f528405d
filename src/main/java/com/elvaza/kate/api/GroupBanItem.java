/*
 * Pairs a ban's details with the banned profile; either one is null when its object is absent, so
 * callers have to check both.
 */
package com.elvaza.kate.api;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupBanItem {
    public BanInfo banInfo;
    public User user;

    public static GroupBanItem parse(JSONObject o) throws JSONException {
        GroupBanItem item = new GroupBanItem();
        if (o.optJSONObject("ban_info") != null)
            item.banInfo = BanInfo.parse(o.optJSONObject("ban_info"));
        if (o.optJSONObject("profile") != null)
            item.user = User.parse(o.optJSONObject("profile"));
        return item;
    }
}
