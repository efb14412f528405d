/*
 * Keeps pager tabs in the order they were added; a tab's position is its index in the list.
 */
package com.elvaza.kate.tabs;

import java.util.ArrayList;

public class TabsInfo {
    private final ArrayList<TabInfo> tabs = new ArrayList<>();

    public void add(String id, int title) {
        tabs.add(new TabInfo(id, title));
    }

    public TabInfo get(int position) {
        return tabs.get(position);
    }

    public int size() {
        return tabs.size();
    }
}
