package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.ynd.kate81.R;

/**
 * Disabled chats are stored as one string of ";id;" tokens, such as ";5;;-42;".
 */
public abstract class ChatNotificationsHelper {

    /**
     * Check if notifications for this chat are disabled
     * @param chatId id of chat
     * @return true if notifications are disabled for that chat
     */
    public static boolean isDisabledChat(Context c, Long ownerId, Long chatId) {
        // With no chatId, the negated ownerId is used, so owner 42 becomes -42. If both are
        // missing or 0, the chat counts as enabled.
        if (chatId == null || chatId == 0){
            if (ownerId != null && ownerId != 0){
                chatId = -1 * ownerId;
            } else {
                chatId = null;
            }
        }

        if (chatId == null){
            return false;
        }

        String chats = loadDisabledChats(c);
        // Delimiters on both sides keep ";5;" from matching inside ";15;".
        if (chats.contains(getChatIdString(chatId))){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disable/enable chat notifications
     * @param ownerId used (negated) when chatId is 0
     * @param chatId id of chat. If 0, the negated ownerId is used
     * @param disabled should notifications be disabled for that chat
     */
    public static void setDisabledChat(Context c, long ownerId, long chatId, boolean disabled) {
        if (chatId == 0){
            chatId = -1 * ownerId;
        }
        String chats = loadDisabledChats(c);
        String chatIdString = getChatIdString(chatId);
        if (disabled) {
            // The token is appended even if it is already there. Enabling removes every copy,
            // since replace strips all occurrences.
            chats += chatIdString;
        } else {
            chats = chats.replace(chatIdString, "");
        }
        saveDisabledChats(c, chats);
    }

    private static String loadDisabledChats(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getString(c.getString(R.string.key_disabled_chat_notifications), "");
    }

    private static void saveDisabledChats(Context c, String chats) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        sp.edit().putString(c.getString(R.string.key_disabled_chat_notifications), chats).apply();
    }

    private static String getChatIdString(long id) {
        return ";" + String.valueOf(id) + ";";
    }

}
