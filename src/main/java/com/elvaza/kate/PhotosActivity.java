/*
 * Shows one album's photos in a grid backed by PhotoList and PhotoListAdapter, pages in more as
 * the user scrolls, and lets the user open, reorder, delete, move, re-describe, upload and
 * download photos. onCreate reads the owner id and album id from the intent and builds the
 * PhotoList. It fills the grid from the cached rows, then starts a refresh whose callback hands
 * the loaded list to the adapter on the UI thread. The select_mode field, also given to the
 * adapter, switches taps between normal viewing, picking photos to return to the caller, and
 * picking photos for delete or move; the footer buttons then act on the adapter's selected_photos.
 * Reorder, delete and move first change the rows in KApplication.db and redraw the grid, then call
 * the session on a new thread. Uploads pass through PhotoChooser and an options screen under
 * request code 7, then AlbumUploader; several files go one at a time through MultiUploader.
 */
package com.elvaza.kate;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.IdsPair;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.notifications.PhotoUploadNotification;
import com.elvaza.kate.photoupload.AlbumUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import su.ynd.kate81.R;

/**
 * Album ids below zero are handled as special lists here: they hide album editing and upload, and
 * all but -1000 hide album comments.
 */
public class PhotosActivity extends BaseActivity {
    // codes of the long click menu items
    private static final int ITEM_WHO_LIKES = 1;
    private static final int ITEM_SHOW_COMMENTS = 2;
    private static final int ITEM_DELETE = 3;
    private static final int ITEM_CHANGE_DESCRIPTION = 4;
    private static final int ITEM_COPY_LINK = 5;
    private static final int ITEM_MOVE_TO_ALBUM = 6;
    private static final int ITEM_REORDER_PHOTO = 8;

    /**
     * Album id from the intent, 0 when absent; -10000 opens a tapped photo in SinglePhotoViewer
     * with confirm_tag, and -6, -15, -7 and -9000 start with rev set.
     */
    long aid;
    /**
     * Parsed from the string uid extra; a negative value is treated as a group, whose positive id
     * goes into group_id.
     */
    long album_owner_id;
    /**
     * Set to null in onDestroy, which is why the load callback checks it before touching the
     * adapter.
     */
    PhotoList photoList;
    private PhotoListAdapter photo_list_adapter;
    /**
     * Non-null while a reorder is pending: the next grid tap is taken as the drop position instead
     * of opening a photo.
     */
    Photo photo_move;
    /**
     * Stays null for user albums and is passed as-is to every AlbumUploader.
     */
    Long group_id = null;

    int select_mode = 0; // 0 = normal mode, 1 = select photos mode, 2 = select photos mode for delete, 3 = select photos mode for move
    /**
     * True only when the uid extra equals the session's own id; it gates album editing and photo
     * reordering.
     */
    boolean is_me = false;

    /**
     * Used only in select_mode 1: returns the chosen ids as the selected_photos string list, in
     * the LinkedHashSet's insertion order, with RESULT_OK, then closes the activity.
     */
    private View.OnClickListener selectBtn_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing adapter counts as zero selected, so the toast shows instead of the list
            // being built.
            int selectedPhotosCount = (photo_list_adapter != null ? photo_list_adapter.selected_photos.size() : 0);
            if (selectedPhotosCount == 0) {
                Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_image, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                ArrayList<String> als = new ArrayList<>();
                for (String i : photo_list_adapter.selected_photos) {
                    als.add(i);
                }
                intent.putStringArrayListExtra("selected_photos", als);
                PhotosActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        }

    };
    /**
     * A tap either completes a pending reorder or opens a viewer; any error is printed and
     * reported instead of ending the activity.
     */
    private AdapterView.OnItemClickListener photo_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (photo_move != null) {
                    reorderPhoto(position);
                } else {
                    // For -10000 only the tapped photo object is passed, with confirm_tag, and
                    // request code 1 makes onActivityResult refresh the list on RESULT_OK. Other
                    // albums pass position, album id and owner id, and no result is awaited.
                    if (aid == -10000) {
                        Intent intent = new Intent();
                        intent.setClass(PhotosActivity.this, SinglePhotoViewer.class);
                        intent.putExtra("com.elvaza.kate.photo", (Serializable) photoList.photos.get(position));
                        intent.putExtra("com.elvaza.kate.confirm_tag", true);
                        startActivityForResult(intent, 1);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(PhotosActivity.this, PhotoViewerActrivity.class);
                        intent.putExtra("com.elvaza.kate.position", position);
                        intent.putExtra("album_id", aid);
                        intent.putExtra("com.elvaza.kate.owner_id", album_owner_id);
                        startActivity(intent);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }

        }
    };

    /**
     * Builds the menu for the pressed photo from the items that apply, each keeping its code so
     * the chosen row can be mapped back.
     */
    private AdapterView.OnItemLongClickListener photo_long_click_listener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Photo photo = photoList.photos.get(position);
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
            // A null like count still offers the likes list; only a known zero hides it.
            if (photo.like_count == null || photo.like_count > 0)
                menuItems.add(new MenuItemDetails(R.string.who_likes, ITEM_WHO_LIKES));
            menuItems.add(new MenuItemDetails(R.string.label_menu_comments, ITEM_SHOW_COMMENTS));
            menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, ITEM_COPY_LINK));
            // Description editing needs a non-negative album or -7; moving to another album is
            // offered anywhere except -7; both also need canEdit.
            if ((aid >= 0 || aid == -7) && PhotoViewerActrivity.canEdit(photo))
                menuItems.add(new MenuItemDetails(R.string.label_change_description, ITEM_CHANGE_DESCRIPTION));
            if (aid != -7 && PhotoViewerActrivity.canEdit(photo))
                menuItems.add(new MenuItemDetails(R.string.label_move_to_album, ITEM_MOVE_TO_ALBUM));

            // Assumes the session id is numeric, as Long.parseLong throws on any other text.
            long uid = Long.parseLong(KApplication.session.getMid());
            // Reordering is allowed in the user's own albums, or in a group album where the db
            // lists the user as admin or editor; e.g. owner -42 checks group 42.
            boolean can_rearrange = is_me || ((album_owner_id < 0) && (KApplication.db.isAdminOrEditorInGroup(uid, -1 * album_owner_id)));
            // Lists -1000 and -9000 never offer reordering, whoever owns them.
            if (aid != -1000 && aid != -9000 && can_rearrange) {
                menuItems.add(new MenuItemDetails(R.string.reorder_photo, ITEM_REORDER_PHOTO));
            }
            if (PhotoViewerActrivity.canDelete(photo)) {
                menuItems.add(new MenuItemDetails(R.string.delete, ITEM_DELETE));
            }
            AlertDialog dialog = new AlertDialog.Builder(PhotosActivity.this)
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int pos) {
                            switch (menuItems.get(pos).code) {
                                case ITEM_COPY_LINK:
                                    Helper.copyPhotoLink(photo, PhotosActivity.this, null);
                                    break;
                                case ITEM_SHOW_COMMENTS:
                                    Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), PhotosActivity.this);
                                    break;
                                case ITEM_CHANGE_DESCRIPTION:
                                    photoEdit(photo);
                                    break;
                                // Modes 3 and 2 open the footer with this photo preselected; the
                                // move or delete waits for the done button.
                                case ITEM_MOVE_TO_ALBUM:
                                    selectPhotoForAction(photo, 3);
                                    break;
                                case ITEM_WHO_LIKES:
                                    Intent intent = new Intent();
                                    intent.setClass(PhotosActivity.this, LikesActivity.class);
                                    intent.putExtra("com.elvaza.kate.item_id", photo.pid);
                                    intent.putExtra("com.elvaza.kate.owner_id", Long.parseLong(photo.owner_id));
                                    intent.putExtra("com.elvaza.kate.item_type", "photo");
                                    startActivity(intent);
                                    break;
                                case ITEM_DELETE:
                                    selectPhotoForAction(photo, 2);
                                    break;
                                case ITEM_REORDER_PHOTO:
                                    // The next tap on the grid becomes the drop position, handled
                                    // by reorderPhoto.
                                    photo_move = photo;
                                    displayToast(R.string.reorder_toast);
                                    break;
                            }
                        }
                    })
                    .create();
            // Touching outside the list closes the dialog without choosing an item.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };

    /**
     * Only newly picked files act, going to the upload options screen; cancel and album picks are
     * ignored.
     */
    private PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void canceled() {
        }

        @Override
        public void selectedFromAlbum(final ArrayList<String> uris) {
        }

        @Override
        public void selected(ArrayList<Uri> uris) {
            displayUploadOptions(uris);
        }
    };

    /**
     * Without a session the activity closes before any view, listener or list is set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (KApplication.session == null) {
            finish();
            return;
        }

        setContentView(R.layout.photos_list);
        setHeaderTitle(R.string.title_photos);
        setupMenuButton();

        GridView gridView = (GridView) findViewById(R.id.gv_photos);
        gridView.setOnItemClickListener(photo_click_listener);
        gridView.setOnItemLongClickListener(photo_long_click_listener);

        gridView.setOnScrollListener(scrollListener);

        String owner_id_str = getIntent().getStringExtra("com.elvaza.kate.uid");
        // The uid extra is a precondition: Long.parseLong throws on null or non-numeric text.
        album_owner_id = Long.parseLong(owner_id_str);
        is_me = (owner_id_str != null) && (owner_id_str.equals(KApplication.session.getMid()));
        aid = getIntent().getLongExtra("com.elvaza.kate.aid", 0);

        // show the loaded photos in the grid
        photoList = new PhotoList(album_owner_id, aid, () -> runOnUiThread(() -> {
            if (photoList == null)
                return;
            photo_list_adapter.photos = photoList.photos;
            photo_list_adapter.notifyDataSetChanged();
            showProgressBar(false);
        }));

        displayAlbumTitle();

        Button btn_done = null;
        // Outside select mode btn_done stays null and is handed to the adapter that way.
        if (getIntent().getBooleanExtra("com.elvaza.kate.select_mode", false)) {
            select_mode = 1; //photo select
            findViewById(R.id.footer2_include).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            findViewById(R.id.vertical_divider).setVisibility(View.GONE);
            btn_done = (Button) findViewById(R.id.btn_done);
            btn_done.setText(R.string.attach);
            btn_done.setOnClickListener(selectBtn_listener);
        }

        // E.g. owner -42 gives group_id 42.
        if (album_owner_id < 0) group_id = -album_owner_id;

        // Set before fetchPhotos and refreshInThread so both load in the chosen order; it also
        // decides which sort item the menu hides and whether reorderPhoto swaps its neighbour ids.
        photoList.rev = aid == -6 || aid == -15 || aid == -7 || aid == -9000;
        // The cached rows fill the grid at once; refreshInThread then reloads off the UI thread
        // and the callback above shows the result.
        photoList.fetchPhotos();
        gridView.setAdapter(photo_list_adapter = new PhotoListAdapter(photoList.photos, this, select_mode, btn_done));

        photoList.refreshInThread(this);

        // Shared content may arrive as one uri, a list, or both; each form that is present opens
        // the upload options screen.
        if (getIntent().getBooleanExtra("upload_from_share", false)) {
            Uri uri = getIntent().getParcelableExtra("photo_to_upload");
            if (uri != null) {
                displayUploadOptions(Helper.makeUriList(uri));
            }
            ArrayList<Uri> uris = (ArrayList<Uri>) getIntent().getSerializableExtra("photos_to_upload");
            if (uris != null) {
                displayUploadOptions(Helper.makeUriList(uris));
            }
        }
    }

    /**
     * Header text is the shortened title and the description joined by " - "; either one alone is
     * used without the dash. Nothing changes when the album isn't cached or both are empty. E.g.
     * title "Trip" and description "Summer" give "Trip - Summer".
     */
    private void displayAlbumTitle() {
        if (aid == -10000) {
            setHeaderTitle(R.string.new_photos_me);
            return;
        }

        Album album = KApplication.db.fetchAlbum(aid, album_owner_id);
        if (album == null) return;
        String album_title = "";
        if (!TextUtils.isEmpty(album.title)) album_title += AlbumsFragment.shorten(album.title);
        if (!TextUtils.isEmpty(album.description) && !TextUtils.isEmpty(album_title))
            album_title += " - ";
        if (!TextUtils.isEmpty(album.description)) album_title += album.description;

        if (TextUtils.isEmpty(album_title)) return;

        setHeaderTitle(album_title);
        TextView header_text = (TextView) findViewById(R.id.header_text);
        // A marquee only scrolls while the TextView is selected, hence setSelected(true).
        header_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        header_text.setSelected(true);
    }

    /**
     * Runs on the UI thread; the database and server calls run on a worker thread. Places
     * photo_move just before the tapped photo, both in the list and on the server. For example,
     * in [A,B,C,D], moving A onto C gives [B,A,C,D].
     */
    private void reorderPhoto(int position) {
        try {
            int old_index = photoList.photos.indexOf(photo_move);
            int new_index = position;

            // before is the tapped photo's pid and after the pid to its left, or null at the
            // grid's start; e.g. moving A onto C in [A,B,C,D] sends before=C, after=B. With rev
            // set, the two ids are swapped before sending.
            Long before = photoList.photos.get(position).pid;
            Long after = (position == 0) ? null : photoList.photos.get(position - 1).pid;
            if (photoList.rev) {
                Long tmp = before;
                before = after;
                after = tmp;
            }

            photoList.photos.remove(photo_move);
            // Removing photo_move shifts later items left by one, so a drop past the old index is
            // reduced by one. A drop at or before it keeps the index: moving D (3) onto B (1)
            // leaves [A,B,C] after removal, and inserting at 1 gives [A,D,B,C].
            if (position > old_index) {
                new_index = position - 1;
            }
            photoList.photos.add(new_index, photo_move);

            // The worker below drops the cached album and rewrites it from this copy of the
            // reordered list, so the stored order matches the grid.
            final ArrayList<Photo> reordered = new ArrayList<>(photoList.photos);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photo_list_adapter.notifyDataSetChanged();
                }
            });

            // pid and the neighbour ids are copied into finals before photo_move is cleared, so
            // the worker never reads the field; clearing it returns taps to normal viewing.
            final long pid = photo_move.pid;
            photo_move = null;
            final Long before_id = before;
            final Long after_id = after;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        KApplication.db.deleteAlbumPhotos(aid, album_owner_id);
                        KApplication.db.createAlbumPhotos(reordered, aid, album_owner_id);
                        showProgressBar(true);
                        Callback callback_move = new Callback(PhotosActivity.this) {
                            @Override
                            public void ready(Object result) {
                            }
                        };
                        // The callback ignores the result; the local order was already written
                        // above, before this request.
                        KApplication.session.reorderPhotos(album_owner_id, pid, before_id, after_id, callback_move, PhotosActivity.this);
                        showProgressBar(false);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Helper.reportError(ex, "pid=" + pid);
                    }
                }
            }).start();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, "photo_move=" + photo_move);
            photo_move = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare so its items follow the current rev and album.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Hides items by album: e.g. aid -1000 keeps album comments, retitled with
     * R.string.albums_comments, but hides both sort items, upload and album editing.
     */
    @Override
    protected boolean fillMenuItems(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photos_menu, menu);
        if (!is_me || aid < 0) {
            menu.findItem(R.id.album_edit).setVisible(false);
        }
        if (aid < 0) {
            menu.findItem(R.id.upload).setVisible(false);

        }
        // Only the order not in effect is offered: with rev set, start_with_new is hidden and
        // start_with_old remains.
        if (photoList.rev) {
            menu.findItem(R.id.start_with_new).setVisible(false);
        } else {
            menu.findItem(R.id.start_with_old).setVisible(false);
        }
        if (aid == -1000 || aid == -10000) {
            menu.findItem(R.id.start_with_new).setVisible(false);
            menu.findItem(R.id.start_with_old).setVisible(false);
        }
        if (aid < 0 && aid != -1000) {
            menu.findItem(R.id.album_comments).setVisible(false);
        } else if (aid == -1000) {
            MenuItem item = menu.findItem(R.id.album_comments);
            item.setTitle(R.string.albums_comments);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.album_comments:
                albumCommentsClick();
                return true;
            case R.id.upload:
                uploadClick();
                return true;
            // Setting rev and refreshing reloads the list in the new order; the menu follows on
            // its next prepare.
            case R.id.start_with_new:
                photoList.rev = true;
                photoList.refreshInThread(PhotosActivity.this);
                return true;
            case R.id.start_with_old:
                photoList.rev = false;
                photoList.refreshInThread(PhotosActivity.this);
                return true;
            case R.id.album_edit:
                editClick();
                return true;
            // Does nothing for an empty list. With scoped storage or the write permission granted
            // it asks for confirmation at once; otherwise it requests the permission under code 1
            // and onRequestPermissionsResult continues.
            case R.id.download_all:
                if (photoList.photos.size() > 0) {
                    // Check for WRITE_EXTERNAL_STORAGE permission if it is needed
                    if (PhotoSaver.isScopedStorage() ||
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        confirmDownloadAll();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Handles the result of the WRITE_EXTERNAL_STORAGE permission request
    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults) {
        switch (request_code) {
            case 1: {
                // A denial, or the empty result given when the request is interrupted, downloads
                // nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    confirmDownloadAll();
                }
                break;
            }
        }
    }

    /**
     * The chosen files come back through onActivityResult to PhotoChooser, which calls
     * photoChooserCallback.
     */
    public void uploadClick() {
        PhotoChooser.requestPhoto(this, null, true, false, false, null);
    }

    private void photoEdit(Photo photo) {
        Intent intent = new Intent();
        intent.setClass(this, PhotoEditActivity.class);
        intent.putExtra("com.elvaza.kate.pid", photo.pid);
        intent.putExtra("com.elvaza.kate.owner_id", photo.owner_id);
        startActivity(intent);
    }

    public void editClick() {
        Intent intent = new Intent();
        intent.setClass(this, NewAlbumActivity.class);
        intent.putExtra("com.elvaza.kate.aid", aid);
        intent.putExtra("com.elvaza.kate.edit_mode", true);
        startActivity(intent);
    }

    /**
     * Reloads the cached rows on the calling thread and resets the adapter's list; used after
     * local deletes, moves and on restart.
     */
    private void requery() {
        photoList.fetchPhotos();
        photo_list_adapter.photos = photoList.photos;
        photo_list_adapter.notifyDataSetChanged();
    }

    /**
     * Enters mode 2 (delete) or 3 (move) with the pressed photo already selected, which is why the
     * done button starts at "(1)".
     */
    private void selectPhotoForAction(Photo photo, int _select_mode) {
        select_mode = _select_mode;
        findViewById(R.id.footer2_include).setVisibility(View.VISIBLE);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setText(R.string.label_cancel);
        btn_cancel.setOnClickListener(cancelOnClickListener);
        Button btn_done = (Button) findViewById(R.id.btn_done);
        btn_done.setText((select_mode == 3 ? getString(R.string.move) : getString(R.string.delete)) + " (1)");
        btn_done.setOnClickListener(actionOnClickListener);
        photo_list_adapter.setSelectModeForAction(btn_done, photo, select_mode);
    }

    /**
     * Hides the footer and ends the adapter's selection together with select_mode.
     */
    private void disableSelectModeForAction() {
        select_mode = 0;
        findViewById(R.id.footer2_include).setVisibility(View.GONE);
        photo_list_adapter.cancelSelectModeForAction();
    }

    private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            disableSelectModeForAction();
        }
    };

    /**
     * Delete acts and leaves selection at once; move first opens the album picker under code 13
     * and finishes in movePhotos, so selection stays on until then.
     */
    private View.OnClickListener actionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectedPhotosCount = (photo_list_adapter != null ? photo_list_adapter.selected_photos.size() : 0);
            if (selectedPhotosCount == 0) {
                Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_image, Toast.LENGTH_LONG).show();
            } else {
                if (select_mode == 2) {
                    ArrayList<IdsPair> idsPairs = convertToIdsPairs(photo_list_adapter.selected_photos);
                    deletePhotos(idsPairs);
                    disableSelectModeForAction();
                } else {
                    showAlbumsForMove();
                }
            }
        }
    };

    /**
     * Each id string is an owner id and a photo id joined by "_", with any "photo" text stripped
     * from the first part. E.g. "photo-42_1001" gives owner_id -42 and id 1001; a string without
     * "_" throws ArrayIndexOutOfBoundsException.
     */
    private ArrayList<IdsPair> convertToIdsPairs(LinkedHashSet<String> ids) {
        ArrayList<IdsPair> idsPairs = new ArrayList<>();
        for (String sphoto : ids) {
            String[] p = sphoto.split("_");
            IdsPair el = new IdsPair();
            el.owner_id = Long.parseLong(p[0].replace("photo", ""));
            el.id = Long.parseLong(p[1]);
            idsPairs.add(el);
        }
        return idsPairs;
    }

    /**
     * Local rows go first and the grid requeries, so the photos vanish at once; the server delete
     * then runs on a new thread.
     */
    private void deletePhotos(final ArrayList<IdsPair> idsPairs) {
        for (IdsPair el : idsPairs) {
            KApplication.db.deletePhoto(el.owner_id, el.id);
        }
        requery();
        new Thread() {
            public void run() {
                Session session = KApplication.session;
                session.deletePhotos(idsPairs, callback_delete, PhotosActivity.this);
            }
        }.start();
    }

    /**
     * Shared by delete and move; ready ignores the result.
     */
    Callback callback_delete = new Callback(this) {
        @Override
        public void ready(Object result) {
        }
    };


    /**
     * Re-reads the cached rows whenever the user returns from another activity, e.g. after
     * PhotoEditActivity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        requery();
    }

    /**
     * Every result is first offered to PhotoChooser; then codes 7 (upload options), 1 (single
     * viewer) and 13 (album picker) are handled, each only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        try {
            PhotoChooser.onActivityResult(PhotosActivity.this, requestCode, resultCode, imageReturnedIntent, photoChooserCallback);

            if (resultCode == RESULT_OK && requestCode == 7) {

                ArrayList<Uri> uris = (ArrayList<Uri>) imageReturnedIntent.getSerializableExtra("uris");
                String caption = imageReturnedIntent.getStringExtra("caption");
                // Without these extras the upload uses resize option 2 and no rotation.
                int resizeOption = imageReturnedIntent.getIntExtra("resize_option", 2);
                int rotate = imageReturnedIntent.getIntExtra("rotate", 0);

                String uploading_title = getString(R.string.title_uploading_image);
                displayToast(R.string.photo_upload_started);
                // A single file uploads with caption and rotation; several go through
                // MultiUploader, which passes neither.
                if (uris.size() == 1) {
                    AlbumUploader uploader = new AlbumUploader(PhotosActivity.this, uris.get(0), aid,
                            group_id, caption, resizeOption, uploadCallback, uploading_title, rotate);
                    uploader.upload();
                } else {
                    //upload several images one after another
                    new MultiUploader(uris, resizeOption).start();
                }
            }
            //refresh after returning from the photo viewer
            if (resultCode == RESULT_OK && requestCode == 1) {
                photoList.refreshInThread(this);
            }
            //move selected photos after choosing album to move to
            if (resultCode == RESULT_OK && requestCode == 13) {
                long target_album_id = imageReturnedIntent.getLongExtra("com.elvaza.kate.aid", 0);
                // A non-positive album id, including the default 0 when the extra is absent, moves
                // nothing.
                if (target_album_id > 0) movePhotos(target_album_id);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Its result comes back under code 7 with the uris, caption, resize option and rotation.
     */
    private void displayUploadOptions(ArrayList<Uri> uris) {
        Intent intent = new Intent(PhotosActivity.this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        intent.putExtra("show_caption", true);
        startActivityForResult(intent, 7);
    }


    /**
     * Appends the uploaded photos on the UI thread, where Android requires adapter changes to
     * happen.
     */
    protected UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(final ArrayList<Photo> new_photos) {
            PhotosActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appendNewPhotos(new_photos);
                    displayToast(R.string.photo_added_to_album);
                }
            });
        }
    };

    /**
     * Appends at the end whatever rev is; after onDestroy photoList is null and only the notify
     * runs.
     */
    final void appendNewPhotos(final ArrayList<Photo> new_photos) {
        if (photoList != null) photoList.photos.addAll(new_photos);
        photo_list_adapter.notifyDataSetChanged();
    }

    /**
     * Uploads the uris strictly one after another: each success starts the next, and index begins
     * at -1 so the first call takes uris[0]. E.g. with three uris and the middle one a video: it
     * uploads 1/3, skips the second, uploads 3/3, then shows the done toast and cancels the
     * notification.
     */
    class MultiUploader {
        ArrayList<Uri> uris;
        int index = -1;
        int resizeOption;

        public MultiUploader(ArrayList<Uri> uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }

        public void start() {
            displayToast(R.string.photo_upload_started);
            uploadNextPhoto();
        }

        final void uploadNextPhoto() {
            index++;
            if (index >= uris.size()) {
                displayToast(R.string.photo_added_to_album);
                PhotoUploadNotification.cancel();
                return;
            }
            // The counter starts at 1, e.g. "2/5" while index is 1.
            String uploading_title = getText(R.string.title_uploading_image) + " " + (index + 1) + "/" + uris.size();
            Uri one_uri = uris.get(index);
            String type = getContentResolver().getType(one_uri);
            Log.i("Kate.PhotosActivity", "type=" + type);
            // A null or non-image type from the ContentResolver is skipped by recursing straight
            // into the next index.
            if (type == null || !type.startsWith("image/"))
                uploadNextPhoto();
            else {
                AlbumUploader uploader = new AlbumUploader(PhotosActivity.this,
                        one_uri, aid, group_id, null, resizeOption, cyclicUploadCallback, uploading_title, null);
                uploader.cancel_notification = false; //cancel notification on last upload in listener
                uploader.upload();
            }
        }

        /**
         * The append is posted to the UI thread, while the next upload starts on the current
         * thread without waiting for it.
         */
        protected UploadCallback cyclicUploadCallback = new UploadCallback() {
            @Override
            public void success(final ArrayList<Photo> new_photos) {
                PhotosActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appendNewPhotos(new_photos);
                    }
                });
                uploadNextPhoto();
            }
        };
    }


    /**
     * Loads the next page once the last visible item is within two of the end, and only while
     * photoList.state is 0. E.g. 30 items with 12 visible from 16: 28 >= 28, so it loads. An empty
     * grid never triggers it.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0) return;
            boolean loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount - 2);

            if (loadMore && photoList.state == 0) {
                Log.i("Kate.PhotosActivity", "Loading more");
                photoList.loadMore(PhotosActivity.this);
                showProgressBar(true);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    /**
     * After "yes", the saved-photo size preference decides: 4 opens a size chooser, and any other
     * value goes straight to downloadAll. A missing preference reads as "0"; non-numeric text
     * would throw in parseInt.
     */
    private void confirmDownloadAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_download_all_photos)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int size_saved_photo = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("key_size_saved_photo", "0"));
                        if (size_saved_photo != 4)
                            downloadAll(size_saved_photo);
                        else selectPhotoSize();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * The picked row index is used directly as the size value.
     */
    private void selectPhotoSize() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_choose_photo_size);
        builder.setItems(R.array.photo_size_values3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadAll(which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void downloadAll(int photo_size) {
        // Gives PhotoSaver a copy, so later changes to the grid's list don't reach the save.
        PhotoSaver.savePhotos(this, new ArrayList<>(photoList.photos), photo_size);
    }

    public void albumCommentsClick() {
        Intent intent = new Intent();
        intent.setClass(this, AlbumCommentsActivity.class);
        intent.putExtra("com.elvaza.kate.album_id", aid);
        intent.putExtra("com.elvaza.kate.owner_id", album_owner_id);
        startActivity(intent);
    }

    /**
     * The picker gets the same owner id and returns the chosen album id under request code 13.
     */
    private void showAlbumsForMove() {
        Intent intent = new Intent();
        intent.setClass(this, AlbumsActivity2.class);
        intent.putExtra("com.elvaza.kate.owner_id", album_owner_id);
        intent.putExtra("com.elvaza.kate.select_for_move", true);
        startActivityForResult(intent, 13);
    }

    /**
     * Returns without change when nothing is selected or the target is the current album. The ids
     * are taken before selection is cancelled on the adapter; the cached rows leave this album and
     * the grid requeries before the server move starts.
     */
    private void movePhotos(final long target_album_id) {
        if (photo_list_adapter == null || photo_list_adapter.selected_photos.size() == 0)
            return;
        if (aid == target_album_id) return;

        final ArrayList<IdsPair> idsPairs = convertToIdsPairs(photo_list_adapter.selected_photos);

        for (IdsPair el : idsPairs) {
            KApplication.db.deleteAlbumPhoto(aid, album_owner_id, el.id, el.owner_id);
        }

        disableSelectModeForAction();
        requery();

        new Thread() {
            public void run() {
                Session session = KApplication.session;
                session.movePhotos(idsPairs, target_album_id, callback_delete, PhotosActivity.this);
            }
        }.start();
    }

    /**
     * Clearing the listener and photoList means a load that finishes later skips the UI update.
     */
    @Override
    protected void onDestroy() {
        if (photoList != null)
            photoList.listener = null;
        photoList = null;
        super.onDestroy();
    }
}
