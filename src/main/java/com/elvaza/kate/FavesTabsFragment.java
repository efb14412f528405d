/*
 * Builds the horizontal strip of eight favourites tabs (people, groups, photos, liked videos,
 * videos, posts, liked posts, links) and keeps exactly one of them highlighted. A tab click
 * reports its string key to the parent fragment, which must implement TabListener, then highlights
 * that button. selectTab lets outside code highlight a tab by the same key without notifying the
 * parent. Highlighting goes through the shared paneButtons list, and scrollToTab then scrolls the
 * strip so the chosen tab comes into view.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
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

public class FavesTabsFragment extends Fragment implements TabSelector {

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.faves_tabs, container, false);

        setupButtons(v);
        TextView paneText = v.findViewById(R.id.posts_text);
        // The posts label reads as the posts title followed by " - " and the liked text; the
        // videos label gets a heart character appended.
        paneText.setText(KApplication.current.getText(R.string.str_title_posts)+" - "+KApplication.current.getString(R.string.liked));
        TextView videosText = v.findViewById(R.id.videos_text);
        videosText.setText(KApplication.current.getText(R.string.title_videos_info)+" \u2764");

        makeTextUpperCase(v);
        return v;
    }

    private void setupButtons(final View v) {

        // With a custom theme, each tab and the stub get their own drawable from the colour theme.
        if (BaseActivity.IsCustomTheme) {
            v.findViewById(R.id.action_users).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_groups).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_photos).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_videos).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_fave_videos).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_posts).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_fave_posts).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_links).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.stub).setBackgroundDrawable(ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        v.findViewById(R.id.action_users).setOnClickListener(new View.OnClickListener() {
            // The parent fragment is cast to TabListener; a parent that does not implement it
            // makes the click throw ClassCastException.
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("people");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_groups).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("groups");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_photos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("photos");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_fave_videos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("fave_videos");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_videos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("videos");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_posts).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("posts");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_fave_posts).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("fave_posts");
                setActivePaneButton(v);
            }
        });

        v.findViewById(R.id.action_links).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((TabListener) getParentFragment()).onTabSelected("links");
                setActivePaneButton(v);
            }
        });


        // Clearing drops buttons from any earlier view, so the list holds only the current view's
        // eight tabs.
        paneButtons.clear();
        paneButtons.add(v.findViewById(R.id.action_users));
        paneButtons.add(v.findViewById(R.id.action_groups));
        paneButtons.add(v.findViewById(R.id.action_photos));
        paneButtons.add(v.findViewById(R.id.action_fave_videos));
        paneButtons.add(v.findViewById(R.id.action_videos));
        paneButtons.add(v.findViewById(R.id.action_posts));
        paneButtons.add(v.findViewById(R.id.action_fave_posts));
        paneButtons.add(v.findViewById(R.id.action_links));
        // The users tab starts highlighted; this does not notify the parent.
        setActivePaneButton(v.findViewById(R.id.action_users));
    }

    /**
     * Raw list of the tab Views; it is filled in setupButtons and read by setActivePaneButton.
     */
    private ArrayList paneButtons = new ArrayList();

    /**
     * Selects the given button and deselects every other one in paneButtons, so at most one tab is
     * highlighted.
     */
    void setActivePaneButton(View activeButton) {
        for (Object o : paneButtons) {
            View button = (View) o;
            if (button==activeButton)
                button.setSelected(true);
            else
                button.setSelected(false);
        }
        scrollToTab(activeButton);
    }

    /**
     * Uses the same keys as the click handlers; an unknown key changes nothing. tab must be
     * non-null and the view must already exist, or the call throws.
     */
    public void selectTab(String tab) {
        if (tab.equals("people"))
            setActivePaneButton(getView().findViewById(R.id.action_users));
        if (tab.equals("groups"))
            setActivePaneButton(getView().findViewById(R.id.action_groups));
        if (tab.equals("photos"))
            setActivePaneButton(getView().findViewById(R.id.action_photos));
        if (tab.equals("fave_videos"))
            setActivePaneButton(getView().findViewById(R.id.action_fave_videos));
        if (tab.equals("videos"))
            setActivePaneButton(getView().findViewById(R.id.action_videos));
        if (tab.equals("posts"))
            setActivePaneButton(getView().findViewById(R.id.action_posts));
        if (tab.equals("fave_posts"))
            setActivePaneButton(getView().findViewById(R.id.action_fave_posts));
        if (tab.equals("links"))
            setActivePaneButton(getView().findViewById(R.id.action_links));
    }

    private void scrollToTab(View v) {
        try {
            // getLeft is the tab's offset inside its parent; the strip scrolls to that offset
            // minus Helper.getDIP(32), e.g. 400 − 64 = 336 if the helper returns 64, leaving some
            // room to the tab's left.
            int scrollTo = v.getLeft();
            View view = getView();
            if (view==null)
                return;
            // The root view is either the scroll view itself or contains it under the
            // horizontalScrollView id.
            HorizontalScrollView horizontalScrollView = (view instanceof HorizontalScrollView) ? (HorizontalScrollView) view : (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
            horizontalScrollView.smoothScrollTo((int) (scrollTo-Helper.getDIP(32)), 0);
        }
        catch (final Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void makeTextUpperCase(View v) {
        // Only below Lollipop with a material theme are the tab labels set in bold; otherwise they
        // keep the layout's style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
            ((TextView)v.findViewById(R.id.users_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.groups_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.photos_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.fave_videos_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.videos_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.posts_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.fave_posts_text)).setTypeface(null, Typeface.BOLD);
            ((TextView)v.findViewById(R.id.links_text)).setTypeface(null, Typeface.BOLD);
        }
    }

}
