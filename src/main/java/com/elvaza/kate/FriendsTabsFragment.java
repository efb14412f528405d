/*
 * Shows a horizontally scrolling strip of six filter buttons: All, Online, Mutual, Requests,
 * RequestsOutgoing and Suggestions. A click sends the button's name to the parent fragment, then
 * marks that button as selected and scrolls it into view; selectTab lets the parent mark a button
 * without a callback. setIsMe hides the buttons that do not apply to the profile being shown.
 * Theme styling is applied once, when the view is created: custom tab backgrounds, and bold labels
 * on older devices.
 */
package com.elvaza.kate;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class FriendsTabsFragment extends Fragment implements TabSelector {

    /**
     * Rebuilt on every onCreateView; holds the six clickable buttons, but not the stub, so that
     * setActivePaneButton can toggle their selected state.
     */
    private ArrayList paneButtons = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friends_tabs, container, false);

        setupButtons(rootView);
        makeTextUpperCase(rootView);
        return rootView;
    }

    private void setupButtons(View rootView){

        // The stub gets the same background as the buttons but no click listener, and it never
        // joins paneButtons.
        if(BaseActivity.IsCustomTheme) {

            rootView.findViewById(R.id.action_all).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
            rootView.findViewById(R.id.action_online).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
            rootView.findViewById(R.id.action_mutual).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
            rootView.findViewById(R.id.action_requests).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
            rootView.findViewById(R.id.action_requests_outgoing).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
            rootView.findViewById(R.id.action_suggestions).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
            rootView.findViewById(R.id.stub).setBackgroundDrawable(
                    ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        // Each click handler casts the parent fragment to TabListener, so this fragment must be
        // nested inside a fragment that implements it. The parent is told first, and only then is
        // the button highlighted.
        rootView.findViewById(R.id.action_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener) getParentFragment()).onTabSelected("All");
                setActivePaneButton(view);
            }
        });

        rootView.findViewById(R.id.action_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TabListener) getParentFragment()).onTabSelected("Online");
                setActivePaneButton(view);
            }
        });

        rootView.findViewById(R.id.action_mutual).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((TabListener) getParentFragment()).onTabSelected("Mutual");
                setActivePaneButton(view);
            }
        });

        rootView.findViewById(R.id.action_requests).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((TabListener) getParentFragment()).onTabSelected("Requests");
                setActivePaneButton(view);
            }
        });

        rootView.findViewById(R.id.action_requests_outgoing).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((TabListener) getParentFragment()).onTabSelected("RequestsOutgoing");
                setActivePaneButton(view);
            }
        });

        rootView.findViewById(R.id.action_suggestions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((TabListener) getParentFragment()).onTabSelected("Suggestions");
                setActivePaneButton(view);
            }
        });
        // Clearing drops the buttons of any earlier view, so a recreated view does not leave stale
        // buttons in the list.
        paneButtons.clear();
        paneButtons.add(rootView.findViewById(R.id.action_all));
        paneButtons.add(rootView.findViewById(R.id.action_online));
        paneButtons.add(rootView.findViewById(R.id.action_mutual));
        paneButtons.add(rootView.findViewById(R.id.action_requests));
        paneButtons.add(rootView.findViewById(R.id.action_requests_outgoing));
        paneButtons.add(rootView.findViewById(R.id.action_suggestions));
        // All starts out selected. getView is still null during onCreateView, so scrollToTab
        // returns here without scrolling.
        setActivePaneButton(rootView.findViewById(R.id.action_all));
    }

    /**
     * Matches by identity: the clicked view is selected and the rest are deselected, so passing a
     * view that is not one of the six deselects all of them.
     */
    void setActivePaneButton(View clickedButton) {
        for (Object btn : paneButtons) {
            if (btn == clickedButton) {
                ((View)btn).setSelected(true);
            }
            else
                ((View)btn).setSelected(false);
        }

        scrollToTab(clickedButton);
    }

    /**
     * Does nothing until the view exists. The user's own profile hides Mutual, while anyone else's
     * hides the three request and suggestion buttons; nothing here makes a button visible again.
     */
    public void setIsMe(boolean is_me) {

        if(getView() == null)
            return;

        if (is_me) {
            getView().findViewById(R.id.action_mutual).setVisibility(View.GONE);
        }
        else {
            getView().findViewById(R.id.action_requests).setVisibility(View.GONE);
            getView().findViewById(R.id.action_requests_outgoing).setVisibility(View.GONE);
            getView().findViewById(R.id.action_suggestions).setVisibility(View.GONE);
        }
    }

    /**
     * Names are exact and case-sensitive, and an unknown name selects nothing. This needs the view
     * to exist, since getView is used without a null check.
     */
    @Override
    public void selectTab(String name) {
        if (name.equals("All"))
            setActivePaneButton(getView().findViewById(R.id.action_all));
        if (name.equals("Online"))
            setActivePaneButton(getView().findViewById(R.id.action_online));
        if (name.equals("Mutual"))
            setActivePaneButton(getView().findViewById(R.id.action_mutual));
        if (name.equals("Requests"))
            setActivePaneButton(getView().findViewById(R.id.action_requests));
        if (name.equals("RequestsOutgoing"))
            setActivePaneButton(getView().findViewById(R.id.action_requests_outgoing));
        if (name.equals("Suggestions"))
            setActivePaneButton(getView().findViewById(R.id.action_suggestions));
    }

    /**
     * The root may itself be the HorizontalScrollView, or it may contain one with the
     * horizontalScrollView id. The scroll target is the button's left edge minus
     * Helper.getDIP(32), so if that returns 64, a button at x=300 scrolls the strip to 236,
     * leaving room before it. Any failure is printed and reported, not thrown.
     */
    private void scrollToTab(View clickedButton) {
        try {
            int leftOffset = clickedButton.getLeft();

            View v = getView();
            if (v == null)
                return;

            HorizontalScrollView horizontalScrollView;
            if (v instanceof HorizontalScrollView)
                horizontalScrollView = (HorizontalScrollView) v;
            else
                horizontalScrollView = (HorizontalScrollView) v.findViewById(R.id.horizontalScrollView);

            horizontalScrollView.smoothScrollTo(leftOffset - Helper.getDIP(32), 0);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }

    }

    /**
     * Sets a bold typeface on the six labels, only below Lollipop and only with a material theme;
     * it does not change letter case.
     */
    @SuppressWarnings("deprecation")
    private void makeTextUpperCase(View rootView) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
            ((TextView) rootView.findViewById(R.id.all_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) rootView.findViewById(R.id.online_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) rootView.findViewById(R.id.mutual_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) rootView.findViewById(R.id.requests_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) rootView.findViewById(R.id.requests_text_outgoing)).setTypeface(null, Typeface.BOLD);
            ((TextView) rootView.findViewById(R.id.suggestions_text)).setTypeface(null, Typeface.BOLD);
        }
    }
}
