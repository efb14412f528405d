/*
 * Registers each session that lacks push with the server, using the stored FCM token, on
 * IntentService's worker thread. When there is no token yet, it requests one and stops; the
 * token's arrival starts the service again through handleRegistrationSuccess. On a failure it sets
 * an alarm to restart after the current retry interval and grows that interval, and success resets
 * it. A shared partial wake lock is taken with a five-minute timeout by startWithWakeLock and
 * released at the end of each run.
 */
package com.elvaza.kate.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.KException;
import com.elvaza.kate.session.Session;

public class PushService extends IntentService {

    /**
     * Static and created lazily once, so it is shared by every start of the service.
     */
    private static PowerManager.WakeLock wakeLock;

    public PushService() {
        super("Kate.PushService");
    }

    public static void startWithWakeLock(Context c) {
        ensureWakeLockCreated(c);
        // The timeout lets the lock go after five minutes even if the service never gets to
        // release it.
        wakeLock.acquire(5 * 60 * 1000L);
        startService(c);
    }

    public static void startService(Context c) {
        try {
            // Each start cancels a pending retry alarm, so an explicit start and a queued retry do
            // not both run.
            cancelRetry(c);
            Intent i = new Intent(c, PushService.class);
            c.startService(i);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    public static void stopService(Context c) {
        cancelRetry(c);
        c.stopService(new Intent(c, PushService.class));
    }

    private static void ensureWakeLockCreated(Context c) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Kate:PushService");
        }
    }

    //Регистрируем аккаунт на сервере уведомлений
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // No retry is scheduled on this path, because registration continues when the token
            // callback starts the service again.
            if (Push.token == null) {
                //Токена ещё нет - запросим его
                Push.requestToken(this);
                return;
            }
            try {
                for (Session s : KApplication.getSessionsWithoutPush()) {
                    String account_name = Helper.installation_id();
                    // The settings JSON turns on every listed type except likes, and the
                    // installation id is sent as the account name.
                    s.api.registerDevice(Push.token, Build.MODEL, Build.VERSION.RELEASE, null,
                            "{\"msg\":\"on\",\"chat\":\"on\",\"friend\":\"on\",\"reply\":\"on\",\"comment\":\"on\",\"mention\":\"on\",\"like\":\"off\"}",
                            account_name);
                    s.getAccount().push_registered = true;
                    s.getAccount().is_fcm = true;
                    // Accounts are saved after each session, so sessions registered before a
                    // failure in the loop stay marked.
                    KApplication.accountManager.saveAccounts();
                }

                // The interval is reset only after every session in the loop has registered.
                Push.resetRetryInterval();
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (!Helper.isNoiseException(ex)) {
                    // Error code 5 is not reported, but it is still retried below like any other
                    // failure.
                    if (ex instanceof KException && ((KException) ex).error_code == 5) {
                        //error_code 5 не репортим, повтор всё равно будет запланирован
                    } else {
                        Helper.reportError(ex);
                    }
                }
                scheduleRetry(this);
            }
        } catch (Throwable ex2) {
            ex2.printStackTrace();
            if (!Helper.isNoiseException(ex2)) {
                Helper.reportError(ex2);
            }
        } finally {
            // This runs on every path, including the early return for a missing token, and it also
            // releases the lock when the start did not acquire it.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    static void scheduleRetry(Context cntx) {
        PendingIntent pending_intent = createIntent(cntx);
        AlarmManager am = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
        long interval = Push.getRetryInterval();
        // ELAPSED_REALTIME does not wake the device, and the alarm starts the service directly,
        // without taking the wake lock.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval,
                pending_intent);

        // The current interval is used for this alarm and then grown for the next one: a first
        // failure retries after 30 s, the next after 42 s.
        Push.increaseRetryInterval();
    }

    private static PendingIntent createIntent(Context context) {
        Intent is = new Intent(context, PushService.class);
        // Using the same request code and Intent every time makes the PendingIntent in cancelRetry
        // match the one that scheduleRetry set.
        return PendingIntent.getService(context, 0, is, 0);
    }

    public static void cancelRetry(Context c) {
        PendingIntent pending_intent = createIntent(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending_intent);
    }
}
