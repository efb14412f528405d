/*
 * Edits video search options between intent extras and widgets: an adult flag, a comma-joined
 * filters string for type and duration, a sort code and an HD flag. onCreate loads the extras with
 * their defaults, setViews maps the values onto the checkboxes and spinners, and readValues maps
 * the widgets back. Search returns the values under the same keys with RESULT_OK, while cancel
 * finishes without a result.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import su.ynd.kate81.R;

public class SearchVideoParamsActivity extends BaseActivity {
    private Button btn_search;
    private Button btn_clear;
    private Button btn_cancel;

    private CheckBox cb_adult;
    private Spinner sp_video_type;
    private Spinner sp_video_duration;
    private Spinner sp_video_sort;
    private CheckBox cb_hd;

    /**
     * The adult flag is 0 or 1, filters is null or a comma list, sort is 0, 1 or 2 (2 by default),
     * and hd is 0 or 1.
     */
    private Integer adult;
    private String filters;
    private Integer sort;
    private Integer hd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_video_params_layout);
        setHeaderTitle(R.string.label_search_parameters);

        btn_search = (Button)findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_OnClickListener);

        btn_clear = (Button)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(clear_OnClickListerer);

        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);

        Intent i = getIntent();

        if (i != null) {
            adult = i.getIntExtra("com.elvaza.kate.adult", 0);
            filters = i.getStringExtra("com.elvaza.kate.filters");
            sort = i.getIntExtra("com.elvaza.kate.sort", 2);
            hd = i.getIntExtra("com.elvaza.kate.hd", 0);
        }

        cb_adult = (CheckBox)findViewById(R.id.cb_adult);
        sp_video_type = (Spinner)findViewById(R.id.sp_video_type);
        sp_video_duration = (Spinner)findViewById(R.id.sp_video_duration);
        sp_video_sort = (Spinner)findViewById(R.id.sp_video_sort);
        cb_hd = (CheckBox)findViewById(R.id.cb_hd);

        setViews();
    }

    private void setViews() {
        // This checkbox is inverted: it is checked when adult is 0, and readValues stores 0 when
        // it is checked.
        cb_adult.setChecked(adult == 0);
        cb_hd.setChecked(1 == hd);

        // A null filters selects position 0, meaning any, in both spinners. A string with no known
        // token leaves the spinner at its current selection.
        if (filters == null) {
            sp_video_type.setSelection(0);
            sp_video_duration.setSelection(0);
        } else {
            // Tokens are matched by substring in this order, so the first one found decides the
            // selection.
            if (filters.contains("mp4"))
                sp_video_type.setSelection(1);
            else if (filters.contains("youtube"))
                sp_video_type.setSelection(2);
            else if (filters.contains("vimeo"))
                sp_video_type.setSelection(3);

            if (filters.contains("short"))
                sp_video_duration.setSelection(1);
            else if (filters.contains("long"))
                sp_video_duration.setSelection(2);
        }

        // Maps sort 0 to position 1 and sort 1 to position 2, and any other value to position 0;
        // for example, the default 2 selects position 0.
        int iSSort =
                (sort == 0 ? 1 : (sort == 1 ? 2 : 0));
        sp_video_sort.setSelection(iSSort);
    }

    private void clearValues() {
        adult = 0;
        filters = null;
        sort = 2;
        hd = 0;
    }

    private void readValues() {
        adult = cb_adult.isChecked() ? 0 : 1;
        hd = cb_hd.isChecked() ? 1 : 0;

        // Both spinners at position 0 (or with nothing selected) mean no filters.
        if (sp_video_type.getSelectedItemPosition() < 1 &&
                sp_video_duration.getSelectedItemPosition() < 1)
        {
            filters = null;
        } else {
            // For example, type 2 with duration 1 gives "youtube,short", type 0 with duration 2
            // gives "long", and type 1 with duration 0 gives "mp4,".
            filters = "";

            if (sp_video_type.getSelectedItemPosition() == 1)
                filters += "mp4";
            else if (sp_video_type.getSelectedItemPosition() == 2)
                filters += "youtube";
            else if (sp_video_type.getSelectedItemPosition() == 3)
                filters += "vimeo";

            if (!TextUtils.isEmpty(filters))
                filters += ",";

            if (sp_video_duration.getSelectedItemPosition() == 1)
                filters += "short";
            else if (sp_video_duration.getSelectedItemPosition() == 2)
                filters += "long";
        }

        // Inverse of the mapping in setViews: position 1 gives 0, position 2 gives 1, and any
        // other position gives 2.
        if (sp_video_sort.getSelectedItemPosition() == 1)
            sort = 0;
        else if (sp_video_sort.getSelectedItemPosition() == 2)
            sort = 1;
        else
            sort = 2;
    }

    private void onSearch() {
        readValues();

        setResult(RESULT_OK, getDataIntentFromValues());

        finish();
    }

    private Intent getDataIntentFromValues() {
        Intent i = new Intent();
        i.putExtra("com.elvaza.kate.adult", adult);
        i.putExtra("com.elvaza.kate.filters", filters);
        i.putExtra("com.elvaza.kate.sort", sort);
        i.putExtra("com.elvaza.kate.hd", hd);

        return i;
    }

    private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        public void onClick(View v) {
            SearchVideoParamsActivity.this.finish();
        }
    };

    /**
     * Restores the defaults loaded in onCreate (adult 0, no filters, sort 2, hd 0) and shows them.
     */
    private View.OnClickListener clear_OnClickListerer = new View.OnClickListener() {
        public void onClick(View v) {
            clearValues();
            setViews();
        }
    };

    private View.OnClickListener search_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onSearch();
        }
    };
}
