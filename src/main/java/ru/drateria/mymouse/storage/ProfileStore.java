/*
 * Declares typed reads, each given a default argument, plus typed writes, a presence check and
 * removal, through which the repositories keep profile and dictionary values under string keys.
 */
package ru.drateria.mymouse.storage;

/**
 * Typed key-value storage behind ProfileRepository and DictionaryRepository.
 */
public interface ProfileStore {
    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    boolean contains(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void remove(String key);
}
