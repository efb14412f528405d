/*
 * Decides whether a user-configured sleep window covers the current time. The on switch and the
 * start and end times live in default shared preferences, the times as "H:M" strings defaulting to
 * 23:00 and 7:00. isActiveSleepMode reads them, takes the current local hour and minute from
 * Calendar, and asks isContainsTime whether that moment lies in the window, which may wrap past
 * midnight. getStringTime turns a stored pair into zero-padded text.
 */
package com.elvaza.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elvaza.kate.Helper;

import java.util.Calendar;

import su.ynd.kate81.R;

public abstract class SleepModeHelper {
    public static boolean isActiveSleepMode(Context context) {
        try {
            // Any failure while reading or comparing is reported and treated as not active.
            boolean isActiveMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_sleep_mode), false);
            if(isActiveMode) {
                int[] startTime = SleepModeHelper.getStartTime(context);
                int[] endTime = SleepModeHelper.getEndTime(context);
                // Equal start and end describe an empty window, so sleep mode is off even when
                // switched on.
                if(startTime[0] == endTime[0] && startTime[1] == endTime[1]) {
                    return false;
                }
                Calendar calendar = Calendar.getInstance();
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                return SleepModeHelper.isContainsTime(startTime[0], startTime[1], endTime[0], endTime[1], hours, minutes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return false;
    }

    /**
     * Returns {hours, minutes}; an empty string keeps the defaults, and a value that fails to
     * parse, such as "23" with no colon, is reported and reset to 23:00.
     */
    public static int[] getStartTime(Context context) {
        int[] startTime = { 23, 0 };
        String startTimeStr = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_sleep_mode_start), "23:00");
        if (startTimeStr != null) {
            if (startTimeStr.length() > 0) {
                try {
                    String[] times = startTimeStr.split(":");
                    startTime[0] = Integer.parseInt(times[0]);
                    startTime[1] = Integer.parseInt(times[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                    startTime[0] = 23;
                    startTime[1] = 0;
                }
            }
        }
        return startTime;
    }

    /**
     * Same parsing as getStartTime, with a 7:00 default, for the window end.
     */
    public static int[] getEndTime(Context context) {
        int[] endTime = { 7, 0 };
        String endTimeStr = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.key_sleep_mode_end), "7:00");
        if(endTimeStr != null) {
            if(endTimeStr.length() > 0) {
                try {
                    String[] times = endTimeStr.split(":");
                    endTime[0] = Integer.parseInt(times[0]);
                    endTime[1] = Integer.parseInt(times[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                    endTime[0] = 7;
                    endTime[1] = 0;
                }
            }
        }
        return endTime;
    }

    /**
     * Stores without padding, e.g. 7 and 5 become "7:5", which the getters parse back as 7 and 5.
     */
    public static void saveStartTime(Context context, int hours, int minutes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.key_sleep_mode_start), String.valueOf(hours) + ":" + String.valueOf(minutes)).apply();
    }

    public static void saveEndTime(Context context, int hours, int minutes) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.key_sleep_mode_end), String.valueOf(hours) + ":" + String.valueOf(minutes)).apply();
    }

    /**
     * Pads both parts to two digits, e.g. {7, 5} gives "07:05"; returns null for a null array or
     * one not holding exactly two values.
     */
    public static String getStringTime(int[] array) {
        if(array != null) {
            if(array.length == 2) {
                int hours = array[0];
                int minutes = array[1];
                String timeFormat = "";
                if(hours < 10) {
                    timeFormat += "0" + String.valueOf(hours);
                } else {
                    timeFormat += String.valueOf(hours);
                }
                timeFormat += ":";
                if(minutes < 10) {
                    timeFormat += "0" + String.valueOf(minutes);
                } else {
                    timeFormat += String.valueOf(minutes);
                }
                return timeFormat;
            }
        }
        return null;
    }

    /**
     * Converts each time to minutes since midnight and treats the window as half-open: start
     * included, end excluded.
     */
    public static boolean isContainsTime(int fromHours, int fromMinutes, int toHours, int toMinutes, int nowHours, int nowMinutes) {
        if(fromHours == toHours && fromMinutes == toMinutes) {
            return false;
        }
        int defaultFromInt = fromHours * 60 + fromMinutes;
        int defaultToInt = toHours * 60 + toMinutes;
        int nowInt = nowHours * 60 + nowMinutes;
        // Same-day window, e.g. 9:00 to 17:00 is 540 to 1020; 17:00 itself gives 1020 and is
        // outside.
        if(defaultFromInt < defaultToInt) {
            if(nowInt >= defaultFromInt && nowInt < defaultToInt) {
                return true;
            }
        } else {
            // the interval wraps past midnight
            if(nowInt < 0 || nowInt >= defaultToInt) {
                // For 23:00 to 7:00 (1380 to 420), a time at or after the end matches only from
                // the start up to 23:59 (1439); e.g. 23:30 (1410) matches, 12:00 (720) does not.
                if(nowInt >= defaultFromInt && nowInt <= 1439) {
                    return true;
                }
            } else {
                // A time before the end of a wrapped window, e.g. 2:30 (150) against 420, is
                // inside.
                return true;
            }
        }

        return false;
    }
}
