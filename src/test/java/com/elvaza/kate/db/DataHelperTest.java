/*
 * One test writes API-shaped JSON, parsed by the model classes, into the DataHelper cache and
 * reads it back. It covers users, a message whose attachments, geo and forwarded message are all
 * stored as attachments, a wall post with a repost, a newsfeed's profiles, and chat members that
 * mix a user and a group. Each block builds on the cache state the blocks before it left; for
 * example, user 6 first appears through the newsfeed and is then removed. It ends with two
 * TranslitTransformer checks.
 */
package com.elvaza.kate.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.*;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    // KApplication, the manifest's application, opens the cache at start.
    @Test
    public void usersMessagesWithAttachmentsAndWallPostsComeBackFromTheCache() throws Exception {
        DataHelper db = KApplication.db;
        User u = User.parse(new JSONObject("{\"id\":5,\"first_name\":\"Анна\",\"last_name\":\"Petrova\",\"photo_50\":\"p50\",\"photo_100\":\"p100\",\"online\":1,\"sex\":1,\"bdate\":\"1.2.1990\",\"city\":{\"id\":2,\"title\":\"X\"},\"counters\":{\"friends\":7},\"crop_photo\":{\"rect\":{\"x\":1,\"y\":2,\"x2\":50,\"y2\":60}}}"));
        ArrayList<User> us = new ArrayList<>(); us.add(u);
        db.createOrUpdateUsers(us);
        db.updateUsers(us);
        User r = db.fetchUserFull(5);
        // Read back, photo_100 lands in photo_medium_rec, the city object is kept as its id 2,
        // counters.friends becomes friends_count 7, and the crop rect's x2 becomes the double
        // 50.0.
        assertEquals("Анна", r.first_name); assertEquals("p100", r.photo_medium_rec); assertTrue(r.online);
        assertEquals(Integer.valueOf(2), r.city); assertEquals(7, r.friends_count); assertEquals(50.0, r.crop_photo_rect.x2, 0);
        // Only user 5 is cached at this point; user 6 arrives later from the newsfeed, so asking
        // for 5 and 6 gives one user.
        assertEquals(1, db.fetchUsers(new ArrayList<>(java.util.Arrays.asList(5L, 6L))).size());

        JSONObject m = new JSONObject("{\"id\":10,\"peer_id\":5,\"from_id\":5,\"date\":100,\"text\":\"hi\",\"out\":0,"
            + "\"attachments\":[{\"type\":\"photo\",\"photo\":{\"id\":3,\"owner_id\":5,\"sizes\":[{\"type\":\"m\",\"url\":\"m.jpg\",\"width\":130,\"height\":100},{\"type\":\"x\",\"url\":\"x.jpg\",\"width\":604,\"height\":400}]}},"
            + "{\"type\":\"doc\",\"doc\":{\"id\":4,\"owner_id\":5,\"title\":\"f.txt\",\"size\":9,\"ext\":\"txt\",\"url\":\"u\"}},"
            + "{\"type\":\"audio_message\",\"audio_message\":{\"id\":8,\"owner_id\":5,\"duration\":3,\"link_mp3\":\"a.mp3\"}},"
            + "{\"type\":\"wall\",\"wall\":{\"id\":77,\"owner_id\":-3,\"from_id\":-3,\"text\":\"post\"}}],"
            + "\"geo\":{\"type\":\"point\",\"coordinates\":{\"latitude\":55.1,\"longitude\":37.2}},"
            + "\"fwd_messages\":[{\"from_id\":6,\"date\":90,\"text\":\"fwd\"}]}");
        Message msg = Message.parse(m);
        ArrayList<Message> ms = new ArrayList<>(); ms.add(msg);
        assertTrue(db.createOrUpdateMessages(ms, 1, true, 0));
        Message back = db.fetchMessage(1, 10, 0);
        assertEquals("hi", back.body); assertEquals(5, back.uid);
        // Four attachments in the JSON plus geo and one forwarded message come back as six
        // attachments, in the order photo, doc, audio, wall, geo, message.
        assertEquals(6, back.attachments.size());
        // Of the sizes m (130x100) and x (604x400), src_big takes x.jpg.
        assertEquals("x.jpg", back.attachments.get(0).photo.src_big);
        assertEquals("f.txt", back.attachments.get(1).document.title);
        // The audio_message returns with type "audio" and aid -8, its id 8 negated.
        assertEquals("audio", back.attachments.get(2).type); assertEquals(-8, back.attachments.get(2).audio.aid);
        assertEquals("post", back.attachments.get(3).wallMessage.text);
        // Latitude 55.1 comes back as the string "55.1".
        assertEquals("55.1", back.attachments.get(4).geo.lat);
        assertEquals("fwd", back.attachments.get(5).message.body);

        JSONArray posts = new JSONArray("[{\"id\":1,\"owner_id\":5,\"from_id\":5,\"date\":50,\"text\":\"wall\",\"likes\":{\"count\":3,\"user_likes\":1},\"comments\":{\"count\":2,\"can_post\":1},\"views\":{\"count\":9},"
            + "\"attachments\":[{\"type\":\"link\",\"link\":{\"url\":\"https://x\",\"title\":\"t\"}}],\"copy_history\":[{\"id\":2,\"owner_id\":6,\"from_id\":6,\"text\":\"orig\"}]}]");
        WallResponse w = WallResponse.parse(new JSONObject().put("items", posts));
        db.createOrUpdateWallPosts(w.items, 1);
        WallMessage wb = db.fetchWallPostFull(1, 5, 1);
        // For a post with copy_history, the full fetch gives the reposted text "orig" as text and
        // the post's own text "wall" as copy_text.
        assertEquals("orig", wb.text); assertEquals("wall", wb.copy_text); assertEquals(3, wb.like_count);
        assertEquals(Integer.valueOf(9), wb.views); assertEquals("https://x", wb.attachments.get(0).link.url);

        Newsfeed nf = Newsfeed.parse(new JSONObject().put("items", new JSONArray("[{\"type\":\"post\",\"source_id\":5,\"post_id\":1,\"date\":5,\"text\":\"n\",\"comments\":{\"count\":1,\"list\":[{\"id\":1,\"from_id\":5,\"text\":\"c\"}]}}]")).put("profiles", new JSONArray().put(new JSONObject("{\"id\":6,\"first_name\":\"B\",\"last_name\":\"C\"}"))));
        db.deleteAndCreateNews(nf, 1, 0);
        assertEquals("B", db.fetchUser(6).first_name);

        ArrayList<ChatMember> cm = ChatMember.parse(new JSONObject("{\"items\":[{\"member_id\":5},{\"member_id\":-3}],\"profiles\":[{\"id\":5,\"first_name\":\"A\",\"last_name\":\"P\"}],\"groups\":[{\"id\":3,\"name\":\"G\"}]}"));
        db.createOrUpdateChatFullMembers(cm, 9);
        ArrayList<ChatMember> cmb = db.fetchChatFullMembers(9);
        // The group member -3 comes second and carries group 3's name, so a negative member id is
        // matched to the group with the positive id.
        assertEquals(2, cmb.size()); assertEquals("G", cmb.get(1).group.name);
        db.removeUser(6); assertNull(db.fetchUser(6));
        assertEquals("ivan", com.elvaza.utils.TranslitTransformer.transform("иван"));
        assertEquals("щука", com.elvaza.utils.TranslitTransformer.transform("shchuka"));
    }
}
