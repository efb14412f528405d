/*
 * Saves the default preferences to settings.bak with Java serialization and reads them back.
 * backup writes a HashMap copy, and restore reads it through a class allowlist and puts each value
 * back by its type. Both go through getSettingsDir and both drop ACCOUNT_KEYS, so the file neither
 * carries nor replaces accounts.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.PhotoSaver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import su.ynd.kate81.R;

/**
 * Export and import of the settings (the default preferences without the signed-in accounts) to
 * one file, settings.bak.
 */
public abstract class SettingsBackup {

    public static File getSettingsDir() {
        // Under scoped storage the file lives in the app's own external files dir, otherwise on
        // the shared external storage root; either way it sits inside a folder named after
        // app_name.
        File root = PhotoSaver.isScopedStorage() ? KApplication.current.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        return new File(root, KApplication.current.getString(R.string.app_name));
    }

    private static final String[] ACCOUNT_KEYS = {"accounts", "current_account"};

    // The classes a saved preference map is made of; restore reads no other class.
    private static final List<String> VALUE_CLASSES = Arrays.asList("java.util.HashMap", "java.util.HashSet",
            "java.lang.Boolean", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Number", "java.lang.String");

    public static boolean backup() {
        ObjectOutputStream out = null;
        try {
            // Copied into a HashMap so the written object is a class restore accepts, and so
            // removing the account keys leaves the live preferences untouched.
            HashMap<String, Object> values = new HashMap<>(PreferenceManager.getDefaultSharedPreferences(KApplication.current).getAll());
            for (String key : ACCOUNT_KEYS)
                values.remove(key);
            File dir = getSettingsDir();
            dir.mkdirs();
            out = new ObjectOutputStream(new FileOutputStream(new File(dir, "settings.bak")));
            out.writeObject(values);
            // Closed here so a failure to flush lands in the catch and gives false rather than
            // true.
            out.close();
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            return false;
        } finally {
            Helper.closeStream(out);
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean restore() {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(new File(getSettingsDir(), "settings.bak"))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class outside VALUE_CLASSES aborts the read with InvalidClassException,
                    // which the catch turns into false. Number is listed because a serialized
                    // Integer, Long or Float also names its superclass.
                    if (!VALUE_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "not a preference value");
                    return super.resolveClass(desc);
                }
            };
            Map<String, Object> values = (Map<String, Object>) in.readObject();
            // Stripped again so a file that holds account entries cannot overwrite the current
            // ones.
            for (String key : ACCOUNT_KEYS)
                values.remove(key);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String key = e.getKey();
                Object v = e.getValue();
                // Values of any other type are skipped. Keys absent from the file keep their
                // current value, since nothing is cleared.
                if (v instanceof Boolean)
                    editor.putBoolean(key, (Boolean) v);
                else if (v instanceof Integer)
                    editor.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    editor.putLong(key, (Long) v);
                else if (v instanceof Float)
                    editor.putFloat(key, (Float) v);
                else if (v instanceof String)
                    editor.putString(key, (String) v);
                else if (v instanceof Set)
                    editor.putStringSet(key, (Set<String>) v);
            }
            // commit writes synchronously, so the result tells whether the values were stored.
            return editor.commit();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            return false;
        } finally {
            Helper.closeStream(in);
        }
    }
}
