/*
 * Caches one wrapper per SharedPreferences file name, opened through the application context, and
 * offers typed get and put calls, each with an optional synchronous commit. Null, empty or
 * whitespace-only names all map to "spUtils", which is also the file returned by getDefault. The
 * mode only matters when a file's wrapper is first created; later calls with another mode get the
 * cached instance.
 */
package app.bootstrap;

import com.meltatec.CPC.MyApplication;

import java.util.concurrent.ConcurrentHashMap;

public final class SpStore {
    /**
     * Public, so callers can bypass the typed helpers and edit the underlying preferences
     * directly.
     */
    public android.content.SharedPreferences prefs;
    /**
     * Concurrent map: getInstance reads it outside the lock below; all writes go through
     * getInstance.
     */
    public static final java.util.Map<String, SpStore> instances = new ConcurrentHashMap<>();

    public SpStore(String spFileName, int mode) {
        prefs = MyApplication.Companion.getAppContext().getSharedPreferences(spFileName, mode);
    }

    public static SpStore getDefault() {
        // The empty name is blank, so this always resolves to the "spUtils" file with mode 0.
        return getInstance("", 0);
    }

    public static SpStore getInstance(String spFileName, int mode) {
        if (isBlank(spFileName)) {
            spFileName = "spUtils";
        }
        // The first lookup runs without the lock; the second one inside it keeps two threads
        // racing on the same name from creating two wrappers.
        SpStore sp = instances.get(spFileName);
        if (sp == null) {
            synchronized (SpStore.class) {
                sp = instances.get(spFileName);
                if (sp == null) {
                    sp = new SpStore(spFileName, mode);
                    // Only runs under the class lock, so each name is stored once and never
                    // replaced.
                    instances.put(spFileName, sp);
                }
            }
        }
        return sp;
    }

    /**
     * Returns true for null, "" or strings made only of whitespace such as " \t"; "a " returns
     * false at the first non-whitespace character.
     */
    public static boolean isBlank(String str) {
        if (str == null) return true;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public void putString(String key, String val, boolean commit) {
        if (commit) {
            // commit blocks until written and returns a success flag, which is discarded here;
            // apply returns at once and writes in the background.
            prefs.edit().putString(key, val).commit();
        } else {
            prefs.edit().putString(key, val).apply();
        }
    }

    public void putString(String key, String val) {
        putString(key, val, false);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public String getString(String key) {
        // A missing key reads as an empty string; getLong and getInt below default to -1 instead.
        return getString(key, "");
    }

    public void putLong(String key, long val, boolean commit) {
        if (commit) {
            prefs.edit().putLong(key, val).commit();
        } else {
            prefs.edit().putLong(key, val).apply();
        }
    }

    public void putLong(String key, long val) {
        putLong(key, val, false);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public long getLong(String key) {
        return getLong(key, -1L);
    }

    public void putInt(String key, int val, boolean commit) {
        if (commit) {
            prefs.edit().putInt(key, val).commit();
        } else {
            prefs.edit().putInt(key, val).apply();
        }
    }

    public void putInt(String key, int val) {
        putInt(key, val, false);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public int getInt(String key) {
        return getInt(key, -1);
    }

    public void putBoolean(String key, boolean val, boolean commit) {
        if (commit) {
            prefs.edit().putBoolean(key, val).commit();
        } else {
            prefs.edit().putBoolean(key, val).apply();
        }
    }

    public void putBoolean(String key, boolean val) {
        putBoolean(key, val, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    /**
     * Removes every key in this file, not just those written through this wrapper.
     */
    public void clear(boolean commit) {
        if (commit) {
            prefs.edit().clear().commit();
        } else {
            prefs.edit().clear().apply();
        }
    }

    public void clear() {
        clear(false);
    }
}
