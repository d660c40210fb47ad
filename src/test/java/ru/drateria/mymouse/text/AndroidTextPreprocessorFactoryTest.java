/*
 * Runs the preprocessor built from the application context over emoji and phone-number text, each
 * feature toggled by its profile key, and checks that the Robolectric locale qualifier selects the
 * language emojis are read in.
 */
package ru.drateria.mymouse.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.storage.Defaults;
import ru.drateria.mymouse.storage.MapProfileStore;
import ru.drateria.mymouse.storage.ProfileRepository;

@RunWith(RobolectricTestRunner.class)
public class AndroidTextPreprocessorFactoryTest {
    private final TextPreprocessor preprocessor = AndroidTextPreprocessorFactory.create(RuntimeEnvironment.getApplication());

    /**
     * The first load fills the fresh in-memory store with defaults; the switch key is then set to
     * true directly and the second load reads it, while null keeps the defaults with the feature
     * off.
     */
    private String prepare(String text, String switchedOn) {
        MapProfileStore store = new MapProfileStore();
        ProfileRepository repository = new ProfileRepository(store);
        repository.load();
        if (switchedOn != null) store.putBoolean(switchedOn, true);
        MyMouseProfile profile = repository.load();
        return preprocessor.prepare(text, profile, Defaults.dictionary());
    }

    @Test
    public void emojisAreReadInRussianWhenSwitchedOn() {
        assertEquals("Отлично большой палец вверх спасибо", prepare("Отлично👍 спасибо", "ReadEmojis"));
        // A skin-tone modifier is read as its own phrase after a comma, and the heart with its
        // variation selector becomes one phrase.
        assertEquals("Класс большой палец вверх, средний тон кожи !", prepare("Класс👍🏽!", "ReadEmojis"));
        assertEquals("Люблю красное сердце", prepare("Люблю ❤️", "ReadEmojis"));
        // With ReadEmojis off the emoji passes through unchanged.
        assertEquals("Отлично👍 спасибо", prepare("Отлично👍 спасибо", null));
    }

    @Test
    @Config(qualifiers = "uk")
    public void emojisAreReadInUkrainianForUkrainianLocale() {
        assertEquals("Дякую великий палець вгору", prepare("Дякую 👍", "ReadEmojis"));
    }

    @Test
    public void phoneNumbersAreReadDigitByDigitWhenSwitchedOn() {
        assertEquals("Звоните плюс семь девять ноль ноль один два три четыре пять шесть семь сегодня",
                prepare("Звоните +7 900 123-45-67 сегодня", "ReadPhoneNumbers"));
        // Without ReadPhoneNumbers the plus and hyphens are still read as words, but the digit
        // groups stay numbers.
        assertEquals("Звоните плюс 7 900 123 минус 45 минус 67 сегодня",
                prepare("Звоните +7 900 123-45-67 сегодня", null));
    }
}
