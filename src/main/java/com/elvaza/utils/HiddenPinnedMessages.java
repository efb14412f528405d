/*
 * Keeps at most one hidden pinned message id per peer in a map. The map is loaded lazily from a
 * private preferences file on first use and rewritten in full after every hide or show.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvaza.kate.KApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class HiddenPinnedMessages {

	private static HashMap ids;

	public static void hide(Long peerId, long msgId) {
		if (ids == null) {
			load();
		}

		ids.put(peerId, msgId);

		save();
	}

	public static void show(Long peerId) {
		if (ids == null) {
			load();
		}

		ids.remove(peerId);

		save();
	}

	public static boolean isHidden(Long peerId, long msgId) {
		if (ids == null) {
			load();
		}

		// A message counts as hidden only when the stored id for that peer equals msgId, so a
		// newer pinned message in the same conversation shows again.
		return ids.containsKey(peerId) && (long)ids.get(peerId) == msgId;
	}

	private static void save() {
		StringBuilder values = new StringBuilder();
		// For example, {5=10, 7=12} is saved as "5=10;7=12", with pairs in HashMap iteration
		// order.
		for (Map.Entry<Long, Long> entry : ((Set<Map.Entry<Long, Long>>) ids.entrySet())) {
			if (values.length() > 0) values.append(";");
			values.append(entry.getKey()).append("=").append(entry.getValue());
		}

		SharedPreferences pref = KApplication.current.getSharedPreferences("hpm", Context.MODE_PRIVATE);
		pref.edit().putString("ids", values.toString()).apply();
	}

	private static void load() {
		ids = new HashMap();

		SharedPreferences pref = KApplication.current.getSharedPreferences("hpm", Context.MODE_PRIVATE);
		// An empty stored string splits into one empty element, which the length check skips. A
		// malformed pair makes parseLong throw out of load.
		String[] values = pref.getString("ids", "").split(";");
		for (String value : values) {
			if (value.length() == 0) {
				continue;
			}
			String[] v = value.split("=");
			ids.put(Long.parseLong(v[0]), Long.parseLong(v[1]));
		}
	}
}
