/*
 * Shows the note stored in the database at once, then refetches it by id on a worker thread. The
 * callback stores the fresh copy and redisplays it on the UI thread. Every display replaces the
 * header title with the note's title. The refresh button repeats the same fetch.
 */
package com.elvaza.kate;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.elvaza.kate.api.Note;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * One note (extras uid and nid, as strings): the stored copy first, then the server's. The menu
 * opens its comments.
 */
public class NoteActivity extends BaseActivity {
    private long uid, nid;
    private WebView web_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        setHeaderTitle(R.string.note);
        setupMenuButton();
        setupRefreshButton();
        web_view = findViewById(R.id.web_view);
        // Both extras are parsed from strings, so a missing or non-numeric value makes parseLong
        // throw and onCreate fail.
        uid = Long.parseLong(getIntent().getStringExtra("com.elvaza.kate.uid"));
        nid = Long.parseLong(getIntent().getStringExtra("com.elvaza.kate.nid"));
        Note note = KApplication.db.fetchNote(nid);
        if (note != null)
            display(note);
        refreshInThread();
    }

    private void display(Note note) {
        setHeaderTitle(note.title);
        // The HTML is loaded with no base URL. A note without text changes only the title and
        // leaves the web view as it was.
        if (note.text != null)
            web_view.loadDataWithBaseURL(null, note.text, "text/html", "utf-8", null);
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        final ArrayList<Long> ids = new ArrayList<>();
        ids.add(nid);
        new Thread(() -> KApplication.session.getNotes(uid, ids, null, null, null, callback, this)).start();
    }

    private final Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            ArrayList<Note> notes = (ArrayList<Note>) result;
            // An empty or null reply stores nothing and leaves the note already on screen
            // unchanged.
            if (notes == null || notes.isEmpty())
                return;
            final Note note = notes.get(0);
            KApplication.db.createOrUpdateNote(note);
            runOnUiThread(() -> display(note));
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }
    };

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Item id 1 is the one matched in onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.label_menu_comments);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built only from fillMenuItems, without calling the base class.
        return fillMenuItems(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            Helper.ShowComments(3, nid, uid, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
