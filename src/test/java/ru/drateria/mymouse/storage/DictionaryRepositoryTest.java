/*
 * Walks DictionaryRepository through seeding on first load, merging an import and restoring
 * factory entries, on the same preference file the settings screen uses.
 */
package ru.drateria.mymouse.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drateria.mymouse.model.DictionaryEntry;

@RunWith(RobolectricTestRunner.class)
public class DictionaryRepositoryTest {
    private final DictionaryRepository repository = new DictionaryRepository(new SharedPreferencesStore(
            RuntimeEnvironment.getApplication().getSharedPreferences("mymouse_profile", Context.MODE_PRIVATE)));

    @Test
    public void firstLoadSeedsFactoryAndAppendReplacesInPlace() {
        // Version is 0 before anything is stored.
        assertEquals(0L, repository.version());
        List<DictionaryEntry> seeded = repository.load();
        assertEquals(Defaults.dictionary(), seeded);
        assertEquals(seeded, repository.load());

        // "%" already sits at index 12 of the defaults and keeps that index with its new
        // replacement, "кот" is new and lands at the end, and the entry with a blank source adds
        // no row, so the size grows by one.
        repository.append(Arrays.asList(
                new DictionaryEntry("%", "процентов"),
                new DictionaryEntry("кот", "кошка"),
                new DictionaryEntry(" ", "пусто")));
        List<DictionaryEntry> appended = repository.load();
        assertEquals(seeded.size() + 1, appended.size());
        assertEquals(new DictionaryEntry("%", "процентов", 12), appended.get(12));
        assertEquals(new DictionaryEntry("кот", "кошка", seeded.size()), appended.get(seeded.size()));

        repository.restoreFactory();
        assertEquals(Defaults.dictionary(), repository.load());
    }
}
