package com.elvaza.kate;

import com.elvaza.kate.session.Callback;
import com.elvaza.kate.session.Session;

import org.json.JSONObject;

/**
 * Asks the server for a long-poll server, key and ts, then starts a PollThread with them. On a
 * failure the request is repeated after 30 seconds.
 */
class RequestServerThread extends Thread {
	final LongPoll longPoll;
	volatile boolean shouldStop = false;

	public RequestServerThread(LongPoll longPoll) {
		super("Kate.RequestServerThread");
		this.longPoll = longPoll;
	}

	@Override
	public void run() {
		final Session session = KApplication.getSession(longPoll.group_id);
		if (session == null) {
			longPoll.state = LongPoll.PollState.Stopped;
			return;
		}
		session.getLongPollServer(new Callback(null) {
			@Override
			public void ready(Object data) {
				if (shouldStop)
					return;
				JSONObject response = (JSONObject) data;
				longPoll.server = response.optString("server");
				longPoll.key = response.optString("key");
				longPoll.ts = response.optLong("ts");
				longPoll.account_id = Long.parseLong(session.getMid());
				longPoll.stopPollThread();
				longPoll.pollThread = new PollThread(longPoll);
				longPoll.pollThread.start();
			}

			@Override
			public void error(Throwable e) {
				if (!shouldStop)
					longPoll.handler.postDelayed(longPoll.requestServerRunnable, 30000);
			}
		}, null);
	}
}
