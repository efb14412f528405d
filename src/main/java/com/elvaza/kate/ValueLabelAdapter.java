/*
 * Builds the text labels for a chart axis, using the theme's text color, a text size of 10 and
 * right padding. Plain labels are TextViews whose gravity depends on the orientation and on
 * whether the label is first, last or in between. Labels for vertical content are inflated from a
 * layout holding a VerticalTextView, and their first and last entries are left blank.
 */
package com.elvaza.kate;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaza.kate.chartview.LabelAdapter;
import com.elvaza.kate.theme.ThemeColorsHelper;

import su.ynd.kate81.R;

public class ValueLabelAdapter extends LabelAdapter {
	public enum LabelOrientation {HORIZONTAL, VERTICAL}

	private Context mContext;
	private LabelOrientation mOrientation;
	/**
	 * Seven density-independent pixels, converted once when the adapter is created.
	 */
	private int rightPadding = Helper.getDIP(7);
	private int textColor;

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		int gravity;
		TextView labelView;
		if(!mIsVerticalContent) {
			if (convertView == null) {
				labelView = new TextView(mContext);
			} else {
				labelView = (TextView) convertView;
			}
			// Vertical axis: the first label sits at the bottom and the last at the top.
			// Horizontal axis: the first label is left-aligned, the last right-aligned and the
			// rest centered.
			if(mOrientation == LabelOrientation.VERTICAL){
				if(index == 0){
					gravity = Gravity.RIGHT | Gravity.BOTTOM;
				} else if (index == getCount() - 1) {
					gravity = Gravity.RIGHT | Gravity.TOP;
				} else {
					gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				}
			} else if(mOrientation == LabelOrientation.HORIZONTAL){
				if(index == 0){
					gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				} else if(index == getCount() - 1){
					gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				} else {
					gravity = Gravity.CENTER;
				}
			} else {
				gravity = Gravity.CENTER;
			}
			labelView.setTextColor(textColor);
			labelView.setGravity(gravity);
			labelView.setPadding(0, 0, rightPadding, 0);
			// With an item list, indexes past its end get an empty label rather than an exception;
			// without one, the text comes from getItem.
			if(mItems != null){
				if(index < mItems.size()){
					labelView.setText(mItems.get(index));
				} else {
					labelView.setText("");
				}

			} else {
				labelView.setText(getItem(index));
			}
			labelView.setTextSize(10);
		} else {
			// This branch inflates a new view on every call and does not reuse convertView.
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vertical_chart_label, parent, false);
			VerticalTextView tv = (VerticalTextView) convertView.findViewById(R.id.tv_label);
			tv.setTextColor(textColor);
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tv.setPadding(0, 0, rightPadding, 0);
			// Only inner indexes that have a matching item get text; index 0 and the last index
			// always stay blank.
			if (mItems != null && index < mItems.size() && (index > 0 && index < getCount() - 1)) {
				tv.setText(mItems.get(index));
			} else {
				tv.setText("");
			}
			tv.setTextSize(10);
			return convertView;
		}
		return labelView;
	}

	/**
	 * This constructor leaves mIsVerticalContent at its inherited value.
	 */
	public ValueLabelAdapter(Context context, LabelOrientation orientation){
		super();
		mContext = context;
		mOrientation = orientation;
		textColor = ThemeColorsHelper.getTextColorByTheme(mContext);
	}

	public ValueLabelAdapter(Context context, LabelOrientation orientation, boolean isVertical){
		super();
		mContext = context;
		mOrientation = orientation;
		mIsVerticalContent = isVertical;
		textColor = ThemeColorsHelper.getTextColorByTheme(mContext);
	}
}
