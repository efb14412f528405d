package com.elvaza.kate;

import com.elvaza.kate.api.Comment;

/**
 * Tag of a comment row, read by the row's context menu.
 */
public class CommentTag {
    public Comment comment;
    public Long comment_id;
    public long user_id;
    public String user_name;
    public String message;
    public boolean like;
}
