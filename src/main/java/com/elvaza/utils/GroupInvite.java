/*
 * Stores invite settings in the default shared preferences: a ratio that randomRatio uses as a
 * one-in-ratio chance, and per-source flags recording that an invite was shown. alreadyInGroup
 * scans a group list for one fixed group id.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Group;

import java.util.Collection;
import java.util.Random;

public abstract class GroupInvite {

	public static void setRatio(int ratio) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		pref.edit().putInt("invite_ration", ratio).apply();
	}

	// returns the stored ratio, 0 means disabled
	private static int getRatio() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return pref.getInt("invite_ration", 0);
	}

	/**
	 * Returns false when the ratio is 0; otherwise it returns true with chance 1/ratio. For
	 * example, ratio 4 draws 0 to 3 and is true only on 0. A negative stored ratio makes nextInt
	 * throw.
	 */
	public static boolean randomRatio() {
		int ratio = getRatio();
		if (ratio == 0) {
			return false;
		}
		return new Random().nextInt(ratio) == 0;
	}

	public static boolean alreadyInGroup(Collection<Group> groups) {
		for (Group group : groups) {
			if (group.gid == 26062647) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each source string gets its own key, so marking "a" leaves getShown("b") false until that
	 * source is marked too.
	 */
	public static void setShown(String from) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		pref.edit().putBoolean("invite_shown_" + from, true).apply();				
	}	
	
	public static boolean getShown(String from) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return pref.getBoolean("invite_shown_" + from, false);				
	}

	
}
