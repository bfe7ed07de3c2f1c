/*
 * Every instance shares the one static SharedPreferences handed to initialize, which must be
 * called before any read, write or delete.
 */
package com.selsaren.library.util;

import android.content.SharedPreferences;

/**
 * A String, Boolean, Integer or Long kept in the shared preferences under a key, read back as its
 * default while unset.
 */
public class CachedValue<T> {

    private static SharedPreferences sp;

    private final String key;
    private final T defaultValue;
    private final Class<T> type;

    public static void initialize(SharedPreferences sharedPreferences) {
        sp = sharedPreferences;
    }

    public CachedValue(String key, Class<T> type) {
        this(key, null, type);
    }

    public CachedValue(String key, T defaultValue, Class<T> type) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public T getValue() {
        // getAll returns the object as it was stored, and type.cast throws ClassCastException when
        // that isn't a T, for example an Integer read through a Long value.
        Object value = sp.getAll().get(key);
        return value == null ? defaultValue : type.cast(value);
    }

    public void setValue(T value) {
        SharedPreferences.Editor editor = sp.edit();
        // Null removes the key, so the next getValue returns the default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Any other type is saved as its toString text.
            editor.putString(key, value.toString());
        }
        // commit writes synchronously before setValue returns.
        editor.commit();
    }

    public void delete() {
        sp.edit().remove(key).commit();
    }
}
