/*
 * A settings entry that stores an int colour, shows it as a swatch and hands the picking to a
 * separate activity. onClick starts that activity with the current colour and this preference's
 * key. The hosting screen must pass the returned colour to onSettingsActivityResult, which
 * persists it, refreshes the swatch and then informs the listener.
 */
package com.elvaza.kate.color_picker.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.kate.ColorPickerActivity;
import com.elvaza.kate.Helper;

/**
 * An int colour with a swatch. A click opens ColorPickerActivity for request 2005; the settings
 * screen hands its result back through onSettingsActivityResult.
 */
@SuppressWarnings("deprecation")
public class ColorPickerPreference extends Preference {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private int value = Color.BLACK;
    private OnColorChangedListener listener;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Reads the stored int; without one the current value, black on a new preference, is kept.
        value = getPersistedInt(value);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    /**
     * Sets the colour without telling the listener.
     */
    public void forceSetValue(int color) {
        value = color;
        // persistInt stores the colour under this preference's key, and notifyChanged rebinds the
        // row so onBindView paints the new swatch.
        persistInt(color);
        notifyChanged();
    }

    public void onSettingsActivityResult(int color) {
        forceSetValue(color);
        // The listener is optional and is called only after the colour has been stored.
        if (listener != null)
            listener.colorChanged(color);
    }

    @Override
    protected void onClick() {
        // The context must be an Activity, because the result returns to it with request code
        // 2005.
        Intent i = new Intent(getContext(), ColorPickerActivity.class);
        i.putExtra("com.elvaza.kate.default_color", value);
        i.putExtra("com.elvaza.kate.key_preference", getKey());
        i.putExtra("com.elvaza.kate.is_theme", true);
        ((Activity) getContext()).startActivityForResult(i, 2005);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        // The frame is cleared first so that rebinding does not stack swatches.
        frame.removeAllViews();
        View swatch = new View(getContext());
        swatch.setBackgroundColor(value);
        frame.addView(swatch, Helper.getDIP(32), Helper.getDIP(32));
        // The widget frame can be hidden when no widget layout is set, so it is made visible here.
        frame.setVisibility(View.VISIBLE);
    }
}
