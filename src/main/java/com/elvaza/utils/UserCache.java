package com.elvaza.utils;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.User;

import java.util.HashMap;

/**
 * Users by id: those put in by the owner, else read from the database once found there.
 */
public class UserCache {
    public HashMap<Long, User> user_cache = new HashMap<>();

    public User get(long user_id) {
        User user = user_cache.get(user_id);
        if (user == null) {
            user = KApplication.db.fetchUser(user_id);
            if (user != null)
                user_cache.put(user_id, user);
        }
        return user;
    }
}
