package com.elvaza.utils;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Group;

import java.util.HashMap;

/**
 * Groups by owner id, which is the negative group id: those put in by the owner, else read from
 * the database once found there.
 */
public class GroupCache {
    public HashMap<Long, Group> group_cache = new HashMap<>();

    public Group get(long owner_id) {
        Group group = group_cache.get(owner_id);
        if (group == null) {
            group = KApplication.db.fetchGroup(-owner_id);
            if (group != null)
                group_cache.put(owner_id, group);
        }
        return group;
    }
}
