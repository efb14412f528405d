/*
 * Limits how many audio ads play within 24 hours. Start times are kept in a newest-first list that
 * is loaded lazily from a private file and rewritten after every play. shouldPlayAd counts the
 * entries from the past day against the limit stored in default preferences.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public abstract class AudioAdCounter {

    /**
     * Holds Long millisecond timestamps, newest at index 0, with at most getLimit entries after
     * each adPlayed. It is null until first use.
     */
    private static ArrayList listens;

    // запустили аудио-рекламу
    public static void adPlayed() {
        if (listens == null) {
            listens = readFromDisk();
        }
        listens.add(0, System.currentTimeMillis());

        int maxLength = AudioAdCounter.getLimit();
        int currentLength = listens.size();
        if (currentLength > maxLength) {
            // Trimming to the limit keeps the file small, and shouldPlayAd never needs more
            // entries than the limit to decide. Example: with limit 3, adding a fourth entry drops
            // the oldest.
            listens.subList(maxLength, currentLength).clear();
        }

        saveToDisk(listens);
    }

    // если лимит == 0, то запретить рекламу совсем
    public static boolean shouldPlayAd() {
        if (listens == null) {
            listens = readFromDisk();
        }
        int dayListens = 0;
        for (Long time : (ArrayList<Long>)listens) {
            // Example with limit 3: plays 1, 5 and 30 hours ago give a count of 2, and since 2 < 3
            // another ad is allowed.
            if (System.currentTimeMillis() - time < 24 * 60 * 60 * 1000) {
                dayListens++;
            }
        }
        return dayListens < AudioAdCounter.getLimit();
    }

    public static void setLimit(int limit) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putInt("aa_l", limit).apply();
    }

    static int getLimit() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Defaults to 3 when no limit was ever set.
        return sp.getInt("aa_l", 3);
    }

    private static void saveToDisk(ArrayList data) {
        try {
            FileOutputStream out = KApplication.current.openFileOutput("aalog.bin", Context.MODE_PRIVATE);
            DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(out, 0xc8));
            for (Long time: (ArrayList<Long>)data) {
                // Each timestamp is stored as eight bytes, and readFromDisk reads them back in the
                // same newest-first order.
                ds.writeLong(time);
            }
            ds.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private static ArrayList readFromDisk() {
        ArrayList data = new ArrayList(AudioAdCounter.getLimit());
        try {
            File logData = new File(KApplication.current.getFilesDir(), "aalog.bin");
            // если файла нет, отдаём пустой массив
            if (logData.exists()) {
                DataInputStream ds = new DataInputStream(new BufferedInputStream(new FileInputStream(logData)));
                try {
                    // Reads longs until no bytes remain. If reading fails partway, the timestamps
                    // read so far are kept.
                    while (ds.available() > 0) {
                        long l = ds.readLong();
                        data.add(l);
                    }
                } finally {
                    ds.close();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return data;
    }

}
