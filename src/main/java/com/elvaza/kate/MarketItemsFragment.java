/*
 * Shows the items of one market album in a two-column grid, loaded on a background thread when the
 * view is built, on refresh, and after an opened item reports a change. A tap hands the whole item
 * object to MarketItemActivity under request code 1. A RESULT_OK answer to that request, which
 * MarketItemFragment sets after an edit or a delete, triggers a reload.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvaza.kate.session.Callback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The items of a community's market album (arguments group_id, positive, and album_id, 0 for all
 * items). A tap opens the item; when it was edited or deleted there, the list is reloaded.
 */
public class MarketItemsFragment extends BaseFragment {
    private long group_id;
    /**
     * 0 is sent to the server as no album at all rather than as an id.
     */
    private long album_id;
    private MarketItemsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group_id = getArguments().getLong("group_id");
        album_id = getArguments().getLong("album_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(2);
        adapter = new MarketItemsAdapter(getActivity());
        grid.setAdapter(adapter);
        // The item is passed whole, so the item screen can draw it before its own load.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), MarketItemActivity.class);
            intent.putExtra("item", (Serializable) adapter.getItem(position));
            startActivityForResult(intent, 1);
        });
        refreshInThread();
        return grid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the item screen started above with code 1 reload the grid.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            refreshInThread();
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        // A zero album_id becomes null, for example 0 gives null and 7 stays 7.
        new Thread(() -> KApplication.session.getMarketItems(group_id, album_id == 0 ? null : album_id, 0, 200, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                // A null result becomes an empty list, which clears the grid instead of keeping
                // old items.
                final ArrayList items = result != null ? (ArrayList) result : new ArrayList();
                // Results arriving after the fragment is detached, or after the view is destroyed,
                // are dropped.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        if (adapter != null)
                            adapter.displayNewData(items);
                    });
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        }, getActivity())).start();
    }

    @Override
    public void onDestroyView() {
        // Cleared so loads still running skip the discarded grid.
        adapter = null;
        super.onDestroyView();
    }
}
