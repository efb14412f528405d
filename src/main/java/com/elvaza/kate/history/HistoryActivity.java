/*
 * Screen that lists the view history, newest first, through a HistoryAdapter. On creation it loads
 * a snapshot from History.getHistory into the adapter. An options menu entry with id 1 clears both
 * the shared History store and the list on screen. Tapping a row reads the HistoryItem from the
 * row view's tag, opens the profile screen for type 100 or the group screen for any other type,
 * and then finishes this activity.
 */
package com.elvaza.kate.history;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvaza.kate.BaseActivity;
import com.elvaza.kate.GroupActivity;
import com.elvaza.kate.ProfileInfoActivity;

import java.util.ArrayList;

import su.ynd.kate81.R;

public class HistoryActivity extends BaseActivity {

    private ListView history_list;
    private HistoryAdapter adapter;
    private ArrayList<HistoryItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);
        setHeaderTitle(R.string.label_history);
        setupMenuButton();

        //ListView
        history_list=(ListView) findViewById(R.id.history_list);
        adapter=new HistoryAdapter(this);
        history_list.setAdapter(adapter);
        // Loaded once here, so entries added to History while this screen is open appear only when
        // the activity is created again.
        displayHistoryData();

        history_list.setOnItemClickListener(listener);
    }

    private void displayHistoryData() {
        items = History.getHistory();

        adapter.displayData(items);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 1 is the id that onOptionsItemSelected matches to clear the history.
        menu.add(0, 1, 0, R.string.label_clear_history);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                onClearHistory();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onClearHistory() {
        History.clearHistory();
        // items is the list last loaded from History; it is emptied here and then handed to the
        // adapter, which copies it, so the rows disappear.
        items.clear();
        adapter.displayData(items);
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // The item comes from the tag that HistoryAdapter.getView sets on each row, not from
            // the position; a row without a tag does nothing.
            HistoryItem item=(HistoryItem)view.getTag();
            if (item != null)
            {
                Intent intent=new Intent();
                // Type 100 is what History.addUser sets; every other type, including the 0 from
                // addGroup, opens the group screen.
                if (item.type == 100)
                {
                    intent.setClass(HistoryActivity.this, ProfileInfoActivity.class);
                    // The user id is passed as a String, while the group id below is passed as
                    // content_id's own value.
                    intent.putExtra("com.elvaza.kate.user_id",  String.valueOf(item.content_id));
                }
                else
                {
                    intent.setClass(HistoryActivity.this, GroupActivity.class);
                    intent.putExtra("com.elvaza.kate.group_id", item.content_id);
                }
                startActivity(intent);
                // The history screen is closed once the target screen is started, so it does not
                // remain in the back stack.
                finish();
            }
        }
    };
}
