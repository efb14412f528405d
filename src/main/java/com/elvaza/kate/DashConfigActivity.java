/*
 * Shows one checkable row per main-screen section, ticks the rows whose tab ids are stored in the
 * preference, and rewrites the preference after every tap. Row i stands for MainActivity.TITLES[i]
 * when shown and for MainActivity.TABS[i] when read or saved, so the two arrays must list the
 * sections in the same order.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.ynd.kate81.R;

/**
 * Chooses the main-screen sections the dashboard links to. They are kept in "dash_links" as
 * comma-joined tab ids; all sections by default.
 */
public class DashConfigActivity extends BaseActivity {
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.black_list);
        setHeaderTitle(R.string.links);
        String[] titles = new String[MainActivity.TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(MainActivity.TITLES[i]);
        list = findViewById(R.id.lv_black_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // When nothing is stored, the default joins every tab id, so every row starts ticked; a
        // stored empty string splits to a single empty entry, so no row is ticked.
        List<String> links = Arrays.asList(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("dash_links", TextUtils.join(",", MainActivity.TABS)).split(","));
        for (int i = 0; i < titles.length; i++)
            list.setItemChecked(i, links.contains(MainActivity.TABS[i]));
        // There is no save button: each tap stores the whole checked set at once.
        list.setOnItemClickListener((parent, view, position, id) -> save());
    }

    /**
     * Builds the value in TABS order, so ticks on rows 0 and 2 store TABS[0] + "," + TABS[2].
     */
    private void save() {
        ArrayList<String> links = new ArrayList<>();
        for (int i = 0; i < MainActivity.TABS.length; i++)
            if (list.isItemChecked(i))
                links.add(MainActivity.TABS[i]);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("dash_links", TextUtils.join(",", links)).apply();
    }
}
