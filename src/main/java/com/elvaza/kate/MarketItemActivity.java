package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.elvaza.kate.api.MarketItem;

import su.ynd.kate81.R;

public class MarketItemActivity extends BaseActivity {
    private MarketItemFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }

        setContentView(R.layout.market_albums_activity);
        setHeaderTitle(R.string.goods);

        MarketItem item = (MarketItem)getIntent().getSerializableExtra("item");
        long item_id = getIntent().getLongExtra("item_id", 0);
        long owner_id = getIntent().getLongExtra("owner_id", 0);

        //Показываем кнопку если это админ или редактор
        if (Helper.isAdminOrEditorInGroup(item!=null?-item.owner_id:-owner_id)) {
        setupMenuButton();
    }

        fragment = (MarketItemFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        fragment = new MarketItemFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        bundle.putLong("item_id", item_id);
        bundle.putLong("owner_id", owner_id);
        fragment.setArguments(bundle);

        ft.add(R.id.container, fragment);

        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (fragment != null) {
            fragment.fillMenuItems(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
