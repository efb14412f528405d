/*
 * Drives the community screens against fixed server data in which user 1 is the creator of
 * community 10 and can join and leave community 11. Each test opens a screen by intent, acts
 * through clicks, menus and dialogs, and runs idle() so requests finish. It then checks both the
 * screen and a fresh read through the session: server() for a group's fields and members() for its
 * members as "uid" or "uid:role" strings. follow() chains screens by opening the activity that the
 * last click started, after checking its class. ProfilesTest's crash watch is started before and
 * checked after each test.
 */
package com.elvaza.kate;

import static com.elvaza.kate.ProfilesTest.choose;
import static com.elvaza.kate.ProfilesTest.ids;
import static com.elvaza.kate.ProfilesTest.longClick;
import static com.elvaza.kate.ProfilesTest.menu;
import static com.elvaza.kate.ProfilesTest.next;
import static com.elvaza.kate.ProfilesTest.row;
import static com.elvaza.kate.ProfilesTest.text;
import static com.elvaza.kate.ProfilesTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.GroupBanItem;
import com.elvaza.kate.api.GroupSettings;
import com.elvaza.kate.api.GroupTopic;
import com.elvaza.kate.api.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.ynd.kate81.R;

/** Communities: mine and a user's, invitations, creating one, a community's page and its management screens. */
public class GroupsTest extends AppTest {

    @Before
    public void watch() { ProfilesTest.watchCrashes(); }

    @After
    public void check() { ProfilesTest.checkCrashes(); }

    static GroupActivity group(long gid) {
        return open(GroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", gid));
    }

    /** Opens the screen the last click started, with the intent it was given. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Class<T> cls) {
        // next() gives the intent recorded for the last started activity; checking its class first
        // turns a click that started the wrong screen into a clear failure.
        Intent intent = next();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    static List<Long> itemIds(ListView l) {
        List<Long> r = new ArrayList<>();
        // Collects each row's adapter item id; for the community lists below these are group ids,
        // for example [10] for my communities.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            r.add(l.getAdapter().getItemId(i));
        return r;
    }

    Group server(long gid) {
        // Requests only the fields the tests read, namely member count, links, membership and
        // contacts, and returns the single group asked for.
        return ((ArrayList<Group>) call(c -> session.getGroups(new ArrayList<>(Arrays.asList(gid)), "members_count,links,is_member,contacts", c, null))).get(0);
    }

    List<String> members(long gid, String filter) {
        List<String> r = new ArrayList<>();
        for (User u : (ArrayList<User>) call(c -> session.getGroupsMembers(gid, 100, 0, null, filter, null, c, null)))
            r.add(u.uid + (u.role != null ? ":" + u.role : ""));
        return r;
    }

    @Test
    public void myAndAUsersCommunities() {
        GroupsActivity2 mine = open(GroupsActivity2.class, new Intent());
        assertEquals(Arrays.asList(10L), itemIds(mine.findViewById(R.id.list)));
        GroupsActivity2 hers = open(GroupsActivity2.class, new Intent().putExtra("com.elvaza.kate.user_id", 4L));
        assertEquals(Arrays.asList(11L), itemIds(hers.findViewById(R.id.list)));
        // A new GroupsActivity2 is set up and then recreated as on a configuration change; after
        // idle() the container must hold exactly one child, so recreation adds no second page.
        GroupsActivity2 turned = Robolectric.buildActivity(GroupsActivity2.class, new Intent()).setup().recreate().get();
        idle();
        assertEquals(1, ((android.view.ViewGroup) turned.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void invitationsOpenTheCommunity() {
        GroupsInvitesActivity a = open(GroupsInvitesActivity.class, new Intent());
        ListView list = a.findViewById(R.id.lv_groups);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row(list, 0), 0, 0);
        // The click must start a screen for community 11, the community in the invitation.
        assertEquals(11L, next().getLongExtra("com.elvaza.kate.group_id", 0));
    }

    @Test
    public void createACommunity() {
        NewGroupActivity a = open(NewGroupActivity.class, new Intent());
        ((EditText) a.findViewById(R.id.ed_title)).setText("Book club");
        ((android.widget.Spinner) a.findViewById(R.id.sp_communities_type)).setSelection(2);
        // Spinner position 2 is picked for the community type, and settle() lets the selection
        // take effect before Done is pressed; the server check then expects g.type == 1 for that
        // choice.
        settle();
        a.findViewById(R.id.btn_done).performClick();
        idle();
        // The screen must close itself once creation succeeds, and the new community is then
        // looked up among user 1's first 100 groups.
        assertTrue(a.isFinishing());
        ArrayList<Group> mine = (ArrayList<Group>) call(c -> session.getUserGroups(1L, null, 0, 100, null, c, null));
        assertTrue(mine.stream().anyMatch(g -> "Book club".equals(g.name) && g.type == 1));
    }

    @Test
    public void communityPage() {
        GroupActivity a = group(10);
        assertEquals("Test Community", text(a, R.id.name));
        // The counts come from the fixture: 3 members, 1 link and 2 contacts, which
        // membersAndRemoveOne, linksAndAddOne and contacts also rely on.
        assertEquals("3", text(a, R.id.tv_members_count));
        assertEquals("1", text(a, R.id.tv_links_count));
        assertEquals("2", text(a, R.id.tv_contacts_count));
    }

    @Test
    public void joinAndLeave() {
        GroupActivity a = group(11);
        a.findViewById(R.id.join_group_text).performClick();
        yes();
        assertTrue(server(11).is_member);
        // menu() picks the options item whose id is 2, here the leave action; like joining, it
        // needs a confirmation.
        menu(a, 2);
        yes();
        assertFalse(server(11).is_member);
    }

    @Test
    public void bookmarkACommunity() {
        // Option item 1023 bookmarks community 11; the groups tab of the faves screen must then
        // list only id 11.
        menu(group(11), 1023);
        FavesActivity2 a = open(FavesActivity2.class, new Intent());
        a.findViewById(R.id.action_groups).performClick();
        idle();
        assertEquals(Arrays.asList(11L), itemIds(a.findViewById(R.id.list)));
    }

    @Test
    public void communitySettings() {
        EditGroupActivity e = open(EditGroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L));
        EditText title = e.findViewById(R.id.ed_title);
        assertEquals("Test Community", title.getText().toString());
        title.setText("Tests");
        ((android.widget.Spinner) e.findViewById(R.id.sp_wall_flag)).setSelection(2);
        e.findViewById(R.id.btn_done).performClick();
        idle();
        assertTrue(e.isFinishing());
        assertEquals("Tests", server(10).name);
        assertEquals(1, server(10).is_closed.intValue());
        assertEquals(2, ((GroupSettings) call(c -> session.getGroupSettings(10, c, null))).wall.intValue());
    }

    @Test
    public void membersAndRemoveOne() {
        group(10).findViewById(R.id.ll_members).performClick();
        GroupMembersActivity m = follow(GroupMembersActivity.class);
        ListView list = m.findViewById(R.id.lv_members_list);
        // Community 10 lists members 1, 2 and 3; after removal the server must hold only 1 and 2,
        // in that order.
        assertEquals(Arrays.asList("1", "2", "3"), ids(list));
        longClick(list, "3");
        choose(R.string.remove_from_community);
        assertEquals(Arrays.asList("1", "2"), members(10, null));
    }

    @Test
    public void appointAManager() {
        GroupManagementActivity m = open(GroupManagementActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L));
        ListView list = m.findViewById(R.id.lv_members_list);
        // The managers screen lists ids 0 and 1; clicking the row at position 0 starts a user
        // search for the new manager instead of opening a manager.
        assertEquals(Arrays.asList("0", "1"), ids(list));
        list.performItemClick(row(list, 0), 0, 0);
        Intent search = next();
        // The search result is faked with user_id "2" as a String; the screen must then start
        // EditGroupManagerActivity for that user.
        shadowOf(m).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("user_id", "2"));
        EditGroupManagerActivity e = follow(EditGroupManagerActivity.class);
        ((RadioButton) e.findViewById(R.id.rb_editor)).setChecked(true);
        ((android.widget.CheckBox) e.findViewById(R.id.cb_is_contact)).setChecked(true);
        ((EditText) e.findViewById(R.id.ed_contact_position)).setText("Press");
        e.findViewById(R.id.btn_save).performClick();
        idle();
        assertTrue(e.isFinishing());
        // After saving, user 1 must still be creator and user 2 editor. The contact checkbox must
        // also add user 2 to the group's contacts with "Press" as its desc.
        assertEquals(Arrays.asList("1:creator", "2:editor"), members(10, "managers"));
        assertTrue(server(10).contacts.stream().anyMatch(c -> Long.valueOf(2).equals(c.user_id) && "Press".equals(c.desc)));
    }

    /** The ban screen's button: "save" when the server lists this user as banned already, else "block". */
    static String banButton(long gid, long uid) {
        GroupBanActivity b = open(GroupBanActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", gid).putExtra("com.elvaza.kate.user_id", uid));
        // The label is read straight from the done button, as it shows once the screen has opened.
        return ((TextView) b.findViewById(R.id.btn_done)).getText().toString();
    }

    /**
     * Resolves a string resource through the application, so expected labels match the text the
     * screens show.
     */
    static String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    @Test
    public void banAMemberAndLiftTheBan() {
        GroupBanActivity b = open(GroupBanActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L).putExtra("com.elvaza.kate.user_id", 2L));
        ((android.widget.Spinner) b.findViewById(R.id.sp_ban_reason)).setSelection(1);
        // Ban reason position 1 is picked, and settle() lets the selection apply before Done; the
        // server later must report banInfo.reason 1 for user 2.
        settle();
        b.findViewById(R.id.btn_done).performClick();
        idle();
        assertTrue(b.isFinishing());
        // Only user 2 was banned, so user 3's ban screen still offers block while user 2's offers
        // save.
        assertEquals(getString(R.string.label_block), banButton(10, 3));
        assertEquals(getString(R.string.label_save), banButton(10, 2));
        GroupBannedActivity a = open(GroupBannedActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L));
        ListView list = a.findViewById(R.id.lv_members_list);
        assertEquals(Arrays.asList("2"), ids(list));
        // Reads up to 200 banned users from offset 0 and checks the reason stored for the first
        // one.
        assertEquals(1, ((ArrayList<GroupBanItem>) call(c -> session.getGroupBannedUsers(10, 0L, 200L, null, c, null))).get(0).banInfo.reason);
        list.performItemClick(row(list, 0), 0, 0);
        // Clicking the banned row raises a menu, and unblocking must empty both the screen's list
        // and the server's ban list.
        choose(R.string.label_unblock);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, ((ArrayList<GroupBanItem>) call(c -> session.getGroupBannedUsers(10, 0L, 200L, null, c, null))).size());
    }

    @Test
    public void acceptAJoinRequest() {
        RequestsToGroupActivity a = open(RequestsToGroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L));
        ListView list = a.findViewById(R.id.lv_members_list);
        assertEquals(Arrays.asList("5"), ids(list));
        // The accept button sits inside the row, so it is found through row() and clicked
        // directly; the accepted request leaves the list and user 5 becomes a member.
        row(list, 0).findViewById(R.id.btn_done).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(members(10, null).contains("5"));
    }

    @Test
    public void declineAJoinRequest() {
        ListView list = open(RequestsToGroupActivity.class, new Intent().putExtra("com.elvaza.kate.group_id", 10L)).findViewById(R.id.lv_members_list);
        // Declining uses the row's cancel button. The server's first 20 join requests must then be
        // empty, and user 5 must not be a member.
        row(list, 0).findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(((ArrayList<User>) call(c -> session.getRequestsGroups(10, null, 0, 20, c, null))).isEmpty());
        assertFalse(members(10, null).contains("5"));
    }

    @Test
    public void linksAndAddOne() {
        group(10).findViewById(R.id.ll_links).performClick();
        GroupLinksActivity a = follow(GroupLinksActivity.class);
        ListView list = a.findViewById(R.id.lv_members_list);
        assertEquals(1, list.getAdapter().getCount());
        // The add button opens EditGroupLinkActivity; after saving, the community's links must
        // grow from 1 to 2.
        a.findViewById(R.id.fl_button_add).performClick();
        EditGroupLinkActivity e = follow(EditGroupLinkActivity.class);
        ((EditText) e.findViewById(R.id.ed_link)).setText("https://example.org/club");
        ((EditText) e.findViewById(R.id.ed_name)).setText("Club");
        e.findViewById(R.id.btn_done).performClick();
        idle();
        assertTrue(e.isFinishing());
        assertEquals(2, server(10).links.size());
    }

    @Test
    public void contacts() {
        group(10).findViewById(R.id.ll_contacts).performClick();
        GroupContactsActivity a = follow(GroupContactsActivity.class);
        // The contacts screen must list 2 entries, the same count the community page shows.
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_members_list)).getAdapter().getCount());
    }

    @Test
    public void discussionsAndANewOne() {
        group(10).findViewById(R.id.topic).performClick();
        GroupTopicsActivity a = follow(GroupTopicsActivity.class);
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_topics)).getAdapter().getCount());
        // Here menu() gets the create item's resource id rather than a bare number, and the item
        // must start NewGroupTopicActivity.
        menu(a, R.id.create_topic);
        NewGroupTopicActivity n = follow(NewGroupTopicActivity.class);
        ((EditText) n.findViewById(R.id.title)).setText("Meetup");
        ((EditText) n.findViewById(R.id.text)).setText("When?");
        n.findViewById(R.id.btn_save).performClick();
        idle();
        assertTrue(n.isFinishing());
        // Saving the new topic must raise the first 20 topics of community 10 from 1 to 2.
        assertEquals(2, ((ArrayList<GroupTopic>) call(c -> session.getGroupTopics(10, null, 0, 20, 0, c, null))).size());
    }

    @Test
    public void statistics() {
        // Option item 16 opens the statistics screen, whose visitors and views block must be
        // visible.
        menu(group(10), 16);
        StatsActivity a = follow(StatsActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_visitors_views).getVisibility());
    }

    @Test
    public void podcasts() {
        GroupActivity g = group(11);
        // Community 11's page must show a podcast count of 1, and its podcasts screen must then
        // list one entry.
        assertEquals("1", ((TextView) g.findViewById(R.id.tv_podcasts_count)).getText().toString());
        g.findViewById(R.id.podcasts).performClick();
        PodcastsActivity a = follow(PodcastsActivity.class);
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_members_list)).getAdapter().getCount());
    }
}
