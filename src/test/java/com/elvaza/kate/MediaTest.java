/*
 * Opens the video, audio, playlist and document screens with the intents their callers build.
 * Because these screens load in the background, each test polls the main looper with until and
 * shows. Results are checked on screen, in the shadows' recorded intents, results and requests,
 * and again through session calls. The helpers simulate taps, long taps, menu-dialog choices and
 * text-dialog answers; they always act on the latest dialog shown. Before each test the @Before
 * method clears FileProvider's static folder cache.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.AudioAlbum;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.video_cache.VideoCache;
import com.elvaza.kate.video_cache.VideoCacheService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import su.ynd.kate81.R;

/** Videos, audio lists and documents of the seed account, opened the way their callers open them. */
public class MediaTest extends AppTest {
    /**
     * The user id 1, used as the owner for all "my" lists.
     */
    static final long ME = 1;

    /** FileProvider keeps the folders of the first test that used it; each test has folders of its own. */
    @Before
    public void freshFileProvider() throws Exception {
        // The private static field is looked up by name and read with a null receiver. If
        // FileProvider has no field of that name, every test fails in setup with
        // NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static ListView list(Activity a) { return a.findViewById(R.id.list); }

    /**
     * Model items give their title field directly. Any other item has its row inflated and the
     * view with id R.id.title read. The order follows adapter positions.
     */
    static List<String> titles(ListView l) {
        List<String> r = new ArrayList<>();
        ListAdapter ad = l.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            r.add(o instanceof Video ? ((Video) o).title : o instanceof Audio ? ((Audio) o).title : o instanceof AudioAlbum ? ((AudioAlbum) o).title
                    : ((TextView) ad.getView(i, null, l).findViewById(R.id.title)).getText().toString());
        }
        return r;
    }

    /** Starts the activity with the intent its callers build; what it loads is awaited with until. */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity through create, start and resume. Draining then runs what those
        // steps posted, but not replies that arrive later from other threads.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        drain();
        return a;
    }

    /**
     * idle runs only tasks that are already due. It never advances the looper's clock, unlike
     * idleFor.
     */
    static void drain() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds (background requests included), for up to 5 s. */
    static void until(BooleanSupplier done) {
        // The loop allows 500 rounds of drain plus a 10 ms sleep, about 5 s. The sleep lets
        // background threads post their replies. A final drain and check after the loop means a
        // late result still passes, and a miss fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            drain();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        drain();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the list shows these titles, in this order. */
    static void shows(ListView l, String... want) {
        // The whole list is compared in order with the same budget. Calling it with no titles
        // waits for an empty list.
        for (int i = 0; i < 500 && !titles(l).equals(List.of(want)); i++) {
            drain();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertEquals(List.of(want), titles(l));
    }

    /** Taps the row as the list does: its view goes to the item click listener. */
    static void tap(ListView l, int position) {
        // A freshly built row view is clicked instead of a child on screen, because the list is
        // never laid out here.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        drain();
    }

    static void longTap(ListView l, int position) {
        // The long-click listener is called directly, which fails with NullPointerException if the
        // screen set none.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        drain();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Picks the item with this label in the menu dialog on screen. */
    static void choose(int label) {
        // Each adapter item is compared through String.valueOf with the label string, and the
        // first match is clicked. If no item matches, an AssertionError names the missing label.
        ListView items = dialog().getListView();
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                drain();
                return;
            }
        throw new AssertionError("no menu item " + text);
    }

    /** Types into the dialog's text field and presses OK. */
    static void answer(String text) {
        AlertDialog d = dialog();
        // The first EditText found depth-first in the dialog's decor view receives the text.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
    }

    /**
     * Depth-first search of a view tree: it returns the view itself if it matches, else the first
     * match among its children, else null.
     */
    static <V> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V r = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (r != null) return r;
            }
        return null;
    }

    /**
     * Each screen reads the owner under its own extra key. Video lists use the prefixed user_id,
     * audio uses the prefixed owner_id and documents use a bare owner_id.
     */
    static Intent videos(long owner) { return new Intent().putExtra("com.elvaza.kate.user_id", owner); }

    static Intent audio(long owner) { return new Intent().putExtra("com.elvaza.kate.owner_id", owner); }

    static Intent docs(long owner) { return new Intent().putExtra("owner_id", owner); }

    static File file(String name, byte[] bytes) throws Exception {
        // Test files go in the application cache folder, and an existing file of the same name is
        // overwritten.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** A 1x1 GIF. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1, '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    // video

    @Test
    public void videosOfAUserACommunityAndAnAlbumAreListed() {
        // A video titled Clip is saved first, so my list shows it before Holiday.
        call(c -> session.saveVideo("Clip", null, null, null, null, false, null, c, null));
        shows(list(start(VideoActivity2.class, videos(ME))), "Clip", "Holiday");
        shows(list(start(VideoActivity2.class, videos(-10))), "Meetup");
        VideoAlbumsActivity albums = start(VideoAlbumsActivity.class, new Intent().putExtra("com.elvaza.kate.owner_id", ME));
        ListView l = albums.findViewById(R.id.lv_audio_list);
        until(() -> titles(l).contains("Trips"));
        // The album is found by title because its position is not fixed.
        tap(l, titles(l).indexOf("Trips"));
        shows(list(start(VideoActivity2.class, shadowOf(albums).getNextStartedActivity())), "Holiday");
    }

    @Test
    public void theVideoSearchOptionsGoWithTheSearch() {
        // A search for "e" widens the list to Meetup and Holiday. The menu item with id 1704 then
        // starts the options screen for a result, whose result is handed back by hand. With
        // duration position 2 the list ends up empty.
        VideoActivity2 a = start(VideoActivity2.class, videos(ME));
        shows(list(a), "Holiday");
        a.findViewById(R.id.fl_button_search).performClick();
        answer("e");
        shows(list(a), "Meetup", "Holiday");
        shadowOf(a).clickMenuItem(1704);
        Intent options = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchVideoParamsActivity p = start(SearchVideoParamsActivity.class, options);
        ((Spinner) p.findViewById(R.id.sp_video_duration)).setSelection(2);
        p.findViewById(R.id.btn_search).performClick();
        shadowOf(a).receiveResult(options, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        shows(list(a));
    }

    /** My videos, with a tap on the first. */
    private static VideoActivity2 tapMyVideo(Intent intent) {
        VideoActivity2 a = start(VideoActivity2.class, intent);
        shows(list(a), "Holiday");
        tap(list(a), 0);
        return a;
    }

    @Test
    public void aPickedVideoGoesBackToTheCaller() {
        // With select_video, the tapped video's menu offers attach. The result carries video id 1
        // and the owner.
        VideoActivity2 a = tapMyVideo(videos(ME).putExtra("com.elvaza.kate.select_video", true));
        choose(R.string.attach);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getLongExtra("video_id", 0));
        assertEquals(ME, shadowOf(a).getResultIntent().getLongExtra("owner_id", 0));
    }

    @Test
    public void playingAVideoHandsItsFileToAPlayer() {
        VideoActivity2 a = tapMyVideo(videos(ME));
        choose(R.string.play_video);
        // The player intent is started asynchronously, so the test polls with peek, which leaves
        // the intent in place, before taking it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/f/v1_1.mp4"));
    }

    @Test
    public void videoAlbumsAreCreatedRenamedAndDeleted() {
        VideoAlbumsActivity a = start(VideoAlbumsActivity.class, new Intent().putExtra("com.elvaza.kate.owner_id", ME));
        ListView l = a.findViewById(R.id.lv_audio_list);
        until(() -> titles(l).contains("Trips"));
        // The menu item with id 1 starts the album form. The save helper fills it in and returns
        // its result, then renaming through the long-tap menu and deleting are checked while Trips
        // stays listed.
        shadowOf(a).clickMenuItem(1);
        save(a, "Concerts");
        until(() -> titles(l).contains("Concerts"));
        longTap(l, titles(l).indexOf("Concerts"));
        choose(R.string.label_edit);
        save(a, "Gigs");
        until(() -> titles(l).contains("Gigs") && !titles(l).contains("Concerts"));
        longTap(l, titles(l).indexOf("Gigs"));
        choose(R.string.delete);
        until(() -> !titles(l).contains("Gigs") && titles(l).contains("Trips"));
    }

    /** Fills the album form the albums screen opened, saves it and hands its result back. */
    private static void save(VideoAlbumsActivity albums, String title) {
        Intent form = shadowOf(albums).getNextStartedActivity();
        VideoAlbumActivity f = start(VideoAlbumActivity.class, form);
        ((EditText) f.findViewById(R.id.title)).setText(title);
        f.findViewById(R.id.btn_done).performClick();
        until(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        // Only the result code is sent back, with null data.
        shadowOf(albums).receiveResult(form, Activity.RESULT_OK, null);
    }

    @Test
    public void videoDetailsShowTitleDescriptionAndOwner() {
        VideoActivity2 a = tapMyVideo(videos(ME));
        choose(R.string.label_show_info);
        VideoDetailsActivity d = start(VideoDetailsActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Holiday", ((TextView) d.findViewById(R.id.tv_title_text)).getText().toString());
        assertEquals("At the sea", ((TextView) d.findViewById(R.id.tv_description_text)).getText().toString());
        TextView owner = d.findViewById(R.id.tv_owner_text);
        // The owner's name arrives after a separate load, so it is awaited rather than read at
        // once.
        until(() -> owner.getText().toString().equals("Ivan Petrov"));
    }

    @Test
    public void aPickedVideoIsUploadedAndListed() throws Exception {
        VideoActivity2 a = start(VideoActivity2.class, videos(ME));
        shows(list(a), "Holiday");
        // The menu item with id 1702 must start an ACTION_GET_CONTENT picker. A four-byte file is
        // returned as the picked video, and the upload form it opens is filled and its result
        // forwarded.
        shadowOf(a).clickMenuItem(1702);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("clip.mp4", new byte[]{0, 0, 0, 24}))));
        Intent ask = shadowOf(a).getNextStartedActivity();
        VideoUploadActivity u = start(VideoUploadActivity.class, ask);
        ((EditText) u.findViewById(R.id.title)).setText("Clip");
        u.findViewById(R.id.btn_done).performClick();
        shadowOf(a).receiveResult(ask, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        until(() -> titles(list(a)).contains("Clip"));
        Video clip = (Video) list(a).getAdapter().getItem(titles(list(a)).indexOf("Clip"));
        // The uploaded video is fetched back by the key owner + "_" + vid, for example "1_" plus
        // the new video's id.
        List<?> got = (List<?>) call(c -> session.getVideo(ME + "_" + clip.vid, null, null, null, null, null, false, c, null));
        String file = ((Video) got.get(0)).mp4_240;
        assertTrue(file, file.contains("/f/up")); // the file posted, not the stand-in's placeholder
    }

    @Test
    public void aVideoSavedOfflinePlaysFromItsFile() {
        // External storage is marked mounted, and the cache folder preference points at Movies on
        // that storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a folder in shared storage, as the app's own external folders are on a device
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(VideoCache.PATH_PREF_NAME, new File(Environment.getExternalStorageDirectory(), "Movies").getPath()).apply();
        VideoActivity2 a = tapMyVideo(videos(ME));
        choose(R.string.save_video_offline);
        Intent service;
        // Started services are popped until the cache service's intent appears. If none is found,
        // service becomes null and the loop fails with NullPointerException.
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!VideoCacheService.class.getName().equals(service.getComponent().getClassName()));
        // The service is created and sent one start command, with flags 0 and start id 1.
        Robolectric.buildService(VideoCacheService.class, service).create().startCommand(0, 1);
        // getCompleteFile for video 1 of the owner must return a file before playback is tried
        // again.
        until(() -> VideoCache.getCompleteFile(1, ME) != null);
        tap(list(a), 0);
        choose(R.string.play_video);
        // Once saved offline, playback is handed a content Uri rather than a network link.
        assertEquals("content", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    // audio

    /** The albums button's list of playlists. */
    private static ListView playlists(AudioActivity2 a) {
        a.findViewById(R.id.fl_albums_button).performClick();
        // Playlists load in the background, so the wait lasts until the latest dialog is an
        // AlertDialog on screen whose list uses AudioAlbumsAdapter.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing() && dialog().getListView() != null
                && dialog().getListView().getAdapter() instanceof AudioAlbumsAdapter);
        return dialog().getListView();
    }

    @Test
    public void myAudioAndAPlaylistAreListed() {
        // This session call runs before the screen opens. Picking the first playlist below must
        // then list Song Two alone.
        call(c -> session.removeFromAudioAlbum("1", 0, 1, c, null));
        AudioActivity2 a = start(AudioActivity2.class, audio(ME));
        shows(list(a), "Song One", "Song Two");
        ListView albums = playlists(a);
        shows(albums, "Favourites");
        albums.performItemClick(null, 0, 0);
        shows(list(a), "Song Two");
    }

    @Test
    public void searchPopularAndRecommendedFillTheList() {
        AudioActivity2 a = start(AudioActivity2.class, audio(ME));
        shows(list(a), "Song One", "Song Two");
        a.findViewById(R.id.fl_button_search).performClick();
        answer("three");
        shows(list(a), "Song Three");
        // Menu item 1501 brings back my own tracks, while 1502 and 1503 each show Song Three.
        shadowOf(a).clickMenuItem(1501);
        shows(list(a), "Song One", "Song Two");
        shadowOf(a).clickMenuItem(1502);
        shows(list(a), "Song Three");
        shadowOf(a).clickMenuItem(1501);
        shows(list(a), "Song One", "Song Two");
        shadowOf(a).clickMenuItem(1503);
        shows(list(a), "Song Three");
    }

    @Test
    public void theAudioSearchOptionsLimitItToThePerformer() {
        AudioActivity2 a = start(AudioActivity2.class, audio(ME));
        shows(list(a), "Song One", "Song Two");
        a.findViewById(R.id.fl_button_search).performClick();
        answer("s");
        shows(list(a), "Song One", "Song Two", "Song Three", "Episode 1");
        // The menu item with id 1508 opens the audio search options. Checking the performer-only
        // box narrows the four matches for "s" to two.
        shadowOf(a).clickMenuItem(1508);
        Intent options = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchAudioParamsActivity p = start(SearchAudioParamsActivity.class, options);
        p.findViewById(R.id.cb_performer_only).performClick();
        p.findViewById(R.id.btn_search).performClick();
        shadowOf(a).receiveResult(options, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        shows(list(a), "Song Two", "Episode 1");
    }

    @Test
    public void aPickedTrackGoesBackToTheCaller() {
        AudioActivity2 a = start(AudioActivity2.class, audio(ME).putExtra("com.elvaza.kate.select_audio", true));
        shows(list(a), "Song One", "Song Two");
        tap(list(a), 1);
        choose(R.string.attach);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result string joins "audio", the owner and the track id with an underscore. The
        // second row is Song Two with id 2, as the getLyrics call in another test also uses.
        assertEquals("audio1_2", shadowOf(a).getResultIntent().getStringExtra("audios"));
    }

    @Test
    public void aPlaylistIsCreatedAndRenamed() {
        AudioActivity2 a = start(AudioActivity2.class, audio(ME));
        shows(list(a), "Song One", "Song Two");
        // The menu item with id 1504 opens the playlist form. The new playlist starts empty, and
        // the menu item with id 1506 then opens the rename form for the selected playlist.
        shadowOf(a).clickMenuItem(1504);
        fill(shadowOf(a).getNextStartedActivity(), "Road");
        ListView albums = playlists(a);
        shows(albums, "Favourites", "Road");
        albums.performItemClick(null, 1, 0);
        shows(list(a));
        shadowOf(a).clickMenuItem(1506);
        fill(shadowOf(a).getNextStartedActivity(), "Road trip");
        shows(playlists(a), "Favourites", "Road trip");
    }

    /**
     * Unlike save, this helper does not send the form's result back to the caller. The next call
     * to playlists reads the dialog anew.
     */
    private static void fill(Intent form, String title) {
        AudioAlbumActivity f = start(AudioAlbumActivity.class, form);
        ((EditText) f.findViewById(R.id.title)).setText(title);
        f.findViewById(R.id.btn_done).performClick();
        until(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
    }

    @Test
    public void aTrackIsEditedAndItsLyricsShown() {
        AudioActivity2 a = start(AudioActivity2.class, audio(ME));
        shows(list(a), "Song One", "Song Two");
        tap(list(a), 1);
        choose(R.string.label_song_text);
        TextView lyrics = start(LyricsActivity.class, shadowOf(a).getNextStartedActivity()).findViewById(R.id.tv_lyrics_text);
        // The lyrics load separately from the screen, so they are awaited.
        until(() -> lyrics.getText().toString().equals("Oh oh oh"));
        tap(list(a), 1);
        choose(R.string.label_edit);
        EditAudioActivity e = start(EditAudioActivity.class, shadowOf(a).getNextStartedActivity());
        EditText title = e.findViewById(R.id.tb_audio_title), text = e.findViewById(R.id.tb_audio_text);
        assertEquals("Song Two", title.getText().toString());
        // The edit form fills the title at once but loads the lyrics later.
        until(() -> text.getText().toString().equals("Oh oh oh"));
        title.setText("Song Two (live)");
        text.setText("Oh oh oh, live");
        e.findViewById(R.id.btn_done).performClick();
        until(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // The refresh button reloads the list so that the edited title shows; the lyrics are then
        // checked through session.
        a.findViewById(R.id.fl_refresh_button).performClick();
        shows(list(a), "Song One", "Song Two (live)");
        assertEquals("Oh oh oh, live", call(c -> session.getLyrics(2L, ME, c, null)));
    }

    // documents

    /** My documents, in the order the screen shows them. */
    private static DocsActivity2 myDocs(Intent intent) {
        DocsActivity2 a = start(DocsActivity2.class, intent);
        // The two documents may come in either order, so the helper waits for the count and checks
        // membership, not positions.
        until(() -> titles(list(a)).size() == 2);
        assertTrue(titles(list(a)).containsAll(List.of("report.pdf", "notes.txt")));
        return a;
    }

    @Test
    public void documentsAreListedSearchedAndPicked() {
        // With select set, tapping a document returns it at once, with no menu. The menu item with
        // id 1601 opens a text dialog for the search.
        DocsActivity2 a = myDocs(docs(ME).putExtra("select", true));
        shadowOf(a).clickMenuItem(1601);
        answer("rep");
        shows(list(a), "report.pdf");
        tap(list(a), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getLongExtra("doc_id", 0));
        assertEquals(ME, shadowOf(a).getResultIntent().getLongExtra("owner_id", 0));
    }

    @Test
    public void aDocumentIsRenamedThenDeleted() {
        DocsActivity2 a = myDocs(docs(ME));
        tap(list(a), titles(list(a)).indexOf("notes.txt"));
        choose(R.string.rename);
        answer("todo.txt");
        until(() -> titles(list(a)).contains("todo.txt"));
        assertTrue(serverDocs().contains("todo.txt"));
        tap(list(a), titles(list(a)).indexOf("todo.txt"));
        choose(R.string.delete);
        shows(list(a), "report.pdf");
        assertEquals(List.of("report.pdf"), serverDocs());
    }

    /**
     * Reads the owner's documents through session, so changes are checked outside the screen.
     */
    private List<String> serverDocs() {
        List<String> r = new ArrayList<>();
        for (Object d : (List<?>) call(c -> session.getDocs(ME, 100L, 0L, c, null)))
            r.add(((Document) d).title);
        return r;
    }

    @Test
    public void aSharedGifBecomesADocumentAndPlaysInTheGifViewer() throws Exception {
        // An ACTION_SEND intent with owner 0 carries the GIF as EXTRA_STREAM. The screen must
        // upload it and show it as a third document.
        Intent share = docs(0).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("anim.gif", GIF)));
        DocsActivity2 a = start(DocsActivity2.class, share);
        until(() -> titles(list(a)).size() == 3 && titles(list(a)).contains("anim.gif"));
        tap(list(a), titles(list(a)).indexOf("anim.gif"));
        choose(R.string.open_document);
        GifViewActivity gif = start(GifViewActivity.class, shadowOf(a).getNextStartedActivity());
        until(() -> gif.findViewById(R.id.gifView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDocumentIsDownloadedAndOpened() {
        DocsActivity2 a = myDocs(docs(ME));
        int report = titles(list(a)).indexOf("report.pdf");
        tap(list(a), report);
        choose(R.string.download);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Downloading enqueues exactly one DownloadManager request, for the document's file link.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/f/d1_1.pdf"));
        tap(list(a), report);
        choose(R.string.open_document);
        // The viewer intent is started asynchronously, so it is awaited before its action, type
        // and data are checked.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertNotNull(view.getData());
    }
}
