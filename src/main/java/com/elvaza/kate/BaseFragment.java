package com.elvaza.kate;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvaza.kate.theme.ColorTheme;

import su.ynd.kate81.R;

/**
 * Base of the content fragments, the counterpart of BaseActivity: the host shows the fragment's
 * progress in its header, asks it to refresh and lets it fill the menu.
 */
public class BaseFragment extends Fragment {
    /**
     * True while the fragment is loading. Tab hosts read it to show the current tab's progress.
     */
    public boolean refreshState = false;

    public void showProgressBar(boolean value) {
        refreshState = value;
        Activity activity = getActivity();
        if (activity instanceof KTabActivity)
            activity.runOnUiThread(((KTabActivity) activity)::displayRefreshState);
        else if (activity instanceof BaseActivity)
            ((BaseActivity) activity).showProgressBar(value);
    }

    protected void onRefreshButton() {
    }

    protected boolean fillMenuItems(Menu menu) {
        return false;
    }

    public void jumpTop() {
    }

    public void onCommitContent(Uri uri) {
    }

    public void displayToast(CharSequence text) {
        Activity activity = getActivity();
        if (activity != null)
            BaseActivity.displayToast(text, activity);
    }

    public void displayToast(int res_id) {
        displayToast(KApplication.current.getText(res_id));
    }

    public void displayErrorOnUiThread(String error) {
        Helper.showError(getActivity(), error);
    }

    /**
     * A pull on the layout's swipe_refresh view refreshes like the header button; the header
     * shows the progress.
     */
    protected void initSwipeRefreshLayout(View root) {
        final SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_refresh);
        if (swipe == null)
            return;
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe.setRefreshing(false);
                onRefreshButton();
            }
        });
    }

    protected void setButtonsBg(View root) {
        setButtonsBg(root, new int[]{R.id.fl_button_bg, R.id.fl_button_bg2, R.id.fl_button_bg3});
    }

    /**
     * Custom colour themes paint these buttons with the header colour.
     */
    public static void setButtonsBg(View root, int[] ids) {
        if (!BaseActivity.IsCustomTheme)
            return;
        for (int id : ids) {
            View button = root.findViewById(id);
            if (button != null)
                button.setBackgroundDrawable(ColorTheme.getColorTheme().getButtonBgDrawable());
        }
    }

    public void startManagingCursor(Cursor cursor) {
        getActivity().startManagingCursor(cursor);
    }

    public void stopManagingCursor(Cursor cursor) {
        getActivity().stopManagingCursor(cursor);
    }
}
