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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.AudioAlbum;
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
    static final long ME = 1;

    /** FileProvider keeps the folders of the first test that used it; each test has folders of its own. */
    @Before
    public void freshFileProvider() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static ListView list(Activity a) { return a.findViewById(R.id.list); }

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

    /** Taps the row as the list does: its view goes to the item click listener. */
    static void tap(ListView l, int position) {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        idle();
    }

    static void longTap(ListView l, int position) {
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(position, null, l), position, l.getAdapter().getItemId(position));
        idle();
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Picks the item with this label in the menu dialog on screen. */
    static void choose(int label) {
        ListView items = dialog().getListView();
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + text);
    }

    /** Types into the dialog's text field and presses OK. */
    static void answer(String text) {
        AlertDialog d = dialog();
        EditText field = find(d.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static <V> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V r = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (r != null) return r;
            }
        return null;
    }

    /** Runs the main looper until the condition holds (background requests included), for up to 5 s. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static Intent videos(long owner) { return new Intent().putExtra("com.elvaza.kate.user_id", owner); }

    static Intent audio(long owner) { return new Intent().putExtra("com.elvaza.kate.owner_id", owner); }

    static Intent docs(long owner) { return new Intent().putExtra("owner_id", owner); }

    static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    // video

    @Test
    public void videosOfAUserACommunityAndAnAlbumAreListed() {
        assertEquals(List.of("Holiday"), titles(list(open(VideoActivity2.class, videos(ME)))));
        assertEquals(List.of("Meetup"), titles(list(open(VideoActivity2.class, videos(-10)))));
        VideoAlbumsActivity albums = open(VideoAlbumsActivity.class, new Intent().putExtra("com.elvaza.kate.owner_id", ME));
        ListView l = albums.findViewById(R.id.lv_audio_list);
        tap(l, titles(l).indexOf("Trips"));
        assertEquals(List.of("Holiday"), titles(list(open(VideoActivity2.class, shadowOf(albums).getNextStartedActivity()))));
    }

    @Test
    public void aPickedVideoGoesBackToTheCaller() {
        VideoActivity2 a = open(VideoActivity2.class, videos(ME).putExtra("com.elvaza.kate.select_video", true));
        tap(list(a), 0);
        choose(R.string.attach);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getLongExtra("video_id", 0));
        assertEquals(ME, shadowOf(a).getResultIntent().getLongExtra("owner_id", 0));
    }

    @Test
    public void playingAVideoHandsItsFileToAPlayer() {
        VideoActivity2 a = open(VideoActivity2.class, videos(ME));
        tap(list(a), 0);
        choose(R.string.play_video);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/f/v1_1.mp4"));
    }

    @Test
    public void videoAlbumsAreCreatedRenamedAndDeleted() {
        VideoAlbumsActivity a = open(VideoAlbumsActivity.class, new Intent().putExtra("com.elvaza.kate.owner_id", ME));
        ListView l = a.findViewById(R.id.lv_audio_list);
        shadowOf(a).clickMenuItem(1);
        save(a, "Concerts");
        assertTrue(titles(l).contains("Concerts"));
        longTap(l, titles(l).indexOf("Concerts"));
        choose(R.string.label_edit);
        save(a, "Gigs");
        assertTrue(titles(l).toString(), titles(l).contains("Gigs") && !titles(l).contains("Concerts"));
        longTap(l, titles(l).indexOf("Gigs"));
        choose(R.string.delete);
        until(() -> !titles(l).contains("Gigs"));
        assertTrue(titles(l).contains("Trips"));
    }

    /** Fills the album form the albums screen opened, saves it and hands its result back. */
    private static void save(VideoAlbumsActivity albums, String title) {
        Intent form = shadowOf(albums).getNextStartedActivity();
        VideoAlbumActivity f = open(VideoAlbumActivity.class, form);
        ((EditText) f.findViewById(R.id.title)).setText(title);
        f.findViewById(R.id.btn_done).performClick();
        until(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        shadowOf(albums).receiveResult(form, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void videoDetailsShowTitleDescriptionAndOwner() {
        VideoActivity2 a = open(VideoActivity2.class, videos(ME));
        tap(list(a), 0);
        choose(R.string.label_show_info);
        VideoDetailsActivity d = open(VideoDetailsActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Holiday", ((TextView) d.findViewById(R.id.tv_title_text)).getText().toString());
        assertEquals("At the sea", ((TextView) d.findViewById(R.id.tv_description_text)).getText().toString());
        assertEquals("Ivan Petrov", ((TextView) d.findViewById(R.id.tv_owner_text)).getText().toString());
    }

    @Test
    public void aPickedVideoIsUploadedAndListed() throws Exception {
        VideoActivity2 a = open(VideoActivity2.class, videos(ME));
        shadowOf(a).clickMenuItem(1702);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("clip.mp4", "frames"))));
        Intent ask = shadowOf(a).getNextStartedActivity();
        VideoUploadActivity u = open(VideoUploadActivity.class, ask);
        ((EditText) u.findViewById(R.id.title)).setText("Clip");
        u.findViewById(R.id.btn_done).performClick();
        shadowOf(a).receiveResult(ask, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
        until(() -> titles(list(a)).contains("Clip"));
    }

    @Test
    public void aVideoSavedOfflinePlaysFromItsFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a folder in shared storage, as the app's own external folders are on a device
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(VideoCache.PATH_PREF_NAME, new File(Environment.getExternalStorageDirectory(), "Movies").getPath()).apply();
        VideoActivity2 a = open(VideoActivity2.class, videos(ME));
        tap(list(a), 0);
        choose(R.string.save_video_offline);
        Intent start;
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!VideoCacheService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(VideoCacheService.class, start).create().startCommand(0, 1);
        until(() -> VideoCache.getCompleteFile(1, ME) != null);
        tap(list(a), 0);
        choose(R.string.play_video);
        assertEquals("content", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    // audio

    @Test
    public void myAudioAndAPlaylistAreListed() {
        AudioActivity2 a = open(AudioActivity2.class, audio(ME));
        assertEquals(List.of("Song One", "Song Two"), titles(list(a)));
        a.findViewById(R.id.fl_albums_button).performClick();
        idle();
        ListView albums = dialog().getListView();
        assertEquals(List.of("Favourites"), titles(albums));
        albums.performItemClick(null, 0, 0);
        idle();
        assertEquals(List.of("Song One", "Song Two"), titles(list(a)));
    }

    @Test
    public void searchPopularAndRecommendedFillTheList() {
        AudioActivity2 a = open(AudioActivity2.class, audio(ME));
        a.findViewById(R.id.fl_button_search).performClick();
        answer("three");
        assertEquals(List.of("Song Three"), titles(list(a)));
        shadowOf(a).clickMenuItem(1502);
        idle();
        assertTrue(titles(list(a)).size() > 0);
        shadowOf(a).clickMenuItem(1503);
        idle();
        assertTrue(titles(list(a)).size() > 0);
    }

    @Test
    public void aPickedTrackGoesBackToTheCaller() {
        AudioActivity2 a = open(AudioActivity2.class, audio(ME).putExtra("com.elvaza.kate.select_audio", true));
        tap(list(a), 1);
        choose(R.string.attach);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("audio1_2", shadowOf(a).getResultIntent().getStringExtra("audios"));
    }

    @Test
    public void aPlaylistIsCreatedAndRenamed() {
        AudioActivity2 a = open(AudioActivity2.class, audio(ME));
        shadowOf(a).clickMenuItem(1504);
        fill(shadowOf(a).getNextStartedActivity(), "Road");
        a.findViewById(R.id.fl_albums_button).performClick();
        idle();
        ListView albums = dialog().getListView();
        assertEquals(List.of("Favourites", "Road"), titles(albums));
        albums.performItemClick(null, 1, 0);
        idle();
        shadowOf(a).clickMenuItem(1506);
        fill(shadowOf(a).getNextStartedActivity(), "Road trip");
        a.findViewById(R.id.fl_albums_button).performClick();
        idle();
        assertEquals(List.of("Favourites", "Road trip"), titles(dialog().getListView()));
    }

    private static void fill(Intent form, String title) {
        AudioAlbumActivity f = open(AudioAlbumActivity.class, form);
        ((EditText) f.findViewById(R.id.title)).setText(title);
        f.findViewById(R.id.btn_done).performClick();
        until(f::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
    }

    @Test
    public void aTrackIsEditedAndItsLyricsShown() {
        AudioActivity2 a = open(AudioActivity2.class, audio(ME));
        tap(list(a), 0);
        choose(R.string.label_song_text);
        LyricsActivity lyrics = open(LyricsActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("La la la", ((TextView) lyrics.findViewById(R.id.tv_lyrics_text)).getText().toString());
        tap(list(a), 0);
        choose(R.string.label_edit);
        EditAudioActivity e = open(EditAudioActivity.class, shadowOf(a).getNextStartedActivity());
        EditText title = e.findViewById(R.id.tb_audio_title);
        assertEquals("Song One", title.getText().toString());
        assertEquals("La la la", ((EditText) e.findViewById(R.id.tb_audio_text)).getText().toString());
        title.setText("Song One (live)");
        e.findViewById(R.id.btn_done).performClick();
        until(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        a.findViewById(R.id.fl_refresh_button).performClick();
        until(() -> titles(list(a)).contains("Song One (live)"));
    }

    // documents

    @Test
    public void documentsAreListedSearchedAndPicked() {
        DocsActivity2 a = open(DocsActivity2.class, docs(ME).putExtra("select", true));
        assertEquals(2, titles(list(a)).size());
        assertTrue(titles(list(a)).containsAll(List.of("report.pdf", "notes.txt")));
        shadowOf(a).clickMenuItem(1601);
        answer("rep");
        assertEquals(List.of("report.pdf"), titles(list(a)));
        tap(list(a), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getLongExtra("doc_id", 0));
    }

    @Test
    public void aDocumentIsRenamedThenDeleted() {
        DocsActivity2 a = open(DocsActivity2.class, docs(ME));
        tap(list(a), titles(list(a)).indexOf("notes.txt"));
        choose(R.string.rename);
        answer("todo.txt");
        until(() -> titles(list(a)).contains("todo.txt"));
        a.findViewById(R.id.fl_refresh_button).performClick();
        until(() -> titles(list(a)).contains("todo.txt"));
        tap(list(a), titles(list(a)).indexOf("todo.txt"));
        choose(R.string.delete);
        until(() -> titles(list(a)).equals(List.of("report.pdf")));
        a.findViewById(R.id.fl_refresh_button).performClick();
        until(() -> titles(list(a)).equals(List.of("report.pdf")));
    }

    @Test
    public void aSharedFileIsUploadedAsADocument() throws Exception {
        Intent share = docs(0).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("plan.txt", "step one")));
        DocsActivity2 a = open(DocsActivity2.class, share);
        until(() -> titles(list(a)).contains("plan.txt"));
        assertEquals(3, titles(list(a)).size());
    }

    @Test
    public void aDocumentIsDownloadedAndOpened() {
        DocsActivity2 a = open(DocsActivity2.class, docs(ME));
        int report = titles(list(a)).indexOf("report.pdf");
        tap(list(a), report);
        choose(R.string.download);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/f/d1_1.pdf"));
        tap(list(a), report);
        choose(R.string.open_document);
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertNotNull(view.getData());
    }
}
