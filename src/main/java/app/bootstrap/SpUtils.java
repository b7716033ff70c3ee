package app.bootstrap;

/**
 * Static shortcuts over SpStore; every overload without a store argument uses getDefault().
 */
public final class SpUtils {

    /**
     * When set, replaces the "spUtils" file as the target of all default-instance calls.
     */
    public static SpStore store;

    ///////////////////////////////////////////////////////////////////////////
    // SharePreferences工具类
    ///////////////////////////////////////////////////////////////////////////

    /**
     * SP保存字符串
     * @param key 关键字
     * @param val 值
     * @param commit true同步保存 false异步保存
     * @param store sp实例
     */
    public static void putString(String key, String val, boolean commit, SpStore store) {
        // Throws NullPointerException if store is null; the same holds for every overload that
        // takes a store.
        store.putString(key, val, commit);
    }

    /**
     * SP保存字符串(默认实例)
     * @param key 关键字
     * @param val 值
     * @param commit true同步保存 false异步保存
     */
    public static void putString(String key, String val, boolean commit) {
        putString(key, val, commit, getDefault());
    }

    /**
     * SP保存字符串
     * @param key 关键字
     * @param val 值
     * @param store sp实例
     */
    public static void putString(String key, String val, SpStore store) {
        // Always asynchronous apply().
        store.putString(key, val);
    }

    /**
     * SP保存字符串(默认实例)
     * @param key 关键字
     * @param val 值
     */
    public static void putString(String key, String val) {
        putString(key, val, getDefault());
    }

    /**
     * 获取SP字符串
     * @param key 关键字
     * @param store sp实例
     */
    public static String getString(String key, SpStore store) {
        // Returns "" when the key is absent.
        return store.getString(key);
    }

    /**
     * 获取SP字符串(默认实例)
     * @param key 关键字
     */
    public static String getString(String key) {
        return getString(key, getDefault());
    }

    /**
     * 获取SP字符串
     * @param key 关键字
     * @param def 默认值
     * @param store sp实例
     */
    public static String getString(String key, String def, SpStore store) {
        return store.getString(key, def);
    }

    /**
     * 获取SP字符串
     * @param key 关键字
     * @param def 默认值
     */
    public static String getString(String key, String def) {
        return getString(key, def, getDefault());
    }

    /**
     * SP保存长整型
     * @param key 关键字
     * @param val 值
     * @param store sp实例
     */
    public static void putLong(String key, long val, SpStore store) {
        store.putLong(key, val);
    }

    /**
     * SP保存长整型
     * @param key 关键字
     * @param val 值
     */
    public static void putLong(String key, long val) {
        putLong(key, val, getDefault());
    }

    /**
     * 获取SP长整型
     * @param key 关键字
     * @param store sp实例
     */
    public static long getLong(String key, SpStore store) {
        // Returns -1 when the key is absent.
        return store.getLong(key);
    }

    /**
     * 获取SP长整型
     * @param key 关键字
     */
    public static long getLong(String key) {
        return getLong(key, getDefault());
    }

    /**
     * SP保存整型
     * @param key 关键字
     * @param val 值
     * @param store sp实例
     */
    public static void putInt(String key, int val, SpStore store) {
        store.putInt(key, val);
    }

    /**
     * SP保存整型
     * @param key 关键字
     * @param val 值
     */
    public static void putInt(String key, int val) {
        putInt(key, val, getDefault());
    }

    /**
     * 获取SP整型
     * @param key 关键字
     * @param store sp实例
     */
    public static int getInt(String key, SpStore store) {
        // Returns -1 when the key is absent.
        return store.getInt(key);
    }

    /**
     * 获取SP整型
     * @param key 关键字
     */
    public static int getInt(String key) {
        return getInt(key, getDefault());
    }

    /**
     * 获取SP整型
     * @param key 关键字
     * @param def 默认值
     * @param store sp实例
     */
    public static int getInt(String key, int def, SpStore store) {
        return store.getInt(key, def);
    }

    /**
     * 获取SP整型
     * @param key 关键字
     * @param def 默认值
     */
    public static int getInt(String key, int def) {
        return getInt(key, def, getDefault());
    }

    /**
     * SP保存布尔值
     * @param key 关键字
     * @param val 值
     * @param store sp实例
     */
    public static void putBoolean(String key, boolean val, SpStore store) {
        store.putBoolean(key, val);
    }

    /**
     * SP保存布尔值
     * @param key 关键字
     * @param val 值
     */
    public static void putBoolean(String key, boolean val) {
        putBoolean(key, val, getDefault());
    }

    /**
     * 获取SP布尔值
     * @param key 关键字
     * @param def 默认值
     * @param store sp实例
     */
    public static boolean getBoolean(String key, boolean def, SpStore store) {
        return store.getBoolean(key, def);
    }

    /**
     * 获取SP布尔值
     * @param key 关键字
     * @param def 默认值
     */
    public static boolean getBoolean(String key, boolean def) {
        return getBoolean(key, def, getDefault());
    }

    /**
     * SP保存(默认实例): put(key, value) picks the typed put by the value's type
     */
    public static void put(String key, String val) {
        putString(key, val);
    }

    public static void put(String key, String val, boolean commit) {
        putString(key, val, commit);
    }

    public static void put(String key, boolean val) {
        putBoolean(key, val);
    }

    public static void put(String key, int val) {
        putInt(key, val);
    }

    public static void put(String key, long val) {
        putLong(key, val);
    }

    /**
     * 清空SP
     * @param store sp实例
     */
    public static void clear(SpStore store) {
        // Asynchronous; a read right after sees the cleared state in memory.
        store.clear();
    }

    /**
     * 清空SP
     */
    public static void clear() {
        clear(getDefault());
    }

    public static SpStore getDefault() {
        // Resolved on every call, so assigning store later redirects all subsequent default calls.
        return store == null ? SpStore.getDefault() : store;
    }
}
