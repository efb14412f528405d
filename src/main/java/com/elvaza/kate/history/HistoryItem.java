package com.elvaza.kate.history;

/**
 * A recently opened page. type is 100 for a user and 0 for a community.
 */
public class HistoryItem {
    public String title;
    public long content_id;
    public String image_url;
    public int type;
}
