package com.elvaza.utils;

/**
 * Reads the entries of a privacy value: a category such as "friends", "true"/"false" for a
 * binary setting, a user id, or "list" + a friend list id; an excluded entry starts with "-".
 */
public class PrivacyHelper {

    public static boolean isBinary(String s) {
        return "true".equals(s) || "false".equals(s);
    }

    public static boolean isType(String s) {
        return s.matches("[a-z_]+") && !isBinary(s);
    }

    public static boolean isExcept(String s) {
        return s.startsWith("-");
    }

    public static boolean isList(String s) {
        return s.startsWith("list") || s.startsWith("-list");
    }

    /**
     * The id of a user or list entry, without "-" and "list"; null for anything else.
     */
    public static Long getId(String s) {
        try {
            return Long.parseLong(s.replaceFirst("^-?(list)?", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long getId0(String s) {
        Long id = getId(s);
        return id != null ? id : 0;
    }
}
