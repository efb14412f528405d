/*
 * Lists the user's notes from a database cursor, then fetches them from the server on a worker
 * thread, writes them to the database and calls requery. Deletion goes in the same order: server
 * first, then database, then requery. requery swaps in a fresh cursor on the UI thread.
 * onDestroyView detaches the cursor and clears the adapter, so replies that arrive later find it
 * null and stop.
 */
package com.elvaza.kate;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Note;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The notes of a user (argument com.elvaza.kate.user_id), shown from the database and refreshed
 * from the server. A tap opens a note; a long tap on my own note offers to delete it.
 */
public class NotesFragment extends BaseFragment {
    private long user_id;
    private NotesAdapter adapter;
    private Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must set this argument, as NotesActivity2 does; without arguments,
        // getArguments() returns null and this line throws.
        user_id = getArguments().getLong("com.elvaza.kate.user_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        cursor = KApplication.db.fetchNotes(user_id);
        adapter = new NotesAdapter(getActivity(), cursor);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                AttachmentsHelper.ShowNoteActivity(String.valueOf(user_id), String.valueOf(id), getActivity()));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Deletion is offered only on notes of the logged-in user. Returning false leaves the
            // long press unconsumed.
            if (!String.valueOf(user_id).equals(KApplication.session.getMid()))
                return false;
            new AlertDialog.Builder(getActivity()).setMessage(R.string.label_confirm_delete)
                    .setPositiveButton(R.string.yes, (dialog, which) -> deleteNote(id))
                    .setNegativeButton(R.string.no, null).show();
            return true;
        });
        refreshInThread();
        return list;
    }

    @Override
    protected void onRefreshButton() {
        refreshInThread();
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread(() -> KApplication.session.getNotes(user_id, null, null, 0L, 100L, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                KApplication.db.createUserNotes((ArrayList<Note>) result, user_id);
                // requery also hides the progress bar, so a successful fetch needs no separate
                // call.
                requery();
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        }, getActivity())).start();
    }

    private void deleteNote(final long note_id) {
        new Thread(() -> KApplication.session.deleteNote(note_id, new Callback(getActivity()) {
            @Override
            public void ready(Object result) {
                KApplication.db.deleteNote(note_id);
                requery();
            }
        }, getActivity())).start();
    }

    private void requery() {
        showProgressBar(false);
        // Once the fragment is detached there is no activity, so the reply is dropped.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(() -> {
            // adapter is null after onDestroyView, so a reply arriving later does not touch a
            // destroyed list.
            if (adapter == null)
                return;
            cursor = KApplication.db.fetchNotes(user_id);
            // A new cursor is fetched because the rows changed in the database after the old
            // cursor was opened.
            adapter.changeCursor(cursor);
        });
    }

    @Override
    public void onDestroyView() {
        // Detaching the cursor and nulling the adapter is the signal requery checks to skip
        // updates.
        if (adapter != null)
            adapter.changeCursor(null);
        adapter = null;
        super.onDestroyView();
    }
}
