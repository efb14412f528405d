package com.elvaza.kate;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application Robolectric creates for each test in place of KApplication: the same class, with
 * the static state that KApplication builds once per process (the built string, the accounts and
 * their sessions, the long poll, the open dialog, the friends list's last refresh, the hidden dialogs shown) put back after each test, since the test JVM keeps statics across the tests that
 * each create the application anew.
 */
public class TestKApplication extends KApplication implements TestLifecycleApplication {
    private static final String TMP = KateConstants.tmp;

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        KateConstants.tmp = TMP;
        longPoll.stop();
        user_in_dialog = chat_in_dialog = 0;
        FriendsFragment.setLastRefreshedDate(0);
        HiddenChats.shown = false;
        session = null;
        sessions.clear();
        group_sessions.clear();
        accountManager = new com.elvaza.kate.account.AccountManager();
    }
}
