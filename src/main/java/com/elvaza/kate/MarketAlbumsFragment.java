/*
 * Shows a community's market albums in a two-column grid, loaded on a background thread each time
 * the view is built and whenever refresh is pressed. Each load replaces the adapter's data on the
 * UI thread with a fresh list that starts with a locally made "goods" entry. The menu adds one
 * item for admins and editors, which opens the form for a new market item in this community.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvaza.kate.api.MarketAlbum;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The market albums of a community (argument group_id, positive), led by "all goods" (album 0).
 * A tap opens the album's items; admins and editors can add an item from the menu.
 */
public class MarketAlbumsFragment extends BaseFragment {
    /**
     * Read once from the arguments and reused by every load, tap and menu action.
     */
    private long group_id;
    /**
     * Null outside the view's lifetime, and results that arrive then are dropped.
     */
    private MarketAlbumsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group_id = getArguments().getLong("group_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(2);
        adapter = new MarketAlbumsAdapter(getActivity());
        grid.setAdapter(adapter);
        // The tapped cell's tag, read as a Long, is handed on as the album to open, together with
        // this community.
        grid.setOnItemClickListener((parent, view, position, id) ->
                Helper.openMarketAlbum((Long) view.getTag(), group_id, getActivity()));
        refreshInThread();
        return grid;
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        // The request runs off the UI thread; the callback reaches the list only through the
        // UI-thread post below.
        new Thread(() -> KApplication.session.getMarketAlbums(group_id, 0, 100, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                // The leading entry is built locally, not fetched, so it appears even when the
                // request returns nothing.
                MarketAlbum all = new MarketAlbum();
                all.title = KApplication.current.getString(R.string.goods);
                final ArrayList albums = new ArrayList();
                albums.add(all);
                // A null result leaves the list with the "goods" entry alone.
                if (result != null)
                    albums.addAll((ArrayList) result);
                // The fragment may be detached by the time the result arrives, and then the data
                // is dropped.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        if (adapter != null)
                            adapter.displayNewData(albums);
                    });
            }

            @Override
            public void error(Throwable ex) {
                // The base class handles the failure first; the progress bar must still be hidden
                // here.
                super.error(ex);
                showProgressBar(false);
            }
        }, getActivity())).start();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Non-admins get no item, but the method still returns true.
        if (Helper.isAdminOrEditorInGroup(group_id))
            menu.add(0, 1, 0, R.string.add_market);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the item with id 1 added above is handled; other ids fall through to the caller.
        if (item.getItemId() != 1)
            return false;
        // Started without a request code, so a new item does not reload this grid by itself.
        Intent intent = new Intent(getActivity(), NewMarketActivity.class);
        intent.putExtra("group_id", group_id);
        startActivity(intent);
        return true;
    }

    @Override
    public void onDestroyView() {
        // Cleared so a load still in flight skips the discarded grid.
        adapter = null;
        super.onDestroyView();
    }
}
