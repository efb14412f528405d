package com.elvaza.kate;

/**
 * A link found in a post's text: where its label starts and how long it is, where it leads, and
 * the optional "@domain" part of a hashtag.
 */
public class GroupLink {
    public int index;
    public int len;
    public String link;
    public String domain;
}
