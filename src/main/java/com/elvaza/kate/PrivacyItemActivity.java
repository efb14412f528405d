/*
 * Shows a radio group for one privacy setting and saves the value the user picks. The current
 * first value decides the set of choices: a binary value gives on and off, anything else gives the
 * five audience levels. A change of check calls save, which sends the value on a worker thread and
 * closes the screen with RESULT_OK once the server accepts it.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvaza.kate.api.PrivacyItem;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.PrivacyHelper;

import su.ynd.kate81.R;

/**
 * Edits one privacy setting (extra privacy_item): on or off for a binary one, otherwise who may
 * see it. A choice is saved at once and the screen closes with RESULT_OK.
 */
public class PrivacyItemActivity extends BaseActivity {
    /**
     * VALUES and TITLES are parallel arrays, as are BINARY_VALUES and BINARY_TITLES: index i
     * describes one choice.
     */
    private static final String[] VALUES = {"all", "friends", "friends_of_friends", "only_me", "nobody"};
    private static final int[] TITLES = {R.string.label_all_users_privacy, R.string.privacy_friends, R.string.privacy_friends_of_friends,
            R.string.privacy_only_me, R.string.privacy_nobody};
    private static final String[] BINARY_VALUES = {"true", "false"};
    private static final int[] BINARY_TITLES = {R.string.item_on, R.string.item_off};
    private PrivacyItem item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_list);
        item = (PrivacyItem) getIntent().getSerializableExtra("privacy_item");
        setHeaderTitle(item.title);
        // With no value, current matches none of the values, so no button starts checked.
        String current = item.value.isEmpty() ? "" : item.value.get(0);
        boolean binary = PrivacyHelper.isBinary(current);
        final String[] values = binary ? BINARY_VALUES : VALUES;
        int[] titles = binary ? BINARY_TITLES : TITLES;
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < values.length; ++i) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1, so checkedId - 1 in the listener gives the array index:
            // friends_of_friends has id 3 and index 2.
            button.setId(i + 1);
            button.setText(titles[i]);
            button.setChecked(values[i].equals(current));
            group.addView(button);
        }
        // The listener is added after the initial setChecked calls, so showing the current value
        // does not save it.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                save(values[checkedId - 1]);
            }
        });
        int margin = Helper.getDIP(16);
        group.setPadding(margin, margin, margin, margin);
        ((LinearLayout) findViewById(R.id.items_container)).addView(group);
    }

    private void save(final String value) {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.setPrivacySettings(item.key, value, new Callback(PrivacyItemActivity.this) {
                    @Override
                    public void ready(Object result) {
                        showProgressBar(false);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void error(Throwable ex) {
                        super.error(ex);
                        // On error, the screen stays open with the new choice still checked.
                        showProgressBar(false);
                    }
                }, PrivacyItemActivity.this);
            }
        }.start();
    }
}
