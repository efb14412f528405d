package com.elvaza.kate.tabs;

import com.elvaza.kate.BaseFragment;

/**
 * A pager tab: its id, its title resource and, once the pager has made it, its fragment.
 */
public class TabInfo {
    public String id;
    public int title;
    public BaseFragment fragment;

    public TabInfo(String id, int title) {
        this.id = id;
        this.title = title;
    }
}
