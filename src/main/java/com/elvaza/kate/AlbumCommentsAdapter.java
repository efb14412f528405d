package com.elvaza.kate;

import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.data.PageCommentList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Comments of an album's photos as plain comment rows, each showing the photo it was left on
 * (from photos, by pid) as its first attachment once that photo is loaded.
 */
public class AlbumCommentsAdapter extends CommentListAdapter {
    private final HashMap photos;

    public AlbumCommentsAdapter(BaseActivity activity, HashMap photos) {
        super(new ArrayList(), activity);
        this.photos = photos;
    }

    public void displayData(ArrayList comments) {
        ArrayList<PageCommentList.CommentData> rows = new ArrayList<>();
        for (Comment c : (ArrayList<Comment>) comments) {
            Photo photo = (Photo) photos.get(c.pid);
            if (photo != null) {
                if (c.attachments == null)
                    c.attachments = new ArrayList<>();
                if (c.attachments.isEmpty() || c.attachments.get(0).photo != photo) {
                    Attachment a = new Attachment();
                    a.type = "photo";
                    a.photo = photo;
                    c.attachments.add(0, a);
                }
            }
            rows.add(new PageCommentList.CommentData(c));
        }
        list = rows;
        notifyDataSetChanged();
    }
}
