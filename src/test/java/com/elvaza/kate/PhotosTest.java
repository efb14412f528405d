/*
 * Robolectric tests of the photo features: album lists, album grids, the photo viewer, uploads,
 * tags, avatars and photo attachments. Each test reads seed data through session calls, launches
 * screens from a bare host activity, and follows the intents the shadows queue using next, open
 * and receiveResult. It waits for background work with until, then reads the result back from the
 * server through session. myAlbum is the common starting point, and positions 0 and 1 of its grid
 * are used freely because it guarantees at least two photos.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Album;
import com.elvaza.kate.api.Attachment;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.CommentList;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.WallResponse;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.PhotoTag;
import com.elvaza.kate.api.User;
import com.elvaza.kate.notifications.PhotosNotification;
import com.elvaza.kate.photoupload.AlbumUploader;
import com.elvaza.kate.photoupload.AvatarUploader;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.photoupload.UploadCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import su.ynd.kate81.R;

/**
 * Test class whose setup gives every test a fresh file provider and a bare host activity to launch
 * screens from.
 */
public class PhotosTest extends AppTest {
    /** The seed's community with an album. */
    private static final long GROUP = 10;
    /**
     * Screens are launched from this activity, and next reads the intents it started.
     */
    private Activity host;

    @Before
    public void host() throws Exception {
        // A new MediaTest instance supplies a fresh file provider before each test.
        new MediaTest().freshFileProvider();
        host = Robolectric.buildActivity(Activity.class).create().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // The intent is removed from the shadow's queue. It must target cls before that activity
        // is built from it.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return open(cls, i);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Album> albums(long owner) {
        // The caller's cast assumes the callback received an ArrayList of albums.
        return (ArrayList<Album>) call(cb -> session.getAlbums(owner, null, null, null, 1, cb, null));
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Photo> photos(Album a) {
        // Asks for up to 100 photos from offset 0, enough for every seed album used here.
        return (ArrayList<Photo>) call(cb -> session.getPhotos(a.owner_id, a.aid, 0, 100, false, cb, null));
    }

    @SuppressWarnings("unchecked")
    private Photo byId(Photo p) {
        // Photo ids are sent as owner_pid. For example, owner 1 and pid 5 give "1_5". Only the
        // first returned photo is kept.
        return ((ArrayList<Photo>) call(cb -> session.getPhotosById(p.owner_id + "_" + p.pid, 1, null, cb, null))).get(0);
    }

    /** My first own album holding at least two photos. */
    private Album myAlbum() {
        // Albums with a non-positive aid are skipped. At least two photos are required because
        // tests use grid positions 0 and 1.
        for (Album a : albums(Long.parseLong(MID))) if (a.aid > 0 && photos(a).size() >= 2) return a;
        throw new AssertionError("the seed has no album of mine with photos");
    }

    @SuppressWarnings("unchecked")
    private User me() {
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(Long.valueOf(MID));
        // Profiles are requested with the photo_200 field so avatar changes can be compared before
        // and after.
        return ((ArrayList<User>) call(cb -> session.getProfiles(ids, null, "photo_200", null, cb, null))).get(0);
    }

    private PhotosActivity openAlbum(Album a) {
        // ShowAlbum starts PhotosActivity from the host, and next opens it from that intent.
        Helper.ShowAlbum(String.valueOf(a.owner_id), a.aid, host);
        return next(host, PhotosActivity.class);
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gv_photos);
    }

    /** Taps the item of the dialog shown last that reads as the string text. */
    private static void choose(int text) {
        // Items are matched by their toString against the string resource, and the first equal
        // item is clicked. The main looper then runs so the click's effects land before the caller
        // continues.
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i).toString().equals(RuntimeEnvironment.getApplication().getString(text))) {
                l.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        fail("no dialog item " + RuntimeEnvironment.getApplication().getString(text));
    }

    private static Set<String> titles(ListView albums) {
        Set<String> shown = new HashSet<>();
        // Items of the album list are AlbumsFragment.AlbumData. Only their titles are kept, as a
        // set, so order and duplicates do not matter.
        for (int i = 0; i < albums.getCount(); i++) shown.add(((AlbumsFragment.AlbumData) albums.getItemAtPosition(i)).title);
        return shown;
    }

    /** Runs the main looper (and its clock) until cond holds: background requests post their results to it; 5 s at most. */
    private static void until(BooleanSupplier cond) {
        // Each round advances the looper clock by 20 ms for delayed posts, and sleeps 20 ms of
        // real time for background threads. 250 rounds give the 5 s limit.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response at the URL, used to compare photo bytes with saved or
        // downloaded files.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private PhotoViewerActrivity viewer(PhotosActivity a, int pos) {
        // Tapping a grid cell starts the viewer, which next opens from the grid activity's queue.
        grid(a).performItemClick(null, pos, 0);
        return next(a, PhotoViewerActrivity.class);
    }

    private static void longPress(AdapterView<?> list, int pos, int item) {
        // The listener is called directly with a null view. choose then taps the named entry of
        // the menu dialog this shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
        choose(item);
    }

    private int rank(Album album) {
        // Position of the album in the server's current list order, or -1 when absent.
        ArrayList<Album> all = albums(Long.parseLong(MID));
        for (int i = 0; i < all.size(); i++) if (all.get(i).aid == album.aid) return i;
        return -1;
    }

    private static ListView albumList(AlbumsActivity2 a) {
        // The fragment in the container has a ListView as its root view, which the album helpers
        // read.
        return (ListView) a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static int position(ListView albums, long aid) {
        int pos = 0;
        while (((AlbumsFragment.AlbumData) albums.getItemAtPosition(pos)).id != aid) pos++;
        return pos;
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture from the stand-in, as a file of the gallery. */
    private File picture() throws Exception {
        // The file holds the big image of the first photo in myAlbum. Read permission is granted
        // so the app may open it as a gallery file.
        File f = new File(host.getCacheDir(), "pic.jpg");
        Files.write(f.toPath(), fetch(photos(myAlbum()).get(0).src_big));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return f;
    }

    /** Answers the gallery the screen opened with the file, then accepts the upload options it shows next. */
    private static void pick(Activity a, File f) {
        // The picked file is given both as the result data and as a one-element selected_photos
        // list. accept then handles the upload options screen that follows.
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(f));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)).putParcelableArrayListExtra("selected_photos", picked));
        accept(a);
    }

    private static void accept(Activity a) {
        // The options screen is opened from the queued intent and saved as is. Its result code and
        // intent are handed back to the caller's pending request.
        Intent options = shadowOf(a).getNextStartedActivityForResult().intent;
        PhotoUploadOptionsActivity o = open(PhotoUploadOptionsActivity.class, options);
        o.findViewById(R.id.btn_save).performClick();
        shadowOf(a).receiveResult(options, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
    }

    private static void attachPicture(Activity a, File f) {
        // Goes through the attach dialog to the gallery, answers it, and waits until the
        // attachment counter reads "1".
        a.findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.label_photo);
        choose(R.string.from_gallery);
        pick(a, f);
        until(() -> "1".equals(((TextView) a.findViewById(R.id.tv_attachments_count)).getText().toString()));
    }

    private static Photo firstPhoto(ArrayList<Attachment> attachments) {
        // Fails unless the first attachment is of type "photo", then returns that photo.
        assertEquals("photo", attachments.get(0).type);
        return attachments.get(0).photo;
    }

    @Test
    public void albumsOfAUserAndOfACommunityComeFromTheServer() {
        // Users are listed by their own id and communities by a negative id, so -GROUP is
        // community 10.
        for (long owner : new long[]{Long.parseLong(MID), -GROUP}) {
            Set<String> expected = new HashSet<>();
            for (Album a : albums(owner)) expected.add(a.title);
            assertFalse(expected.isEmpty());
            ProfileFragment.ShowAlbumsAcivity(host, owner);
            AlbumsActivity2 a = next(host, AlbumsActivity2.class);
            Set<String> shown = titles((ListView) a.getSupportFragmentManager().findFragmentById(R.id.container).getView());
            // The screen adds an all-photos entry that is not a server album. It must be present
            // and is removed, so the rest must equal the server's titles exactly.
            assertTrue(shown.remove(a.getString(R.string.all_photos)));
            assertEquals(expected, shown);
        }
    }

    @Test
    public void newAlbumFromTheAlbumsMenuIsCreatedAndListed() {
        ProfileFragment.ShowAlbumsAcivity(host, Long.parseLong(MID));
        AlbumsActivity2 a = next(host, AlbumsActivity2.class);
        int before = albums(Long.parseLong(MID)).size();
        // Menu item 1 of the albums screen starts NewAlbumActivity, which creates "Trip" on the
        // server.
        shadowOf(a).clickMenuItem(1);
        NewAlbumActivity n = next(a, NewAlbumActivity.class);
        ((EditText) n.findViewById(R.id.title)).setText("Trip");
        n.findViewById(R.id.btn_done).performClick();
        until(n::isFinishing);
        assertEquals(before + 1, albums(Long.parseLong(MID)).size());
        // RESULT_OK with no data is given to the albums screen's pending request. It must then
        // list "Trip" without being reopened.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        until(() -> titles(list).contains("Trip"));
    }

    @Test
    public void albumGridShowsItsPhotosAndDeletesTheOneChosen() {
        Album album = myAlbum();
        int count = photos(album).size();
        PhotosActivity a = openAlbum(album);
        GridView g = grid(a);
        assertEquals(count, g.getCount());
        Photo gone = (Photo) g.getItemAtPosition(0);
        // The grid shrinks by one as soon as done is pressed. The server is polled separately
        // until it too holds one photo fewer, and the removed pid must be gone.
        g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
        choose(R.string.delete);
        a.findViewById(R.id.btn_done).performClick();
        assertEquals(count - 1, g.getCount());
        until(() -> photos(album).size() == count - 1);
        for (Photo p : photos(album)) assertNotEquals(gone.pid, p.pid);
    }

    @Test
    public void allPhotosOfAUserAreShown() {
        Intent i = new Intent(host, AllPhotosActivity.class).putExtra("owner_id", Long.valueOf(MID));
        PhotosActivity a = open(AllPhotosActivity.class, i);
        Object all = call(cb -> session.getAllPhotos(Long.valueOf(MID), 0, 100, false, cb, null));
        assertTrue(((ArrayList<?>) all).size() > 0);
        assertEquals(((ArrayList<?>) all).size(), grid(a).getCount());
    }

    @Test
    public void viewerLikesThePhotoAndOpensItsComments() {
        Album album = myAlbum();
        PhotosActivity a = openAlbum(album);
        int pos = 0;
        while (pos < grid(a).getCount() - 1 && byId((Photo) grid(a).getItemAtPosition(pos)).comments_count == 0) pos++;
        Photo p = byId((Photo) grid(a).getItemAtPosition(pos));
        boolean liked = Boolean.TRUE.equals(p.user_likes);
        grid(a).performItemClick(null, pos, 0);
        PhotoViewerActrivity v = next(a, PhotoViewerActrivity.class);
        v.findViewById(R.id.btn_likes).performClick();
        // The like toggles user_likes, and the count moves by one in the matching direction. For
        // example, an unliked photo with 2 likes must show 3.
        until(() -> byId(p).user_likes != liked);
        assertEquals(p.like_count + (liked ? -1 : 1), (int) byId(p).like_count);
        v.findViewById(R.id.btn_comments).performClick();
        CommentsActivity c = next(v, CommentsActivity.class);
        // Both values are compared as strings, since the pid extra is read as a long.
        assertEquals(String.valueOf(p.pid), String.valueOf(c.getIntent().getLongExtra("com.elvaza.kate.current_photo_pid", 0)));
        assertEquals((int) p.comments_count, ((ListView) c.findViewById(R.id.lv_comment_list)).getAdapter().getCount());
    }

    @Test
    public void photoPickedInTheGalleryIsUploadedIntoTheAlbumWithItsCaption() throws Exception {
        Album album = myAlbum();
        int count = photos(album).size();
        File f = new File(host.getCacheDir(), "beach.jpg");
        Files.write(f.toPath(), fetch(photos(album).get(0).src_big));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PhotosActivity a = openAlbum(album);
        shadowOf(a).clickMenuItem(R.id.upload);
        choose(R.string.from_gallery);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        // Choosing from gallery must open the bucket chooser. Its result carries only the
        // selected_photos list.
        assertEquals(PhotoChooserBucketsActivity.class.getName(), gallery.getComponent().getClassName());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(f));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selected_photos", picked));
        Intent options = shadowOf(a).getNextStartedActivityForResult().intent;
        PhotoUploadOptionsActivity o = open(PhotoUploadOptionsActivity.class, options);
        ((EditText) o.findViewById(R.id.caption)).setText("Beach");
        o.findViewById(R.id.btn_save).performClick();
        // Saving the options without touching the resize setting must return resize_option 2.
        assertEquals(2, shadowOf(o).getResultIntent().getIntExtra("resize_option", -1));
        shadowOf(a).receiveResult(options, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
        until(() -> grid(a).getCount() == count + 1);
        assertEquals(count + 1, photos(album).size());
        // The new photo is expected at index count, right after the photos that were there, and to
        // carry the caption typed in the options.
        assertEquals("Beach", byId((Photo) grid(a).getItemAtPosition(count)).phototext);
    }

    @Test
    public void photosChosenFromMyAlbumsComeBackToTheCaller() {
        Album album = myAlbum();
        PhotosActivity grid = openAlbum(album);
        // The albums chooser is started with the grid activity as caller and null for the other
        // arguments.
        PhotoChooser.startAlbumsActivity(grid, null, false, null);
        AlbumsActivity2 albums = next(grid, AlbumsActivity2.class);
        ListView list = (ListView) albums.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        int pos = 0;
        while (((AlbumsFragment.AlbumData) list.getItemAtPosition(pos)).id != album.aid) pos++;
        list.performItemClick(null, pos, pos);
        Intent pick = shadowOf(albums).getNextStartedActivityForResult().intent;
        PhotosActivity select = open(PhotosActivity.class, pick);
        GridView g = grid(select);
        Photo p = (Photo) g.getItemAtPosition(1);
        // Clicking the checkbox container in a fresh row view for position 1 selects that photo in
        // the selection grid.
        g.getAdapter().getView(1, null, g).findViewById(R.id.checkBoxParent).performClick();
        select.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(albums).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        until(albums::isFinishing);
        // Each selected photo comes back as "photo" plus owner_pid. For example, owner 1 and pid 5
        // give "photo1_5".
        assertEquals("photo" + p.owner_id + "_" + p.pid, shadowOf(albums).getResultIntent().getStringArrayListExtra("selected_photos").get(0));
    }

    @Test
    public void viewerSavesThePhotoIntoThePhotoFolder() throws Exception {
        Album album = myAlbum();
        PhotosActivity a = openAlbum(album);
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        grid(a).performItemClick(null, 0, 0);
        PhotoViewerActrivity v = next(a, PhotoViewerActrivity.class);
        // Menu item 3 saves the shown photo. The toast marks the end, and it must name the save
        // directory.
        shadowOf(v).clickMenuItem(3);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The saved file is named owner_pid.jpg and must equal the photo's big image byte for
        // byte.
        File saved = new File(PhotoSaver.getSaveDir(), p.owner_id + "_" + p.pid + ".jpg");
        assertArrayEquals(fetch(p.src_big), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(PhotoSaver.getSaveDir().getAbsolutePath()));
    }

    @Test
    public void viewerOpensThePhotoDetailsWithOwnerAndAlbum() {
        Album album = myAlbum();
        PhotosActivity a = openAlbum(album);
        grid(a).performItemClick(null, 0, 0);
        PhotoViewerActrivity v = next(a, PhotoViewerActrivity.class);
        v.findViewById(R.id.tv_description).performClick();
        PhotoDetailsActivity d = next(v, PhotoDetailsActivity.class);
        assertTrue(((TextView) d.findViewById(R.id.tv_album)).getText().toString().contains(album.title));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_sender).getVisibility());
    }

    @Test
    public void squareCropOfAPictureBecomesMyAvatar() throws Exception {
        File f = new File(host.getCacheDir(), "me.png");
        Files.write(f.toPath(), fetch(photos(myAlbum()).get(0).src_big));
        // The viewer is asked to crop. OK must return x_y_w as three integers, the last at least
        // 1.
        Intent i = new Intent(host, SinglePhotoViewer.class).putExtra("uri", Uri.fromFile(f)).putExtra("resize_option", 0)
                .putExtra("rotate", 0).putExtra("crop", true);
        SinglePhotoViewer s = open(SinglePhotoViewer.class, i);
        s.findViewById(R.id.btn_ok).performClick();
        Intent r = shadowOf(s).getResultIntent();
        assertTrue(r.getStringExtra("x_y_w").matches("\\d+,\\d+,[1-9]\\d*"));
        String before = me().photo_200;
        final Object[] done = new Object[1];
        // The uploader reports through done: a list on success or the error text on failure. The
        // assertion message shows whichever arrived.
        new AvatarUploader(host, r.getParcelableExtra("uri"), r.getIntExtra("resize_option", 2), new UploadCallback() {
            @Override
            public void uploadFinished(ArrayList photos) { done[0] = photos; }

            @Override
            public void failed(String error) { done[0] = error; }
        }, r.getIntExtra("rotate", 0)).setSquareCrop(r.getStringExtra("x_y_w")).upload();
        until(() -> done[0] != null);
        assertTrue(String.valueOf(done[0]), done[0] instanceof ArrayList);
        assertNotEquals(before, me().photo_200);
    }

    @Test
    public void newPhotosNotificationOpensThePhotosIAmTaggedOn() {
        // The notification intent opens a PhotosActivity whose grid must hold as many photos as
        // the server's new tags.
        PhotosNotification.display(host, 1, true);
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        PhotosActivity a = open(PhotosActivity.class, i);
        Object tagged = call(cb -> session.getNewPhotoTags(0, 100, cb, null));
        assertTrue(((ArrayList<?>) tagged).size() > 0);
        assertEquals(((ArrayList<?>) tagged).size(), grid(a).getCount());
    }

    @Test
    public void aTagOnMeIsConfirmedFromTheSinglePhotoView() {
        // An aid of -10000 with this user's uid opens a grid that must start with one photo.
        Intent i = new Intent(host, PhotosActivity.class).putExtra("com.elvaza.kate.uid", MID).putExtra("com.elvaza.kate.aid", -10000L);
        PhotosActivity a = open(PhotosActivity.class, i);
        until(() -> grid(a).getCount() == 1);
        grid(a).performItemClick(null, 0, 0);
        Intent single = shadowOf(a).getNextStartedActivityForResult().intent;
        SinglePhotoViewer s = open(SinglePhotoViewer.class, single);
        until(() -> s.findViewById(R.id.ll_confirm_buttons).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.btn_confirm).performClick();
        until(s::isFinishing);
        // The viewer's result code is handed back with no data. The grid must then empty, and the
        // server must report no new tags.
        shadowOf(a).receiveResult(single, shadowOf(s).getResultCode(), null);
        until(() -> grid(a).getCount() == 0);
        assertTrue(((ArrayList<?>) call(cb -> session.getNewPhotoTags(0, 100, cb, null))).isEmpty());
    }

    @Test
    public void viewerMovesThePhotoIntoAnotherAlbumOfMine() {
        Album album = myAlbum();
        // A second album is created so the photo has somewhere to move.
        Album target = (Album) call(cb -> session.createAlbum("Trip", null, null, null, null, cb, null));
        PhotosActivity a = openAlbum(album);
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        grid(a).performItemClick(null, 0, 0);
        PhotoViewerActrivity v = next(a, PhotoViewerActrivity.class);
        // Menu item 12 shows the dialog that holds the move entry. The album picker's result is
        // then handed back to the viewer.
        shadowOf(v).clickMenuItem(12);
        choose(R.string.label_move_to_album);
        Intent pick = shadowOf(v).getNextStartedActivityForResult().intent;
        AlbumsActivity2 albums = open(AlbumsActivity2.class, pick);
        until(() -> titles(albumList(albums)).contains("Trip"));
        albumList(albums).performItemClick(null, position(albumList(albums), target.aid), 0);
        shadowOf(v).receiveResult(pick, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        until(() -> byId(p).aid == target.aid);
        // After the move, the grid still lists one photo more than the server has left in the
        // album.
        assertEquals(photos(album).size(), grid(a).getCount() - 1);
    }

    @Test
    public void albumEditedFromTheListGetsItsNewTitle() {
        Album album = myAlbum();
        ProfileFragment.ShowAlbumsAcivity(host, Long.parseLong(MID));
        AlbumsActivity2 a = next(host, AlbumsActivity2.class);
        until(() -> titles(albumList(a)).contains(album.title));
        // Editing from the list opens NewAlbumActivity prefilled with the current title. The new
        // title must then show in the list and on the server.
        longPress(albumList(a), position(albumList(a), album.aid), R.string.label_edit);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        NewAlbumActivity n = open(NewAlbumActivity.class, edit);
        assertEquals(album.title, ((EditText) n.findViewById(R.id.title)).getText().toString());
        ((EditText) n.findViewById(R.id.title)).setText("Winter");
        n.findViewById(R.id.btn_done).performClick();
        until(n::isFinishing);
        shadowOf(a).receiveResult(edit, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
        until(() -> titles(albumList(a)).contains("Winter"));
        for (Album x : albums(Long.parseLong(MID))) if (x.aid == album.aid) assertEquals("Winter", x.title);
    }

    @Test
    public void albumDeletedFromTheListIsGoneAfterConfirming() {
        Album album = myAlbum();
        ProfileFragment.ShowAlbumsAcivity(host, Long.parseLong(MID));
        AlbumsActivity2 a = next(host, AlbumsActivity2.class);
        until(() -> titles(albumList(a)).contains(album.title));
        longPress(albumList(a), position(albumList(a), album.aid), R.string.delete);
        yes();
        until(() -> !titles(albumList(a)).contains(album.title));
        // No album on the server may keep the deleted aid.
        for (Album x : albums(Long.parseLong(MID))) assertNotEquals(album.aid, x.aid);
    }

    @Test
    public void albumMovedBeforeTheAlbumTappedNext() {
        Album first = myAlbum();
        Album second = (Album) call(cb -> session.createAlbum("Trip", null, null, null, null, cb, null));
        ProfileFragment.ShowAlbumsAcivity(host, Long.parseLong(MID));
        AlbumsActivity2 a = next(host, AlbumsActivity2.class);
        until(() -> titles(albumList(a)).contains("Trip"));
        // After reorder is chosen on "Trip", tapping the first album must place "Trip" before it,
        // both on the server and in the list.
        longPress(albumList(a), position(albumList(a), second.aid), R.string.reorder_photo);
        albumList(a).performItemClick(null, position(albumList(a), first.aid), 0);
        until(() -> rank(second) < rank(first));
        until(() -> position(albumList(a), second.aid) < position(albumList(a), first.aid));
    }

    @Test
    public void gridMovesTheChosenPhotoIntoAnotherAlbum() {
        Album album = myAlbum();
        Album target = (Album) call(cb -> session.createAlbum("Trip", null, null, null, null, cb, null));
        PhotosActivity a = openAlbum(album);
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        longPress(grid(a), 0, R.string.label_move_to_album);
        a.findViewById(R.id.btn_done).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        AlbumsActivity2 albums = open(AlbumsActivity2.class, pick);
        until(() -> titles(albumList(albums)).contains("Trip"));
        albumList(albums).performItemClick(null, position(albumList(albums), target.aid), 0);
        shadowOf(a).receiveResult(pick, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        until(() -> byId(p).aid == target.aid);
        // Unlike the viewer path, moving from the grid leaves the grid's count equal to what the
        // server still holds.
        assertEquals(photos(album).size(), grid(a).getCount());
    }

    @Test
    public void gridPutsAPhotoBeforeTheOneTappedNext() {
        Album album = myAlbum();
        PhotosActivity a = openAlbum(album);
        Photo last = (Photo) grid(a).getItemAtPosition(grid(a).getCount() - 1);
        // The last photo is picked for reorder and cell 0 is tapped. It must become first on the
        // server and in the grid.
        longPress(grid(a), grid(a).getCount() - 1, R.string.reorder_photo);
        grid(a).performItemClick(null, 0, 0);
        until(() -> photos(album).get(0).pid == last.pid);
        assertEquals(last.pid, ((Photo) grid(a).getItemAtPosition(0)).pid);
    }

    @Test
    public void albumCommentsShowTheCommentsOnItsPhotos() {
        PhotosActivity a = openAlbum(myAlbum());
        shadowOf(a).clickMenuItem(R.id.album_comments);
        AlbumCommentsActivity c = next(a, AlbumCommentsActivity.class);
        settle();
        ListView list = c.findViewById(R.id.lv_comment_list);
        // myAlbum's photos together hold one comment in the seed, so the list shows one row.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void albumCommentDeletedIsGoneFromTheServer() {
        Album album = myAlbum();
        Photo second = photos(album).get(1);
        // A comment is added to the second photo so the album comments screen has a known row to
        // delete.
        call(cb -> session.createPhotoComment(second.pid, Long.valueOf(second.owner_id), "Nice", null, null, false, null, cb, null));
        PhotosActivity a = openAlbum(album);
        shadowOf(a).clickMenuItem(R.id.album_comments);
        AlbumCommentsActivity c = next(a, AlbumCommentsActivity.class);
        settle();
        ListView list = c.findViewById(R.id.lv_comment_list);
        int pos = 0;
        while (!"Nice".equals(((CommentTag) list.getAdapter().getView(pos, null, list).getTag()).message)) pos++;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        choose(R.string.delete);
        yes();
        until(() -> ((CommentList) call(cb -> session.getPhotoComments(second.pid, Long.valueOf(second.owner_id), 0, 20, null, cb, null))).comments.isEmpty());
    }


    @Test
    public void viewerListsWhoLikedThePhoto() {
        PhotoViewerActrivity v = viewer(openAlbum(myAlbum()), 0);
        // Menu item 8 opens the likes list, which must show one user.
        shadowOf(v).clickMenuItem(8);
        LikesActivity l = next(v, LikesActivity.class);
        settle();
        ListView list = l.findViewById(R.id.lv_user_list);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void viewerCopiesThePhotoLink() {
        PhotosActivity a = openAlbum(myAlbum());
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        PhotoViewerActrivity v = viewer(a, 0);
        // Menu item 13 shows the dialog holding the site link entry. The copied text must end in
        // "/photo" plus owner_pid.
        shadowOf(v).clickMenuItem(13);
        choose(R.string.label_site_photo_link);
        ClipboardManager cm = (ClipboardManager) v.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/photo" + p.owner_id + "_" + p.pid));
    }

    @Test
    public void viewerDeletesThePhotoAfterConfirming() {
        Album album = myAlbum();
        int count = photos(album).size();
        PhotoViewerActrivity v = viewer(openAlbum(album), 0);
        // Menu item 29 asks for confirmation. After yes, the server album must shrink by one.
        shadowOf(v).clickMenuItem(29);
        yes();
        until(() -> photos(album).size() == count - 1);
    }

    @Test
    public void viewerChangesTheCaption() {
        PhotosActivity a = openAlbum(myAlbum());
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        PhotoViewerActrivity v = viewer(a, 0);
        // Menu item 12 also holds the caption entry. The edit result must update the viewer's
        // description and the server's caption.
        shadowOf(v).clickMenuItem(12);
        choose(R.string.label_change_description);
        Intent edit = shadowOf(v).getNextStartedActivityForResult().intent;
        PhotoEditActivity e = open(PhotoEditActivity.class, edit);
        ((EditText) e.findViewById(R.id.tb_caption)).setText("Calm sea");
        e.findViewById(R.id.btn_done).performClick();
        until(e::isFinishing);
        shadowOf(v).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        assertTrue(((TextView) v.findViewById(R.id.tv_description)).getText().toString().contains("Calm sea"));
        assertEquals("Calm sea", byId(p).phototext);
    }

    @Test
    public void viewerCopiesACommunityPhotoIntoMySavedPhotos() {
        Album events = albums(-GROUP).get(0);
        PhotoViewerActrivity v = viewer(openAlbum(events), 0);
        // Menu item 24 copies the photo. Afterwards the first photo of this user's album -15 must
        // carry the same caption as the community photo.
        shadowOf(v).clickMenuItem(24);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        Album saved = new Album();
        saved.owner_id = Long.parseLong(MID);
        saved.aid = -15;
        assertEquals(photos(events).get(0).phototext, photos(saved).get(0).phototext);
    }

    @Test
    public void viewerReportsACommunityPhoto() {
        PhotoViewerActrivity v = viewer(openAlbum(albums(-GROUP).get(0)), 0);
        // Menu item 34 shows a list of reasons. Picking the first must end in a toast reading the
        // done string.
        shadowOf(v).clickMenuItem(34);
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(null, 0, 0);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(v.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerMakesAProfilePhotoMyAvatarAgain() {
        Album profile = new Album();
        profile.owner_id = Long.parseLong(MID);
        // Photos of album -6 are opened. Menu item 35 must change photo_200 in this user's
        // profile.
        profile.aid = -6;
        String before = me().photo_200;
        PhotoViewerActrivity v = viewer(openAlbum(profile), 0);
        shadowOf(v).clickMenuItem(35);
        until(() -> !before.equals(me().photo_200));
    }

    @Test
    public void viewerSwipesToTheNextPhoto() {
        PhotosActivity a = openAlbum(myAlbum());
        Photo second = (Photo) grid(a).getItemAtPosition(1);
        PhotoViewerActrivity v = viewer(a, 0);
        View pages = v.findViewById(R.id.image_layout);
        long t = SystemClock.uptimeMillis();
        // A leftward drag at y = 200 through x 310, 260, 100 and 10. The first event is DOWN, the
        // last UP and the rest MOVE, with event times 10 ms apart.
        float[] xs = {310, 260, 100, 10};
        for (int i = 0; i < xs.length; i++)
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 200, 0));
        // Three rounds of 200 ms on the looper clock, each followed by computeScroll, let the page
        // scroll settle so the description shows the second photo.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            pages.computeScroll();
        }
        assertTrue(((TextView) v.findViewById(R.id.tv_description)).getText().toString().contains(second.phototext));
    }

    @Test
    public void viewerShowsWhoIsTaggedOnThePhoto() {
        PhotoViewerActrivity v = viewer(openAlbum(myAlbum()), 0);
        v.findViewById(R.id.btn_tags).performClick();
        ViewGroup tags = v.findViewById(R.id.fl_tags_placeholder);
        // Showing tags must add one tag view, and its name must match the seed tag.
        until(() -> tags.getChildCount() == 1);
        assertEquals("Maria Ivanova", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_ph_tag_name)).getText().toString());
    }

    @Test
    public void viewerSharesThePictureWithAnotherApp() {
        PhotoViewerActrivity v = viewer(openAlbum(myAlbum()), 0);
        v.findViewById(R.id.btn_share).performClick();
        choose(R.string.label_send_photo_to);
        // The started activity is a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the
        // picture as an EXTRA_STREAM uri.
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    @Test
    public void viewerSendsThePhotoToAFriend() {
        // DialogsActivity is opened and settled first so the members screen's dialog list has rows
        // to pick from.
        open(DialogsActivity.class, new Intent());
        settle();
        PhotosActivity a = openAlbum(myAlbum());
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        PhotoViewerActrivity v = viewer(a, 0);
        v.findViewById(R.id.btn_share).performClick();
        choose(R.string.label_menu_send_to_friend);
        MembersActivity members = next(v, MembersActivity.class);
        MessagesFragment dialogs = null;
        for (androidx.fragment.app.Fragment x : members.getSupportFragmentManager().getFragments())
            if (x instanceof MessagesFragment) dialogs = (MessagesFragment) x;
        ListView lv = dialogs.getView().findViewById(R.id.lv_message_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (Long.valueOf(3).equals(MessagesTest.row(lv, i).getTag())) lv.performItemClick(MessagesTest.row(lv, i), i, 0);
        NewMessageActivity compose = next(members, NewMessageActivity.class);
        compose.findViewById(R.id.btn_new_message_send).performClick();
        idle();
        assertEquals(p.pid, firstPhoto(MessagesTest.history(3).get(0).attachments).pid);
    }

    @Test
    public void viewerPublishesThePhotoOnMyWall() {
        PhotosActivity a = openAlbum(myAlbum());
        Photo p = (Photo) grid(a).getItemAtPosition(0);
        PhotoViewerActrivity v = viewer(a, 0);
        v.findViewById(R.id.btn_share).performClick();
        choose(R.string.publish_desc);
        WallPostActivity post = next(v, WallPostActivity.class);
        post.findViewById(R.id.btn_new_comment_save).performClick();
        idle();
        assertEquals(p.pid, firstPhoto(wall().attachments).pid);
    }

    private com.elvaza.kate.api.WallMessage wall() {
        // First item of this user's wall, read with filter "all" from the first 20 posts.
        return ((WallResponse) call(cb -> session.getWallMessages(Long.parseLong(MID), 0, 20, "all", cb, null))).items.get(0);
    }

    @Test
    public void photoTakenWithTheCameraGoesToTheUploadOptions() throws Exception {
        // External storage is reported mounted before the camera entry is chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotosActivity a = openAlbum(myAlbum());
        shadowOf(a).clickMenuItem(R.id.upload);
        choose(R.string.from_camera);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written into the file the camera was meant to fill. The upload options
        // must then receive that file's uri as the first entry of uris.
        Files.write(PhotoChooser.getTempFile().toPath(), Files.readAllBytes(picture().toPath()));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent options = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PhotoUploadOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(Uri.fromFile(PhotoChooser.getTempFile()), ((ArrayList<?>) options.getSerializableExtra("uris")).get(0));
    }

    @Test
    public void pictureAtALinkIsDownloadedForTheUploadOptions() throws Exception {
        String link = photos(myAlbum()).get(0).src_big;
        MessageThreadActivity t = conversation();
        t.findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.photo_by_link);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_message)).setText(link);
        yes();
        until(() -> shadowOf(t).peekNextStartedActivityForResult() != null);
        Uri file = (Uri) ((ArrayList<?>) shadowOf(t).getNextStartedActivityForResult().intent.getSerializableExtra("uris")).get(0);
        // The file handed to the upload options must equal the image at the link byte for byte.
        assertArrayEquals(fetch(link), Files.readAllBytes(new File(file.getPath()).toPath()));
    }

    private static MessageThreadActivity conversation() {
        // The conversation with user 2 is built and set up, and idle lets its loading finish.
        MessageThreadActivity t = Robolectric.buildActivity(MessageThreadActivity.class, new Intent().putExtra("com.elvaza.kate.message_uid", 2L)).setup().get();
        idle();
        return t;
    }

    @Test
    public void pictureAttachedToANewPostIsPublishedWithIt() throws Exception {
        WallPostActivity a = open(WallPostActivity.class, new Intent(host, WallPostActivity.class));
        attachPicture(a, picture());
        a.findViewById(R.id.btn_new_comment_save).performClick();
        until(a::isFinishing);
        assertTrue(firstPhoto(wall().attachments).pid > 0);
    }

    @Test
    public void pictureAttachedToAMessageIsSentWithIt() throws Exception {
        NewMessageActivity a = open(NewMessageActivity.class, new Intent().putExtra("com.elvaza.kate.chat_id", 0L).putExtra("com.elvaza.kate.user_id", "3"));
        attachPicture(a, picture());
        a.findViewById(R.id.btn_new_message_send).performClick();
        until(a::isFinishing);
        assertTrue(firstPhoto(MessagesTest.history(3).get(0).attachments).pid > 0);
    }

    @Test
    public void pictureAttachedToACommentIsPostedWithIt() throws Exception {
        // Comment type 1 on post 1 of owner 1. The new comment is read back as the last one of
        // that post.
        NewCommentActivity a = open(NewCommentActivity.class, new Intent().putExtra("com.elvaza.kate.pid", "1")
                .putExtra("com.elvaza.kate.owner_id", "1").putExtra("com.elvaza.kate.comment_type", 1));
        attachPicture(a, picture());
        a.findViewById(R.id.btn_new_comment_save).performClick();
        until(a::isFinishing);
        CommentList l = (CommentList) call(cb -> session.getWallComments(1L, 1L, 0, 20, false, null, 0, cb, null));
        assertTrue(firstPhoto(l.comments.get(l.comments.size() - 1).attachments).pid > 0);
    }

    @Test
    public void chatCoverIsUploadedFromTheChatSettings() throws Exception {
        open(DialogsActivity.class, new Intent());
        settle();
        long chat_id = chat().chat_id;
        String before = chat().photo_100;
        EditChatActivity a = open(EditChatActivity.class, new Intent().putExtra("com.elvaza.kate.chat_id", chat_id).putExtra("com.elvaza.kate.group_id", 0L));
        a.findViewById(R.id.btn_change_photo).performClick();
        choose(R.string.from_gallery);
        pick(a, picture());
        // The wait ends once the chat's photo_100 is set and differs from before.
        until(() -> chat().photo_100 != null && !chat().photo_100.equals(before));
    }

    @SuppressWarnings("unchecked")
    private Message chat() {
        // Returns the first dialog that has a chat_id, and fails when none does.
        for (Message d : (ArrayList<Message>) call(cb -> session.getMessagesDialogs(0, 0, false, cb, null)))
            if (d.chat_id != null) return d;
        throw new AssertionError("the seed has no chat");
    }

    @Test
    public void uploadShowsInANotificationThatKeepsItsFailure() throws Exception {
        final Object[] done = new Object[1];
        // The callback overrides only failed, and the test waits until that is called.
        // Notification 15 must first show the uploading title, then the failure text.
        new AlbumUploader(host, Uri.fromFile(picture()), 999, null, null, 0, new UploadCallback() {
            @Override
            public void failed(String error) { done[0] = error; }
        }, null, 0).upload();
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.getString(R.string.title_uploading_image), shadowOf(nm).getNotification(15).extras.getString("android.title"));
        until(() -> done[0] != null);
        assertEquals(host.getString(R.string.failed_to_upload_photo), shadowOf(nm).getNotification(15).extras.getString("android.text"));
    }

    @Test
    public void graffitiDrawnInAConversationIsAttached() {
        MessageThreadActivity t = conversation();
        t.findViewById(R.id.btn_add_attachment).performClick();
        choose(R.string.label_attach_graffiti);
        // GraffitiActivity's result is passed back without drawing. The attachment count must
        // reach "1" and the sent message to user 2 must carry a photo.
        Intent paint = shadowOf(t).getNextStartedActivityForResult().intent;
        GraffitiActivity g = open(GraffitiActivity.class, paint);
        g.findViewById(R.id.btn_done).performClick();
        shadowOf(t).receiveResult(paint, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        until(() -> "1".equals(((TextView) t.findViewById(R.id.tv_attachments_count)).getText().toString()));
        t.findViewById(R.id.btn_new_message).performClick();
        idle();
        assertTrue(firstPhoto(MessagesTest.history(2).get(0).attachments).pid > 0);
    }

    @Test
    public void gridLongPressListsWhoLikedAPhoto() {
        PhotosActivity a = openAlbum(myAlbum());
        // The grid's long-press "who likes" entry opens the likes list, expected to hold one user.
        longPress(grid(a), 0, R.string.who_likes);
        LikesActivity l = next(a, LikesActivity.class);
        settle();
        assertEquals(1, ((ListView) l.findViewById(R.id.lv_user_list)).getAdapter().getCount());
    }

    @Test
    public void gridLongPressChangesAPhotoCaption() {
        PhotosActivity a = openAlbum(myAlbum());
        Photo p = (Photo) grid(a).getItemAtPosition(1);
        // The caption is changed from the grid's long-press menu, and the server is polled until
        // the photo carries the new text.
        longPress(grid(a), 1, R.string.label_change_description);
        PhotoEditActivity e = next(a, PhotoEditActivity.class);
        ((EditText) e.findViewById(R.id.tb_caption)).setText("High peaks");
        e.findViewById(R.id.btn_done).performClick();
        until(() -> "High peaks".equals(byId(p).phototext));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void viewerPutsATagOfAFriendOnThePhoto() {
        PhotosActivity a = openAlbum(myAlbum());
        Photo p = (Photo) grid(a).getItemAtPosition(1);
        PhotoViewerActrivity v = viewer(a, 1);
        // Menu item 11 opens SinglePhotoViewer. OK there starts a member picker, and the test
        // waits for user 3 in the local db before returning member_id 3.
        shadowOf(v).clickMenuItem(11);
        SinglePhotoViewer s = open(SinglePhotoViewer.class, shadowOf(v).getNextStartedActivityForResult().intent);
        settle();
        s.findViewById(R.id.btn_ok).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        open(MembersActivity.class, pick);
        until(() -> KApplication.db.fetchUser(3) != null);
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("com.elvaza.kate.member_id", 3L));
        // The server is polled until the photo has a tag, which must belong to user 3.
        until(() -> !((ArrayList<?>) call(cb -> session.getPhotoTagsById(p.pid, Long.valueOf(p.owner_id), cb, null))).isEmpty());
        assertEquals(3, ((ArrayList<PhotoTag>) call(cb -> session.getPhotoTagsById(p.pid, Long.valueOf(p.owner_id), cb, null))).get(0).uid);
    }
}
