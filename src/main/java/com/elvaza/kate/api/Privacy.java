package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONObject;

/** A privacy setting in its text form: all, friends, friends_of_friends or only_me. */
public class Privacy implements Serializable {
    static final String[] VALUES = {"all", "friends", "friends_of_friends", "only_me"};
    String value;

    public static Privacy parse(JSONObject o) {
        return parseString(o.optString("category", null));
    }

    public static Privacy parseString(String value) {
        if (value == null)
            return null;
        Privacy p = new Privacy();
        p.value = value;
        return p;
    }

    /** The spinner position 0-3 as its value. */
    public static String getPrivacyValueFromInt(int position) {
        return VALUES[position];
    }

    @Override
    public String toString() {
        return value;
    }
}
