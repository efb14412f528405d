/*
 * Lets the user set one audio search option, a "performer only" flag carried as an int 0/1 under
 * the same intent extra key that this activity reads and returns. Values flow from the intent to
 * the field, and setViews pushes them to the checkbox. Clear resets the field and then refreshes
 * the view. Search reads the checkbox back, returns the value with RESULT_OK and finishes, while
 * cancel finishes without setting a result.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import su.ynd.kate81.R;

public class SearchAudioParamsActivity extends BaseActivity{
    private Button btn_search;
    private Button btn_clear;
    private Button btn_cancel;
    private CheckBox cb_performer_only;

    /**
     * 1 means on; any other value shows the checkbox unchecked.
     */
    private Integer performer_only;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_audio_params_layout);
        setHeaderTitle(R.string.label_search_parameters);

        btn_search = (Button)findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_OnClickListener);

        btn_clear = (Button)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(clear_OnClickListener);

        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListener);

        Intent i = getIntent();
        if (i != null) {
            // Defaults to 0 (off) when the extra is missing.
            performer_only = i.getIntExtra("com.elvaza.kate.performer_only", 0);
        }

        cb_performer_only = (CheckBox)findViewById(R.id.cb_performer_only);

        setViews();
    }

    private void setViews() {
        cb_performer_only.setChecked(1 == performer_only);
    }

    private void clearValues() {
        // Only the field is reset here, so callers must call setViews afterwards to update the
        // checkbox.
        performer_only = 0;
    }

    private void readValues() {
        performer_only = cb_performer_only.isChecked() ? 1 : 0;
    }

    private void onSearch() {
        readValues();

        setResult(RESULT_OK, getDataIntentFromValues());

        finish();
    }

    private Intent getDataIntentFromValues() {
        Intent i = new Intent();
        // Uses the same key that onCreate reads, so a caller can pass the returned value back in
        // next time.
        i.putExtra("com.elvaza.kate.performer_only", performer_only);

        return i;
    }

    private View.OnClickListener cancel_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SearchAudioParamsActivity.this.finish();
        }
    };

    private View.OnClickListener clear_OnClickListener = new View.OnClickListener() {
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
