package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elvaza.kate.account.Account;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.LoginLogic;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.Consumer;

import standin.StandIn;

/**
 * Starts the stand-in server, then signs the seed account in as LoginActivity2 does, so each test
 * begins where the signed-in app stands.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String LOGIN = "user@example.com", PASSWORD = "secret", MID = "1";
    protected Session session;

    @Before
    public void signIn() {
        StandIn.start();
        StandIn.reset();
        Object[] res = new LoginLogic().logInDirect(LOGIN, PASSWORD, null, null, Api.user_agent);
        assertEquals(0, res[0]);
        Account account = new Account();
        account.access_token = (String) res[1];
        account.mid = (String) res[2];
        KApplication.addAccount(account);
        session = KApplication.session;
    }

    /** Runs a Session request on this thread and returns what reached its callback: the result or the error. */
    protected static Object call(Consumer<Callback> request) {
        final Object[] out = new Object[1];
        request.accept(new Callback() {
            @Override
            public void ready(Object result) { out[0] = result; }
            @Override
            public void error(Throwable ex) { out[0] = ex; }
        });
        return out[0];
    }

    /** Starts the activity with the intent its callers build and runs what it posted to the main looper. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Lets background requests finish and runs what they posted to the main looper. */
    protected static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs delayed posts (lists refresh 0.5 s after they open) and waits for the requests. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }
}
