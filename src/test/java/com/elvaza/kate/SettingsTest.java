/*
 * Exercises the Settings preference screen. Each test starts from a Settings activity built in
 * @Before, drives preferences by clicking them or by calling their change listener, and checks the
 * effect. The effect shows in shared preferences, scheduled alarms, started activities and
 * services, dialogs, or static state of other classes such as themes, caches, the lock screen,
 * modes and the proxy. Screens launched from Settings are read from its shadow's queue and often
 * built with open() to follow the flow further. click() idles the main looper so a dialog is
 * showing before it is read, and ok() confirms the newest dialog.
 */
package com.elvaza.kate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.kate.api.User;
import com.elvaza.kate.audio_cache.AudioCache;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;
import com.elvaza.utils.SpamHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import su.ynd.kate81.R;

public class SettingsTest extends AppTest {
    /**
     * Rebuilt before each test; the fingerprint test replaces it after enabling fingerprint
     * hardware.
     */
    private Settings settings;

    @Before
    public void openSettings() {
        // Runs create, start and resume, so findPreference sees the full hierarchy.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
    }

    private Preference pref(String key) {
        Preference p = settings.findPreference(key);
        // Fails with the key as the message when the preference is missing.
        assertNotNull(key, p);
        return p;
    }

    private void click(String key) {
        // performClick on the screen takes the same path as a tap; the main looper is then idled
        // so anything posted, such as a dialog, is in place.
        pref(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the preference's dialog or list would hand its change listener. */
    private void change(String key, Object value) {
        Preference p = pref(key);
        // The listener receives the new value while the preference still holds the old one, the
        // order the platform uses; if it returns false, the test fails.
        assertTrue(key, p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
        // Calling the listener stores nothing, so the value is then set on the preference by its
        // type; a preference of any other type keeps its old value.
        if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
        else if (p instanceof TwoStatePreference) ((TwoStatePreference) p).setChecked((Boolean) value);
        else if (p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) value);
    }

    private Intent next() {
        // Activities started from Settings, in order, each returned once.
        return shadowOf(settings).getNextStartedActivity();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachScreenPreferenceOpensItsScreen() {
        Object[][] screens = {{"sync_contacts", SyncActivity.class}, {"proxy", ProxyActivity.class},
                {"key_banned_news", BannedActivity.class}, {"dash_links", DashConfigActivity.class},
                {"key_privacy_settings", PrivacyActivity.class}, {"black_list", BlackListActivity.class},
                {"change_password", ChangePasswordActivity.class}, {"feedback_group", GroupTopicsActivity.class},
                {"feedback_faq", WebActivity2.class}, {"feedback_log", SendLogActivity.class},
                {"change_block_password", BlockActivity.class}};
        // Each screen preference must start its activity, and that activity, built from the same
        // intent, must not finish itself on start.
        for (Object[] s : screens) {
            click((String) s[0]);
            Intent intent = next();
            assertEquals((String) s[0], ((Class<?>) s[1]).getName(), intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity((Class<Activity>) s[1], intent).setup().get();
            assertFalse((String) s[0], a.isFinishing());
        }
    }

    @Test
    public void updateIntervalReschedulesTheRefreshAlarm() {
        // Setting the interval to "3" must schedule the refresh alarm for UpdateService with an
        // interval of UpdateService.limitPeriod(300) seconds, in milliseconds.
        change("key_notify_interval", "3");
        AlarmManager am = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(UpdateService.limitPeriod(300) * 1000L, alarm.getIntervalMs());
        assertEquals(UpdateService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Turning automatic update off leaves no alarm scheduled.
        change(settings.getString(R.string.key_autoupdate), false);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void chosenFolderIsKept() {
        File dir = new File(settings.getFilesDir(), "music");
        click("audio_cache_dir_virtual");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText(dir.getPath());
        ok();
        assertTrue(dir.isDirectory());
        assertEquals(dir.getPath(), AudioCache.getCacheDir().getPath());
    }

    @Test
    public void cacheSizeChangeTrimsTheImageCacheAndBothCachesClear() throws Exception {
        File dir = KApplication.getImageLoader().getCacheDir();
        dir.mkdirs();
        // 800 empty files are put in the image cache folder.
        for (int i = 0; i < 800; i++) new File(dir, "f" + i).createNewFile();
        // Size "0" makes Settings start CleanupService; the loop skips other started services
        // until it comes to that one.
        change("image_cache_size_2", "0");
        Intent service;
        do service = shadowOf(settings).getNextStartedService();
        while (!CleanupService.class.getName().equals(service.getComponent().getClassName()));
        // The service is run by hand, because started services are only queued.
        Robolectric.buildService(CleanupService.class, service).create().startCommand(0, 1);
        idle();
        // 30 * 1024 / 41 + 1 = 30720 / 41 + 1 = 749 + 1 = 750, so at most 750 of the 800 files may
        // remain; the failure message shows the count.
        assertTrue(dir.list().length + " files", dir.list().length <= 30 * 1024 / 41 + 1);
        click("clear_file_cache");
        // User 77 is written to the database after the file cache is cleared, so it is the data
        // cache clear that must remove it.
        KApplication.db.createOrUpdateUsers(new java.util.ArrayList<>(java.util.Collections.singletonList(
                com.elvaza.kate.api.User.parse(new org.json.JSONObject("{\"id\":77,\"first_name\":\"A\",\"last_name\":\"B\"}")))));
        click("clear_data_cache");
        idle();
        // Clearing removes the image folder itself, not only its files.
        assertFalse(dir.exists());
        assertNull(KApplication.db.fetchUser(77));
    }

    @Test
    public void exportedSettingsComeBackOnImport() {
        // Writes one, exports, overwrites it with two, imports and confirms; the exported one must
        // come back, and an accounts entry must be present afterwards.
        prefs().edit().putString("new_spam_words", "one").commit();
        click("export");
        prefs().edit().putString("new_spam_words", "two").commit();
        click("import");
        ok();
        assertEquals("one", prefs().getString("new_spam_words", null));
        assertNotNull(prefs().getString("accounts", null));
    }

    @Test
    public void themeAndNightThemeAreApplied() {
        change("key_theme", "3");
        // Value 3 selects the same theme that GetThemeByValue(3) returns.
        assertEquals(BaseActivity.GetThemeByValue(3), BaseActivity.Theme);
        // The night window starts an hour before the current hour and ends an hour after it,
        // wrapping at midnight: at 23:xx it runs 22 to 0, at 0:xx from 23 to 1, so the current
        // time lies inside it.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        click("key_night_theme_on");
        change("key_night_theme", "5");
        click("key_night_start");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime((hour + 23) % 24, 0);
        ok();
        click("key_night_end");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime((hour + 1) % 24, 0);
        ok();
        // Resetting Theme to -1 makes GetTheme choose again, and it must now pick night theme 5.
        BaseActivity.Theme = -1;
        BaseActivity.GetTheme(settings);
        assertEquals(BaseActivity.GetThemeByValue(5), BaseActivity.Theme);
    }

    @Test
    public void colourPickedInThePickerRecolorsTheTheme() {
        click("key_theme_general_color1");
        Intent intent = next();
        ColorPickerActivity picker = open(ColorPickerActivity.class, intent);
        GridView grid = picker.findViewById(R.id.gvColors);
        // Palette cell 1 is built and clicked; its tag holds the colour the result must carry.
        android.view.View cell = grid.getAdapter().getView(1, null, grid);
        grid.performItemClick(cell, 1, 1);
        Intent result = shadowOf(picker).getResultIntent();
        int color = result.getIntExtra("com.elvaza.kate.color_selected", 0);
        assertEquals(cell.getTag(), color);
        // The picker's result is handed back to Settings as an activity result, and the theme's
        // first colour then equals the one picked.
        shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, result);
        assertEquals(color, ColorTheme.getColorTheme().Colors()[0]);
    }

    @Test
    public void shippedLanguagesAreOfferedAndApplyToTheNextScreen() {
        assertEquals("[, ru]", java.util.Arrays.toString(((ListPreference) pref("key_language")).getEntryValues()));
        // After choosing ru, a newly opened screen's configuration has ru as its first locale.
        change("key_language", "ru");
        ColorPickerActivity a = open(ColorPickerActivity.class, new Intent());
        assertEquals("ru", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void lockPasswordLocksOnReturnAndOnStart() {
        // Without fingerprint hardware, the fingerprint unlock preference is absent.
        assertNull(settings.findPreference("key_unblock_by_fingerprint"));
        click("change_block_password");
        BlockActivity block = open(BlockActivity.class, next());
        ((EditText) block.findViewById(R.id.block_password1)).setText("1234");
        ((EditText) block.findViewById(R.id.block_password2)).setText("1234");
        // Both fields hold 1234, so pressing the button stores it as the block password.
        block.findViewById(R.id.block_btn).performClick();
        assertEquals("1234", BlockActivity.getBlockPassword(settings));
        click(settings.getString(R.string.key_always_unblock));
        while (ActivityCounter.getVisibleCount() > 0) ActivityCounter.decrement();
        // A screen is set up, finished, paused and stopped; afterwards the block flag must be set.
        org.robolectric.android.controller.ActivityController<ColorPickerActivity> c =
                Robolectric.buildActivity(ColorPickerActivity.class).setup();
        c.get().finish();
        c.pause().stop();
        assertTrue(BlockActivity.getBlockFlag(settings));
        // Opening the main screen then starts BlockActivity first.
        MainActivity main = open(MainActivity.class, new Intent());
        Intent locked = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockActivity.class.getName(), locked.getComponent().getClassName());
        block = open(BlockActivity.class, locked);
        ((EditText) block.findViewById(R.id.unblock_password)).setText("1234");
        assertFalse(BlockActivity.getBlockFlag(settings));
        assertEquals(MainActivity.class.getName(), shadowOf(block).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintUnlocksTheLockScreen() {
        // Feature, hardware and one enrolled fingerprint are set before Settings is rebuilt, so
        // the unlock preference exists on the new screen.
        shadowOf(settings.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(settings.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        BlockActivity.setBlockPassword(settings, "1234");
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        change("key_unblock_by_fingerprint", true);
        BlockActivity.setBlockFlag(settings, true);
        MainActivity main = open(MainActivity.class, new Intent());
        open(BlockActivity.class, shadowOf(main).getNextStartedActivity());
        // A successful authentication on the lock screen clears the flag.
        sensor.authenticationSucceeds();
        idle();
        assertFalse(BlockActivity.getBlockFlag(settings));
    }

    @Test
    public void silentAndSleepModesAreSet() {
        click("key_silent_mode");
        // Item 0 of the silent-mode dialog turns the mode on; a second click on the preference
        // turns it off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(SilentMode.isEnabled());
        click("key_silent_mode");
        assertFalse(SilentMode.isEnabled());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Sleep mode gets the same window of an hour on either side of now, so it counts as
        // active.
        click(settings.getString(R.string.key_sleep_mode));
        click(settings.getString(R.string.key_sleep_mode_start));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime((hour + 23) % 24, 0);
        ok();
        click(settings.getString(R.string.key_sleep_mode_end));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime((hour + 1) % 24, 0);
        ok();
        assertTrue(SleepModeHelper.isActiveSleepMode(settings));
    }

    @Test
    public void fontSizeScalesTheText() {
        click(settings.getString(R.string.key_font_size));
        ((android.widget.SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).setProgress(100);
        ok();
        open(ColorPickerActivity.class, new Intent());
        assertEquals(1.5f, ScaleTextView.scale, 0.001f);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "large")
    public void phoneUiForcedOnATabletAppliesOnTheNextStart() {
        // With the large qualifier the app starts in tablet UI; forcing phone UI takes effect only
        // once initIsTabletUi runs again.
        assertTrue(KApplication.isTabletUi);
        click("key_force_phone_ui");
        KApplication.initIsTabletUi();
        assertFalse(KApplication.isTabletUi);
    }

    @Test
    public void oldNewsStyleTurnsCardsOffAndSpamWordsHideNews() {
        // The old news style disables the card style preference.
        click(settings.getString(R.string.key_old_style_news));
        assertFalse(pref(settings.getString(R.string.key_card_style_news)).isEnabled());
        // A spam word makes any text that contains it count as spam.
        change("new_spam_words", "casino");
        assertTrue(SpamHelper.isSpam("best casino here"));
    }

    @Test
    public void dashLinksChosenAreKept() {
        click("dash_links");
        DashConfigActivity dash = open(DashConfigActivity.class, next());
        ListView list = dash.findViewById(R.id.lv_black_list);
        // Clicking row 0 removes the first main-screen tab from the stored dash_links value.
        shadowOf(list).performItemClick(0);
        assertFalse(prefs().getString("dash_links", "").contains(MainActivity.TABS[0]));
    }

    @Test
    public void updateCheckFindsNoneOrOpensTheNewVersion() {
        click("key_update");
        idle();
        assertEquals(settings.getString(R.string.no_updates), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // With version code 0, the server's version counts as newer, so the second check opens
        // UpdateActivity with version name 1.0.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 0;
        click("key_update");
        idle();
        Intent update = next();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("1.0", update.getStringExtra("com.elvaza.kate.version_name"));
    }

    @Test
    public void feedbackLogAnswersAKnownQuestionAndSendsAnyOtherWithTheLog() {
        click("feedback_log");
        SendLogActivity log = open(SendLogActivity.class, next());
        EditText text = log.findViewById(R.id.text);
        text.setText("забыл пароль");
        // The first message gets an answer dialog and starts no activity.
        log.findViewById(R.id.button_send_log).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(log).getNextStartedActivity());
        text.setText("забыла пароль от скрытых диалогов");
        // A longer question gets a more specific answer that contains its phrase.
        log.findViewById(R.id.button_send_log).performClick();
        TextView answer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(answer.getText().toString().contains("пароль от скрытых диалогов"));
        text.setText("The app closes on start");
        // A message with no known answer starts an intent whose EXTRA_INTENT carries the typed
        // text at the start of EXTRA_TEXT.
        log.findViewById(R.id.button_send_log).performClick();
        idle();
        Intent send = shadowOf(log).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("The app closes on start"));
    }

    @Test
    public void onlineChosenWithoutLongPollOutlastsAConversation() {
        // Long poll is set to 1, and online to 0 five seconds later; after a conversation opens
        // and closes, the server must still report the user as online.
        change("key_long_pull", "1");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        change("key_online", "0");
        org.robolectric.android.controller.ActivityController<MessageThreadActivity> thread = Robolectric.buildActivity(
                MessageThreadActivity.class, new Intent().putExtra("com.elvaza.kate.message_uid", MessagesTest.PEER)).setup();
        thread.get().finish();
        thread.pause();
        idle();
        ArrayList<Long> me = new ArrayList<>();
        me.add(Long.valueOf(session.getMid()));
        assertTrue(((ArrayList<User>) call(cb -> session.getProfiles(me, null, "online", null, cb, null))).get(0).online);
    }

    @Test
    public void updateScreenDownloadsTheNewVersion() {
        UpdateActivity update = open(UpdateActivity.class, com.elvaza.kate.notifications.UpdateNotification.makeUpdateActivityIntent("2.0", "Faster", settings, null));
        // The update screen built from makeUpdateActivityIntent shows the app name plus 2.0, its
        // download button enqueues one request, and the market button opens the store page of this
        // package.
        assertEquals(settings.getString(R.string.app_name) + " 2.0", ((TextView) update.findViewById(R.id.text_version)).getText().toString());
        update.findViewById(R.id.btn_download2).performClick();
        android.app.DownloadManager dm = (android.app.DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://downloads.example/dl/Kate.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        update.findViewById(R.id.btn_market).performClick();
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheVersion() {
        click("about");
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.version_text);
        // The about dialog must contain the text from Helper.getVersion.
        assertTrue(version.getText().toString().contains(Helper.getVersion(settings)));
    }

    @Test
    public void notificationsScreenOpensChannelsAndItsSwitchSilencesNews() {
        click("key_notification_channels");
        // The channels preference opens the system's app notification settings.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, next().getAction());
        // Auto update and news notifications are toggled, then UpdateService runs once.
        click(settings.getString(R.string.key_autoupdate));
        click("key_notify_news");
        Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1);
        idle();
        // No posted notification may open MainActivity.
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            assertNotEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void proxyIsKeptAndItsCheckReportsAnUnreachableOne() {
        click("proxy");
        ProxyActivity proxy = open(ProxyActivity.class, next());
        ((EditText) proxy.findViewById(R.id.ed_server)).setText("127.0.0.1");
        ((EditText) proxy.findViewById(R.id.ed_port)).setText("9");
        ((CheckBox) proxy.findViewById(R.id.check_proxy)).setChecked(true);
        // The entered server and port and the checked box are visible through ProxyManager at
        // once.
        assertEquals("127.0.0.1:9", ProxyManager.getServer() + ":" + ProxyManager.getPort());
        proxy.findViewById(R.id.btn_check).performClick();
        TextView status = proxy.findViewById(R.id.status);
        // The check completes asynchronously, so its status text is polled until it reads
        // proxy_fail.
        MediaTest.until(() -> status.getText().toString().equals(proxy.getString(R.string.proxy_fail)));
        ((CheckBox) proxy.findViewById(R.id.check_proxy)).setChecked(false);
    }

    @Test
    public void chatBackgroundShowsInConversations() throws Exception {
        click("key_use_chat_background");
        click("key_chat_background");
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(settings.getCacheDir(), "bg.png");
        // A 40×40 PNG written to the cache folder is returned as the picked image.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));
        MessageThreadActivity chat = open(MessageThreadActivity.class, new Intent().putExtra("com.elvaza.kate.message_uid", 2L));
        // The conversation's background view then holds a drawable.
        assertNotNull(((android.widget.ImageView) chat.findViewById(R.id.image_background)).getDrawable());
    }

    @Test
    public void tabsChosenShapeTheMainScreen() {
        click("key_news_tab");
        click(settings.getString(R.string.key_friends_button));
        MainActivity main = open(MainActivity.class, new Intent());
        // The news tab is hidden and the friends button is shown.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.action_news).getVisibility());
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.action_friends).getVisibility());
    }
}
