/*
 * Checks two outside libraries inside the app under Robolectric. The GIF viewer must show a GIF
 * fetched from the photo server and switch frames as the main looper's clock advances. Push
 * handling must work with no token: a message handed straight to the receiver must still post one
 * notification.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.elvaza.kate.api.Photo;
import com.elvaza.kate.push.C2DMReceiver;
import com.elvaza.kate.push.Push;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import su.ynd.kate81.R;

public class LibrariesTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void gifViewerPlaysTheFramesOfAServedGif() {
        Photo p = ((ArrayList<Photo>) call(cb -> session.getPhotosById(MID + "_1", null, null, cb, null))).get(0);
        // The regex matches the last path segment, so a link like .../x/photo.jpg becomes
        // .../x/cat.gif on the same host as the photo.
        String url = p.src_big.replaceAll("[^/]*$", "cat.gif");
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        GifViewActivity.startGifActivity(host, "cat.gif", url, 0, 0, null);
        // startGifActivity only records the start on the host, so the intent is taken from the
        // host's shadow and the viewer is opened with it.
        GifViewActivity a = open(GifViewActivity.class, shadowOf(host).getNextStartedActivity());
        GifImageView v = a.findViewById(R.id.gifView);
        assertEquals(View.VISIBLE, v.getVisibility());
        // The top-left pixel is the frame marker. After 200 ms of looper time it must differ, and
        // after a further 200 ms it must equal the first again, so the animation both advances and
        // loops back.
        int first = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int second = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
        assertNotEquals(first, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(first, ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void withoutPlayServicesPushWaitsForATokenAndHandedMessagesStillNotify() {
        assertNull(session.getInstanceIdToken(null, false));
        // The static token is cleared first so that a value left by an earlier test cannot satisfy
        // the null check after requestToken.
        Push.token = null;
        Push.requestToken(RuntimeEnvironment.getApplication());
        assertNull(Push.token);
        C2DMReceiver r = Robolectric.buildService(C2DMReceiver.class).create().get();
        // A data-only message of type friend is built by hand and delivered directly, with no
        // messaging service involved.
        r.onMessageReceived(new RemoteMessage.Builder("push@example").addData("type", "friend").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected from that single message.
        assertEquals(1, shadowOf(nm).size());
    }
}
