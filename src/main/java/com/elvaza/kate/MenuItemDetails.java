package com.elvaza.kate;

import java.util.ArrayList;

/**
 * One row of a list dialog: its title (a string resource or plain text) and the code the click
 * handler switches on.
 */
public class MenuItemDetails {
    public int code;
    public int id;
    private int title_res;
    private String title;

    public MenuItemDetails(int title_res, int code) {
        this.title_res = title_res;
        this.code = code;
        this.id = code;
    }

    public MenuItemDetails(String title, int code) {
        this.title = title;
        this.code = code;
        this.id = code;
    }

    public static String[] toArray(ArrayList items) {
        String[] titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            MenuItemDetails item = (MenuItemDetails) items.get(i);
            titles[i] = item.title != null ? item.title : KApplication.current.getString(item.title_res);
        }
        return titles;
    }
}
