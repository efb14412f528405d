/*
 * Checks app-wide plumbing through the session: requests routed by ProxyManager, error reports
 * sent by Helper, and accounts saved and loaded by AccountManager. The proxy test finishes with
 * the proxy turned off again.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvaza.kate.account.AccountManager;
import com.elvaza.utils.ProxyManager;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import standin.StandIn;

public class CoreTest extends AppTest {

    @Test
    public void requestsGoThroughTheProxyOnlyWhileItIsOn() throws IOException {
        int closed;
        // Binding port 0 gets a free port from the OS, and the socket is closed at once, leaving a
        // port that should refuse connections so that proxied requests fail.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        ProxyManager.setServer("127.0.0.1");
        ProxyManager.setPort(closed);
        ProxyManager.setEnabled(true);
        Object r = call(c -> session.getFriends(1L, null, c, null));
        // The returned object itself is the assertion message, so a failure shows what came back
        // instead of an error.
        assertTrue(String.valueOf(r), r instanceof Throwable);
        ProxyManager.setEnabled(false);
        assertTrue(call(c -> session.getFriends(1L, null, c, null)) instanceof ArrayList);
    }

    @Test
    public void anErrorReportIsKeptAndSentToTheReportServer() throws InterruptedException {
        Helper.reportError(new IllegalStateException("report me"), "from the test", true);
        // The report may arrive after the call returns, so this polls up to 50 times at 100 ms,
        // about 5 seconds, before the final check.
        for (int i = 0; i < 50 && StandIn.reports().stream().noneMatch(r -> r.contains("report me")); i++)
            Thread.sleep(100);
        assertTrue(StandIn.reports().stream().anyMatch(r -> r.contains("report me") && r.contains("from the test")));
    }

    @Test
    public void savedAccountsLoadBack() {
        KApplication.accountManager.saveAccounts();
        // A separate AccountManager reads what was saved. Its single account must then carry the
        // live session's id and a non-empty token equal to the session's.
        AccountManager loaded = new AccountManager();
        loaded.loadAccounts(KApplication.current);
        assertEquals(1, loaded.accounts.size());
        assertEquals(MID, loaded.accounts.get(0).mid);
        assertEquals(session.account.access_token, loaded.accounts.get(0).access_token);
        assertFalse(loaded.accounts.get(0).access_token.isEmpty());
    }
}
