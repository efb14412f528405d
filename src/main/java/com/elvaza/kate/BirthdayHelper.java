package com.elvaza.kate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.elvaza.kate.api.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import su.ynd.kate81.R;

/**
 * Friends' birthdays from the local friends table, the day-by-day list of them and the state of
 * the daily notification.
 */
public class BirthdayHelper {

    /** A birthday as "D.M" or "D.M.YYYY"; year is null when hidden. month is 0-based. */
    public static class DateInfo {
        public int day, month;
        public Integer year;
    }

    /** A friend with the date of the birthday in the current year. */
    public static class ExUser extends User {
        public Date date;
        public Integer year;
    }

    /**
     * Null for a string that is not such a date.
     */
    public static DateInfo parseDateInfo(String bdate) {
        try {
            String[] parts = bdate.split("\\.");
            DateInfo d = new DateInfo();
            d.day = Integer.parseInt(parts[0]);
            d.month = Integer.parseInt(parts[1]) - 1;
            if (parts.length > 2)
                d.year = Integer.parseInt(parts[2]);
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isBirthdayNotificationEnabled(Context context) {
        return prefs(context).getBoolean(context.getString(R.string.key_notify_birthdays), true);
    }

    /** When the friends of user_id were last loaded for birthdays, 0 if never. */
    public static long getLastRefresh(Context context, long user_id) {
        return prefs(context).getLong("birthdays_refresh_" + user_id, 0);
    }

    public static void updateLastRefresh(Context context, long user_id) {
        prefs(context).edit().putLong("birthdays_refresh_" + user_id, System.currentTimeMillis()).apply();
    }

    private static int today() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean didNotifyToday(Context context) {
        return prefs(context).getInt("birthdays_notified", 0) == today();
    }

    public static void setNotifiedToday(Context context) {
        prefs(context).edit().putInt("birthdays_notified", today()).apply();
    }

    /**
     * Friends of user_id with a known birthday, from January to December.
     */
    public static ArrayList<ExUser> getParsedBirthdays(long user_id) {
        ArrayList<ExUser> users = new ArrayList<>();
        Cursor c = KApplication.db.fetchFriendBirthdays(user_id);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        while (c.moveToNext()) {
            DateInfo d = parseDateInfo(c.getString(c.getColumnIndex("birthdate")));
            if (d == null)
                continue;
            ExUser u = new ExUser();
            u.uid = c.getLong(c.getColumnIndex("_id"));
            u.first_name = c.getString(c.getColumnIndex("first_name"));
            u.last_name = c.getString(c.getColumnIndex("last_name"));
            u.photo_medium_rec = c.getString(c.getColumnIndex("photo_medium_rec"));
            u.year = d.year;
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(year, d.month, d.day);
            u.date = date.getTime();
            users.add(u);
        }
        c.close();
        Collections.sort(users, new Comparator<ExUser>() {
            @Override
            public int compare(ExUser a, ExUser b) {
                return a.date.compareTo(b.date);
            }
        });
        return users;
    }

    /**
     * Rows for BirthdaysListAdapter: a month title {0, null, title} before the friends of each
     * month {1, user, date and the age reached}.
     */
    public ArrayList<Object[]> buildBirthdayTree(Long user_id, Activity activity) {
        ArrayList<Object[]> tree = new ArrayList<>();
        SimpleDateFormat month = new SimpleDateFormat("LLLL"), day = new SimpleDateFormat("d MMMM");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String title = null;
        for (ExUser u : getParsedBirthdays(user_id)) {
            String m = month.format(u.date);
            if (!m.equals(title))
                tree.add(new Object[]{0, null, title = m});
            String text = day.format(u.date);
            if (u.year != null)
                text += " (" + (year - u.year) + ")";
            tree.add(new Object[]{1, u, text});
        }
        return tree;
    }

    /**
     * The row of the first birthday from today on, or 0.
     */
    public static int getDayToSelect(ArrayList<Object[]> tree) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < tree.size(); ++i)
            if ((Integer) tree.get(i)[0] == 1 && !((ExUser) tree.get(i)[1]).date.before(today.getTime()))
                return i > 0 && (Integer) tree.get(i - 1)[0] == 0 ? i - 1 : i;
        return 0;
    }
}
