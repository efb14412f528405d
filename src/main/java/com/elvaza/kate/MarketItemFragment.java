/*
 * Shows one market item, drawn at once from a passed MarketItem and redrawn when a fresh copy
 * comes back from the server. onCreate settles item_id and owner_id from either form of the
 * arguments; onCreateView inflates the layout and starts the first load. Each successful load
 * replaces item on the UI thread and redraws. owner_id is treated as the negated community id: the
 * admin check and the edit form both get -owner_id. A successful edit or delete marks the host
 * activity RESULT_OK, which is what MarketItemsFragment waits for to reload its grid.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.MarketItem;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * One market item (argument item, or item_id and owner_id): its photos, title, price, description
 * and a way to its comments. It is shown at once when passed and refreshed from the server.
 * Admins and editors of the community can edit or delete it from the menu; either sets RESULT_OK
 * on the host.
 */
public class MarketItemFragment extends BaseFragment {
    /**
     * Null until the first load when only ids were passed; edit is ignored while it is null.
     */
    private MarketItem item;
    private long item_id;
    private long owner_id;
    /**
     * Kept so display can run again after a refresh; cleared in onDestroyView.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = (MarketItem) getArguments().getSerializable("item");
        // Both argument forms end with the same two ids, which the comments button, loads and
        // delete all use.
        item_id = item != null ? item.id : getArguments().getLong("item_id");
        owner_id = item != null ? item.owner_id : getArguments().getLong("owner_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.market_item, container, false);
        // Uses only the ids, so comments can be opened before the item has loaded.
        view.findViewById(R.id.btn_comments).setOnClickListener(v -> Helper.ShowComments(5, item_id, owner_id, getActivity()));
        // Without a passed item the layout stays unfilled until the load finishes.
        if (item != null)
            display();
        refreshInThread();
        return view;
    }

    private void display() {
        ((TextView) view.findViewById(R.id.tv_title)).setText(item.title);
        ((TextView) view.findViewById(R.id.price)).setText(item.price_text);
        ((TextView) view.findViewById(R.id.tv_description)).setText(item.description);
        LinearLayout images = view.findViewById(R.id.ll_images);
        // display runs on every refresh, so old photos are removed first or they would pile up.
        images.removeAllViews();
        ArrayList<Photo> photos = item.photos;
        // A null photo list simply shows no images.
        for (int i = 0; photos != null && i < photos.size(); ++i) {
            ImageView image = new ImageView(getActivity());
            // Each photo gets a full-width row 250 dip tall.
            images.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(250)));
            KApplication.getImageLoader().DisplayImage(photos.get(i).src_big, image, false, 250, AttachmentsHelper.getResIdForNoPhoto4(), false);
        }
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        // The item is requested by the key owner_id + "_" + item_id, for example owner -5 and item
        // 12 give "-5_12".
        new Thread(() -> KApplication.session.getMarketItem(owner_id + "_" + item_id, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                ArrayList items = (ArrayList) result;
                // An empty or null result, or a detached fragment, keeps what is shown; the
                // progress bar is already hidden.
                if (items == null || items.size() == 0 || getActivity() == null)
                    return;
                getActivity().runOnUiThread(() -> {
                    // item is replaced on the UI thread, the same thread display and the menu
                    // handlers run on.
                    item = (MarketItem) items.get(0);
                    // After onDestroyView there is nothing to draw into, but item is still
                    // updated.
                    if (view != null)
                        display();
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
    protected boolean fillMenuItems(Menu menu) {
        // Negating turns the owner into the community id, for example owner -5 checks group 5.
        if (Helper.isAdminOrEditorInGroup(-owner_id)) {
            menu.add(0, 1, 0, R.string.label_edit);
            menu.add(0, 2, 0, R.string.delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        switch (menu_item.getItemId()) {
            case 1:
                // Before the item has loaded, edit does nothing but still consumes the tap.
                if (item == null)
                    return true;
                Intent intent = new Intent(getActivity(), NewMarketActivity.class);
                intent.putExtra("item", item);
                intent.putExtra("group_id", -owner_id);
                // Request code 1 is the one onActivityResult checks below.
                startActivityForResult(intent, 1);
                return true;
            case 2:
                // Delete runs only after the user confirms in the dialog.
                new AlertDialog.Builder(getActivity()).setMessage(R.string.label_confirm_delete)
                        .setPositiveButton(R.string.yes, (dialog, which) -> delete())
                        .setNegativeButton(R.string.no, null).show();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Passing RESULT_OK up lets the screen that opened this item know it changed, and the
            // item is reloaded here as well.
            getActivity().setResult(Activity.RESULT_OK);
            refreshInThread();
        }
    }

    private void delete() {
        // Captured on the UI thread, because the callback later sets the result on it and finishes
        // it; no error override, so failures get Callback's default handling.
        final Activity activity = getActivity();
        new Thread(() -> KApplication.session.deleteMarket(owner_id, item_id, new Callback(activity) {
            @Override
            public void ready(Object result) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }, activity)).start();
    }

    @Override
    public void onDestroyView() {
        // Cleared so a load finishing later stores the item but skips display.
        view = null;
        super.onDestroyView();
    }
}
