package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
        String[][] tabs = {{"PostsNewsActivityTab", "Welcome to the community"}, {"ProfileTab", "Ivan Petrov"},
                {"MessagesTab", "Are you coming tomorrow?"}, {"FriendsTab", "Maria Ivanova"}};
        for (String[] tab : tabs) {
            main.onTabSelected(tab[0]);
            AppTest.settle();
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tab[0]);
            assertTrue(tab[0], f != null && f.isVisible() && shows(f.getView(), tab[1]));
        }
    }

    /** Whether the seed account's text stands on the screen. */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void aWrongPasswordShowsTheSignInError() {
        LoginActivity2 login = signIn("user@example.com", "wrong");
        assertEquals(login.getString(R.string.login_wrong_credentials), ((TextView) login.findViewById(R.id.tv_error)).getText().toString());
        assertEquals(null, KApplication.session);
    }
}
