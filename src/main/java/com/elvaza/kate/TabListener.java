/*
 * Receives the string tag of a tab through onTabSelected.
 */
package com.elvaza.kate;

public interface TabListener {
    void onTabSelected(String tag);
}
