/*
 * Checks sign-in and the main screen against the StandIn server, started and reset before each
 * test. signIn is the shared path: it builds MainActivity, whose next started activity must be
 * LoginActivity2, then fills and submits the form and waits. Each test then reads the outcome from
 * the login screen's next started activity, its error text or KApplication.session. shows and
 * english walk the view tree depth first for the tab checks.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.elvaza.kate.history.HistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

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
        // Fails early if MainActivity went anywhere else, before the login views are looked up.
        assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
        LoginActivity2 a = Robolectric.buildActivity(LoginActivity2.class, next).setup().get();
        ((EditText) a.findViewById(R.id.et_login)).setText(login);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        a.findViewById(R.id.btn_login).performClick();
        // Callers read the outcome right away, e.g. a started activity, a visible captcha row or
        // an error text.
        AppTest.idle();
        return a;
    }

    @Test
    public void signedInTheLauncherShowsTheMainTabsInRussian() throws Exception {
        LoginActivity2 login = signIn("user@example.com", "secret");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Each login maps to its own account: this one gives mid "1", the captcha login "2" and
        // the validated one "3".
        assertEquals("1", KApplication.session.getMid());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppTest.idle();
        // the account's data, and dates in the device's language (the tests run on an English one)
        String known = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/seed.json")), "UTF-8")
                + java.util.Arrays.toString(java.text.DateFormatSymbols.getInstance(java.util.Locale.US).getShortMonths());
        // Each pair is a tab tag and a text from the seed data; the tag is both passed to
        // onTabSelected and used to find the fragment.
        String[][] tabs = {{"PostsNewsActivityTab", "Welcome to the community"}, {"ProfileTab", "Ivan Petrov"},
                {"MessagesTab", "Are you coming tomorrow?"}, {"FriendsTab", "Maria Ivanova"}};
        for (String[] tab : tabs) {
            main.onTabSelected(tab[0]);
            AppTest.settle();
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tab[0]);
            // The fragment must exist, be visible and show the text, so a tab that switched but
            // never loaded its data still fails.
            assertTrue(tab[0], f != null && f.isVisible() && shows(f.getView(), tab[1]));
            assertNull(tab[0], english(main.getWindow().getDecorView(), known));
        }
    }

    @Test
    public void aCaptchaAskedForIsAnsweredOnTheSignInScreen() {
        LoginActivity2 login = signIn("captcha@example.com", "secret");
        // The captcha row becoming visible is what shows that the first submit asked for a captcha
        // instead of failing.
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_captcha).getVisibility());
        ((EditText) login.findViewById(R.id.et_captcha)).setText("42");
        // The second click resends the login with the answer.
        login.findViewById(R.id.btn_login).performClick();
        AppTest.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", KApplication.session.getMid());
    }

    @Test
    public void theMenuReachesItsScreensAndSwitchesAccounts() {
        signIn("user@example.com", "secret");
        // Built after signIn, so the session is already set when it starts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Class[] screens = {WallPostActivity.class, SearchActivity.class, HistoryActivity.class, GamesActivity.class,
                FriendsListsActivity.class, NewGroupActivity.class, BlockActivity.class, Settings.class};
        // items[i] must start screens[i]. 903 is left out because it opens a dialog and starts no
        // screen directly.
        int[] items = {901, 902, 904, 905, 906, 907, 908, 909};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(903);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity2 second = Robolectric.buildActivity(LoginActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) second.findViewById(R.id.et_login)).setText("captcha@example.com");
        ((EditText) second.findViewById(R.id.et_password)).setText("secret");
        second.findViewById(R.id.btn_login).performClick();
        AppTest.idle();
        ((EditText) second.findViewById(R.id.et_captcha)).setText("42");
        second.findViewById(R.id.btn_login).performClick();
        AppTest.idle();
        assertEquals("2", KApplication.session.getMid());
        shadowOf(main).clickMenuItem(903);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("1", KApplication.session.getMid());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("current_account", null));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aValidationAskedForPassesOnTheNetworksPageAndAddsTheAccount() throws Exception {
        LoginActivity2 login = signIn("check@example.com", "secret");
        assertEquals(login.getString(R.string.need_validation), ((TextView) login.findViewById(R.id.tv_error)).getText().toString());
        Intent validation = shadowOf(login).getNextStartedActivityForResult().intent;
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, validation).setup().get();
        // Plays the external page's part by posting the form to validation_uri, with redirects
        // turned off so the Location header stays readable.
        HttpURLConnection form = (HttpURLConnection) new URL(validation.getStringExtra("validation_uri")).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // The body is form-encoded, so the @ is written as %40.
        form.getOutputStream().write("username=check%40example.com&code=123456".getBytes());
        // Reading a header sends the request; the redirect it returns is where the form would send
        // the browser.
        String redirect = form.getHeaderField("Location");
        WebView web = page.findViewById(R.id.facebookview);
        // Giving that URL to the page's WebViewClient as a started page completes sign-in, which
        // sets session mid "3".
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        assertEquals("3", KApplication.session.getMid());
        // The login screen gets the page's result as if from startActivityForResult, and only then
        // moves on to MainActivity.
        shadowOf(login).receiveResult(validation, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheTabsStandOnTheLeftAndTheNotificationsTabOpensItsTab() {
        signIn("user@example.com", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under xlarge-land the layout holds a left_tabs fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.left_tabs) instanceof MainTabletTabsFragment);
        // current_tab picks a tab by the same tags that onTabSelected takes.
        main.onNewIntent(new Intent().putExtra("current_tab", "MessagesTab"));
        AppTest.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MessagesTab").isVisible());
    }

    /** Whether the seed account's text stands on the screen. */
    private static boolean shows(View v, String text) {
        // Only shown TextViews count, so text in a hidden tab is not enough. The match is a
        // substring, e.g. part of a longer post.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** A Latin word on the screen that is not in known: the app's own text is Russian. */
    private static String english(View v, String known) {
        // "Новости News" splits into "" and "News"; empty and one-letter words are skipped.
        if (v instanceof TextView && v.isShown())
            for (String word : ((TextView) v).getText().toString().split("[^A-Za-z]+"))
                if (word.length() > 1 && !known.contains(word)) return word;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String word = english(((ViewGroup) v).getChildAt(i), known);
                if (word != null) return word;
            }
        return null;
    }

    @Test
    public void aWrongPasswordShowsTheSignInError() {
        LoginActivity2 login = signIn("user@example.com", "wrong");
        assertEquals(login.getString(R.string.login_wrong_credentials), ((TextView) login.findViewById(R.id.tv_error)).getText().toString());
        // TestKApplication clears session after every test, so a null here comes from this failed
        // login and not from a session left over by an earlier test.
        assertEquals(null, KApplication.session);
    }
}
