/*
 * Static shortcuts to the AccountPreferences store. Each getter reads with a default, and each put
 * opens an editor, writes one value and commits synchronously, discarding commit's result. Editor
 * wraps a SharedPreferences.Editor so several changes can be chained and written together by a
 * single commit.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static calls on the AccountPreferences store, and the editor it hands out. Each put commits at
 * once.
 */
public class PrefsStore {

    public static boolean contains(Context context, String key) {
        return AccountPreferences.getInstance(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        // An absent key reads as false.
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return AccountPreferences.getInstance(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit writes before returning, so a read right after sees the value; its success flag
        // is not passed back.
        AccountPreferences.getInstance(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return AccountPreferences.getInstance(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        AccountPreferences.getInstance(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key) {
        // An absent key reads as 0.
        return AccountPreferences.getInstance(context).getLong(key, 0);
    }

    public static float getFloat(Context context, String key) {
        // An absent key reads as 0.
        return getFloat(context, key, 0);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return AccountPreferences.getInstance(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        AccountPreferences.getInstance(context).edit().putFloat(key, value).commit();
    }

    /**
     * Chained edits on the store, written by commit().
     */
    public static class Editor {
        /**
         * Holds all pending changes; nothing reaches the store until commit.
         */
        private final SharedPreferences.Editor editor;

        /**
         * Package-private, so only code in this package can create one.
         */
        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            // Returning this lets calls chain, e.g. putString(a, x).putInt(b, 1).commit().
            return this;
        }

        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor putFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor remove(String key) {
            // A removal is queued like a put and applied on commit.
            editor.remove(key);
            return this;
        }

        public boolean commit() {
            // Writes every queued change at once and returns whether the write succeeded.
            return editor.commit();
        }
    }
}
