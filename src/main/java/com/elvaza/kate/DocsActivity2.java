/*
 * Hosts a DocsFragment for a documents screen and turns the launching intent into its arguments:
 * an owner id that falls back to the session user, a select flag, and an optional shared file URI
 * from a send action. After creation the activity only forwards refresh, menu building and menu
 * item clicks to that fragment.
 */
package com.elvaza.kate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.elvaza.kate.session.Session;

import su.ynd.kate81.R;

public class DocsActivity2 extends BaseActivity {
    private DocsFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is no user to fall back on for the owner id, so the screen
        // closes before any layout is set.
        if(KApplication.session==null){
            finish();
            return;
        }
        setContentView(R.layout.docs_activity);
        setHeaderTitle(R.string.docs);
        setupMenuButton();
        setupRefreshButton();
        Long owner_id=getIntent().getLongExtra("owner_id", 0);
        Boolean select=getIntent().getBooleanExtra("select",false);

        // An owner id of 0 means none was passed, so the current session user's id, parsed from
        // its string form, is used instead.
        if(owner_id==0) {
            Session session = KApplication.session;
            if(session!=null)
                owner_id=Long.parseLong(session.getMid());
        }
        Uri sharedContentUri = null;
        // The shared stream is taken only when blocked is false; otherwise the fragment gets no
        // shared_content_uri argument.
        if(!blocked){
            Intent intent=getIntent ();
            String action=intent.getAction();
            if(action!=null && action.equals (Intent.ACTION_SEND)  &&  intent.hasExtra(Intent.EXTRA_STREAM)){
                sharedContentUri = (Uri)intent.getExtras().get (Intent.EXTRA_STREAM);
            }
        }
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction ();
        this.fragment = new DocsFragment();
        Bundle b = new Bundle();
        b.putLong("owner_id", owner_id);
        b.putBoolean("select", select);
        if (sharedContentUri != null) b.putParcelable("shared_content_uri", sharedContentUri);
        this.fragment.setArguments(b);
        transaction.add (R.id.container, this.fragment);
        // Allowing state loss keeps the commit from throwing if the activity state has already
        // been saved.
        transaction.commitAllowingStateLoss ();
    }

    @Override
    protected void onRefreshButton() {
        // The fragment stays null when onCreate returned early, so each forwarder checks it first.
        if (this.fragment != null) this.fragment.onRefreshButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        if (this.fragment != null) this.fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.fragment != null) this.fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
