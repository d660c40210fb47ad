/*
 * Checks ProfileRepository against real SharedPreferences: the first load writes the factory
 * profile and an initialized marker, saved out-of-range values load back inside their limits, a
 * legacy sonic flag reads as speed mode 1 until the next save, and restoreFactory undoes direct
 * preference edits.
 */
package ru.drateria.mymouse.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drateria.mymouse.model.MyMouseProfile;

@RunWith(RobolectricTestRunner.class)
public class ProfileRepositoryTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("mymouse_profile", Context.MODE_PRIVATE);
    private final ProfileRepository repository = new ProfileRepository(new SharedPreferencesStore(preferences));

    @Test
    public void firstLoadStoresDefaultsAndSavedProfileLoadsBackClamped() {
        // The marker is absent until the first load writes it along with the defaults, such as
        // SampleRate 11025.
        assertFalse(preferences.contains("profile.initialized"));
        MyMouseProfile first = repository.load();
        assertEquals(11025, first.sampleRate);
        assertTrue(preferences.getBoolean("profile.initialized", false));
        assertEquals(11025, preferences.getInt("SampleRate", 0));
        assertTrue(repository.version() > 1L);

        MyMouseProfile defaults = first;
        // By constructor slot, chunkBefore 500, chunkDelay -5, sampleRate 96000, maxSpeed 20,
        // minSpeed 500, speed mode 7, pause 6000 and abbreviations 4 are out of range.
        repository.save(new MyMouseProfile(500, -5, 96000, 40, ";", 60, ".", ",", 20, 500, 7, 6000, 2,
                defaults.prepositionsRus, defaults.postpositionsRus, true, 4, true, false,
                defaults.unicodeRules, defaults.latinRules, defaults.singleLatinRules, 1L));
        MyMouseProfile loaded = repository.load();
        // 500 becomes 100, -5 becomes 0, 96000 becomes 48000, maxSpeed 20 becomes 30 and minSpeed
        // comes back at 30 as well, mode 7 falls back to 0, 6000 becomes 5500 and 4 becomes 1;
        // version comes from the repository's counter.
        assertEquals(100, loaded.chunkBefore);
        assertEquals(0, loaded.chunkDelay);
        assertEquals(48000, loaded.sampleRate);
        assertEquals(";", loaded.commaSymbol);
        assertEquals(",", loaded.decimalPoint);
        assertEquals(30, loaded.maxSpeed);
        assertEquals(30, loaded.minSpeed);
        assertEquals(0, loaded.changeSpeedMode);
        assertEquals(5500, loaded.pause);
        assertEquals(1, loaded.abbreviations);
        assertTrue(loaded.firstDictionary);
        assertFalse(loaded.dictionaryEnabled);
        assertEquals(repository.version(), loaded.version);
    }

    @Test
    public void legacySonicFlagGivesModeOneUntilSaved() {
        repository.load();
        // Leaves stored data with the old UseSonic boolean and no Change_speed_mode key.
        preferences.edit().remove("Change_speed_mode").putBoolean("UseSonic", true).commit();
        MyMouseProfile legacy = repository.load();
        assertEquals(1, legacy.changeSpeedMode);

        // Saving writes the mode under Change_speed_mode and drops UseSonic.
        repository.save(legacy);
        assertFalse(preferences.contains("UseSonic"));
        assertEquals(1, preferences.getInt("Change_speed_mode", 0));
    }

    @Test
    public void restoreFactoryBringsBackDefaults() {
        repository.load();
        // Writes straight into the preference file, and the next load picks the value up.
        preferences.edit().putInt("MaxSpeed", 900).putBoolean("ReadEmojis", true).commit();
        assertEquals(900, repository.load().maxSpeed);

        repository.restoreFactory();
        MyMouseProfile restored = repository.load();
        assertEquals(350, restored.maxSpeed);
        assertFalse(restored.readEmojis);
    }
}
