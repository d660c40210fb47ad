/*
 * Implements ProfileStore on top of one SharedPreferences instance, sending each read straight to
 * the matching getter, which returns the caller's default when the key is absent. Every write or
 * removal opens its own editor for that one key and commits it with apply().
 */
package ru.drateria.mymouse.storage;

import android.content.SharedPreferences;

/**
 * {@link ProfileStore}, хранящий значения в {@link SharedPreferences}.
 */
public final class SharedPreferencesStore implements ProfileStore {
    private final SharedPreferences preferences;

    public SharedPreferencesStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * apply() changes the in-memory preferences at once and writes to disk in the background;
     * because each put opens its own editor, a sequence of puts produces one edit per key and not
     * one batch.
     */
    @Override
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public void remove(String key) {
        // Uses the same single-key edit and asynchronous apply() as the put methods.
        preferences.edit().remove(key).apply();
    }

}
