/*
 * Shows the documents of owner_id from the local database through a cursor-backed DocsAdapter.
 * Each server action (listing, delete, rename) goes through request, which shows the progress bar
 * and runs it on a new thread; its Done callback writes the result to the database and then
 * requeries on the UI thread with the current filter. Search only changes the filter and requeries
 * the database without a server call. A shared uri is uploaded once, on first creation. A tap
 * either returns the chosen document or opens an action menu.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.photoupload.DocUploadCallback;
import com.elvaza.kate.photoupload.DocUploader;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.DownloadManagerHelper;

import java.io.File;
import java.util.ArrayList;

import su.ynd.kate81.R;

/**
 * The documents of owner_id from the local database, reloaded from the server, filtered by title
 * with the search. A shared_content_uri is uploaded as a new document. With select a tap returns
 * the document (doc_id, owner_id); otherwise it offers open, download, and for the owner rename
 * and delete.
 */
public class DocsFragment extends BaseFragment {
    /**
     * my_id is the signed-in user's id; a negative owner_id stands for a community.
     */
    private long owner_id, my_id;
    private boolean select;
    /**
     * Null until the user searches; each requery passes the current value to fetchDocs.
     */
    private String filter;
    private DocsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        owner_id = args.getLong("owner_id");
        select = args.getBoolean("select");
        // A signed-in session is required here, as its id is parsed with no null check.
        my_id = Long.parseLong(KApplication.session.getMid());
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        ListView list = view.findViewById(R.id.list);
        // The first cursor is unfiltered; the filter is applied from the first requery on.
        adapter = new DocsAdapter(getActivity(), KApplication.db.fetchDocs(owner_id, null));
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClick);
        Uri shared = args.getParcelable("shared_content_uri");
        // The upload runs only on first creation, so rebuilding the fragment from saved state does
        // not upload the file again.
        if (shared != null && savedInstanceState == null)
            upload(shared);
        // The server list is fetched each time the view is created; the stored documents show
        // until it arrives.
        onRefreshButton();
        return view;
    }

    @Override
    public void onDestroy() {
        // changeCursor(null) closes the current cursor, and clearing adapter makes requeries that
        // arrive later do nothing.
        if (adapter != null)
            adapter.changeCursor(null);
        adapter = null;
        super.onDestroy();
    }

    private void requeryOnUiThread() {
        // getActivity is null once the fragment is detached, and then there is nothing to refresh.
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.changeCursor(KApplication.db.fetchDocs(owner_id, filter));
                }
            });
    }

    @Override
    protected void onRefreshButton() {
        request(new Runnable() {
            @Override
            public void run() {
                // Requests up to 2000 documents from offset 0 and stores them for this owner; the
                // list then refreshes from the database.
                KApplication.session.getDocs(owner_id, 2000L, 0L, new Done() {
                    @Override
                    void done(Object result) {
                        KApplication.db.createUserDocs((ArrayList) result, owner_id, true);
                    }
                }, getActivity());
            }
        });
    }

    /** A Session callback that runs done on the worker thread, then shows the stored documents. */
    private abstract class Done extends Callback {
        /**
         * The callback is bound to the activity present when the request is made.
         */
        Done() {
            super(getActivity());
        }

        abstract void done(Object result);

        @Override
        public void ready(Object result) {
            done(result);
            showProgressBar(false);
            requeryOnUiThread();
        }

        @Override
        public void error(Throwable ex) {
            // On failure only the progress bar is hidden; the list keeps its current rows.
            super.error(ex);
            showProgressBar(false);
        }
    }

    /**
     * The progress bar is shown before the thread starts and hidden by the Done callback on
     * success or error.
     */
    private void request(final Runnable request) {
        showProgressBar(true);
        new Thread(request).start();
    }

    private void upload(Uri uri) {
        final Activity activity = getActivity();
        String name = null;
        // The file name comes from the provider's display name, falling back to the last path
        // segment of the uri.
        Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                name = c.getString(0);
            c.close();
        }
        if (name == null)
            name = uri.getLastPathSegment();
        displayToast(R.string.uploading_doc);
        // A community owner uploads into that community: owner_id -25 passes 25, any other owner
        // passes 0.
        new DocUploader(activity, null, uri, name, owner_id < 0 ? -owner_id : 0, new DocUploadCallback() {
            @Override
            public void uploadFinished(ArrayList docs, File file) {
                displayToast(R.string.document_added);
                // Reloads the list from the server so the new document appears.
                onRefreshButton();
            }

            @Override
            public void uploadFailed(File file) {
                displayToast(R.string.failed_to_load_file);
            }
        }, null).upload();
    }

    private final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Activity activity = getActivity();
            // DocsAdapter stores the document's id, title, url and extension on the row under
            // these resource ids used as keys.
            final long doc_id = (Long) view.getTag(R.id.accounts);
            if (select) {
                Intent intent = new Intent();
                intent.putExtra("doc_id", doc_id);
                intent.putExtra("owner_id", owner_id);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            final String title = (String) view.getTag(R.id.action_comments);
            final String url = (String) view.getTag(R.id.action_all);
            final String ext = (String) view.getTag(R.id.action_audio);
            final ArrayList<MenuItemDetails> items = new ArrayList<>();
            items.add(new MenuItemDetails(R.string.open_document, 1));
            items.add(new MenuItemDetails(R.string.download, 2));
            // Rename and delete are offered for the user's own documents, or for a community's
            // documents when the local database lists the user as its admin or editor.
            if (owner_id == my_id || owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_id, -owner_id)) {
                items.add(new MenuItemDetails(R.string.rename, 3));
                items.add(new MenuItemDetails(R.string.delete, 4));
            }
            new AlertDialog.Builder(activity).setTitle(title).setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog index maps to the item list, not to the codes, because rename and
                    // delete are absent for other owners.
                    switch (items.get(which).code) {
                        case 1:
                            DownloadAndOpenHelper.openDocument((BaseActivity) activity, KApplication.db.fetchDocFull(doc_id, owner_id));
                            break;
                        case 2:
                            // The download uses only the row's tags and needs no server call here.
                            new DownloadManagerHelper().downloadDoc(url, title, ext, activity);
                            break;
                        case 3:
                            rename(doc_id, title);
                            break;
                        case 4:
                            request(new Runnable() {
                                @Override
                                public void run() {
                                    // The server deletes first, and only after it succeeds is the
                                    // local row removed by done.
                                    KApplication.session.deleteDoc(owner_id, doc_id, new Done() {
                                        @Override
                                        void done(Object result) {
                                            KApplication.db.deleteDoc(doc_id, owner_id);
                                        }
                                    }, activity);
                                }
                            });
                            break;
                    }
                }
            }).show();
        }
    };

    private void rename(final long doc_id, String title) {
        // The rename field starts with the current title.
        final EditText text = new EditText(getActivity());
        text.setText(title);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.rename).setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new title is read when OK is pressed and sent to the server, then
                        // stored locally in done.
                        final String new_title = text.getText().toString();
                        request(new Runnable() {
                            @Override
                            public void run() {
                                KApplication.session.editDoc(owner_id, doc_id, new_title, null, new Done() {
                                    @Override
                                    void done(Object result) {
                                        KApplication.db.updateDocTitle(doc_id, owner_id, new_title);
                                    }
                                }, getActivity());
                            }
                        });
                    }
                }).setNegativeButton(R.string.label_cancel, null).show();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Id 1601 ties this item to the check in onOptionsItemSelected.
        menu.add(Menu.NONE, 1601, 1601, R.string.label_menu_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than search are passed to the base fragment.
        if (item.getItemId() != 1601)
            return super.onOptionsItemSelected(item);
        final EditText text = new EditText(getActivity());
        text.setText(filter);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.label_menu_search).setView(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The search only sets the filter; the requery reads the stored documents,
                        // so no server request is made.
                        filter = text.getText().toString();
                        requeryOnUiThread();
                    }
                }).setNegativeButton(R.string.label_cancel, null).show();
        return true;
    }
}
