/*
 * Holds profile settings in memory in a HashMap keyed by name, with typed getters that return the
 * given default when a key is missing or holds another type.
 */
package ru.drateria.mymouse.storage;

import java.util.HashMap;
import java.util.Map;

public final class MapProfileStore implements ProfileStore {
    private final Map<String, Object> values = new HashMap<String, Object>();

    @Override
    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // Any Number matches, so a value stored with putLong can be read here, truncated by
        // intValue. A missing key or a value of another type returns defaultValue.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        // Only a stored Boolean counts. A missing key or a String such as "true" gives
        // defaultValue.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override
    public boolean contains(String key) {
        // True for any stored key whatever its type, so contains can be true while a typed getter
        // still returns its default.
        return values.containsKey(key);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
