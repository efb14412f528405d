/*
 * Keeps an in-memory, process-wide history of viewed users and groups, capped at HISTORY_SIZE
 * entries. addUser and addGroup wrap the object in a HistoryItem and pass it to put. put reinserts
 * an existing key so the LinkedHashMap's insertion order moves it to the newest end, then trim
 * drops the oldest entries. getHistory returns the entries newest first.
 */
package com.elvaza.kate.history;

import android.annotation.SuppressLint;

import com.elvaza.kate.Helper;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class History {

    private static int HISTORY_SIZE=100;

    @SuppressLint("UseSparseArrays")
    private static LinkedHashMap<Long, HistoryItem> mItems=new LinkedHashMap<Long, HistoryItem>();

    static public void addUser(User usr) {
        if (usr == null) return;

        HistoryItem item=new HistoryItem();
        item.title=usr.first_name + " " + usr.last_name;
        item.content_id=usr.uid;
        item.image_url = usr.photo_medium_rec;
        item.type = 100;

        put(item.content_id,item);
    }

    static public void addGroup(Group grp) {
        if (grp == null) return;

        HistoryItem item=new HistoryItem();
        item.title=grp.name;
        item.content_id=grp.gid;
        item.image_url = grp.photo_medium;
        item.type = 0;

        // For example, gid 5 is stored under key -5.
        put(item.content_id * -1, item);
    }

    static private void put(Long idx, HistoryItem item) {
        try {
            // Removing first is needed because putting an existing key into a LinkedHashMap keeps
            // its old position; this way a revisited entry becomes the newest.
            if (mItems.containsKey(idx))
                mItems.remove(idx);

            mItems.put(idx, item);
            trim();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

    }

    /**
     * Removes the first key (the oldest insertion) and recurses until the size is at most
     * HISTORY_SIZE; put adds one entry at a time, so this usually removes one.
     */
    private static void trim() {
        if (mItems.size() > HISTORY_SIZE) {
            Iterator<Long> iterator = mItems.keySet().iterator();

            if (iterator.hasNext()) {
                Long key = iterator.next();
                mItems.remove(key);
            }

            trim();
    }
    }

    public static void clearHistory() {
        mItems.clear();
    }

    public static ArrayList<HistoryItem> getHistory() {
        ArrayList<HistoryItem> items=new ArrayList<HistoryItem>();

        Set<Long> keys=mItems.keySet();
        for (Long idx: keys) {
            HistoryItem item=mItems.get(idx);
            // Inserting at index 0 reverses the map's oldest-first order, so the returned list
            // starts with the most recent entry.
            items.add(0,item);
        }

        return items;
    }
}
