/*
 * One background thread at a time runs poll. It subscribes to get {server, key, ts}, then repeats
 * requests with a 25-second wait, and subscribes again whenever a response reports "failed". The
 * volatile thread field is both the on switch and the identity check: stop() clears it, and poll
 * ends at its next check. sendStartEvent is separate, and each call uses its own short thread.
 */
package com.elvaza.kate;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's playback queue on the server. sendStartEvent tells it that this device started a
 * track. start() subscribes to it and long-polls {server, key, ts} like LongPoll does; every event
 * (a track started on another device) goes out as the local broadcast start_audio_somewhere,
 * which pauses PlaybackService.
 */
public class AudioQueue {
    /**
     * Volatile so the polling thread sees stop() or a replacement between requests.
     */
    private volatile Thread thread;

    public void start() {
        // A second start() while a poll thread is registered does nothing.
        if (thread != null)
            return;
        thread = new Thread() {
            @Override
            public void run() {
                poll(this);
            }
        };
        thread.start();
    }

    public void stop() {
        // Clearing the field first makes the loop's check fail; the interrupt can cut short a wait
        // in progress.
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public void sendStartEvent(final String id) {
        final Session session = KApplication.session;
        if (session == null)
            return;
        new Thread() {
            @Override
            public void run() {
                session.audioSendStartEvent("start", id, null, null);
            }
        }.start();
    }

    private void poll(Thread self) {
        // A one-element array lets the anonymous callback store the subscription for this method
        // to read.
        final JSONObject[] queue = new JSONObject[1];
        long ts = 0;
        try {
            // Runs only while this thread is still the registered one, so after stop(), or after a
            // newer thread has replaced it, the loop ends.
            while (thread == self) {
                if (queue[0] == null) {
                    Session session = KApplication.session;
                    if (session == null)
                        return;
                    // Session calls back on this thread before returning.
                    session.audioSubscribeToQueue(new Callback() {
                        @Override
                        public void ready(Object result) {
                            queue[0] = (JSONObject) result;
                        }
                    }, null);
                    // A failed subscription ends polling; the finally block clears the field, so a
                    // later start() can try again.
                    if (queue[0] == null)
                        return;
                    // The subscription gives the starting ts; each later response carries the next
                    // one.
                    ts = queue[0].optLong("ts");
                }
                HttpURLConnection connection = ProxyManager.getConnection(new URL("https://" + queue[0].getString("server")
                        + "?act=a_check&key=" + queue[0].getString("key") + "&ts=" + ts + "&wait=25"));
                JSONObject response;
                try {
                    // Both timeouts exceed the 25-second server wait, so a response the server
                    // holds open arrives before the read times out.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(35000);
                    UserAgent.set(connection);
                    response = new JSONObject(Utils.convertStreamToString(connection.getInputStream()));
                } finally {
                    // The connection is released even when reading or parsing throws.
                    connection.disconnect();
                }
                // On a failed response, the cleared queue makes the next pass subscribe again for
                // a new server, key and ts.
                if (response.has("failed")) {
                    queue[0] = null;
                    continue;
                }
                ts = response.optLong("ts");
                JSONArray updates = response.optJSONArray("updates");
                // One broadcast per response, however many updates it holds, and none once this
                // thread has been stopped.
                if (updates != null && updates.length() > 0 && thread == self)
                    LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(new Intent("com.elvaza.kate.intent.action.start_audio_somewhere"));
            }
        } catch (Throwable ex) {
            // Any failure ends polling (network, JSON, or an interrupt surfacing as an exception);
            // only another start() resumes it.
            ex.printStackTrace();
        } finally {
            // Only clears its own registration, so a newer thread started after stop() stays
            // registered.
            if (thread == self)
                thread = null;
        }
    }
}
