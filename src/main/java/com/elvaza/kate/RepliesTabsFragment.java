/*
 * Shows two tab buttons, All and Online, highlights the chosen one with setSelected and tells the
 * host activity through TabListener. A click both reports the tab and moves the highlight, while
 * selectTab only moves the highlight, for tab changes made elsewhere. paneButtons holds the two
 * buttons of the current view, and All starts selected.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;

import java.util.ArrayList;
import java.util.Iterator;

import su.ynd.kate81.R;

public class RepliesTabsFragment extends Fragment implements TabSelector {

	TabListener listener;
	private ArrayList paneButtons = new ArrayList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.replies_tabs, container, false);

		setupButtons(view);
		makeTextUpperCase(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast throws ClassCastException when the host activity does not implement
		// TabListener.
		listener = (TabListener) activity;
	}

	private void setupButtons(View v) {
		if (BaseActivity.IsCustomTheme) {
			v.findViewById(R.id.action_all).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
			v.findViewById(R.id.action_online).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
		}

		v.findViewById(R.id.action_all).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						listener.onTabSelected("All");
						setActivePaneButton(v);
					}
				});

		v.findViewById(R.id.action_online).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						listener.onTabSelected("Online");
						setActivePaneButton(v);
					}
				});

		// Clearing first keeps buttons from an earlier view out of the list when the view is
		// created again.
		paneButtons.clear();
		paneButtons.add(v.findViewById(R.id.action_all));
		paneButtons.add(v.findViewById(R.id.action_online));
		setActivePaneButton(v.findViewById(R.id.action_all));

	}

	void setActivePaneButton(View v) {
		Iterator iterator = paneButtons.iterator();
		while (iterator.hasNext()) {
			View view = (View) iterator.next();
			// Buttons are matched by identity, so a view that is not in the list leaves every
			// button unselected.
			if (view == v) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
		}
	}

	// при переключении вкладки нужно обновить состояние кнопок
	public void selectTab(String tabName) {
		// The view must already exist, since getView() is read; names other than All and Online
		// change nothing.
		if (tabName.equals("All")){
			setActivePaneButton(getView().findViewById(R.id.action_all));
		}
		if (tabName.equals("Online")){
			setActivePaneButton(getView().findViewById(R.id.action_online));
		}
	}

	private void makeTextUpperCase(View v){
		// Below Lollipop and with a material theme, the two labels are set to bold.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
			TextView text_all =(TextView)v.findViewById(R.id.replies_text);
			text_all.setTypeface(null, Typeface.BOLD);
			TextView text_comments =(TextView)v.findViewById(R.id.comments_text);
			text_comments.setTypeface(null, Typeface.BOLD);
		}
	}

}
