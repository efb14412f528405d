package com.elvaza.kate;

public class KateConstants {
    public static final String API_ID = "1";
    /** KApplication appends to it and then drops its first 28 characters, which this start value fills. */
    public static String tmp = "0000000000000000000000000000";
}
