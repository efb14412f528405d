/*
 * Shows the user's sticker products from StickerConfig in a drag-sortable list and saves each
 * reorder or addition back to StickerConfig. Tapping a row returns an index as the activity result
 * and finishes. The add button opens AddStickersActivity with request code 0, and a returned
 * product is put at the front of the list. A checkbox toggles sticker hints, and turning it on
 * also clears the fullscreen preference.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.elvaza.kate.api.Product;
import com.elvaza.kate.smile.StickerConfig;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class MyStickersActivity extends BaseActivity {

    private StickersAdapter adapter;

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 0 is the one onActivityResult checks for a new product.
            startActivityForResult(new Intent(MyStickersActivity.this, AddStickersActivity.class), 0);
        }
    };

    private ListView lv_list;
    private ArrayList products;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_stickers_list);

        setHeaderTitle(R.string.title_my_stickers);

        lv_list = (ListView) findViewById(R.id.lv_stickers_list);

        ((DragSortListView) lv_list).setDropListener(dropListener);
        ((DragSortListView) lv_list).setMaxScrollSpeed(1);

        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent data = new Intent();
                // The index counts from the end of the list: with 5 products, position 0 returns 4
                // and position 4 returns 0.
                data.putExtra("index", products.size() - position - 1);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        products = StickerConfig.getStickers();
        displayData();

        findViewById(R.id.btn_add).setOnClickListener(listener);

        setButtonsBg();

        // The session mid must parse as a decimal long, or parsing throws here.
        StickerHints.refreshInThread(Long.parseLong(KApplication.session.getMid()), this);

        CheckBox hints = findViewById(R.id.hints);

        boolean fullscreen = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("key_fullscreen", false);
        // The box starts checked only when hints are enabled and fullscreen is off.
        hints.setChecked(StickerHints.getShowStickerHints() && !fullscreen);
        hints.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StickerHints.setShowStickerHints(isChecked);
                // Checking the box turns fullscreen off; unchecking leaves the fullscreen setting
                // as it is.
                if (isChecked) {
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                            .edit()
                            .putBoolean("key_fullscreen", false)
                            .apply();
                }
            }
        });
    }

    DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int i1, int i2) {
                    // The item is removed before it is reinserted, so i2 indexes the shortened
                    // list; for example, [A,B,C] with drop(0,2) becomes [B,C,A], which is then
                    // saved.
                    Product p = (Product) products.get(i1);
                    products.remove(i1);
                    products.add(i2, p);
                    adapter.notifyDataSetChanged();
                    StickerConfig.setStickers(products);
                }
            };

    @Override
    public void onDestroy() {
        lv_list = null;
        adapter = null;
        super.onDestroy();
    }

    private void displayData() {
        try {
            // The adapter is created once and reused for later refreshes of the same list.
            if (adapter == null) {
                adapter = new StickersAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(products);
        } catch (Exception e) {
            // Failures are reported and shown as a toast, so the activity stays open.
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Product product = (Product) data.getSerializableExtra("product");
            // A new product goes to index 0, then the list is redrawn and saved.
            products.add(0, product);
            displayData();
            StickerConfig.setStickers(products);
        }
    }
}
