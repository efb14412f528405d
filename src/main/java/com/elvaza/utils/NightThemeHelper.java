/*
 * Decides whether the night theme applies right now. The switch in the default preferences must be
 * on, and the current hour and minute must fall in the window between the stored start and end
 * times. Times are saved as "H:M" strings and parsed back into {hour, minute} arrays, defaulting
 * to 23:00 and 7:00. SleepModeHelper.isContainsTime performs the window test.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvaza.kate.Helper;

import java.util.Calendar;

public abstract class NightThemeHelper {

	// Returns the status of night mode
	public static boolean isNight(Context ctx) {
		// Any failure while reading or comparing is reported and treated as day.
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (!pref.getBoolean("key_night_theme_on", false)) {
				return false;
			}

			int[] startTime = getStartTime(ctx);
			int[] endTime = getEndTime(ctx);
			// mode is disabled if start and end times are equal
			if (startTime[0] == endTime[0] && startTime[1] == endTime[1]) return false;

			// Uses the device's current local time.
			Calendar calendar = Calendar.getInstance();
			int currentHours = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMinutes = calendar.get(Calendar.MINUTE);
			boolean isNight = SleepModeHelper.isContainsTime(startTime[0], startTime[1], endTime[0], endTime[1], currentHours, currentMinutes);
			return isNight;
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
			return false;
		}
	}

	public static int[] getStartTime(Context ctx) {
		int result[] = new int[]{23, 0};
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// For example, "22:30" yields {22, 30}. An empty or unparseable value keeps or falls back
		// to {23, 0}.
		String startTime = pref.getString("key_night_start", "23:00");
		if (startTime != null && startTime.length() > 0) {
			try {
				String[] time = startTime.split(":");
				result[0] = Integer.parseInt(time[0]);
				result[1] = Integer.parseInt(time[1]);
			} catch (Exception e) {
				e.printStackTrace();
				Helper.reportError(e);
				// The default array is rebuilt because result[0] may already be overwritten when
				// the minute fails. For example, "22" sets hour 22 and then throws on the missing
				// minute.
				result = new int[]{23, 0};
			}
		}
		return result;
	}

	public static int[] getEndTime(Context ctx) {
		int result[] = new int[]{7, 0};
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		String startTime = pref.getString("key_night_end", "7:00");
		if (startTime != null && startTime.length() > 0) {
			try {
				String[] time = startTime.split(":");
				result[0] = Integer.parseInt(time[0]);
				result[1] = Integer.parseInt(time[1]);
			} catch (Exception e) {
				e.printStackTrace();
				Helper.reportError(e);
				result = new int[]{7, 0};
			}
		}
		return result;
	}

	/**
	 * Minutes are written without padding: 22:05 is stored as "22:5", which getStartTime parses
	 * back to {22, 5}.
	 */
	public static void saveStartTime(Context ctx, int hour, int minute) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		pref.edit()
				.putString("key_night_start", String.valueOf(hour) + ":" + String.valueOf(minute))
				.apply();
	}

	public static void saveEndTime(Context ctx, int hour, int minute) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		pref.edit()
				.putString("key_night_end", String.valueOf(hour) + ":" + String.valueOf(minute))
				.apply();
	}
}
