/*
 * Checks TextPreprocessor's rewrites under the default profile and under profiles edited through
 * the store, and how PunctuationChunker splits text and takes its pauses from the profile.
 */
package ru.drateria.mymouse.text;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.drateria.mymouse.model.DictionaryEntry;
import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.storage.Defaults;
import ru.drateria.mymouse.storage.MapProfileStore;
import ru.drateria.mymouse.storage.ProfileRepository;

public class TextPreprocessorTest {
    private final TextPreprocessor preprocessor = new TextPreprocessor();
    /**
     * A mutable copy, since one test adds an entry.
     */
    private final List<DictionaryEntry> dictionary = new ArrayList<>(Defaults.dictionary());

    @Test
    public void defaultProfileRewritesNumbersWordsAndLetters() {
        MyMouseProfile profile = Defaults.profile();
        // With the defaults, a decimal point and a leading-zero number break into separate digits,
        // prepositions join the next word and "же" the previous one, capitals are spelled by
        // letter names, a lone Latin letter and Latin words get Russian readings, and a lone
        // letter with surrounding spaces is read by name.
        assertEquals("Цена 3 5 и 0 0 7 агент", preprocessor.prepare("Цена 3.5 и 007 агент", profile, dictionary));
        assertEquals("Пойду вдом кнему, онже тут", preprocessor.prepare("Пойду в дом к нему, он же тут", profile, dictionary));
        assertEquals("эмвэдэ и эфэсбэ", preprocessor.prepare("МВД и ФСБ", profile, dictionary));
        assertEquals("буква экс тут", preprocessor.prepare("буква x тут", profile, dictionary));
        assertEquals("это май джимэйл точно", preprocessor.prepare("это my gmail точно", profile, dictionary));
        assertEquals("ка", preprocessor.prepare(" К ", profile, dictionary));
    }

    @Test
    public void decimalPointWordAndDictionaryOrderFollowTheProfile() {
        MapProfileStore store = new MapProfileStore();
        ProfileRepository repository = new ProfileRepository(store);
        repository.load();
        // Written after the first load so the stored defaults already exist; each later load picks
        // the change up.
        store.putString("DecimalPoint", ",");
        MyMouseProfile dictionaryLast = repository.load();
        store.putBoolean("FirstDictionary", true);
        MyMouseProfile dictionaryFirst = repository.load();
        dictionary.add(new DictionaryEntry("мвд", "милиция"));

        // With the decimal point set to a comma, 3.5 gets the comma word between its digits while
        // 2,5 loses its separator.
        assertEquals("Цена 3 запятая 5 и 2 5", preprocessor.prepare("Цена 3.5 и 2,5", dictionaryLast, dictionary));
        // The added dictionary entry for "мвд" loses to abbreviation spelling unless
        // FirstDictionary is on.
        assertEquals("эмвэдэ и эфэсбэ", preprocessor.prepare("мвд и фсб", dictionaryLast, dictionary));
        assertEquals("милиция и эфэсбэ", preprocessor.prepare("мвд и фсб", dictionaryFirst, dictionary));
    }

    @Test
    public void chunkerCutsAtPunctuationWithItsPauses() {
        MyMouseProfile profile = Defaults.profile();
        // Each chunk drops its punctuation and takes commaDelay after a comma and pointDelay after
        // a full stop or a question mark.
        List<TextChunk> chunks = new PunctuationChunker().split("Привет, мир. Как дела?", profile);
        assertEquals(3, chunks.size());
        assertEquals("Привет", chunks.get(0).text);
        assertEquals(profile.commaDelay, chunks.get(0).pauseAfterMs);
        assertEquals("мир", chunks.get(1).text);
        assertEquals(profile.pointDelay, chunks.get(1).pauseAfterMs);
        assertEquals("Как дела", chunks.get(2).text);
        assertEquals(profile.pointDelay, chunks.get(2).pauseAfterMs);
    }
}
