/*
 * Holds a newsfeed list's id and title, and Result wraps a collection of them; missing fields give
 * 0 and an empty title.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewsList {
    public long id;
    public String title;

    public static class Result {
        public ArrayList<NewsList> newsLists;
    }

    public static NewsList parse(JSONObject o) {
        NewsList l = new NewsList();
        l.id = o.optLong("id");
        l.title = o.optString("title");
        return l;
    }
}
