/*
 * Lists sticker packs in sticker_pack_item rows, each showing its title and its first sticker's
 * image at size 48. displayData installs the backing list, which the adapter then edits in place.
 * Each row's delete button is hidden when show_buttons is false; pressing it removes that pack and
 * saves the shortened list through StickerConfig.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.kate.api.Product;
import com.elvaza.kate.smile.StickerAdapter;
import com.elvaza.kate.smile.StickerConfig;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * Sticker packs (Product), each with its first sticker and title. With show_buttons, a pack can be
 * removed from the list, which is then saved as the account's sticker config.
 */
public class StickersAdapter extends BaseAdapter {
    public boolean show_buttons = true;
    private final Activity activity;
    /**
     * This is the very list given to displayData, not a copy, so deletes also change the caller's
     * list.
     */
    private ArrayList products = new ArrayList();

    public StickersAdapter(Activity activity) {
        this.activity = activity;
    }

    public void displayData(ArrayList products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The pack id serves as the row id.
        return ((Product) products.get(position)).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(activity).inflate(R.layout.sticker_pack_item, parent, false);
        Product p = (Product) products.get(position);
        ((TextView) view.findViewById(R.id.tv_title)).setText(p.title);
        ImageView image = view.findViewById(R.id.img_sticker);
        // A pack with no sticker ids passes a null url to the loader.
        KApplication.getImageLoader().DisplayImage(p.sticker_ids != null && p.sticker_ids.length > 0
                ? StickerAdapter.getStickerUrl(p.sticker_ids[0]) : null, image, false, 48, 0, false);
        View delete = view.findViewById(R.id.btn_delete);
        delete.setVisibility(show_buttons ? View.VISIBLE : View.GONE);
        // The tag carries the pack, so the shared listener knows which one to remove; remove
        // matches it by equals.
        delete.setTag(p);
        delete.setOnClickListener(deleteClick);
        return view;
    }

    private final View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            products.remove(v.getTag());
            notifyDataSetChanged();
            // The saved config is the full remaining list, written after the view has been
            // updated.
            StickerConfig.setStickers(products);
        }
    };
}
