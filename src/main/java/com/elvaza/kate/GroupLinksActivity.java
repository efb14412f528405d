/*
 * Shows a group's links passed in through the intent and opens a link when its row is tapped. Only
 * when the local database says the current user is an admin of the group does it also offer edit
 * and delete on long press, plus an add button. Every change (a delete callback, an edit result or
 * an add result) updates the shared `links` list, redraws it through displayData and sets the
 * activity result to the updated list. Deletion calls the session on a background thread and
 * returns to the UI thread before touching the list.
 */
package com.elvaza.kate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Link;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class GroupLinksActivity extends BaseActivity {

    private long group_id;
    /**
     * This list is the single source for both the adapter and the returned result; it holds Link
     * objects and falls back to empty when the intent carries none.
     */
    private ArrayList links;
    private ListView lv_list;
    private LinksListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row view's tag holds its Link; a row without a tag is ignored.
            Link link = (Link) view.getTag();
            if (link != null) {
                actionsByLinkUrl(link.url);
            }
        }

    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Link link = (Link) view.getTag();
            if (link == null)
                return false;
            // The dialog maps the chosen index back to a code through menuItems, so the code, not
            // the position, decides the action: 1 edits and 2 deletes.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
            menuItems.add(new MenuItemDetails(R.string.label_edit, 1));
            menuItems.add(new MenuItemDetails(R.string.delete, 2));
            final AlertDialog dialog = new AlertDialog.Builder(GroupLinksActivity.this).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int code = menuItems.get(which).code;
                    switch (code) {
                        case 1:
                            showEditActivity(link);
                            break;
                        case 2:
                            onDelete(link);
                            break;
                    }
                }
            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // Returning true consumes the long press, so the plain click listener does not also
            // open the link.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.links);
        // The group id defaults to 0 when the extra is absent.
        group_id=getIntent().getLongExtra("com.elvaza.kate.group_id", 0);
        links = (ArrayList) getIntent().getSerializableExtra("com.elvaza.kate.links");
        if (links == null)
            links = new ArrayList();
        lv_list = (ListView) findViewById(R.id.lv_members_list);
        lv_list.setOnItemClickListener(onItemClickListener);
        // The session id is parsed as a long, so a non-numeric value throws NumberFormatException
        // here.
        long mid = Long.parseLong(KApplication.session.getMid());
        if (KApplication.db.isAdminInGroup(mid, group_id)) {
            lv_list.setOnItemLongClickListener(onItemLongClickListener);
            setupAddButton();
            View fl_button_add = findViewById(R.id.fl_button_add);
            String new_link_text = getString(R.string.new_link);
            fl_button_add.setContentDescription(new_link_text);
        }

        displayData();
    }

    @Override
    public void onDestroy() {
        if (lv_list != null)
            lv_list.setAdapter(null);
        super.onDestroy();
    }

    private void displayData() {
        // The adapter is created on the first call and reused afterwards; later calls only pass it
        // the current list.
        try {
            if (adapter == null) {
                adapter = new LinksListAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(links);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void actionsByLinkUrl(String link_url) {
        try {
            Helper.openUrl(link_url, this);
            Log.i("Kate.GroupLinksActivity", "link url=" + link_url);
        } catch (Exception ex) {
            ex.printStackTrace();
            Helper.reportError(ex);

        }
    }

    private void showEditActivity(Link link) {
        Intent intent = new Intent();
        intent.setClass(this, EditGroupLinkActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        intent.putExtra("com.elvaza.kate.link", link);
        // Request code 1 marks an edit, and onActivityResult uses it to replace the matching entry
        // in place.
        startActivityForResult(intent, 1);
    }

    private void onDelete(final Link link) {
        // The progress bar is shown before the thread starts; both callback branches hide it
        // again.
        showProgressBar(true);
        final Callback delete_callback=new Callback(this){
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                deleteLinkInUiThread(link);
            }

            @Override
            public void error(Throwable ex) {
                showProgressBar(false);
                super.error(ex);
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The Link id is a string and is parsed to a long for the API call.
                KApplication.session.deleteGroupLink(group_id, Long.parseLong(link.id), delete_callback, GroupLinksActivity.this);
            }
        });
        thread.start();
    }

    private void deleteLinkInUiThread(final Link link) {
        // Nothing is updated once the activity is finishing.
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteLinksItem(link);
            }

        });
    }

    private void deleteLinksItem(Link link){
        // List.remove(Object) drops the first element equal to this Link by equals.
        links.remove(link);
        displayData();
        setResultOk();
    }

    @Override
    protected void onAddButton() {
        Intent intent = new Intent();
        intent.setClass(this, EditGroupLinkActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        // Request code 3 marks a new link, which onActivityResult inserts at the top.
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored, even with RESULT_OK.
        if (data == null)
            return;
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Link link = (Link) data.getSerializableExtra("link");
            if (link == null)
                return;
            // Finds the index of the entry whose id matches and swaps the edited Link into that
            // slot, so order is kept: with ids [a, b, c] and b edited, pos is 1, remove(1) then
            // add(1, b).
            int pos = 0;
            for (Object l : links){
                if (((Link) l).id.equals(link.id))
                    break;
                pos++;
            }
            links.remove(pos);
            links.add(pos, link);
            displayData();
            setResultOk();
            return;
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Link link = (Link) data.getSerializableExtra("link");
            if (link == null)
                return;
            // New links go to the front of the list.
            links.add(0, link);
            displayData();
            setResultOk();
            return;
        }
    }

    private void setResultOk(){
        Intent intent = new Intent();
        // The result always carries the whole current list under "links", so the caller gets the
        // latest state after any number of changes.
        intent.putExtra("links", links);
        setResult(RESULT_OK, intent);
    }

}
