/*
 * Keeps the user dictionary as one encoded string in a ProfileStore, together with a timestamp
 * written on every change. Every write goes through replace, which normalizes the list first. load
 * seeds the store with the built-in dictionary when nothing is stored.
 */
package ru.drateria.mymouse.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.drateria.mymouse.model.DictionaryEntry;

public final class DictionaryRepository {
    private static final String KEY = "dictionary.entries";
    private static final String VERSION = "dictionary.version";

    private final ProfileStore store;

    public DictionaryRepository(ProfileStore store) {
        this.store = store;
    }

    public synchronized List<DictionaryEntry> load() {
        String raw = store.getString(KEY, "");
        // Absent or empty data is replaced by the defaults, which are written back so that a
        // version gets stamped. The caller receives the list from Defaults itself, not the
        // normalized copy that was stored.
        if (raw == null || raw.isEmpty()) {
            List<DictionaryEntry> defaults = Defaults.dictionary();
            replace(defaults);
            return defaults;
        }
        return normalize(RecordCodec.decodeDictionary(raw));
    }

    public synchronized void replace(List<DictionaryEntry> entries) {
        store.putString(KEY, RecordCodec.encodeDictionary(normalize(entries)));
        // The version is wall-clock milliseconds, so two writes within the same millisecond share
        // one value.
        store.putLong(VERSION, System.currentTimeMillis());
    }

    public synchronized void append(List<DictionaryEntry> entries) {
        // load may first write the defaults when nothing is stored, so appending to an empty store
        // adds to the built-in dictionary.
        List<DictionaryEntry> current = new ArrayList<DictionaryEntry>(load());
        current.addAll(entries);
        replace(current);
    }

    public synchronized void restoreFactory() {
        replace(Defaults.dictionary());
    }

    public long version() {
        return store.getLong(VERSION, 0L);
    }

    /**
     * Drops null and invalid entries and keeps one entry per source. A later duplicate overwrites
     * the earlier replacement but keeps the earlier slot, and indices count every valid input. For
     * example, sources "a", "b", "a" give "a" with index 2 first, then "b" with index 1.
     */
    private static List<DictionaryEntry> normalize(List<DictionaryEntry> source) {
        Map<String, DictionaryEntry> unique = new LinkedHashMap<String, DictionaryEntry>();
        int index = 0;
        if (source != null) {
            for (DictionaryEntry entry : source) {
                if (entry == null || !entry.isValid()) {
                    continue;
                }
                unique.put(entry.source, new DictionaryEntry(entry.source, entry.replacement, index++));
            }
        }
        return new ArrayList<DictionaryEntry>(unique.values());
    }
}
