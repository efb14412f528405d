package com.elvaza.kate;

import org.robolectric.TestLifecycleApplication;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * The application Robolectric creates for each test in place of KApplication: the same class, with
 * the static state that KApplication builds once per process (the built string, the accounts and
 * their sessions, the long poll, the open dialog, the friends list's last refresh, the server clock's offset, the hidden
 * dialogs shown, the local broadcasts' receivers) put back after each test, since the test JVM keeps statics across the tests that
 * each create the application anew. Before that, it waits for the background work the test started (the
 * requests of its screens and sessions, the long poll's last request), so that none of it reaches the next test.
 */
public class TestKApplication extends KApplication implements TestLifecycleApplication {
    private static final String TMP = KateConstants.tmp;
    /** The threads alive when the test began: the test's own background work is every other one. */
    private static Set<Thread> before = new HashSet<>();

    @Override
    public void beforeTest(Method method) {
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        KateConstants.tmp = TMP;
        longPoll.stop();
        awaitBackgroundWork();
        user_in_dialog = chat_in_dialog = 0;
        FriendsFragment.setLastRefreshedDate(0);
        com.elvaza.utils.TimeFix.gotTimeFromServer(System.currentTimeMillis() / 1000);
        HiddenChats.shown = false;
        try {
            Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
            local.setAccessible(true);
            local.set(null, null); // with the receivers the test's screens left registered
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        session = null;
        sessions.clear();
        group_sessions.clear();
        accountManager = new com.elvaza.kate.account.AccountManager();
    }

    /**
     * Waits until each thread the test started has ended or waits for work (a looper, a pool's or the image loader's
     * idle thread). A thread still busy after a minute fails the test.
     */
    private static void awaitBackgroundWork() {
        long end = System.currentTimeMillis() + 60000;
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (before.contains(t) || t.isDaemon() || t == Thread.currentThread() || t.getState() == Thread.State.WAITING || idleInPool(t))
                    continue;
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("the test's thread " + t.getName() + " still runs: " + java.util.Arrays.toString(t.getStackTrace()));
                try {
                    t.join(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                busy = true;
            }
        }
    }

    /** A pool's thread waiting, until its keep-alive time ends, for its next task. */
    private static boolean idleInPool(Thread t) {
        for (StackTraceElement f : t.getStackTrace())
            if (f.getClassName().equals("java.util.concurrent.ThreadPoolExecutor") && f.getMethodName().equals("getTask"))
                return true;
        return false;
    }
}
