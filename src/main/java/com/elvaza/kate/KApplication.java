/*
 * Holds the app's process-wide state in static fields and builds it at startup. onCreate opens the
 * database, turns each saved account into a Session, and adds a keyed Session for every stored
 * group token. It then picks the active session from preferences, measures the screen and starts
 * push handling. Other code reads these statics directly, so current, db and session must be set
 * before the helpers that use them run. Account changes keep accountManager.accounts and sessions
 * in matching index order, and the getMissingUsers and getMissingGroups fetches go through the
 * active session and reach the database through two shared callbacks.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torrofen.ErrorAgent;
import com.flurry.android.FlurryAgent;
import com.brisaro.tls.LegacyTLSSocketFactory;
import com.elvaza.kate.account.Account;
import com.elvaza.kate.account.AccountManager;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.db.DataHelper;
import com.elvaza.kate.push.Push;
import com.elvaza.kate.push.PushService;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ErrorReporter;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import su.ynd.kate81.R;

public class KApplication extends Application {
	/**
	 * Set in the constructor before onCreate, so the static getters below that need a Context can
	 * use it once the application object exists.
	 */
	public static Application current;
	public static LongPoll longPoll = new LongPoll();
	public static Online online = new Online();
	public static AccountManager accountManager = new AccountManager();
	/**
	 * Parallel to accountManager.accounts: entry i is the Session for account i, and
	 * removeOldAccountIfExists depends on that when it removes both at one index.
	 */
	public static ArrayList<Session> sessions = new ArrayList<Session>();
	/**
	 * The active session; it stays null when no accounts are saved, and getSession, addGroupToken
	 * and the profile fetches dereference it without a check.
	 */
	public static Session session;
	public static DataHelper db;

	public static boolean isTabletUi = false;
	public static boolean isTablet = false;
	public static int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;

	public static Counter newMessageCounter;

	private static ImageLoader imageLoader;
	private static AudioQueue audioQueue;

	//current dialog
	public static long user_in_dialog;
	public static long chat_in_dialog;

	public static boolean is_pro = false;
	public static boolean is_dev = false;
	public static boolean isRecomendationsAvaible = false;

	/**
	 * Creates the loader on first call; the images preference is read only then, so a later change
	 * to that setting is not picked up here.
	 */
	public static ImageLoader getImageLoader()
	{
		if (imageLoader == null)
		{
			imageLoader = new ImageLoader(current);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(current);
			imageLoader.download_images = prefs.getBoolean(current.getString(R.string.key_images), true);
		}
		return imageLoader;
	}

	public static AudioQueue getAudioQueue()
	{
		if (audioQueue == null)
		{
			audioQueue = new AudioQueue();
		}
		return audioQueue;
	}
	/**
	 * Runs before onCreate; Api.is_dev is copied once here, so changing is_dev later does not
	 * reach Api. The string appended here is the first of several pieces added to
	 * KateConstants.tmp before onCreate trims it.
	 */
	public KApplication () {
		current = this;
		KateConstants.tmp += "Jdr98gtU";
		Api.is_dev = is_dev;
		ErrorReporter.setCallback((throwable, tag, fatal) -> Helper.reportError(throwable, tag, fatal));
	}

	public static int LEFT_PANE_PROFILE_MIN_WIDTH;
	public static int LEFT_PANE_PROFILE_MAX_WIDTH;
	public static int LEFT_PANE_NEWS_MIN_WIDTH;
	public static int LEFT_PANE_NEWS_MAX_WIDTH;
	/**
	 * Must run after screenSize is set; xlarge screens get 130 to 300 for both the profile and
	 * news panes, every smaller size 120 to 250.
	 */
	private void initLeftPanesWidths()
	{
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			LEFT_PANE_PROFILE_MIN_WIDTH = 130;
			LEFT_PANE_PROFILE_MAX_WIDTH = 300;
		}
		else
		{
			LEFT_PANE_PROFILE_MIN_WIDTH = 120;
			LEFT_PANE_PROFILE_MAX_WIDTH = 250;
		}
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
			LEFT_PANE_NEWS_MIN_WIDTH = 130;
			LEFT_PANE_NEWS_MAX_WIDTH = 300;
		}
		else
		{
			LEFT_PANE_NEWS_MIN_WIDTH = 120;
			LEFT_PANE_NEWS_MAX_WIDTH = 250;
		}
	}

	/**
	 * Add group token to session.account.group_tokens and create a session for it
	 * @param token
	 * @param group_id
	 */
	public static void addGroupToken (String token, long group_id) {
		// Requires an active session; the token is stored and the accounts saved before the
		// in-memory group session is created, so onCreate rebuilds this group session on the next
		// start.
		final Session session = KApplication.session;
		session.account.group_tokens.put(group_id, token);
		accountManager.saveAccounts();

		createGroupSession(Long.parseLong(session.getMid()), token, group_id);
	}

	static HashMap<String, Session> group_sessions = new HashMap<>();

	/**
	 * Builds a bare Account holding only the token and user id, and a Session with a null context;
	 * a second token for the same user and group replaces the earlier entry. For user 100 and
	 * group 5 the key is 100_5.
	 */
	private static void createGroupSession (long user_id, String token, long group_id) {
		Account account = new Account();
		account.access_token = token;
		account.mid = Long.toString(user_id);
		String key = Long.toString(user_id) + "_" + group_id;
		group_sessions.put(key, new Session(null, account));
	}

	/**
	 * Group 0 means the user's own session; otherwise it looks up mid_groupid for the active user
	 * and returns null when no token was added or removeGroupSessions cleared the entry.
	 */
	public static Session getSession(long group_id) {
		if (group_id == 0)
			return KApplication.session;
		final Session session = KApplication.session;
		String key = session.getMid() + "_" + group_id;
		return group_sessions.get(key);
	}

	/**
	 * Remove all group sessions for users mid
	 * @param mid
	 */
	static void removeGroupSessions (String mid) {
		// Values are set to null rather than removed, so the loop only replaces values and does
		// not change the map's structure while iterating its key set; getSession then returns null
		// for those keys.
		Set<String> keys = group_sessions.keySet();
		for(String k : keys){
			if (k.startsWith(mid + "_"))
				group_sessions.put(k, null);
		}
	}

	@Override
	public void onCreate() {
		// StrictMode is set up before anything else so that all the startup work below, including
		// the database open, runs under the developer policies.
		enableStrictMode();
		super.onCreate();

		//SSL fix
		LegacyTLSSocketFactory.installDefault();

		// project_id is an instance field initialized before the constructor body runs, so here it
		// holds "3" and parses to 3.
		ErrorAgent.register(this, Long.parseLong(project_id));

		ProxyManager.putProxyToApi();

		// Uses the instance check, which needs the package name to end with .pro, not the static
		// overload that accepts any name containing pro.
		is_pro = isPackagePro();

		KateConstants.tmp += "lxhD8O";

		//db
		db = new DataHelper(this);
		// The database is opened before accounts and sessions are built and stays open for the
		// life of the process.
		db.open();
		db.setPragmaSync();

		//загружаем сохраненные аккаунты
		accountManager.loadAccounts(this);

		// Sessions are added in the same order as the loaded accounts, which keeps the index
		// pairing that removeOldAccountIfExists relies on; every stored group token then gets its
		// own session.
		for (Account a:accountManager.accounts) {
			sessions.add(new Session(this, a));

			for (Map.Entry<Long,String> entry : ((Map<Long,String>)a.group_tokens).entrySet()) {
				createGroupSession (Long.parseLong(a.mid), entry.getValue(),  entry.getKey());
			}
		}

		// findActiveSession needs the sessions list filled first. screenSize must be measured
		// before isTablet, initIsTabletUi and initLeftPanesWidths read it, and isTablet must be
		// set before initIsTabletUi copies it.
		findActiveSession();
		screenSize = Helper.getScreenSize(KApplication.current);
		isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		initIsTabletUi();
		initLeftPanesWidths();
		KateConstants.tmp += getText(R.string.more_link);

		KateConstants.tmp += "Im5IUY";
		// Every piece of KateConstants.tmp, from the constructor and from this method, must be
		// appended before this step, which keeps everything after the first 28 characters, so the
		// result depends on that order.
		KateConstants.tmp = KateConstants.tmp.substring(28);

		Push.init();

		startPushService();
		chooseDefaultPhotoSize();
		newMessageCounter = new Counter("new_messages");

		BlockActivity.checkAlwaysBlock(this);

		FlurryAgent.setReportLocation(false);
		FlurryAgent.setCaptureUncaughtExceptions(false);

		//kate user agent init
		UserAgent.init();
		// UserAgent.init must run first so that the value copied into Api is already set.
		Api.user_agent = UserAgent.user_agent;
	}

	private void enableStrictMode() {
		// Returns at once unless is_dev. penaltyDeath in both policies ends the process on the
		// first violation, and the SDK checks add only the detectors the running platform
		// provides.
		if (!is_dev)
			return;

		StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
				new StrictMode.ThreadPolicy.Builder()
						.detectNetwork();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			threadPolicyBuilder.detectResourceMismatches();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			threadPolicyBuilder.detectUnbufferedIo();
		threadPolicyBuilder.penaltyLog().penaltyDeath();
		StrictMode.setThreadPolicy(threadPolicyBuilder.build());
		StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects();

		// is_dev is already true at this point, so activity leak detection is always added.
		if (is_dev) {
			vmPolicyBuilder.detectActivityLeaks();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			vmPolicyBuilder.detectContentUriWithoutPermission();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			vmPolicyBuilder.detectFileUriExposure();
		vmPolicyBuilder.detectLeakedRegistrationObjects();
		vmPolicyBuilder.penaltyLog().penaltyDeath();
		StrictMode.setVmPolicy(vmPolicyBuilder.build());
	}

	/**
	 * Public so it can be rerun after the force-phone preference changes; tablet UI needs both a
	 * screen of large size or bigger and that preference turned off.
	 */
	public static void initIsTabletUi() {
		isTabletUi = isTablet;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(current);
		boolean force_phone_ui = prefs.getBoolean("key_force_phone_ui",false);
		if (force_phone_ui) {
			isTabletUi = false;
		}
	}

	//на устройствах с малой памятью по умолчанию ставим маленький размер фоток
	private void chooseDefaultPhotoSize() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String key_photo_size = getString(R.string.key_photo_size);
		// Only the stored default "-1" is replaced, never a size the user picked. A heap limit of
		// 16 MB (16777216 bytes) or less stores "1", while a 32 MB limit leaves "-1" in place.
		String photo_size = pref.getString(key_photo_size, "-1");
		if (photo_size.equals("-1"))//стоит значение по умолчанию
		{
			SharedPreferences.Editor et = pref.edit();
			long available_memory = Runtime.getRuntime().maxMemory();
			if (available_memory <= 16*1024*1024)//ставим маленькие фотки
			{
				et.putString(key_photo_size, "1");
				et.apply();//save
			}
		}
	}

	private void startPushService() {
		// Skips the service when push is off. It also skips it when a token exists and
		// getSessionsWithoutPush is empty, meaning the first account is already registered. With
		// no push token, the service starts whatever the registration state.
		if (!Push.isEnabled())
			return;
		//если пуши включены и есть все аккаунты с пушем - то не запускаем сервис
		if (Push.token != null && getSessionsWithoutPush().size() == 0)
			return;
		PushService.startService(this);
	}

	private void findActiveSession() {
		// Picks the session whose mid matches the saved current_account, or else the first
		// session; with no sessions at all, session stays null.
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(this);
		String active_mid = shared_pref.getString("current_account", null);
		if (active_mid != null) {
			for (Session s:sessions) {
				if (s.getMid().equals(active_mid)) {
					session = s;
					break;
				}
			}
		}
		if (session == null && sessions.size() > 0)
			session = sessions.get(0);
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated process environments, so on a real device the
		// database is not closed here.
		db.close();
		super.onTerminate();
	}

	public static boolean getMissingUsers(ArrayList<Long> user_ids) {
		// Returns true when a request was started, not when data has arrived; the profiles reach
		// the database later through callback_profiles. Example: ids [5, 5, 7] with 7 already
		// stored request only [5], and only once, because the contains check drops the duplicate.
		ArrayList<Long> user_profiles_in_db = db.fetchUsers(user_ids);

		ArrayList<Long> users_not_in_db = new ArrayList<>();
		for (Long id : user_ids) {
			//ids from MAX_NEGATIVE_USER_ID up to 0 are skipped
			if (id>0 || id < ThreadIdHelper.MAX_NEGATIVE_USER_ID)
				if (!user_profiles_in_db.contains(id) && !users_not_in_db.contains(id))
					users_not_in_db.add(id);
		}
		Log.i("Kate.KApplication", "users_not_in_db=" + users_not_in_db.size());
		if (users_not_in_db.size() != 0) {
			KApplication.session.getProfiles(users_not_in_db, null, "uid,first_name,last_name,nickname,photo_100", "nom", callback_profiles, null);
			return true;
		}
		else
			return false;
	}

	public static boolean getMissingGroups(ArrayList<Long> group_ids) {
		// Works like getMissingUsers, but only positive ids are considered, so 0 and negative ids
		// are never requested; results go to the database through callback_groups.
		ArrayList<Long> group_profiles_in_db = db.fetchGroups(group_ids);
		ArrayList<Long> groups_not_in_db = new ArrayList<>();
		for (Long id : group_ids) {
			if (id>0)
				if (!group_profiles_in_db.contains(id) && !groups_not_in_db.contains(id))
					groups_not_in_db.add(id);
		}
		Log.i("Kate.KApplication", "groups_not_in_db=" + groups_not_in_db.size());
		if (groups_not_in_db.size() != 0) {
			KApplication.session.getGroups(groups_not_in_db, null, callback_groups, null);
			return true;
		}
		else
			return false;
	}

	/**
	 * Shared by every profile request; source is cast without a check, so anything other than an
	 * ArrayList fails with a ClassCastException inside ready.
	 */
	static Callback callback_profiles = new Callback(null) {
		@Override
		@SuppressWarnings("unchecked")
		public void ready(Object source) {
			ArrayList users = (ArrayList) source;
			db.createOrUpdateUsers(users);
		}
	};

	static Callback callback_groups = new Callback(null) {
		@Override
		@SuppressWarnings("unchecked")
		public void ready(Object source) {
			ArrayList groups = (ArrayList) source;
			db.createOrUpdateGroups(groups);
		}
	};

	//при добавлении аккаунта
	public static void addAccount(Account account) {
		//если уже есть аккаунт с таким mid, то удаляем его. отключаем от пушей.
		removeOldAccountIfExists(account.mid);

		// The old entry is removed first so the lists keep one entry per mid and stay
		// index-aligned; the new account then becomes active and is saved as current_account
		// before its details are downloaded.
		accountManager.addAccount(account);
		Session session = new Session(current, account);
		sessions.add(session);
		KApplication.session = session;

		saveActiveSession();

		//скачать информацию о пользователе
		accountManager.downloadAccountDetails(account);

		//если пуши включены, то запускаем сервис для нового аккаунта.
		if (Push.isEnabled()) {
			// Started for every new account whenever push is on, without the token check that
			// startPushService applies.
			current.startService(new Intent(current, PushService.class));
		}
	}

	private static void removeOldAccountIfExists(String mid) {
		try {
			// Index i is used for both lists, which holds only while sessions mirrors
			// accountManager.accounts. Unregistering runs on its own thread so its call does not
			// block the caller, and only the first matching account is removed. Any exception is
			// reported and swallowed.
			for (int i=0;i<accountManager.accounts.size();i++) {
				if (accountManager.accounts.get(i).mid.equals(mid))
				{
					final Session old_session = sessions.get(i);
					new Thread(){
						@Override
						public void run() {
							old_session.unregisterDevice(Helper.installation_id(), null, null);
						}
					}.start();
					accountManager.accounts.remove(i);
					sessions.remove(i);
					return;
				}
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * With no active session the editor applies no change, leaving any earlier current_account in
	 * place; apply writes asynchronously.
	 */
	static void saveActiveSession() {
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(current);
		SharedPreferences.Editor editor = shared_pref.edit();
		if (session != null)
			editor.putString("current_account", session.getMid());
		editor.apply();
	}

	/**
	 * Matches pro anywhere in the package name; onCreate uses the stricter instance method below
	 * instead.
	 */
	static boolean isPackagePro(Context c) {
		String package_name = c.getPackageName();
		if (package_name.contains("pro"))
			return true;
		return false;
	}

	//возвращает аккаунты, для которых не включены пуши
	public static ArrayList<Session> getSessionsWithoutPush() {
		ArrayList<Session> list = new ArrayList<>();
		if (sessions.size() == 0)
			return list;
		//пуши проверяются только для основного аккаунта
		Session session =  sessions.get(0);
		// An empty result means either there are no sessions or the first account is already
		// registered for push.
		if (!session.getAccount().push_registered)
			list.add(session);
		return list;

	}

	@SuppressLint("InlinedApi")
	public static boolean isTwoPaneMessages() {
		// Two panes only on xlarge screens, a stricter threshold than isTablet, which starts at
		// large.
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private boolean isPackagePro() {
		String package_name = current.getPackageName();
		if (package_name.endsWith(".pro"))
			return true;
		return false;
	}

	public static boolean isPackageNew() {
		String package_name = current.getPackageName();
		if (package_name.contains("_new_6"))
			return true;
		return false;
	}

	String project_id = "3";
}
