/*
 * Drives the market, sticker keyboard, search, deep-link and browser screens the way a user would.
 * Each test opens an activity with the intent its caller would build, then clicks views or calls
 * listeners. It reads the next started intent from the activity's shadow and, where data is
 * written, checks it again through session. The small helpers do the shared plumbing: tap builds
 * and clicks adapter rows, next pops started intents, fragmentView reaches the fragment inside
 * R.id.container, and page builds a sticker-keyboard page without scrolling. StickerConfig and
 * RecentStickers are static, so sticker counts and recents depend on what the same test did
 * before.
 */
package com.elvaza.kate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvaza.kate.api.MarketItem;
import com.elvaza.kate.smile.StickerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import su.ynd.kate81.R;

public class MarketSearchTest extends AppTest {

    /**
     * The row view is built by the adapter, as the list itself would build it, and passed to
     * performItemClick with the adapter's id for that position. The idle call then runs whatever
     * the click posted to the main looper. The view is returned so callers can read the row.
     */
    private static View tap(AdapterView<?> list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        list.performItemClick(v, position, list.getAdapter().getItemId(position));
        idle();
        return v;
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue. Each call therefore
     * returns a different start, and a second call for a single start returns null.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The cast is unchecked, so the caller's target type decides the result, for example GridView.
     * A wrong type fails with ClassCastException at the call site, and a missing fragment in
     * R.id.container fails with NullPointerException.
     */
    private static <T extends View> T fragmentView(androidx.fragment.app.FragmentActivity a) {
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * instantiateItem builds the page for that position directly on the adapter. Any page can be
     * read without changing the pager's current item, and the grid is then found by id inside it.
     */
    private static GridView page(ViewPager pager, int position) {
        return ((View) pager.getAdapter().instantiateItem(pager, position)).findViewById(R.id.emoticons_grid);
    }

    @Test
    public void marketAlbumsLeadToItemsAndTheItemPage() {
        MarketAlbumsActivity albums = open(MarketAlbumsActivity.class, new Intent().putExtra("group_id", 10L));
        GridView grid = fragmentView(albums);
        // The community has two albums. Tapping the second opens its items screen, which holds one
        // item, and tapping that opens the item page.
        assertEquals(2, grid.getCount());
        tap(grid, 1);
        MarketItemsActivity items = open(MarketItemsActivity.class, next(albums));
        grid = fragmentView(items);
        assertEquals(1, grid.getCount());
        tap(grid, 0);
        MarketItemActivity page = open(MarketItemActivity.class, next(items));
        assertEquals("Mug", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        // The price text joins the amount and the currency with a space.
        assertEquals("500 RUB", ((TextView) page.findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void adminEditsAnItem() {
        open(GroupsActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L));
        MarketItemActivity page = open(MarketItemActivity.class, new Intent().putExtra("item_id", 1L).putExtra("owner_id", -10L));
        // The menu item with id 1 is delivered straight to the handler, and the form it starts is
        // read back with next.
        page.onOptionsItemSelected(new RoboMenuItem(1));
        Intent edit = next(page);
        NewMarketActivity form = open(NewMarketActivity.class, edit);
        ((EditText) form.findViewById(R.id.ed_name)).setText("Big mug");
        form.findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The item key joins the owner and item ids from the intent with an underscore: owner -10
        // and item 1 give "-10_1".
        MarketItem item = (MarketItem) ((java.util.ArrayList) call(c -> session.getMarketItem("-10_1", c, null))).get(0);
        assertEquals("Big mug", item.title);
    }

    @Test
    public void adminAddsAnItemWithItsPhoto() throws Exception {
        open(GroupsActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L));
        MarketAlbumsActivity albums = open(MarketAlbumsActivity.class, new Intent().putExtra("group_id", 10L));
        albums.onOptionsItemSelected(new RoboMenuItem(1));
        NewMarketActivity form = open(NewMarketActivity.class, next(albums));
        form.findViewById(R.id.btn_add_main_image).performClick();
        // Clicking the add-image button shows a choice dialog. Its first entry is clicked with a
        // null view, which makes the form start an activity for a result.
        ListView choices = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 0, 0);
        java.io.File image = new java.io.File(form.getCacheDir(), "cup.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 40x40 PNG written to the cache folder is returned as the picker's result through a
        // file Uri. The form then starts the upload options screen, taken with the following next.
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent optionsIntent = next(form);
        PhotoUploadOptionsActivity options = open(PhotoUploadOptionsActivity.class, optionsIntent);
        options.findViewById(R.id.btn_save).performClick();
        // The options screen's own result intent is handed back to the form, because Robolectric
        // does not deliver results between activities by itself.
        shadowOf(form).receiveResult(optionsIntent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        idle();
        // Each of the three fields must carry a hint before any text is typed.
        for (int field : new int[]{R.id.ed_name, R.id.ed_description, R.id.ed_price})
            assertNotNull(((EditText) form.findViewById(field)).getHint());
        ((EditText) form.findViewById(R.id.ed_name)).setText("Cup");
        ((EditText) form.findViewById(R.id.ed_description)).setText("A small blue cup");
        ((EditText) form.findViewById(R.id.ed_price)).setText("300");
        form.findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The newly added item is expected first in the returned list.
        java.util.ArrayList<MarketItem> items = (java.util.ArrayList<MarketItem>) call(c -> session.getMarketItems(10, null, 0, 10, c, null));
        assertEquals("Cup", items.get(0).title);
        assertEquals("A small blue cup", items.get(0).description);
        // The price typed as "300" comes back as price_amount 30000, so the stored amount is 100
        // times what was entered.
        assertEquals(30000, items.get(0).price_amount);
        assertEquals(1, items.get(0).photos.size());
    }


    @Test
    public void smileKeyboardInsertsSmilesSendsStickersAndKeepsRecentOnes() {
        NewCommentActivity editor = open(NewCommentActivity.class, new Intent().putExtra("com.elvaza.kate.pid", "1")
                .putExtra("com.elvaza.kate.owner_id", "1").putExtra("com.elvaza.kate.comment_type", 1));
        editor.findViewById(R.id.add_smile).performClick();
        // The smile button opens a PopupWindow rather than an activity, so the keyboard is reached
        // through the application shadow's latest popup.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewPager pager = window.getContentView().findViewById(R.id.pager);
        GridView smiles = page(pager, pager.getCurrentItem());
        TextView smile = (TextView) smiles.getAdapter().getView(0, null, smiles);
        // Tapping a smile cell inserts that cell's text into the comment box.
        smile.performClick();
        EditText text = editor.findViewById(R.id.tb_new_comment_text);
        assertTrue(text.getText().toString().contains(smile.getText()));
        // The page right after the sticker packs, at index pack count + 1, must now list the
        // tapped smile first. Sticker packs therefore occupy pages 1 through the pack count.
        assertEquals(smile.getText(), page(pager, StickerConfig.getStickers().size() + 1).getAdapter().getItem(0));
        GridView stickers = page(pager, 1);
        stickers.getAdapter().getView(0, null, stickers).performClick();
        idle();
        // Tapping a sticker sends the comment at once, so the editor must already be finishing.
        assertTrue(editor.isFinishing());
        // The sent sticker also becomes the first entry of RecentStickers.
        assertEquals(stickers.getAdapter().getItem(0), RecentStickers.get()[0]);
        java.util.ArrayList<com.elvaza.kate.api.Comment> comments = ((com.elvaza.kate.api.CommentList) call(c -> session.getWallComments(1L, 1L, 0, 100, false, null, 0, c, null))).comments;
        // Grid items are read as Number and widened to long, so that they can be compared with the
        // sticker id of the last comment's first attachment.
        assertEquals(((Number) stickers.getAdapter().getItem(0)).longValue(), comments.get(comments.size() - 1).attachments.get(0).sticker.id);
    }

    @Test
    public void aStickerOfEachBuiltInPackSends() {
        // Pages 1 and 2 are the two packs present without any addition. A fresh editor is opened
        // on each pass because sending a sticker finishes the previous one.
        for (int pack = 1; pack <= 2; pack++) {
            NewCommentActivity editor = open(NewCommentActivity.class, new Intent().putExtra("com.elvaza.kate.pid", "1")
                    .putExtra("com.elvaza.kate.owner_id", "1").putExtra("com.elvaza.kate.comment_type", 1));
            editor.findViewById(R.id.add_smile).performClick();
            GridView stickers = page(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pager), pack);
            // The last cell of each pack is used, so that the whole grid of each pack is built.
            int last = stickers.getAdapter().getCount() - 1;
            stickers.getAdapter().getView(last, null, stickers).performClick();
            idle();
            java.util.ArrayList<com.elvaza.kate.api.Comment> comments = ((com.elvaza.kate.api.CommentList) call(c -> session.getWallComments(1L, 1L, 0, 100, false, null, 0, c, null))).comments;
            assertEquals(((Number) stickers.getAdapter().getItem(last)).longValue(), comments.get(comments.size() - 1).attachments.get(0).sticker.id);
        }
    }

    @Test
    public void addedStickerPackJoinsMyPacks() {
        MyStickersActivity mine = open(MyStickersActivity.class, new Intent());
        mine.findViewById(R.id.btn_add).performClick();
        Intent add = next(mine);
        AddStickersActivity store = open(AddStickersActivity.class, add);
        idle();
        ListView list = store.findViewById(R.id.lv_stickers_list);
        // The store offers one pack. Tapping it closes the store with a result that must be handed
        // to MyStickersActivity by hand.
        assertEquals(1, list.getCount());
        tap(list, 0);
        shadowOf(mine).receiveResult(add, Activity.RESULT_OK, shadowOf(store).getResultIntent());
        // Two packs plus the added one make three, both in StickerConfig and in the list of my
        // packs.
        assertEquals(3, StickerConfig.getStickers().size());
        assertEquals(3, ((ListView) mine.findViewById(R.id.lv_stickers_list)).getCount());
    }

    /**
     * The row's text is gathered depth-first, each TextView followed by a space, so a match can be
     * searched anywhere in the row. A view that is neither a TextView nor a ViewGroup adds
     * nothing.
     */
    private static String rowText(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                b.append(rowText(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void searchFindsEachKind() {
        SearchActivity search = open(SearchActivity.class, new Intent());
        EditText box = search.findViewById(R.id.tb_search);
        Spinner kind = search.findViewById(R.id.sp_type);
        ListView list = search.findViewById(R.id.lv_search_list);
        String[] queries = {"Maria", "Test", "post", "Song", "Holiday", "report", "Hi"};
        // Queries are indexed by spinner position. The loop runs backwards so that it ends on
        // position 0 with "Maria", which the parameter and empty-query steps below rely on.
        for (int i = queries.length - 1; i >= 0; i--) {
            box.setText(queries[i]);
            kind.setSelection(i);
            search.findViewById(R.id.btn_search).performClick();
            idle();
            assertTrue(queries[i] + " " + i, list.getCount() > 0);
            String row = rowText(list.getAdapter().getView(0, null, list)).toLowerCase();
            // Matching is done in lower case, so a row may show the query in any case.
            assertTrue(i + ": " + row, row.contains(queries[i].toLowerCase()));
        }
        search.findViewById(R.id.btn_params).performClick();
        Intent paramsIntent = next(search);
        SearchParamsActivity params = open(SearchParamsActivity.class, paramsIntent);
        ((Spinner) params.findViewById(R.id.sp_sex)).setSelection(2);
        params.findViewById(R.id.btn_search).performClick();
        shadowOf(search).receiveResult(paramsIntent, Activity.RESULT_OK, shadowOf(params).getResultIntent());
        idle();
        assertEquals(0, list.getCount());
        box.setText("");
        search.findViewById(R.id.btn_search).performClick();
        // With an empty box, and without idling, the first item must already be the string
        // "Maria", which is the last query run in the loop.
        assertEquals("Maria", list.getAdapter().getItem(0));
    }

    @Test
    public void universitiesOfTheChosenCityAreOffered() {
        SearchParamsActivity params = open(SearchParamsActivity.class, new Intent());
        ((Spinner) params.findViewById(R.id.sp_country)).setSelection(1);
        idle();
        android.widget.AutoCompleteTextView town = params.findViewById(R.id.ed_hometown);
        town.setText("Saint Petersburg");
        // The listener is called with position 0 and id 2. The city id is carried in the id
        // argument, not in a real dropdown row.
        town.getOnItemClickListener().onItemClick(null, null, 0, 2);
        idle();
        Spinner univer = params.findViewById(R.id.univer);
        // The university spinner then holds two entries, the second of which is the city's
        // university.
        assertEquals(2, univer.getCount());
        assertEquals("Polytechnic University", univer.getAdapter().getItem(1));
    }

    @Test
    public void networkLinksOpenTheirScreens() {
        // Each row holds a link, the activity it must start, an extra key and the expected value.
        // The value's type matters, because assertEquals compares objects with equals: "2" does
        // not equal 2L. Both /testclub and /club10 must resolve to group 10. Market links give
        // group_id 10, while product and poll links give owner -10.
        Object[][] links = {{"https://mirror.example/id2", ProfileInfoActivity.class, "com.elvaza.kate.user_id", "2"},
                {"https://m.mirror.example/wall1_1", WallMessageActivity.class, "post_id", 1L},
                {"https://mirror.example/market-10", MarketAlbumsActivity.class, "group_id", 10L},
                {"https://mirror.example/market-10?section=album_1", MarketItemsActivity.class, "album_id", 1L},
                {"https://mirror.example/product-10_1", MarketItemActivity.class, "owner_id", -10L},
                {"https://mirror.example/poll-10_1", PollActivity.class, "com.elvaza.kate.owner_id", -10L},
                {"https://mirror.example/page-10_1", WebActivity2.class, "url", "https://mirror.example/page-10_1"},
                {"https://mirror.example/testclub", GroupActivity.class, "com.elvaza.kate.group_id", 10L},
                {"https://mirror.example/club10", GroupActivity.class, "com.elvaza.kate.group_id", 10L},
                {"https://mirror.example/photo1_1", PhotoViewerActrivity.class, "com.elvaza.kate.photos", 1L},
                {"https://mirror.example/album1_1", PhotosActivity.class, "com.elvaza.kate.aid", 1L},
                {"https://mirror.example/topic-10_1", CommentsActivity.class, "com.elvaza.kate.current_photo_pid", 1L},
                {"https://mirror.example/wall1", WallActivity2.class, "com.elvaza.kate.user_id", "1"},
                {"https://mirror.example/join/abc", ChatInviteActivity.class, "link", "https://mirror.example/join/abc"},
                {"https://mirror.example/im?sel=2", MessageThreadActivity.class, "com.elvaza.kate.message_uid", 2L},
                {"https://mirror.example/albums2", AlbumsActivity2.class, "com.elvaza.kate.owner_id", 2L},
                {"https://mirror.example/music?z=audio_playlist1_1", AudioActivity2.class, "playlist_id", 1L}};
        for (Object[] l : links) {
            LinkActivity a = open(LinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse((String) l[0])));
            Intent started = next(a);
            assertNotNull((String) l[0], started);
            assertEquals((String) l[0], ((Class<?>) l[1]).getName(), started.getComponent().getClassName());
            Object got = started.getExtras().get((String) l[2]);
            // Photo links carry a list of Photo objects, so the pid of the first photo is compared
            // instead of the list itself.
            assertEquals((String) l[0], l[3], got instanceof java.util.List ? ((com.elvaza.kate.api.Photo) ((java.util.List) got).get(0)).pid : got);
            // LinkActivity must finish after forwarding each link.
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void internalBrowserShowsOtherLinks() {
        Settings settings = org.robolectric.Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking the preference flips the internal-browser setting before any link is opened.
        settings.findPreference("key_internal_browser").performClick(settings.getPreferenceScreen());
        GamesActivity from = open(GamesActivity.class, new Intent());
        Helper.openUrl("https://other.example/a", from);
        WebActivity2 web = open(WebActivity2.class, next(from));
        // The link of another host must open in WebActivity2 and be loaded into its WebView.
        assertEquals("https://other.example/a", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void gamesListOpensTheGameStorePage() {
        GamesActivity games = open(GamesActivity.class, new Intent());
        ListView list = games.findViewById(R.id.lv_list);
        assertEquals(1, list.getCount());
        tap(list, 0);
        assertEquals("market://details?id=html5", next(games).getData().toString());
    }
}
