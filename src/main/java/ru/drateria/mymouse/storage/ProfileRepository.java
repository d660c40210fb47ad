/*
 * Saves and loads the settings profile field by field in a ProfileStore, one key per field, with
 * lists and rule tables encoded as strings through RecordCodec. load writes the defaults on first
 * use and again whenever reading throws a RuntimeException; otherwise it fills each missing key
 * from Defaults.profile(). save sets the initialized flag, stamps a version that only grows and
 * removes two keys that load no longer reads. Every public method is synchronized on the instance,
 * so a save and a load on the same repository never interleave.
 */
package ru.drateria.mymouse.storage;

import ru.drateria.mymouse.model.MyMouseProfile;

public final class ProfileRepository {
    private static final String INITIALIZED = "profile.initialized";
    private static final String VERSION = "profile.version";
    /**
     * A key the profile no longer uses; both load and save delete it.
     */
    private static final String REMOVED_TRANSFER_BUFFER_KEY = "wave_buffer_size";

    // Устаревший флаг, вместо него теперь хранится Change_speed_mode.
    private static final String LEGACY_SONIC_KEY = "UseSonic";

    private final ProfileStore store;

    public ProfileRepository(ProfileStore store) {
        this.store = store;
    }

    public synchronized MyMouseProfile load() {
        try {
            // Without the flag the store counts as empty, and the defaults are written and
            // returned. The returned object keeps its default version, while the stored copy
            // carries the version stamped by save.
            if (!store.getBoolean(INITIALIZED, false)) {
                MyMouseProfile defaults = Defaults.profile();
                save(defaults);
                return defaults;
            }

            // This cleanup runs on every load, so the key is removed even if save is never called.
            store.remove(REMOVED_TRANSFER_BUFFER_KEY);
            MyMouseProfile defaults = Defaults.profile();
            // Each key is read with the matching default as fallback, so a store missing some keys
            // still loads. List and rule fields fall back to the encoded defaults, which then pass
            // through the same decoder as stored data.
            return new MyMouseProfile(
                store.getInt("ChunkBefore", defaults.chunkBefore),
                store.getInt("ChunkDelay", defaults.chunkDelay),
                store.getInt("SampleRate", defaults.sampleRate),
                store.getInt("CommaDelay", defaults.commaDelay),
                store.getString("CommaSymbol", defaults.commaSymbol),
                store.getInt("PointDelay", defaults.pointDelay),
                store.getString("PointSymbol", defaults.pointSymbol),
                store.getString("DecimalPoint", defaults.decimalPoint),
                store.getInt("MaxSpeed", defaults.maxSpeed),
                store.getInt("MinSpeed", defaults.minSpeed),
                changeSpeedMode(defaults),
                store.getInt("Pause", defaults.pause),
                store.getInt("SingleCyr", defaults.singleCyr),
                RecordCodec.decodeStrings(store.getString("PrepositionsRus", RecordCodec.encodeStrings(defaults.prepositionsRus))),
                RecordCodec.decodeStrings(store.getString("PostpositionsRus", RecordCodec.encodeStrings(defaults.postpositionsRus))),
                store.getBoolean("FirstDictionary", defaults.firstDictionary),
                store.getInt("Abbreviations", defaults.abbreviations),
                store.getBoolean("WordIntonation", defaults.wordIntonation),
                store.getBoolean("Dictionary", defaults.dictionaryEnabled),
                store.getBoolean("ReadEmojis", defaults.readEmojis),
                store.getBoolean("ReadPhoneNumbers", defaults.readPhoneNumbers),
                store.getBoolean("ReadTextSymbols", defaults.readTextSymbols),
                RecordCodec.decodeReplacementRules(store.getString("TextSymbols", RecordCodec.encodeReplacementRules(defaults.textSymbolRules))),
                RecordCodec.decodeUnicodeRules(store.getString("Unicode", RecordCodec.encodeUnicodeRules(defaults.unicodeRules))),
                RecordCodec.decodeReplacementRules(store.getString("Latin", RecordCodec.encodeReplacementRules(defaults.latinRules))),
                RecordCodec.decodeReplacementRules(store.getString("SingleLatin", RecordCodec.encodeReplacementRules(defaults.singleLatinRules))),
                store.getLong(VERSION, defaults.version)
            );
        } catch (RuntimeException corrupted) {
            // Any RuntimeException raised while reading or decoding discards the stored profile,
            // because the defaults are written over it.
            MyMouseProfile defaults = Defaults.profile();
            save(defaults);
            return defaults;
        }
    }

    public synchronized long version() {
        // Returns -1 when there is no version key, whereas load falls back to the default version
        // in that case.
        return store.getLong(VERSION, -1L);
    }

    public synchronized void save(MyMouseProfile profile) {
        // Taking the larger of the current time and version + 1 keeps versions strictly increasing
        // even when the clock is behind. For example, a profile at version T + 5000 saved at time
        // T is stored as T + 5001.
        MyMouseProfile stored = profile.withVersion(Math.max(
            System.currentTimeMillis(),
            profile.version + 1L));
        // The flag is written first. If a later put throws, load still treats the store as
        // initialized and fills the missing keys with defaults.
        store.putBoolean(INITIALIZED, true);
        store.remove(REMOVED_TRANSFER_BUFFER_KEY);
        store.putInt("ChunkBefore", stored.chunkBefore);
        store.putInt("ChunkDelay", stored.chunkDelay);
        store.putInt("SampleRate", stored.sampleRate);
        store.putInt("CommaDelay", stored.commaDelay);
        store.putString("CommaSymbol", stored.commaSymbol);
        store.putInt("PointDelay", stored.pointDelay);
        store.putString("PointSymbol", stored.pointSymbol);
        store.putString("DecimalPoint", stored.decimalPoint);
        store.putInt("MaxSpeed", stored.maxSpeed);
        store.putInt("MinSpeed", stored.minSpeed);
        // The current key is written and the legacy flag deleted in the same save, so after any
        // save changeSpeedMode never falls back to the legacy flag.
        store.putInt("Change_speed_mode", stored.changeSpeedMode);
        store.remove(LEGACY_SONIC_KEY);
        store.putInt("Pause", stored.pause);
        store.putInt("SingleCyr", stored.singleCyr);
        store.putString("PrepositionsRus", RecordCodec.encodeStrings(stored.prepositionsRus));
        store.putString("PostpositionsRus", RecordCodec.encodeStrings(stored.postpositionsRus));
        store.putBoolean("FirstDictionary", stored.firstDictionary);
        store.putInt("Abbreviations", stored.abbreviations);
        store.putBoolean("WordIntonation", stored.wordIntonation);
        store.putBoolean("Dictionary", stored.dictionaryEnabled);
        store.putBoolean("ReadEmojis", stored.readEmojis);
        store.putBoolean("ReadPhoneNumbers", stored.readPhoneNumbers);
        store.putBoolean("ReadTextSymbols", stored.readTextSymbols);
        store.putString("TextSymbols", RecordCodec.encodeReplacementRules(stored.textSymbolRules));
        store.putString("Unicode", RecordCodec.encodeUnicodeRules(stored.unicodeRules));
        store.putString("Latin", RecordCodec.encodeReplacementRules(stored.latinRules));
        store.putString("SingleLatin", RecordCodec.encodeReplacementRules(stored.singleLatinRules));
        store.putLong(VERSION, stored.version);
    }

    public synchronized void restoreFactory() {
        save(Defaults.profile());
    }

    /**
     * Prefers the current key, passing its value through normalizeChangeSpeedMode. If that key is
     * absent, a true legacy flag maps to mode 1 and anything else to the default.
     */
    private int changeSpeedMode(MyMouseProfile defaults) {
        if (store.contains("Change_speed_mode")) {
            return MyMouseProfile.normalizeChangeSpeedMode(store.getInt("Change_speed_mode",
                defaults.changeSpeedMode));
        }
        if (store.getBoolean(LEGACY_SONIC_KEY, false)) {
            return 1;
        }
        return defaults.changeSpeedMode;
    }
}
