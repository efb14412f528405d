package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import su.ynd.kate81.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void standIn() {
        StandIn.start();
        StandIn.reset();
    }

    private LoginActivity2 signIn(String login, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
        LoginActivity2 a = Robolectric.buildActivity(LoginActivity2.class, next).setup().get();
        ((EditText) a.findViewById(R.id.et_login)).setText(login);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        AppTest.idle();
        return a;
    }

    @Test
    public void signedInTheLauncherShowsTheMainTabs() {
        LoginActivity2 login = signIn("user@example.com", "secret");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", KApplication.session.getMid());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppTest.idle();
        for (String tab : new String[]{"PostsNewsActivityTab", "ProfileTab", "MessagesTab", "FriendsTab"}) {
            main.onTabSelected(tab);
            AppTest.idle();
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tab);
            assertTrue(tab, f != null && f.isVisible() && f.getView() != null);
        }
    }

    @Test
    public void aWrongPasswordShowsTheSignInError() {
        LoginActivity2 login = signIn("user@example.com", "wrong");
        assertEquals(login.getString(R.string.login_wrong_credentials), ((TextView) login.findViewById(R.id.tv_error)).getText().toString());
        assertEquals(null, KApplication.session);
    }
}
