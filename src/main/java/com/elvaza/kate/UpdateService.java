/*
 * Checks for new content in the background. It is started by a repeating alarm, by runIfRequired,
 * or by an intent whose action is widget_refresh, which marks a widget refresh. Each start makes
 * sure a partial wake lock is held and runs updateData on a new thread. updateData lets one run
 * proceed at a time through the static update_running flag, checks settings, saves the start time,
 * then asks the session for messages, news, counters, subscribed walls and community dialogs.
 * Callbacks write results to the database, send broadcasts, refresh widgets and show
 * notifications, while the finally block clears the flag, stops the service and releases the lock.
 */
package com.elvaza.kate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvaza.kate.api.Counters;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.api.Message;
import com.elvaza.kate.api.Newsfeed;
import com.elvaza.kate.api.WallMessage;
import com.elvaza.kate.api.WallResponse;
import com.elvaza.kate.notifications.GroupMessagesNotification;
import com.elvaza.kate.notifications.GroupsInvitesNotification;
import com.elvaza.kate.notifications.MessagesNotification;
import com.elvaza.kate.notifications.NewsNotification;
import com.elvaza.kate.notifications.PhotosNotification;
import com.elvaza.kate.notifications.RepliesNotification;
import com.elvaza.kate.notifications.WallNotification;
import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.WallSubscriptions;

import java.util.ArrayList;
import java.util.Set;

import su.ynd.kate81.R;

public class UpdateService extends Service {
    /**
     * Shared by every start of the service to stop overlapping runs. It is checked and set
     * together at the start of updateData, and cleared in updateData's finally.
     */
    static boolean update_running=false;
	/**
	 * Parsed from the session's getMid at the start of each run; the news and message callbacks
	 * use it as the database key.
	 */
	long account_id;
    boolean widget_refresh;
    private PowerManager.WakeLock wakeLock;
    /**
     * Preference key where saveStartTime stores the wall-clock start of the last run that passed
     * the settings checks, in milliseconds.
     */
    static String preference_name="uss";

    /**
     * Cancels any existing alarm for this service, then sets a repeating ELAPSED_REALTIME_WAKEUP
     * alarm that wakes the device. It first fires one interval (in milliseconds) from now and
     * repeats every interval after that.
     */
    static void schedule(Context context, long interval){
        PendingIntent pintent = createIntent(context);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
        Log.i("Kate.UpdateService","interval="+interval);
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pintent);
    }

    public static void cancel(Context context) {
        PendingIntent pintent = createIntent(context);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
    }

    /**
     * Request code 0 and no flags give an equal PendingIntent on every call, which is what lets
     * cancel and schedule find the alarm set earlier.
     */
    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        return pintent;
    }

    static void scheduleForced(Context context){
        long updateTimerInterval = getTimerInterval(context);
        schedule(context, updateTimerInterval);
    }

	/**
	 * Schedules only when the auto-update preference is on; scheduleForced skips that check.
	 */
	public static void schedule(Context context){
        if (!regularRefreshEnabled()) {
            return;
        }
        scheduleForced(context);
    }

    public static boolean regularRefreshEnabled() {
	    Context context = KApplication.current;
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(context.getString(R.string.key_autoupdate), false);
    }

    /**
     * The preference holds an index as a string (default "6") into the timer_values array. The
     * chosen entry is treated as seconds, passed through limitPeriod and multiplied by 1000 to get
     * milliseconds. A non-numeric or out-of-range index throws.
     */
    public static long getTimerInterval(Context context){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
        String index_str=sp.getString("key_notify_interval", "6");
        int index=Integer.parseInt(index_str);
        Resources res =context.getResources();
        int[] values=res.getIntArray(R.array.timer_values);
        int moscow_value=values[index];
        return limitPeriod(moscow_value)*1000;
    }

    /**
     * Lengthens the period as wall subscriptions grow, since each one costs a wall request per
     * run. (int)(5000 / 1.2) is 4166, so 10 walls give minperiod 864000 / 4166 = 207 seconds, and
     * a 60-second setting becomes 207. The 120-second floor only applies when there is at least
     * one wall; zero walls return the value untouched.
     */
    static int limitPeriod(int moscow_value) {
        WallSubscriptions subs = WallSubscriptions.getInstance();
        int walls = subs.getList().size();
        if (walls==0) {
            return moscow_value;
        }
        final int DAY = 86400;
        int minperiod = walls * DAY / (int) (5000 / 1.2);
        if (moscow_value < minperiod) {
            moscow_value = minperiod;
        }
        if (moscow_value < 120) {
            moscow_value = 120;
        }
        return moscow_value;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        // If the process is killed, the system does not restart the service; the next alarm or
        // runIfRequired starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleStart(Intent intent) {
        // The lock is reference counted but only acquired when not held, so overlapping starts add
        // no extra holds. The 300000 ms timeout bounds it if the release in updateData is never
        // reached.
        createWakeLock();
        if (!wakeLock.isHeld()) {
            wakeLock.acquire(300000); //5 мин
        }
        // callback_messages reads the field, which updateData sets once this run starts.
        final boolean widget_refresh = isWidgetRefresh(intent);
        // The network requests run on a new thread rather than on the main thread that
        // onStartCommand is called on.
        new Thread() {
            public void run() {
                updateData(widget_refresh);
            }
        }.start();
    }

    /**
     * Synchronized so that concurrent starts on this instance create only one lock object.
     */
    private synchronized void createWakeLock() {
        if (wakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate:UpdateService");
        wakeLock.setReferenceCounted(true);
    }

    private void updateData(boolean widget_refresh){
        Log.i("Kate.UpdateService","Update starting");
        // The flag is checked and set under the class lock. A second run returns before the try
        // block, so its finally never clears the flag owned by the running one.
        synchronized (UpdateService.class) {
            if (update_running){
                Log.i("Kate.UpdateService","Update is already running");
                stopSelf();
                return;
            }
            update_running=true;
            this.widget_refresh=widget_refresh;
        }
        try {
            Session session= KApplication.session;
            // Returning inside the try still runs the finally, which clears the flag and stops the
            // service.
            if (session==null){
                Log.i("Kate.UpdateService","No session, service can't update");
                return;
            }
            this.session=session;
            account_id=Long.parseLong(session.getMid());
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            boolean service_enabled=sp.getBoolean(getString(R.string.key_autoupdate), false);
            // A widget refresh bypasses the enabled and Wi-Fi checks. It skips the news, replies
            // and walls below and fetches only the messages.
            if (!widget_refresh && !service_enabled){
                return;
            }

            Log.i("Kate.UpdateService","Update running");

            boolean wifi=sp.getBoolean(getString(R.string.key_wifi), false);
            if (!widget_refresh && wifi && !Helper.isWifi()) {
                Log.i("Kate.UpdateService", "not wifi, update canceled");
                return;
            }
            // The start time is saved only after the enabled and Wi-Fi checks pass, so skipped
            // runs leave runIfRequired free to start another one.
            saveStartTime();
            boolean notify_news=sp.getBoolean("key_notify_news", true);
            boolean notify_messages=sp.getBoolean("key_notify_messages", true);
            boolean notify_replies=sp.getBoolean("key_notify_replies", true);

            if (widget_refresh || notify_messages){
                session.getMessages(0, 0, null, null, callback_messages, null);
            }
            if (!widget_refresh && notify_news){
                updateNews();
            }
            if (!widget_refresh && notify_replies) {
				updateReplies();
            }
            if (!widget_refresh){
                updateWalls();
            }
            if (!widget_refresh && notify_messages){
                updateGroupMessages();
            }
        }catch (Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        } finally {
            // Clearing the flag, stopSelf and the wake lock release happen on every path once this
            // run has taken the flag.
            update_running = false;
            stopSelf();
            safeReleaseWakeLock();
        }
    }

    private void safeReleaseWakeLock() {
        // The isHeld check keeps a lock that already timed out from being released twice; any
        // other release failure is reported.
        if (wakeLock!=null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }

    Session session;
	private void updateNews(){
        Log.i("Kate.UpdateService","Update News running");

        long last_news_date=KApplication.db.getLastNewsDate(account_id);
        // Requests only news newer than the last stored item by starting one unit after its date,
        // limited to NewsFragment.count items of the listed types.
        session.getNews(last_news_date+1, 0, null, "post,photo,photo_tag,note", null, null, NewsFragment.count, callback, null);
	}

	private void updateReplies(){
		session.getCounters(callback_replies, null);
	}

	Callback callback_replies =new Callback(null){
		@Override
		public void ready(Object result) {
			// Each counter above zero shows its own notification; the photo and group counts are
			// narrowed to int.
			Counters counters = (Counters) result;
			if (counters.notifications > 0) {
				RepliesNotification.display(UpdateService.this, 0, true, false, null, null, null, null, null);
			}
			if (counters.photos > 0) {
				PhotosNotification.display(UpdateService.this, (int) counters.photos, false);
			}
			if (counters.groups > 0) {
				GroupsInvitesNotification.display(UpdateService.this, (int) counters.groups, false);
			}
		}
	};


    /**
     * One notification for each community whose messages the user manages, while it has unread
     * dialogs.
     */
    private void updateGroupMessages(){
        for (final Long group_id : (Set<Long>) session.getAccount().group_tokens.keySet()) {
            KApplication.getSession(group_id).getUnreadDialogsCount(new Callback(null){
                @Override
                public void ready(Object result) {
                    // The count arrives as an Integer and is unboxed; group_id is final, so each
                    // callback keeps its own community id.
                    int count = (Integer) result;
                    if (count > 0) {
                        GroupMessagesNotification.display(UpdateService.this, count, group_id);
                    }
                }
            }, null);
        }
    }

    Callback callback=new Callback(null){
        @Override
        public void ready(Object result_obj) {
            Newsfeed nf=(Newsfeed)result_obj;
            if (nf.items.size()>0){
                Log.i("Kate.UpdateService","News received count="+nf.items.size());
            }
            // For example, with a NewsFragment.count of 20, eleven new items trigger the clear and
            // ten do not.
            if (nf.items.size()>NewsFragment.count /2){
                KApplication.db.deleteAllNews(account_id, 0); //если загрузили много - то очистить старое и вставить новое
            }
            KApplication.db.createNews(nf, account_id, 0);
            // The broadcast, notification and widget refresh happen only when at least one item
            // arrived.
            if (nf.items.size()>0) {
                sendNewsBroadcast();
                NewsNotification.display(UpdateService.this);
                KateWidgetMed.refresh(UpdateService.this);
            }
        }
    };

    Callback callback_messages=new Callback(null){
        @Override
        public void ready(Object result_obj) {
            ArrayList<Message> messages=(ArrayList<Message>)result_obj;
            if (messages.size()>0){
                Log.i("Kate.UpdateService","Messages received count="+messages.size());
            }
            // Nothing is shown unless createOrUpdateMessages reports something new. A widget
            // refresh still stores the messages, broadcasts and updates the widget, but posts no
            // notification.
            boolean is_new_in_list = KApplication.db.createOrUpdateMessages(messages, account_id, true, 0L);
            Message m_fux=firstUnread(messages);
            if (is_new_in_list){
                MessagesFragment.getUsers(messages);
                sendMessagesBroadcast();
                KateWidgetMessages.displayNewData(UpdateService.this);
                if (!widget_refresh && m_fux!=null) {
                    MessagesNotification.display(UpdateService.this,m_fux.body,m_fux.uid,m_fux.chat_id);
                }
            }
        }

    };

    /**
     * Returns the first message whose read_state is false, or null when all are read or the list
     * is empty.
     */
    protected Message firstUnread(ArrayList<Message> messages){
        for (Message m:messages){
            if (!m.read_state){
                return m;
            }
        }
        return null;
    }

    private void sendNewsBroadcast(){
        Intent intent2 = new Intent();
        intent2.setAction("com.elvaza.kate.intent.action.new_news");
        sendBroadcast(intent2);
    }


    private void sendMessagesBroadcast(){
        Intent intent2 = new Intent();
        intent2.setAction("com.elvaza.kate.intent.action.new_messages");
        sendBroadcast(intent2);
    }

    private boolean isWidgetRefresh(Intent intent) {
        // A null intent counts as a normal, non-widget run.
        if(intent == null)
            return false;
        return "widget_refresh".equals(intent.getAction());
    }

    private void updateWalls(){
        ArrayList<WallSubscriptions.WallSubscription> subs = WallSubscriptions.getInstance().getList();
        // Each subscription that is not skipped gets its own callback holding that subscription,
        // and requests the two latest posts from offset 0.
        for (final WallSubscriptions.WallSubscription ws:subs){
            if (WallSubscriptions.shouldSkip(ws)) {
                continue;
            }
            String filter = null;
            Callback wallCallback = new Callback(null){
                @Override
                public void ready(Object result_obj) {
                    WallResponse response = (WallResponse) result_obj;
                    // A newer post raises ws.last_post to its date and saves the subscriptions, so
                    // the same post is not reported on the next run.
                    WallMessage last_post = getNewPost(response.items, ws.last_post);
                    if (last_post!=null) {
                        WallNotification.display(UpdateService.this,last_post,ws.owner_id,ws.type);
                        ws.last_post = last_post.date;
                        WallSubscriptions.getInstance().save();
                    }
                }
                @Override
                public void error(Throwable ex) {
                    super.error(ex);
                    if (ex instanceof KException) {
                        KException kex = (KException) ex;
                        // Error code 18 hands the subscription to wallFailed; other errors get
                        // only the default handling from super.error.
                        if (kex.error_code == 18) {
                            WallSubscriptions.getInstance().wallFailed(ws);
                        }
                    }
                }
            };
            // type 1 is a suggested-posts subscription
            if (ws.type==1) {
                filter = "suggests";
            }
            session.getWallMessages(ws.owner_id,0,2,filter,wallCallback,null);
        }
    }

    /**
     * Returns the first post in list order dated after old_last_post, or null. With posts dated
     * 300 and 200 and an old value of 250, it returns the post dated 300.
     */
    WallMessage getNewPost(ArrayList<WallMessage> posts, long old_last_post) {
        for (WallMessage message: posts) {
            if (message.date > old_last_post) {
                return message;
            }
        }
        return null;
    }

    private void saveStartTime(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(this);
        long ms=System.currentTimeMillis();
        sp.edit().putLong(preference_name, ms).apply();
    }

    static private long getStartTime(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getLong(preference_name,0);
    }

    /**
     * Starts a run when regular refresh is on and the last saved start is at least twice the
     * interval ago; a 900000 ms interval starts it after 30 minutes. With no saved time, the
     * stored 0 lets the check pass. Errors are reported, not thrown.
     */
    static void runIfRequired() {
	    try {
            if (!regularRefreshEnabled())
                return;
            long interval = getTimerInterval(KApplication.current);
            double enough = interval * 2L;
            if (System.currentTimeMillis() - getStartTime() < enough) {
                return;
            }
            Intent intent = new Intent(KApplication.current, UpdateService.class);
            KApplication.current.startService(intent);
        } catch (Throwable ex) {
	        ex.printStackTrace();
	        Helper.reportError(ex);
        }
    }


}
