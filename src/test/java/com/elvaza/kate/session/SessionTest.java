/*
 * Calls Session requests through call() and checks the returned objects. Profiles, friends, groups
 * and photos come back as model lists, and a sent message and a new post are returned by later
 * reads. An unknown id and a bad token come back as KException objects rather than thrown
 * exceptions. The first element of LoginLogic.logInDirect's array is checked for two sign-ins.
 */
package com.elvaza.kate.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvaza.kate.AppTest;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.Group;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.LoginLogic;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.User;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.api.WallResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Requests through Session as the app makes them, answered by the stand-in server. */
public class SessionTest extends AppTest {

    @Test
    public void usersFriendsAndGroupsComeBackAsModels() {
        ArrayList<User> users = (ArrayList<User>) call(c -> session.getProfiles(new ArrayList<>(Arrays.asList(1L)), null, "photo_100", "nom", c, null));
        assertEquals("Ivan", users.get(0).first_name);
        ArrayList<User> friends = (ArrayList<User>) call(c -> session.getFriends(1L, "photo_100", c, null));
        assertFalse(friends.isEmpty());
        ArrayList<Group> groups = (ArrayList<Group>) call(c -> session.getUserGroups(1L, null, 0, 20, null, c, null));
        assertFalse(groups.isEmpty());
        ArrayList<Photo> photos = (ArrayList<Photo>) call(c -> session.getPhotos(1L, null, 0, 20, false, c, null));
        assertFalse(photos.isEmpty());
    }

    @Test
    public void aSentMessageAndAWallPostPersistForTheNextCall() {
        Long id = (Long) call(c -> session.sendMessage(2L, 0, "hello from the test", null, null, null, null, null, null, null, null, c, null));
        ArrayList<Message> history = (ArrayList<Message>) call(c -> session.getMessagesHistory(2L, 0, null, 0, 20L, null, c, null));
        assertTrue(history.stream().anyMatch(m -> m.mid == id && "hello from the test".equals(m.body)));

        Long post = (Long) call(c -> session.createWallPost(1L, "a new post", null, null, false, false, false, null, null, null, 0, null, c, null));
        WallResponse wall = (WallResponse) call(c -> session.getWallMessages(1L, 0, 20, "all", c, null));
        // findFirst().get() throws NoSuchElementException if the new post is not among the items.
        WallMessage first = wall.items.stream().filter(w -> w.id == post).findFirst().get();
        assertEquals("a new post", first.text);
        // assertEquals(Object, Object) boxes 1L, so the like request must deliver a Long equal to
        // 1; an Integer 1 would not be equal.
        assertEquals(1L, call(c -> session.addLike(1L, post, "post", null, c, null)));
    }

    @Test
    public void anUnknownIdAndABadTokenComeBackAsKException() {
        // The unknown id is checked before the token is replaced, so this KException comes from
        // the id alone.
        Object r = call(c -> session.getProfiles(new ArrayList<>(Arrays.asList(999999L)), null, null, null, c, null));
        assertTrue(r instanceof KException);
        session.setAccessToken("not-a-token");
        r = call(c -> session.getFriends(1L, null, c, null));
        assertEquals(5, ((KException) r).error_code);
    }

    @Test
    public void signInAnswersWrongPasswordAndCaptchaAsLoginLogicReadsThem() {
        // assertEquals(1, ...) compares as objects, so element 0 must be the Integer 1 (and 2 for
        // the captcha account below); a Long would fail.
        assertEquals(1, new LoginLogic().logInDirect("user@example.com", "wrong", null, null, Api.user_agent)[0]);
        Object[] captcha = new LoginLogic().logInDirect("captcha@example.com", "secret", null, null, Api.user_agent);
        assertEquals(2, captcha[0]);
    }
}
