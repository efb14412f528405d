package com.elvaza.kate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.LinkedHashSet;

/**
 * Dialogs hidden from the list behind a PIN. Thread ids are kept as "id1,id2" in their own
 * preferences file, next to the PIN.
 */
public abstract class HiddenChats {

	private static SharedPreferences prefs() {
		return KApplication.current.getSharedPreferences("hidden_chats", Context.MODE_PRIVATE);
	}

	public static LinkedHashSet<Long> get() {
		LinkedHashSet<Long> ids = new LinkedHashSet<>();
		for (String id : TextUtils.split(prefs().getString("ids", ""), ","))
			ids.add(Long.parseLong(id));
		return ids;
	}

	public static boolean isHidden(long thread_id) {
		return get().contains(thread_id);
	}

	/** Set once the PIN is entered in the dialog list's menu; hidden dialogs show until one is hidden or the app restarts. */
	static boolean shown;

	/** The dialogs the list leaves out: none while they are shown. */
	public static LinkedHashSet<Long> getHiddenNow() {
		return shown ? new LinkedHashSet<Long>() : get();
	}

	public static boolean isHiddenNow(long thread_id) {
		return !shown && isHidden(thread_id);
	}

	public static void add(long thread_id) {
		LinkedHashSet<Long> ids = get();
		ids.add(thread_id);
		prefs().edit().putString("ids", TextUtils.join(",", ids)).apply();
	}

	public static void remove(long thread_id) {
		LinkedHashSet<Long> ids = get();
		ids.remove(thread_id);
		prefs().edit().putString("ids", TextUtils.join(",", ids)).apply();
	}

	/** Empty until the first dialog is hidden. */
	public static String getPin() {
		return prefs().getString("pin", "");
	}

	public static void setPin(String pin) {
		prefs().edit().putString("pin", pin).apply();
	}
}
