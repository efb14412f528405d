package com.elvaza.kate;

/**
 * A thread id is the user id for a dialog with a user, and 2000000000 + chat id for a chat, as the
 * API's peer ids. Negative user ids above MAX_NEGATIVE_USER_ID stand for communities.
 */
public abstract class ThreadIdHelper {
    public static final long MAX_NEGATIVE_USER_ID = -2000000000L;
    private static final long CHAT_OFFSET = 2000000000L;

    public static long makeThreadId(long chat_id, long user_id) {
        return chat_id != 0 ? CHAT_OFFSET + chat_id : user_id;
    }

    public static long makeThreadId(Long chat_id, long user_id) {
        return makeThreadId(chat_id == null ? 0 : chat_id.longValue(), user_id);
    }

    public static long makeThreadId(Long chat_id, Long user_id) {
        return makeThreadId(chat_id, user_id == null ? 0 : user_id.longValue());
    }

    public static long getUserId(long thread_id) {
        return isUser(thread_id) ? thread_id : 0;
    }

    public static long getChatId(long thread_id) {
        return isUser(thread_id) ? 0 : thread_id - CHAT_OFFSET;
    }

    public static boolean isUser(long thread_id) {
        return thread_id <= CHAT_OFFSET;
    }

    public static long apiPeerId(long user_id, long chat_id) {
        return makeThreadId(chat_id, user_id);
    }
}
