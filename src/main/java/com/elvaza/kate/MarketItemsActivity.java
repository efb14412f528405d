package com.elvaza.kate;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class MarketItemsActivity extends BaseActivity {
    private MarketItemsFragment fragment;
    private long group_id;
    private long album_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.market_albums_activity);
        setHeaderTitle(R.string.goods);

        group_id = getIntent().getLongExtra("group_id", 0);
        album_id = getIntent().getLongExtra("album_id", 0);
        fragment = (MarketItemsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
            return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        fragment = new MarketItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", group_id);
        bundle.putLong("album_id", album_id);
        fragment.setArguments(bundle);

        ft.add(R.id.container, fragment);

        ft.commitAllowingStateLoss();
    }

}
