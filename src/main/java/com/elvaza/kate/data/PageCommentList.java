/*
 * Keeps a list of pages, each either loaded or a placeholder at a server offset. reset,
 * initFromCache and addPage rebuild or extend that list. loadPage fills a placeholder on a
 * background thread through the subclass's downloadComments, then calls notifyChange so listeners
 * can redraw. getComments flattens the pages into display rows, placeholders included, in the
 * order the flags choose. Most access to pages is synchronized on this object. Replies are kept on
 * each top-level Comment's thread_comments.
 */
package com.elvaza.kate.data;

import android.app.Activity;

import com.elvaza.kate.Helper;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The comments of one item held as pages of the server's list. A page that is not loaded yet is
 * shown as a "load page" row; getComments lays the loaded ones out as threads (is_new), groups
 * replies under the comment they answer (is_grouped), or sorts them all by likes or by date.
 */
public abstract class PageCommentList extends NotifyObject {
    /**
     * getComments checks sorting first, then is_new, then is_grouped, so at most one layout
     * applies; is_sorted_by_date has effect only together with is_new.
     */
    public boolean is_grouped, is_new, is_sorted, is_sorted_by_date;
    /**
     * Top-level comments known on the server, so also the offset a refresh asks from.
     */
    public int count;

    private static class Page {
        /**
         * Server offset of the page's first comment. comments stays null until the page is loaded,
         * and loading is true only while a download runs.
         */
        final int offset;
        ArrayList<Comment> comments;
        boolean loading;

        Page(int offset, ArrayList<Comment> comments) {
            this.offset = offset;
            this.comments = comments;
        }
    }

    private final ArrayList<Page> pages = new ArrayList<>();

    /**
     * One display row. With a null comment it is a placeholder whose type says what to show:
     * page_number leads back to loadPage, and parent_comment_id names the thread for
     * SHOW_ALL_REPLIES. offset is 1 on indented replies.
     */
    public static class CommentData {
        public enum ItemType {COMMENT, EMPTY_PAGE, LOADING_PAGE, SHOW_ALL_REPLIES}

        public ItemType type = ItemType.COMMENT;
        public Comment comment;
        public int offset;
        public int page_number;
        public long parent_comment_id;

        public CommentData(Comment comment) {
            this.comment = comment;
        }
    }

    /**
     * Called on a background thread started by loadPage. The callback's ready casts its data to a
     * CommentList, so that is what must be passed.
     */
    public abstract void downloadComments(int offset, Callback callback);

    public synchronized void initFromCache(ArrayList<Comment> comments) {
        pages.clear();
        // The cached comments become a single loaded page at offset 0 with no placeholders.
        pages.add(new Page(0, comments));
        count = comments.size();
    }

    /**
     * With last the comments are the end of the list, else its start; the other pages of
     * page_size comments stay to be loaded.
     */
    public synchronized void reset(CommentList list, int page_size, boolean last) {
        pages.clear();
        // count is never below the number of comments actually received.
        count = Math.max(list.count, list.comments.size());
        // Example: count 120, 20 comments, page size 50. With last, start is 100, placeholders sit
        // at 0 and 50, then the loaded page at 100. Without last, the loaded page is at 0 and
        // placeholders follow at 50 and 100.
        int start = last ? count - list.comments.size() : 0;
        for (int offset = 0; offset < start; offset += page_size)
            pages.add(new Page(offset, null));
        pages.add(new Page(start, list.comments));
        for (int offset = page_size; !last && offset < count; offset += page_size)
            pages.add(new Page(offset, null));
    }

    /**
     * The comments that came after the ones held.
     */
    public synchronized void addPage(CommentList list) {
        // The new page starts at the old count and count grows by its size, so the next addPage
        // follows on.
        pages.add(new Page(count, list.comments));
        count += list.comments.size();
    }

    public synchronized void addRepliesToComment(long parent_comment_id, CommentList list) {
        // Replies attach only to a comment that getComment finds among loaded pages; an unknown id
        // is ignored.
        Comment parent = getComment(parent_comment_id);
        if (parent == null)
            return;
        if (parent.thread_comments == null)
            parent.thread_comments = new ArrayList<>();
        for (Comment reply : list.comments) {
            // Replies already present by cid are skipped, so loading the same replies again
            // neither duplicates rows nor raises thread_count.
            if (find(parent.thread_comments, reply.cid) == null) {
                parent.thread_comments.add(reply);
                parent.thread_count++;
            }
        }
    }

    /**
     * Searches page by page, the top-level comments of each page first and then their replies, and
     * returns the first match. Unloaded pages yield nothing because find accepts a null list.
     */
    public synchronized Comment getComment(Long cid) {
        for (Page page : pages) {
            Comment c = find(page.comments, cid);
            if (c != null)
                return c;
            for (int i = 0; page.comments != null && i < page.comments.size(); ++i)
                if ((c = find(page.comments.get(i).thread_comments, cid)) != null)
                    return c;
        }
        return null;
    }

    public synchronized void deleteComment(Long cid) {
        for (Page page : pages) {
            if (page.comments == null)
                continue;
            // Only the first match is removed, and the method returns at once, so the for-each
            // never continues over a list it has just changed. Removing a reply also lowers
            // thread_count, which addThreads compares with the replies held.
            for (Comment c : page.comments) {
                if (c.cid == cid) {
                    page.comments.remove(c);
                    return;
                }
                Comment reply = find(c.thread_comments, cid);
                if (reply != null) {
                    c.thread_comments.remove(reply);
                    c.thread_count--;
                    return;
                }
            }
        }
    }

    /**
     * Accepts a null list, as on an unloaded page or a comment without replies, and returns null
     * then.
     */
    private static Comment find(ArrayList<Comment> comments, long cid) {
        for (int i = 0; comments != null && i < comments.size(); ++i)
            if (comments.get(i).cid == cid)
                return comments.get(i);
        return null;
    }

    /**
     * Loads the page off the UI thread; its row shows "loading" meanwhile.
     */
    public void loadPage(int page_number, Activity activity) {
        final Page page;
        // The check and the loading flag are set under one lock, so two quick requests for the
        // same page start only one download. An out-of-range, loaded or loading page is ignored.
        synchronized (this) {
            if (page_number >= pages.size())
                return;
            page = pages.get(page_number);
            if (page.comments != null || page.loading)
                return;
            page.loading = true;
        }
        // Listeners are told after the lock is released, so the LOADING_PAGE row can show before
        // the download starts.
        notifyChange();
        final Callback callback = new Callback(activity) {
            @Override
            public void ready(Object data) {
                ArrayList<Comment> comments = ((CommentList) data).comments;
                Helper.getMissingUsers(comments);
                synchronized (PageCommentList.this) {
                    // The page is looked up again because reset or initFromCache may have replaced
                    // the list in the meantime; a page no longer held still gets its comments but
                    // is never shown. Example: page at 0, next page at 50, 60 comments received:
                    // the last 10 are dropped.
                    int i = pages.indexOf(page);
                    // Comments that belong to the next page are left to it.
                    if (i >= 0 && i + 1 < pages.size())
                        while (comments.size() > pages.get(i + 1).offset - page.offset)
                            comments.remove(comments.size() - 1);
                    page.comments = comments;
                    page.loading = false;
                }
                notifyChange();
            }

            @Override
            public void error(Throwable ex) {
                // Clearing loading turns the row back into EMPTY_PAGE, so the page can be
                // requested again.
                super.error(ex);
                page.loading = false;
                notifyChange();
            }
        };
        new Thread() {
            public void run() {
                // The page's offset was fixed when the page was created, so the request asks for
                // exactly that slice.
                downloadComments(page.offset, callback);
            }
        }.start();
    }

    public synchronized ArrayList<CommentData> getComments() {
        ArrayList<CommentData> res = new ArrayList<>();
        ArrayList<Comment> sorted = new ArrayList<>();
        // While sorting, placeholder pages are dropped and all loaded comments, replies included,
        // go into one flat list that is sorted at the end.
        boolean sort = is_sorted || (is_new && is_sorted_by_date);
        for (int i = 0; i < pages.size(); ++i) {
            Page page = pages.get(i);
            if (page.comments == null) {
                if (sort)
                    continue;
                CommentData d = new CommentData(null);
                // Each unloaded page becomes one row whose page_number the caller hands back to
                // loadPage.
                d.type = page.loading ? CommentData.ItemType.LOADING_PAGE : CommentData.ItemType.EMPTY_PAGE;
                d.page_number = i;
                res.add(d);
            } else if (sort) {
                for (Comment c : page.comments) {
                    sorted.add(c);
                    if (c.thread_comments != null)
                        sorted.addAll(c.thread_comments);
                }
            } else if (is_new) {
                addThreads(res, page.comments);
            } else if (is_grouped) {
                addGrouped(res, page.comments);
            } else {
                for (Comment c : page.comments)
                    res.add(new CommentData(c));
            }
        }
        // Likes sort in descending order; otherwise, which here means is_new with
        // is_sorted_by_date, dates ascend. Collections.sort is stable, so ties keep page order.
        // Without sorting the list is empty and both sorts do nothing.
        if (is_sorted)
            Collections.sort(sorted, (a, b) -> b.like_count - a.like_count);
        else
            Collections.sort(sorted, (a, b) -> Long.compare(a.date, b.date));
        for (Comment c : sorted)
            res.add(new CommentData(c));
        return res;
    }

    /**
     * Each top-level comment is followed by its loaded replies, indented. When thread_count
     * exceeds the replies held, a SHOW_ALL_REPLIES row ends the thread. Example: 2 of 5 replies
     * loaded gives the comment, two reply rows and one show-all row.
     */
    private static void addThreads(ArrayList<CommentData> res, ArrayList<Comment> comments) {
        for (Comment c : comments) {
            res.add(new CommentData(c));
            int shown = c.thread_comments != null ? c.thread_comments.size() : 0;
            for (int i = 0; i < shown; ++i)
                res.add(reply(c.thread_comments.get(i), c.cid));
            if (c.thread_count > shown) {
                CommentData d = new CommentData(null);
                d.type = CommentData.ItemType.SHOW_ALL_REPLIES;
                d.parent_comment_id = c.cid;
                res.add(d);
            }
        }
    }

    /**
     * A reply follows the comment that started its chain of replies, indented.
     */
    private static void addGrouped(ArrayList<CommentData> res, ArrayList<Comment> comments) {
        // root_of maps each seen cid to the first comment of its chain, so a reply to a reply
        // joins the same group; a reply whose target is not earlier on this page starts its own
        // group. LinkedHashMap keeps the groups in order of first appearance. Example: A, B
        // replying to A, C, D replying to B gives A, B, D, then C.
        HashMap<Long, Long> root_of = new HashMap<>();
        LinkedHashMap<Long, ArrayList<Comment>> groups = new LinkedHashMap<>();
        for (Comment c : comments) {
            Long root = c.reply_to_cid != 0 ? root_of.get(c.reply_to_cid) : null;
            if (root == null) {
                root = c.cid;
                groups.put(root, new ArrayList<Comment>());
            }
            root_of.put(c.cid, root);
            groups.get(root).add(c);
        }
        for (ArrayList<Comment> group : groups.values())
            for (int i = 0; i < group.size(); ++i)
                res.add(i == 0 ? new CommentData(group.get(0)) : reply(group.get(i), group.get(0).cid));
    }

    private static CommentData reply(Comment c, long parent_comment_id) {
        CommentData d = new CommentData(c);
        // offset 1 indents the row one level under the comment named by parent_comment_id.
        d.offset = 1;
        d.parent_comment_id = parent_comment_id;
        return d;
    }
}
