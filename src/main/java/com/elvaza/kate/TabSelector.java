/*
 * Lets a caller ask for a tab to be selected by its tag.
 */
package com.elvaza.kate;

public interface TabSelector {
    void selectTab(String tag);
}
