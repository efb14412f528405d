/*
 * Exercises the friends screens against fixed server data for user 1. The screens covered are the
 * FriendsActivity2 tabs, accepting and removing friends, friend lists, followers and
 * subscriptions, gifts, and the daily birthday alarm and notification. Static helpers open screens
 * by intent, switch tabs by clicking a view id and run idle() so a tab's data is loaded before its
 * list is read. ProfilesTest supplies row lookup, long clicks, menu choices and dialogs, and its
 * crash watch is started before and checked after each test.
 */
package com.elvaza.kate;

import static com.elvaza.kate.ProfilesTest.choose;
import static com.elvaza.kate.ProfilesTest.dialog;
import static com.elvaza.kate.ProfilesTest.friendStatus;
import static com.elvaza.kate.ProfilesTest.ids;
import static com.elvaza.kate.ProfilesTest.longClick;
import static com.elvaza.kate.ProfilesTest.next;
import static com.elvaza.kate.ProfilesTest.row;
import static com.elvaza.kate.ProfilesTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.elvaza.kate.api.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import su.ynd.kate81.R;

/** Friends and their tabs, friend lists, followers, gifts and birthdays. */
public class FriendsTest extends AppTest {

    /**
     * Paired with check() below, so ProfilesTest's crash watch spans each test from start to end.
     */
    @Before
    public void watch() { ProfilesTest.watchCrashes(); }

    @After
    public void check() { ProfilesTest.checkCrashes(); }

    static FriendsActivity2 friends(String uid, String tab) {
        // The user id goes in as a String here, unlike the long ids other screens take; with a
        // null tab the screen shows the full friends list, as allMyFriends expects.
        return open(FriendsActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", uid).putExtra("current_tab", tab));
    }

    static List<String> sorted(List<String> l) {
        // Sorts in place and returns the same list, so ids can be compared against a fixed order
        // whatever order the server gave.
        Collections.sort(l);
        return l;
    }

    static ListView list(FriendsActivity2 a) { return a.findViewById(R.id.list); }

    static void tab(FriendsActivity2 a, int id) {
        // idle() after the click lets the tab's load finish before the caller reads the list.
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void allMyFriends() {
        // User 1's friends in this data are 2, 3 and 4.
        assertEquals(Arrays.asList("2", "3", "4"), sorted(ids(list(friends("1", null)))));
    }

    @Test
    public void onlineFriends() {
        FriendsActivity2 a = friends("1", null);
        tab(a, R.id.action_online);
        assertEquals(Arrays.asList("2"), ids(list(a)));
    }

    @Test
    public void mutualFriendsOfAnotherUser() {
        FriendsActivity2 a = friends("2", null);
        tab(a, R.id.action_mutual);
        assertEquals(Arrays.asList("3"), ids(list(a)));
    }

    @Test
    public void acceptAFriendRequest() {
        FriendsActivity2 a = friends("1", "Requests");
        // Opening straight on the Requests tab, user 5 is the only incoming request.
        assertEquals(Arrays.asList("5"), ids(list(a)));
        longClick(list(a), "5");
        choose(R.string.label_add_friend);
        // After accepting, user 5's friend status must read 3 and the request row must be gone
        // from the list.
        assertEquals(3, friendStatus(5));
        assertEquals(0, list(a).getAdapter().getCount());
    }

    @Test
    public void outgoingRequests() {
        FriendsActivity2 a = friends("1", null);
        tab(a, R.id.action_requests_outgoing);
        assertEquals(Arrays.asList("6"), ids(list(a)));
    }

    @Test
    public void suggestions() {
        FriendsActivity2 a = friends("1", null);
        tab(a, R.id.action_suggestions);
        assertEquals(Arrays.asList("5"), ids(list(a)));
    }

    @Test
    public void removeAFriend() {
        FriendsActivity2 a = friends("1", null);
        longClick(list(a), "3");
        choose(R.string.label_delete_friend);
        // Only checks that user 3's status is no longer 3, whatever value removal leaves, and that
        // the remaining friends are 2 and 4.
        assertNotEquals(3, friendStatus(3));
        assertEquals(Arrays.asList("2", "4"), sorted(ids(list(a))));
    }

    /** The list of a page of the lists screen: its lists (FriendsListsFragment) or my friends (FriendsFragment). */
    static ListView page(FriendsListsActivity a, Class<?> cls) {
        // Returns the list of the first fragment of the given class that the activity holds; if
        // that page has no fragment yet, fails with the class name.
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return f.getView().findViewById(R.id.list);
        throw new AssertionError(cls.getName());
    }

    @Test
    public void friendListsShowTheirMembers() {
        ListView lists = page(open(FriendsListsActivity.class, new Intent()), FriendsListsFragment.class);
        assertEquals(1, lists.getAdapter().getCount());
        lists.performItemClick(row(lists, 0), 0, lists.getAdapter().getItemId(0));
        idle();
        // The list's members show in a dialog rather than a new screen; the one list here holds
        // only user 2.
        assertEquals(Arrays.asList("2"), ids(dialog().getListView()));
    }

    @Test
    public void putAFriendIntoAList() {
        longClick(page(open(FriendsListsActivity.class, new Intent()), FriendsFragment.class), "4");
        // Long-clicking friend 4 raises a dialog of lists; the first entry is picked and the
        // confirmation accepted, then list id 1 is read from the server to find user 4.
        dialog().getListView().performItemClick(null, 0, 0);
        yes();
        ArrayList<User> family = (ArrayList<User>) call(c -> session.getFriendsByLid(null, null, 1, c, null));
        assertTrue(family.stream().anyMatch(u -> u.uid == 4));
    }

    @Test
    public void followersAndSubscriptions() {
        // With the followers extra the screen lists user 1's followers (user 5); without it, the
        // same screen lists subscriptions, ids -10 and 6.
        FollowersActivity2 f = open(FollowersActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L).putExtra("com.elvaza.kate.followers", true));
        assertEquals(Arrays.asList("5"), ids(f.findViewById(R.id.list)));
        FollowersActivity2 s = open(FollowersActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L));
        assertEquals(Arrays.asList("-10", "6"), ids(s.findViewById(R.id.list)));
    }

    @Test
    public void giftsOpenTheirPicture() {
        GiftsActivity a = open(GiftsActivity.class, new Intent().putExtra("com.elvaza.kate.user_id", 1L));
        ListView list = a.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row(list, 0), 0, 0);
        // Clicking the gift starts a screen whose url extra must end with the gift's image file
        // name.
        assertTrue(next().getStringExtra("com.elvaza.kate.url").endsWith("gift1.png"));
    }

    @Test
    public void birthdaysOfFriends() {
        BirthdaysActivity a = open(BirthdaysActivity.class, new Intent());
        assertTrue(ids(a.findViewById(R.id.lv_user_list)).contains("2"));
    }

    @Test
    public void birthdayNotificationEveryDayAtTen() {
        Context app = RuntimeEnvironment.getApplication();
        BirthdayService.schedule(app);
        // schedule() must leave one pending alarm whose trigger time falls at hour 10 local time
        // and which repeats every AlarmManager.INTERVAL_DAY.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        ArrayList<User> mine = (ArrayList<User>) call(c -> session.getFriends(1L, BirthdaysActivity.fields, c, null));
        Calendar today = Calendar.getInstance();
        // The first friend's birthdate is set to today as day.month without padding; Calendar
        // months start at 0, hence +1, so March 5 gives "5.3".
        mine.get(0).birthdate = today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1);
        KApplication.db.createFriends(mine, 1L);
        BirthdayHelper.updateLastRefresh(app, 1L);
        // The refresh time is updated before the service runs, and the service is then built and
        // given one start command by hand.
        Robolectric.buildService(BirthdayService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        // The first posted notification's text must contain that friend's first and last name.
        assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString()
                .contains(mine.get(0).first_name + " " + mine.get(0).last_name));
    }
}
