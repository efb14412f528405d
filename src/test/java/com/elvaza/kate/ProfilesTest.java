/*
 * Checks profile screens and the screens of the user's own account against the server behind
 * session. Each test opens a screen, acts through its views, menu or dialogs, and then verifies
 * the result by calling the API again or by reading StandIn.field. Static helpers open a profile
 * by user id, run a menu item the way the menu button would, tap dialog items and buttons, and
 * read list rows by their tags. A default uncaught-exception handler installed before each test
 * and checked after it turns a crash on any request thread into a failure of that test.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.LoginLogic;
import com.elvaza.kate.api.PrivacyItem;
import com.elvaza.kate.api.PrivacySettings;
import com.elvaza.kate.api.ProfileInfo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.VkStatus;
import com.elvaza.kate.history.HistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandIn;

import su.ynd.kate81.R;

/** A profile, its actions and the screens of my own account: status, profile, bookmarks, privacy, blacklist, password. */
public class ProfilesTest extends AppTest {

    /**
     * Filled by the process-wide handler from any thread that dies; static, so the handler
     * installed by watchCrashes can reach it without a test instance.
     */
    static final List<Throwable> crashes = new ArrayList<>();

    /** A request thread that dies crashes the app: the test fails with what killed it (the JDK's own keep-alive cleaner aside). */
    static void watchCrashes() {
        // Cleared first, so a crash left over from an earlier test is not blamed on this one.
        crashes.clear();
        // Replaces the process-wide default handler, so a thread without a handler of its own
        // reports here; threads whose class name begins with jdk.internal. are skipped.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (!t.getClass().getName().startsWith("jdk.internal.")) crashes.add(e); });
    }

    static void checkCrashes() {
        // Only the first crash becomes the cause of the failure; any later ones stay in the list.
        if (!crashes.isEmpty())
            throw new AssertionError("crashed", crashes.get(0));
    }

    @Before
    public void watch() { watchCrashes(); }

    /**
     * Checked after each test, so a crash at any point in the test fails that test.
     */
    @After
    public void check() { checkCrashes(); }

    static ProfileInfoActivity profile(long uid) {
        // The user id is passed as a string extra, not a long.
        return open(ProfileInfoActivity.class, new Intent().putExtra("com.elvaza.kate.user_id", String.valueOf(uid)));
    }

    /** Picks the item from the screen's menu (as its menu button shows it) and runs it. */
    static void menu(BaseActivity a, int id) {
        // A RoboMenu filled by the screen's own fillMenuItems holds the items the menu button
        // would show, together with their visibility.
        RoboMenu m = new RoboMenu(a);
        a.fillMenuItems(m);
        MenuItem item = m.findItem(id);
        // A missing or hidden item fails here with its id rather than later with a null pointer.
        assertTrue("menu item " + id, item != null && item.isVisible());
        a.onOptionsItemSelected(item);
        idle();
    }

    /** Idles until the condition holds (screens that chain several requests), at most a few seconds. */
    static void until(java.util.function.BooleanSupplier c) {
        // At most five rounds: the condition is checked before each idle and the loop stops as
        // soon as it holds; if it never holds, nothing fails here and the caller's assertion
        // reports it.
        for (int i = 0; i < 5 && !c.getAsBoolean(); i++)
            idle();
    }

    /**
     * The most recent dialog, cast to the appcompat AlertDialog; a platform dialog would fail this
     * cast.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Taps the dialog's list item with this label. */
    static void choose(int label) {
        // Items are matched by their string form against the resolved label; performItemClick gets
        // a null view and the position as both position and id.
        ListView l = dialog().getListView();
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (String.valueOf(l.getAdapter().getItem(i)).equals(text)) {
                l.performItemClick(null, i, i);
                idle();
                return;
            }
        // Reached only when no item's text matched the label.
        fail("no item " + text);
    }

    static void yes() {
        // Presses the positive button of the newest dialog, then runs idle() before the caller
        // asserts.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Builds a fresh row from the adapter on each call, with no recycled view, so its tag reflects
     * the adapter's current data.
     */
    static View row(ListView l, int i) { return l.getAdapter().getView(i, null, l); }

    /** The ids the list's rows stand for (their tags). */
    static List<String> ids(ListView l) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object tag = row(l, i).getTag();
            // A User tag gives its uid; any other tag is turned into text, and a row without a tag
            // yields "null".
            r.add(tag instanceof User ? String.valueOf(((User) tag).uid) : String.valueOf(tag));
        }
        return r;
    }

    static void longClick(ListView l, String id) {
        // The row is found by its tag id, and the long-click listener is called directly with a
        // fresh row and the adapter's item id instead of through a touch.
        int i = ids(l).indexOf(id);
        assertTrue("row " + id, i >= 0);
        l.getOnItemLongClickListener().onItemLongClick(l, row(l, i), i, l.getAdapter().getItemId(i));
        idle();
    }

    /**
     * Reads the application's queue of started activities, so launches from any screen are seen,
     * each one only once.
     */
    static Intent next() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** What the server says of the user as seen by me. */
    User user(long uid) {
        // A one-element id list goes in and the first User comes out; the cast assumes getProfiles
        // returns an ArrayList of User.
        return ((ArrayList<User>) call(c -> session.getProfiles(new ArrayList<>(Arrays.asList(uid)), null, ProfileLeftFragment.FIELDS, "nom", c, null))).get(0);
    }

    /**
     * Asks the server through KApplication.session; the tests compare the returned Integer with 3
     * and 1.
     */
    static int friendStatus(long uid) { return (Integer) call(c -> KApplication.session.isFriend(uid, null, c, null)); }

    /** The friends table as the friends screen fills it. */
    void syncFriends() {
        // Writes the friends returned for user 1 into KApplication.db, passing 1L as the second
        // argument, as the friends screen does.
        KApplication.db.createFriends((ArrayList<User>) call(c -> session.getFriends(1L, null, c, null)), 1L);
    }

    @Test
    public void phoneProfileShowsTheUser() {
        ProfileInfoActivity a = profile(2);
        assertEquals("Maria Ivanova", text(a, R.id.tv_profile_info_user_name));
        // On a phone, user 2's profile hides the add-friend region.
        assertEquals(View.GONE, a.findViewById(R.id.add_friend_region).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletProfileShowsTheUserAndItsTabs() {
        ProfileInfoActivity a = profile(2);
        // On a large screen the profile hosts a fragment in news_container whose list shows the
        // user's name in row 0.
        ListView tabs = a.getSupportFragmentManager().findFragmentById(R.id.news_container).getView().findViewById(R.id.list);
        // The row's name text stays empty until the profile loads, so the check is polled.
        until(() -> text(row(tabs, 0), R.id.tv_user_name).length() > 0);
        assertEquals("Maria Ivanova", text(row(tabs, 0), R.id.tv_user_name));
        // performItemClick with position 3 and id 2 brings up the fragment tagged friends.
        tabs.performItemClick(null, 3, 2);
        idle();
        ListView friends = a.getSupportFragmentManager().findFragmentByTag("friends").getView().findViewById(R.id.list);
        until(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
        // The ids are sorted before comparing, so the assertion does not depend on the order in
        // which friends are listed.
        assertEquals(Arrays.asList("1", "3"), ids(friends).stream().sorted().collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void addFriendAcceptsTheRequest() {
        ProfileInfoActivity a = profile(5);
        ((ViewGroup) a.findViewById(R.id.add_friend_region)).getChildAt(0).performClick();
        yes();
        assertEquals(3, friendStatus(5));
    }

    @Test
    public void addFriendSendsTheRequestText() {
        // User 6 is deleted as a friend first, so the status read at the end comes from this
        // request.
        call(c -> session.deleteFriend(6L, c, null));
        ProfileInfoActivity a = profile(6);
        ((ViewGroup) a.findViewById(R.id.add_friend_region)).getChildAt(0).performClick();
        ((EditText) dialog().findViewById(R.id.et_message)).setText("Hi, it's Ivan");
        yes();
        assertEquals(1, friendStatus(6));
        // The request text is read back through StandIn.field on user 6.
        assertEquals("Hi, it's Ivan", StandIn.field("users", 6, "_request_text_1"));
    }

    @Test
    public void profileStatusShowsAndCopies() {
        // Tapping the status label shows the status in a dialog; its negative button copies the
        // text.
        profile(1).findViewById(R.id.label_status).performClick();
        assertEquals("Hello!", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must then hold the same status text.
        assertEquals("Hello!", cm.getText().toString());
    }

    @Test
    public void removeFriendFromTheMenu() {
        // The friends table is filled first; then menu item 34 of user 3's profile is run and
        // confirmed.
        syncFriends();
        menu(profile(3), 34);
        yes();
        // The test only requires that the status is no longer 3.
        assertNotEquals(3, friendStatus(3));
    }

    @Test
    public void profileLinksOpenTheUsersScreens() {
        ProfileInfoActivity a = profile(2);
        // Each pair is a profile region and the screen that tapping it must start.
        Object[][] links = {{R.id.ll_profile_friends_region, FriendsActivity2.class}, {R.id.ll_profile_photos_region, AlbumsActivity2.class},
                {R.id.ll_profile_videos_region, VideoActivity2.class}, {R.id.ll_profile_audio_region, AudioActivity2.class},
                {R.id.ll_profile_groups_region, GroupsActivity2.class}, {R.id.ll_profile_notes_region, NotesActivity2.class},
                {R.id.ll_profile_gifts_region, GiftsActivity.class}, {R.id.ll_followers_region, FollowersActivity2.class}};
        for (Object[] l : links) {
            a.findViewById((Integer) l[0]).performClick();
            Intent i = next();
            assertEquals(((Class<?>) l[1]).getName(), i.getComponent().getClassName());
            // Screens take the user either as owner_id or as user_id; whichever extra is present
            // must name user 2.
            Object id = i.getExtras().get(i.hasExtra("com.elvaza.kate.owner_id") ? "com.elvaza.kate.owner_id" : "com.elvaza.kate.user_id");
            assertEquals("2", String.valueOf(id));
        }
        // Menu item 17 starts NewMessageActivity with user 2 as a string extra.
        menu(a, 17);
        Intent message = next();
        assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("2", message.getStringExtra("com.elvaza.kate.user_id"));
    }

    @Test
    public void bookmarkAUser() {
        menu(profile(3), 1023);
        // After menu item 1023, the server's is_favorite for user 3 is 1.
        assertEquals(1, user(3).is_favorite.intValue());
    }

    @Test
    public void reportAUser() {
        menu(profile(5), 1013);
        // Position 1 of the list dialog is chosen; a done toast follows, and the server records
        // spam under _report_1 for user 5.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertEquals("spam", StandIn.field("users", 5, "_report_1"));
    }

    @Test
    public void registrationDate() {
        menu(profile(1), 1028);
        // Only the start of the dialog message is compared.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("2010-01-01"));
    }

    @Test
    public void blacklistAddFromProfileAndRemoveFromTheList() {
        // Menu item 36 sets blacklisted_by_me on the server, and the blacklist screen then shows
        // user 5 as its only row.
        menu(profile(5), 36);
        assertEquals(1, user(5).blacklisted_by_me.intValue());
        BlackListActivity a = open(BlackListActivity.class, new Intent());
        ListView list = a.findViewById(R.id.lv_black_list);
        assertEquals(Arrays.asList("5"), ids(list));
        // The item click passes the row, position 0 and id 5, and opens a list dialog.
        list.performItemClick(row(list, 0), 0, 5);
        choose(R.string.label_delete_from_blacklist);
        // Removal empties the list at once and clears the flag on the server.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, user(5).blacklisted_by_me.intValue());
    }

    @Test
    public void setMyStatus() {
        StatusActivity a = open(StatusActivity.class, new Intent());
        EditText status = a.findViewById(R.id.tb_status);
        // The field is prefilled with the current status.
        assertEquals("Hello!", status.getText().toString());
        status.setText("Busy");
        a.findViewById(R.id.btn_status_save).performClick();
        idle();
        // Saving closes the screen, and the server returns the new text.
        assertTrue(a.isFinishing());
        assertEquals("Busy", ((VkStatus) call(c -> session.getStatus(null, null, c, null))).text);
    }

    @Test
    public void editMyProfile() {
        EditProfileActivity a = open(EditProfileActivity.class, new Intent());
        EditText first = a.findViewById(R.id.ed_first_name);
        assertEquals("Ivan", first.getText().toString());
        // The country spinner must have entries before editing starts.
        assertTrue(((android.widget.Spinner) a.findViewById(R.id.sp_country)).getCount() > 0);
        first.setText("Ivo");
        ((android.widget.Spinner) a.findViewById(R.id.sp_sex)).setSelection(1);
        settle();
        a.findViewById(R.id.btn_done).performClick();
        idle();
        assertTrue(a.isFinishing());
        ProfileInfo p = (ProfileInfo) call(c -> session.getProfileInfo(c, null));
        assertEquals("Ivo", p.first_name);
        // Sex becomes 1 from spinner position 1, and birthdate_visibility is expected to be 0.
        assertEquals(1, p.sex.intValue());
        assertEquals(0, p.birthdate_visibility);
    }

    @Test
    public void bookmarksOfPeopleAndLinks() {
        FavesActivity2 a = open(FavesActivity2.class, new Intent());
        ListView list = a.findViewById(R.id.list);
        // At first only user 2 is bookmarked.
        assertEquals(Arrays.asList("2"), ids(list));
        longClick(list, "2");
        choose(R.string.label_remove_from_bookmarks);
        assertEquals(0, list.getAdapter().getCount());
        // The links tab reuses the same ListView, and its first row's tag is the bookmarked
        // address.
        a.findViewById(R.id.action_links).performClick();
        idle();
        assertEquals("https://mirror.example/", row(list, 0).getTag());
    }

    /** Liked photos and bookmarked videos and posts: each tab lists its one item; the seed's bookmarked post opens. */
    @Test
    public void bookmarksOfPhotosVideosAndPosts() {
        // One photo like and one video bookmark are added first, so each of the three tabs shows
        // exactly one item.
        call(c -> session.addLike(2L, 5L, "photo", null, c, null));
        call(c -> session.faveAddVideo(1, 1, null, c, null));
        FavesActivity2 a = open(FavesActivity2.class, new Intent());
        ListView list = a.findViewById(R.id.list);
        for (int tab : new int[]{R.id.action_photos, R.id.action_fave_videos, R.id.action_fave_posts}) {
            a.findViewById(tab).performClick();
            idle();
            assertEquals(1, list.getAdapter().getCount());
        }
        list.performItemClick(row(list, 0), 0, 0);
        // Clicking the post row starts an activity with post_id 5.
        assertEquals(5L, next().getLongExtra("post_id", 0));
    }

    @Test
    public void recentlyOpenedPages() {
        // The same profile is opened twice, and the history's first row must still open user 2.
        profile(2);
        profile(2);
        HistoryActivity a = open(HistoryActivity.class, new Intent());
        ListView list = a.findViewById(R.id.history_list);
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("2", next().getStringExtra("com.elvaza.kate.user_id"));
    }

    @Test
    public void privacySettingChanged() {
        PrivacyActivity a = open(PrivacyActivity.class, new Intent());
        LinearLayout items = a.findViewById(R.id.items_container);
        // Five privacy rows; the fifth, index 4, must lead to the mail_send item.
        assertEquals(5, items.getChildCount());
        items.getChildAt(4).performClick();
        Intent edit = next();
        assertEquals("mail_send", ((PrivacyItem) edit.getSerializableExtra("privacy_item")).key);
        PrivacyItemActivity item = open(PrivacyItemActivity.class, edit);
        ((RadioButton) item.findViewById(1)).setChecked(true);
        idle();
        assertTrue(item.isFinishing());
        PrivacySettings ps = (PrivacySettings) call(c -> session.getPrivacySettings(c, null));
        // Only the mail_send entry is checked.
        for (PrivacyItem i : ps.settings)
            if (i.key.equals("mail_send"))
                assertEquals("all", i.value.get(0));
    }

    @Test
    public void changePassword() {
        ChangePasswordActivity a = open(ChangePasswordActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.et_old_password)).setText(PASSWORD);
        ((EditText) a.findViewById(R.id.et_new_password)).setText("secret2");
        ((EditText) a.findViewById(R.id.et_repeat_password)).setText("secret2");
        a.findViewById(R.id.btn_done).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Logging in with the new password returns 0 in the first slot of the result.
        assertEquals(0, new LoginLogic().logInDirect(LOGIN, "secret2", null, null, Api.user_agent)[0]);
    }
}
