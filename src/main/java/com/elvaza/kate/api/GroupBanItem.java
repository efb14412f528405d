package com.elvaza.kate.api;

import org.json.JSONObject;

public class GroupBanItem {
    public BanInfo banInfo;

    public static GroupBanItem parse(JSONObject o) {
        GroupBanItem item = new GroupBanItem();
        if (o.optJSONObject("ban_info") != null)
            item.banInfo = BanInfo.parse(o.optJSONObject("ban_info"));
        return item;
    }
}
