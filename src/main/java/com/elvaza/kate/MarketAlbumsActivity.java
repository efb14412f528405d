package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import su.ynd.kate81.R;

public class MarketAlbumsActivity extends BaseActivity {
    private MarketAlbumsFragment fragment;
    private long group_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.market_albums_activity);

        String header = getString(R.string.market_albums);
        setHeaderTitle(header);

        group_id = getIntent().getLongExtra("group_id", 0);
        //Показываем кнопку если это админ или редактор
        if (Helper.isAdminOrEditorInGroup(group_id)) {
            setupMenuButton();
        }

        if (savedInstanceState != null)
            fragment = (MarketAlbumsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null)
            return;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        fragment = new MarketAlbumsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", group_id);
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
