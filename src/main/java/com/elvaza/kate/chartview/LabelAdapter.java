package com.elvaza.kate.chartview;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Labels of a ChartView axis, one per grid position from the start of the axis. ChartView sets
 * the values; mItems, when set, holds the texts to show instead.
 */
public abstract class LabelAdapter extends BaseAdapter {
    protected List<String> mItems;
    protected boolean mIsVerticalContent;
    private double[] mValues = new double[0];

    void setValues(double[] values, List<String> items) {
        mValues = values;
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mValues.length;
    }

    @Override
    public String getItem(int position) {
        double v = mValues[position];
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
