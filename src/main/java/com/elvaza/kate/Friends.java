package com.elvaza.kate;

import com.elvaza.kate.session.Callback;

/**
 * Friend requests of the signed-in user. The requests run on the calling thread.
 */
public class Friends {
    public static void add(long uid, String text, Callback callback) {
        KApplication.session.addFriend(uid, text, null, callback, null);
    }

    public static void delete(long uid, Callback callback) {
        KApplication.session.deleteFriend(uid, callback, null);
    }
}
