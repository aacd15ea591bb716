/*
 * Keeps one SharedPreferences file behind a lazily created, process-wide instance with typed get
 * and put. get picks the type from its Class argument, put from the value's runtime class; only
 * String, Boolean, Float, Integer and Long are handled.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    public static PrefsStore instance;
    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        // The "AssistantMenu" file belongs to this app only.
        prefs = context.getSharedPreferences("AssistantMenu", Context.MODE_PRIVATE);
    }

    /**
     * The first context passed builds the instance; later calls get the same instance back
     * whatever context they pass.
     */
    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    // Returns the stored value, or "", false or -1 when missing; null for unsupported types
    public <T> T get(String key, Class<T> type) {
        // Types are compared by identity, so a primitive class such as int.class matches nothing
        // and returns null.
        if (type == String.class) {
            return (T) prefs.getString(key, "");
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(prefs.getBoolean(key, false));
        }
        if (type == Float.class) {
            return (T) Float.valueOf(prefs.getFloat(key, -1.0f));
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(prefs.getInt(key, -1));
        }
        if (type == Long.class) {
            return (T) Long.valueOf(prefs.getLong(key, -1L));
        }
        return null;
    }

    /**
     * A null value or one of any other type writes nothing, though apply still runs on the empty
     * edit. apply updates memory at once and writes to disk in the background, so a get right
     * after sees the new value.
     */
    public <T> void put(String key, T value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.apply();
    }
}
