package com.elvaza.kate;

import com.elvaza.kate.session.Callback;

/**
 * Friend requests of the signed-in user. The requests run on the calling thread. The request text
 * is not sent: Session.addFriend has no parameter for it.
 */
public class Friends {
    public static void add(long uid, String text, Callback callback) {
        KApplication.session.addFriend(uid, null, callback, null);
    }

    public static void delete(long uid, Callback callback) {
        KApplication.session.deleteFriend(uid, callback, null);
    }
}
