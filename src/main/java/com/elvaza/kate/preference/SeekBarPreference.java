/*
 * A dialog preference that lets the user pick an integer percentage on a slider. The minimum and
 * maximum come from XML attributes, falling back to 50 and 250, and the default value falls back
 * to 100. Each time the dialog opens, its view is built from the persisted value. Slider moves
 * update mCurrentValue and the label, and the value is persisted and listeners notified only when
 * the dialog is confirmed. The summary always shows the stored value.
 */
package com.elvaza.kate.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import su.ynd.kate81.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private final int mMaxValue;
    private final int mMinValue;
    private SeekBar mSeekBar;
    private TextView mValueText;
    private final int mDefaultValue;
	private int mCurrentValue;
    
    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Attributes are looked up by these exact namespace URIs, so XML that uses a different
        // namespace gets the fallback values.
        mMinValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.elvaza.kate",
                "minValue", 50);
        mMaxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.elvaza.kate",
                "maxValue", 250);

        mDefaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "defaultValue", 100);
    }
    
    @SuppressLint("SetTextI18n")
    @Override
    protected View onCreateDialogView()
    {
        // mCurrentValue is reloaded from storage on every opening, which discards a value left
        // from a cancelled dialog.
        mCurrentValue = getPersistedInt(mDefaultValue);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_slider, null);
        
        mSeekBar = view.findViewById(R.id.seek_bar);
        // A SeekBar always starts at 0, so the range is shifted by the minimum: with 50..250 the
        // bar's max is 200, and a stored 100 sits at progress 50.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        mValueText = view.findViewById(R.id.current_value);
        mValueText.setText(Integer.toString(mCurrentValue)+"%");
        return view;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        
        // A cancelled dialog leaves the stored value and the listeners untouched.
        if (!positiveResult) {
            return;
        }

        if (shouldPersist()) {
            persistInt(mCurrentValue);
        }

        notifyChanged();
        // The listener's return value is ignored, and by this point the value has already been
        // persisted.
        callChangeListener(mCurrentValue);
    }

    /**
     * Reads storage rather than mCurrentValue, so the summary changes only after a confirmed
     * close.
     */
    public CharSequence getSummary() {
        return Integer.toString(getPersistedInt(mDefaultValue))+"%";
    }

    @SuppressLint("SetTextI18n")
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
    {
        // This reverses the offset applied when the dialog opens: progress 50 with minimum 50
        // shows and holds 100.
        mCurrentValue = value + mMinValue;
        mValueText.setText(Integer.toString(mCurrentValue)+"%");
    }

    public void onStartTrackingTouch(SeekBar seek) {}

    public void onStopTrackingTouch(SeekBar seek) {}
}
