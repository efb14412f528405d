/*
 * Robolectric tests that check what the app posts as notifications, and what the pushes,
 * background services, widgets and contact sync behind them do to the app and to StandIn server
 * state. Each test drives a screen, service or session call, then inspects the shadow
 * NotificationManager. The helpers opens and opened read each notification's content intent to
 * find the activity class it would start. Robolectric keeps every notification posted during a
 * test, so checks that need exactly one notification first call cancelAll. The session, call,
 * open, idle and settle members come from AppTest.
 */
package com.elvaza.kate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvaza.kate.api.KException;
import com.elvaza.kate.push.C2DMReceiver;
import com.elvaza.kate.push.Push;
import com.elvaza.kate.push.PushService;
import com.elvaza.kate.sync.SyncAdapterImpl;
import com.elvaza.kate.sync.SyncLogic;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandIn;
import su.ynd.kate81.R;

/**
 * Every test starts from the application and notification manager cached in setUp, plus the
 * signed-in session inherited from AppTest.
 */
public class NotificationsTest extends AppTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The screens the notifications shown open. */
    private List<String> opens() {
        // Results follow the shadow manager's notification order. For example, one message push
        // yields a single-element list holding DialogsActivity's class name, which is what the
        // per-push check compares against.
        List<String> screens = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            screens.add(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return screens;
    }

    private void runService(Intent intent) {
        Class<? extends android.app.Service> cls;
        try {
            // The service class is resolved from the intent's component name, so any intent
            // captured from the shadow application can be replayed. The checked
            // ClassNotFoundException is rethrown unchecked so callers need no throws clause.
            cls = (Class) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The service is created, then handed the intent as one start command with flags 0 and
        // start id 1. idle then runs the work it posted to the main looper before the caller
        // asserts.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
    }

    private Intent startedService(Class<?> cls) {
        Intent i;
        // getNextStartedService removes each intent it returns, so started services of other
        // classes are skipped and consumed here. A later call cannot see them again.
        do i = shadowOf(app).getNextStartedService();
        while (i != null && !cls.getName().equals(i.getComponent().getClassName()));
        // The assertion message is the wanted class name, and it fails when the queue ran out
        // without a match.
        assertNotNull(cls.getName(), i);
        return i;
    }

    @Test
    public void newPushTokenRegistersTheAccountAndSwitchingPushOffDropsIt() {
        // A new token is delivered to the receiver service, which is expected to start
        // PushService. That start is replayed next so the registration actually runs.
        Robolectric.buildService(C2DMReceiver.class).create().get().onNewToken("token1");
        runService(startedService(PushService.class));
        assertTrue(session.getAccount().push_registered);
        // The server's device list for user 1 must hold exactly this installation's id: no
        // duplicates and no others.
        assertEquals(List.of(Helper.installation_id()), StandIn.field("users", 1, "_devices"));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking the push preference turns push off. Afterwards the token is cleared, push
        // reports disabled, and the server list is empty again.
        settings.findPreference(settings.getString(R.string.key_push_notifications)).performClick(settings.getPreferenceScreen());
        idle();
        assertNull(Push.token);
        assertFalse(Push.isEnabled());
        assertEquals(List.of(), StandIn.field("users", 1, "_devices"));
    }

    @Test
    public void eachPushTypeBecomesItsNotification() {
        // Each row holds the push type, one extra key, its value, and the activity class the
        // resulting notification must open.
        String[][] pushes = {{"msg", "from_id", "2", DialogsActivity.class.getName()},
                {"chat", "context", "{\"chat_id\":2000000001,\"msg_id\":9}", DialogsActivity.class.getName()},
                {"friend", "from_id", "5", FriendsActivity2.class.getName()},
                {"reply", "from_id", "2", NewsCommentsActivity.class.getName()},
                {"comment", "from_id", "2", NewsCommentsActivity.class.getName()},
                {"mention", "from_id", "3", NewsCommentsActivity.class.getName()},
                {"unifymention", "from_id", "3", NewsCommentsActivity.class.getName()},
                {"show_message", "title", "Sign-in", MainActivity.class.getName()}};
        C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
        int msg_id = 100;
        for (String[] p : pushes) {
            Bundle data = new Bundle();
            data.putString("type", p[0]);
            data.putString(p[1], p[2]);
            // from_id falls back to "2" when the row set some other key. For rows that already set
            // from_id, the same value is written back.
            data.putString("from_id", data.getString("from_id", "2"));
            // msg_id runs 100, 101, 102 and so on, so every push carries a distinct message id.
            data.putString("msg_id", String.valueOf(msg_id++));
            data.putString("text", "Push " + p[0]);
            // Clearing before each push keeps opens() to this push's notification alone. The
            // singleton-list comparison then also fails if zero or two notifications appear.
            nm.cancelAll();
            receiver.onMessageReceived(new RemoteMessage(data));
            assertEquals(p[0], java.util.Collections.singletonList(p[3]), opens());
        }
    }

    @Test
    public void runningAndSignInAgainNotifications() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking this preference is expected to post a notification that opens MainActivity. It
        // is cleared before the second half of the test.
        settings.findPreference("running_notification").performClick(settings.getPreferenceScreen());
        assertEquals(java.util.Collections.singletonList(MainActivity.class.getName()), opens());
        nm.cancelAll();
        standin.StandIn.reset();
        // Two profile requests are made after StandIn.reset. A notification opening LoginActivity2
        // must then be among those shown.
        for (int i = 0; i < 2; i++)
            call(c -> session.getProfiles(new ArrayList<>(java.util.Collections.singletonList(2L)), null, null, null, c, null));
        assertTrue(opens().toString(), opens().contains(LoginActivity2.class.getName()));
    }

    @Test
    public void deactivatedAccountIsNotified() {
        // Elements 1 and 2 of the logInDirect result are used as the new account's access token
        // and mid.
        Object[] res = new com.elvaza.kate.api.LoginLogic().logInDirect("banned@example.com", "secret", null, null, null);
        com.elvaza.kate.account.Account banned = new com.elvaza.kate.account.Account();
        banned.access_token = (String) res[1];
        banned.mid = (String) res[2];
        KApplication.addAccount(banned);
        // The request goes through KApplication.session after addAccount, and it must end in a
        // notification opening DeactivatedActivity.
        call(c -> KApplication.session.getProfiles(new ArrayList<>(java.util.Collections.singletonList(2L)), null, null, null, c, null));
        assertTrue(opens().toString(), opens().contains(DeactivatedActivity.class.getName()));
    }

    @Test
    public void aValidationAskedForIsNotifiedAndPassesOnTheNetworksPage() throws Exception {
        String token = KApplication.accountManager.accounts.get(0).access_token;
        // The next request with this token fails with error_code 17. The notification with id 11
        // then carries an intent whose validation_uri extra is the form posted below.
        StandIn.requireValidation(token, "777");
        assertEquals(17, ((KException) call(c -> session.getProfiles(new ArrayList<>(Collections.singletonList(2L)), null, null, null, c, null))).error_code);
        Intent validation = shadowOf(shadowOf(nm).getNotification(11).contentIntent).getSavedIntent();
        LoginActivity page = open(LoginActivity.class, validation);
        // Redirects are not followed so the Location header can be read. The form is posted with
        // the token and the same code given to requireValidation.
        HttpURLConnection form = (HttpURLConnection) new URL(validation.getStringExtra("validation_uri")).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("token=" + token + "&code=777").getBytes());
        WebView web = page.findViewById(R.id.facebookview);
        // The redirect target is fed to the login page's web view client as a page start. The
        // account is then expected to hold a different token, and profile requests succeed again
        // as a list.
        shadowOf(web).getWebViewClient().onPageStarted(web, form.getHeaderField("Location"), null);
        assertNotEquals(token, KApplication.accountManager.accounts.get(0).access_token);
        assertTrue(call(c -> session.getProfiles(new ArrayList<>(Collections.singletonList(2L)), null, null, null, c, null)) instanceof ArrayList);
    }

    @Test
    public void friendComingOnlineIsNotified() {
        ProfileInfoActivity profile = open(ProfileInfoActivity.class, new Intent().putExtra("com.elvaza.kate.user_id", "2"));
        // Menu item 1005 is selected on the profile of user 2 before another account comes online.
        profile.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1005));
        MessageUpdatesTest.listening();
        Object[] captcha = new com.elvaza.kate.api.LoginLogic().logInDirect("captcha@example.com", "secret", null, null, null);
        // The second login passes back element 2 of the first result together with "42". Its
        // element 1 is used as the token of the account that goes online.
        Object[] maria = new com.elvaza.kate.api.LoginLogic().logInDirect("captcha@example.com", "secret", (String) captcha[2], "42", null);
        // The synchronous setOnline call is wrapped in call's callback form. Any exception is
        // handed to error instead of escaping the lambda.
        call(c -> {
            try {
                c.ready(new com.elvaza.kate.api.Api((String) maria[1], KateConstants.API_ID).setOnline(null, null));
            } catch (Exception e) {
                c.error(e);
            }
        });
        // Up to five idle rounds give the online update time to turn into a notification. The loop
        // stops early once one opens ProfileInfoActivity.
        for (int i = 0; i < 5 && !opens().contains(ProfileInfoActivity.class.getName()); i++)
            idle();
        assertTrue(opens().toString(), opens().contains(ProfileInfoActivity.class.getName()));
    }

    @Test
    public void updateAndBirthdayAlarmsRefreshInTheBackground() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking the autoupdate preference and then opening MainActivity is expected to leave
        // alarms for both UpdateService and BirthdayService.
        settings.findPreference(settings.getString(R.string.key_autoupdate)).performClick(settings.getPreferenceScreen());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        open(MainActivity.class, new Intent());
        List<String> scheduled = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            scheduled.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(scheduled.toString(), scheduled.contains(UpdateService.class.getName()));
        assertTrue(scheduled.toString(), scheduled.contains(BirthdayService.class.getName()));
        runService(new Intent(app, UpdateService.class));
        assertTrue(opens().toString(), opens().contains(MainActivity.class.getName()));
        runService(new Intent(app, BirthdayService.class));
        // After the birthday service runs, the last refresh time for 1 must be non-zero, and the
        // parsed birthdays for 1 must include a known seed first name.
        assertNotEquals(0, BirthdayHelper.getLastRefresh(app, 1));
        List<String> birthdays = new ArrayList<>();
        for (BirthdayHelper.ExUser u : BirthdayHelper.getParsedBirthdays(1)) birthdays.add(u.first_name);
        assertTrue(birthdays.toString(), birthdays.contains("Maria"));
    }

    @Test
    public void thePeriodicCheckNotifiesNewPhotoTagsInvitationsAndACommunitysUnreadDialogs() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findPreference(settings.getString(R.string.key_autoupdate)).performClick(settings.getPreferenceScreen());
        // Registering a group token for community 10 lets the periodic check also look at that
        // community's dialogs.
        KApplication.addGroupToken(session.getAccount().access_token, 10);
        runService(new Intent(app, UpdateService.class));
        // The wait ends only when photo-tag and invitation notifications exist and some
        // DialogsActivity notification carries group_id 10. The PhotosActivity intent must carry
        // aid -10000.
        MediaTest.until(() -> opens().containsAll(List.of(PhotosActivity.class.getName(), GroupsInvitesActivity.class.getName()))
                && opened(DialogsActivity.class).stream().anyMatch(i -> i.getLongExtra("group_id", 0) == 10));
        assertEquals(-10000L, opened(PhotosActivity.class).get(0).getLongExtra("com.elvaza.kate.aid", 0));
    }

    /** The intents of the notifications shown that open this screen. */
    private List<Intent> opened(Class<?> screen) {
        // Same walk as opens(), but it keeps the saved intents whose target is the given screen,
        // so their extras can be checked.
        List<Intent> r = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().equals(screen.getName()))
                r.add(shadowOf(n.contentIntent).getSavedIntent());
        return r;
    }

    @Test
    public void aNewerVersionOnTheUpdateServerIsNotifiedAtTheStart() {
        // The installed versionCode is forced to 0 before MainActivity starts, so the version from
        // the update server is compared against 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        open(MainActivity.class, new Intent());
        MediaTest.until(() -> opens().contains(UpdateActivity.class.getName()));
    }

    private android.view.View widget(Class<? extends android.appwidget.AppWidgetProvider> cls, int layout) {
        AppWidgetManager wm = AppWidgetManager.getInstance(app);
        // Creates a widget instance of the given provider and layout, and returns the view
        // Robolectric inflated for it.
        return shadowOf(wm).getViewFor(shadowOf(wm).createWidget(cls, layout));
    }

    private String clickOpens(android.view.View widget, int id) {
        widget.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call reports the activity
        // started by this click only.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void widgetsShowTheAccountAndNewsAndOpenTheirScreens() {
        open(MainActivity.class, new Intent());
        // settle runs after MainActivity opens so the account and news data exist before the
        // widgets are built.
        settle();
        android.view.View messages = widget(KateWidgetMessages.class, R.layout.widget_messages_provider);
        assertEquals("Ivan Petrov", ((TextView) messages.findViewById(R.id.tv_account_name)).getText().toString());
        android.view.View med = widget(KateWidgetMed.class, R.layout.widget_med_provider);
        TextView news = med.findViewById(R.id.tv_wg_posts_news_text);
        String first = news.getText().toString();
        assertNotEquals("", first);
        // Pressing next must replace the news text. The first text is checked non-empty so that
        // comparison means something.
        med.findViewById(R.id.iv_wg_button_next).performClick();
        idle();
        assertNotEquals(first, news.getText().toString());
        assertEquals(WallPostActivity.class.getName(), clickOpens(widget(KateWidgetMini.class, R.layout.widget_mini_provider), R.id.iv_wg_app_acon));
        assertEquals(PlayerActivity.class.getName(), clickOpens(widget(KateWidgetAudio.class, R.layout.widget_audio_provider_init), R.id.tv_wg_audio));
    }

    @Test
    public void dialogsWidgetNamesEachConversation() {
        open(DialogsActivity.class, new Intent());
        settle();
        // The factory is taken from the service directly, and onDataSetChanged is called by hand,
        // since no widget host asks for it here.
        android.widget.RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(MessagesWidgetService.class).create().get().onGetViewFactory(new Intent());
        f.onDataSetChanged();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++)
            names.add(((TextView) f.getViewAt(i).apply(app, null).findViewById(R.id.tv_message_name)).getText().toString());
        assertTrue(names.toString(), names.containsAll(List.of("Maria Ivanova", "Petr Sidorov", "Friends chat")));
    }

    /** The contacts provider, holding what the sync adapter writes. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared by every provider instance and by givenNames. syncContacts clears it, so each
         * sync sees only its own inserts.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Every query returns an empty cursor with the requested columns, so the adapter finds no
         * existing contacts and inserts all rows.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        public String getType(Uri u) { return null; }
        /**
         * Stores the values and returns a 1-based row uri. For example, the third insert returns
         * the given uri with "/3" appended.
         */
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return Uri.withAppendedPath(u, String.valueOf(rows.size())); }
        /**
         * delete and update touch no rows and report 0.
         */
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Confirms the sync screen after {@code choose}, then runs the sync adapter into the contacts provider. */
    private SyncResult syncContacts(java.util.function.Consumer<SyncActivity> choose) throws Exception {
        // Both contact permissions are granted before the sync screen opens. The provider's rows
        // are emptied first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Contacts.rows.clear();
        SyncActivity screen = open(SyncActivity.class, new Intent());
        ((CheckBox) screen.findViewById(R.id.check_sync)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.with_phones_only)).setChecked(false);
        // choose runs after both checkboxes are set and before done. The empty lambda syncs the
        // default selection.
        choose.accept(screen);
        screen.findViewById(R.id.btn_done).performClick();
        // Confirming the screen must have created exactly one account of the sync type, which the
        // adapter then syncs.
        android.accounts.Account[] accounts = AccountManager.get(app).getAccountsByType(SyncLogic.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        // Registers Contacts under the ContactsContract authority, so the client acquired below
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SyncResult result = new SyncResult();
        // onPerformSync is called directly on a fresh SyncResult instead of through the sync
        // framework. Any error recorded fails the helper.
        new SyncAdapterImpl(app).onPerformSync(accounts[0], new Bundle(), ContactsContract.AUTHORITY,
                app.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY), result);
        assertFalse(result.hasError());
        return result;
    }

    /**
     * Keeps only StructuredName rows and collects their given names, one per synced contact.
     */
    private static List<String> givenNames() {
        List<String> names = new ArrayList<>();
        for (ContentValues v : Contacts.rows)
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE)))
                names.add(v.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        return names;
    }

    @Test
    public void contactSyncWritesFriendsIntoContacts() throws Exception {
        // A default sync is expected to insert 3 rows, among them a known seed friend.
        assertEquals(3, syncContacts(screen -> {}).stats.numInserts);
        assertTrue(givenNames().toString(), givenNames().contains("Maria"));
    }

    @Test
    public void contactSyncOfAChosenFriendsListWritesOnlyItsMembers() throws Exception {
        syncContacts(screen -> {
            // The select button starts SyncSelectionActivity, which is opened from the captured
            // intent so its views can be driven.
            screen.findViewById(R.id.select_button).performClick();
            SyncSelectionActivity select = open(SyncSelectionActivity.class, shadowOf(screen).getNextStartedActivity());
            ((android.widget.RadioButton) select.findViewById(R.id.rb_friends_groups)).setChecked(true);
            // The first done after choosing friend lists fills the placeholder with one checkbox
            // per list. idle lets that finish before the first box is checked.
            select.findViewById(R.id.btn_done).performClick();
            idle();
            ((CheckBox) ((android.view.ViewGroup) select.findViewById(R.id.ll_checkgroups_placeholder)).getChildAt(0)).setChecked(true);
            // The second done must finish the selection screen. The sync then writes only that
            // list's single member.
            select.findViewById(R.id.btn_done).performClick();
            assertTrue(select.isFinishing());
        });
        assertEquals(List.of("Maria"), givenNames());
    }
}
