package com.elvaza.kate;

/**
 * A host that shows one of several fragments as tabs. displayRefreshState shows the progress of
 * the current tab's fragment.
 */
public interface KTabActivity extends TabListener {
    void displayRefreshState();
}
