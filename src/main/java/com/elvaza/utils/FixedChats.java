/*
 * Keeps the pinned dialog ids in insertion order. Every call reads the stored string again, and
 * add and remove write the whole list back.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvaza.kate.KApplication;

import java.util.LinkedHashSet;

/**
 * Dialogs pinned to the top of the list. Thread ids are kept as "id1,id2" in their own preferences
 * file.
 */
public abstract class FixedChats {

	private static SharedPreferences prefs() {
		return KApplication.current.getSharedPreferences("fixed_chats", Context.MODE_PRIVATE);
	}

	public static LinkedHashSet<Long> get() {
		LinkedHashSet<Long> ids = new LinkedHashSet<>();
		// TextUtils.split gives an empty array for an empty string, so nothing stored means no
		// pinned chats. A non-numeric piece makes parseLong throw.
		for (String id : TextUtils.split(prefs().getString("ids", ""), ","))
			ids.add(Long.parseLong(id));
		return ids;
	}

	public static boolean isFixed(long thread_id) {
		return get().contains(thread_id);
	}

	public static void add(long thread_id) {
		LinkedHashSet<Long> ids = get();
		// An id already present keeps its place: 5,9 plus 9 stays 5,9, and 5,9 plus 3 gives 5,9,3.
		ids.add(thread_id);
		prefs().edit().putString("ids", TextUtils.join(",", ids)).apply();
	}

	public static void remove(long thread_id) {
		LinkedHashSet<Long> ids = get();
		ids.remove(thread_id);
		prefs().edit().putString("ids", TextUtils.join(",", ids)).apply();
	}
}
