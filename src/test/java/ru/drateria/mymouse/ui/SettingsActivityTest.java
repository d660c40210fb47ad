/*
 * Drives the settings screen through its visible widgets, found by their label text, then reads
 * back what reached the "mymouse_profile" preferences through ProfileRepository and
 * DictionaryRepository. The tests cover applying profile values, editing the dictionary, importing
 * and exporting it through document intents answered by Robolectric shadows, restoring defaults,
 * and rows with empty fields. The visible-view helpers mean only the current tab's widgets are
 * clicked or typed into.
 */
package ru.drateria.mymouse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.drateria.mymouse.model.DictionaryEntry;
import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.model.ReplacementRule;
import ru.drateria.mymouse.storage.Defaults;
import ru.drateria.mymouse.storage.DicCodec;
import ru.drateria.mymouse.storage.DictionaryRepository;
import ru.drateria.mymouse.storage.ProfileRepository;
import ru.drateria.mymouse.storage.SharedPreferencesStore;
import ru.drateria.mymouse.tts.FrameworkHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so its views exist before any
     * helper walks them.
     */
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    /**
     * The repositories read the same preferences file that the speech service reads, so the first
     * test can check the service's output after Apply.
     */
    private final SharedPreferencesStore store = new SharedPreferencesStore(
            activity.getSharedPreferences("mymouse_profile", Context.MODE_PRIVATE));
    private final ProfileRepository profiles = new ProfileRepository(store);
    private final DictionaryRepository dictionary = new DictionaryRepository(store);

    /**
     * Depth-first walk in child order; a view that is not VISIBLE is skipped with its whole
     * subtree, so widgets on hidden tabs are never found.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private <T extends View> List<T> visible(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /**
     * Matches the whole text exactly and returns the first match in tree order, or null when no
     * visible view has that text.
     */
    private TextView view(String text) {
        for (TextView view : visible(TextView.class)) if (view.getText().toString().equals(text)) return view;
        return null;
    }

    private void click(String text) {
        TextView view = view(text);
        // Fails with the label as the message, instead of a NullPointerException, when nothing
        // visible carries that text.
        assertTrue(text, view != null);
        view.performClick();
    }

    /**
     * Fills the visible fields in tree order; passing more values than there are fields throws
     * IndexOutOfBoundsException.
     */
    private void type(String... values) {
        List<EditText> fields = visible(EditText.class);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private Intent startedForResult() {
        // Each call takes the next recorded start-for-result intent, so the calls must match the
        // order of the clicks that started them.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sliderAndCheckBoxApplyToTheServicesProfile() {
        assertEquals(UiLabels.TITLE, activity.getTitle().toString());
        for (String tab : new String[]{UiLabels.TAB_MAIN, UiLabels.TAB_SINGLE_LATIN, UiLabels.TAB_DICTIONARY,
                UiLabels.TAB_POSTPOSITIONS, UiLabels.TAB_PREPOSITIONS, UiLabels.TAB_UNICODE, UiLabels.TAB_LATIN}) {
            click(tab);
            // More than ten visible text views is a rough sign that the tab's own content is
            // showing.
            assertTrue(visible(TextView.class).size() > 10);
        }
        click(UiLabels.TAB_MAIN);
        // Depends on the row layout: the label's grandparent holds a label-and-value row at child
        // 0 and the SeekBar at child 1. Progress is offset from 8000, so progress 14050 shows
        // "22050".
        ViewGroup sampleRate = (ViewGroup) view(UiLabels.SAMPLE_RATE).getParent().getParent();
        ((SeekBar) sampleRate.getChildAt(1)).setProgress(22050 - 8000);
        assertEquals("22050", ((TextView) ((ViewGroup) sampleRate.getChildAt(0)).getChildAt(1)).getText().toString());
        click(UiLabels.READ_EMOJIS);
        // Nothing is stored before Apply; fields left alone keep their defaults, as the maxSpeed
        // check shows.
        click(UiLabels.APPLY);

        MyMouseProfile stored = profiles.load();
        assertEquals(22050, stored.sampleRate);
        assertTrue(stored.readEmojis);
        assertEquals(Defaults.profile().maxSpeed, stored.maxSpeed);
        assertEquals("start(22050, PCM16, 1)", FrameworkHost.speak("Класс👍", null).events.get(0));
    }

    @Test
    public void dictionaryRowsAreEditedImportedAndExported() {
        click(UiLabels.TAB_DICTIONARY);
        type("кот", "котик");
        click(UiLabels.ADD);
        // Rows read source, " | ", then replacement, with spaces kept, so the default " gmail "
        // entry is clicked by that exact label to select it for editing.
        click(" gmail  |  джимэйл ");
        type(" gmail ", " почта ");
        click(UiLabels.CHANGE);
        click("% | процент");
        click(UiLabels.DELETE);
        click(UiLabels.APPLY);
        List<DictionaryEntry> stored = dictionary.load();
        // The third argument is the row's position: the changed row stays at 0, and the new row is
        // last. One add and one delete leave the default size.
        assertEquals(new DictionaryEntry(" gmail ", " почта ", 0), stored.get(0));
        assertEquals(new DictionaryEntry("кот", "котик", stored.size() - 1), stored.get(stored.size() - 1));
        assertEquals(Defaults.dictionary().size(), stored.size());
        assertNull(view("% | процент"));

        click(UiLabels.IMPORT);
        Intent open = startedForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri source = Uri.parse("content://documents/words.dic");
        shadowOf(activity.getContentResolver()).registerInputStream(source,
                new ByteArrayInputStream("пёс=собака\r\nкот=кошка\r\n".getBytes(Charset.forName("windows-1251"))));
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(source));
        List<DictionaryEntry> imported = dictionary.load();
        assertEquals(stored.size() + 1, imported.size());
        assertEquals("кошка", imported.get(stored.size() - 1).replacement);
        assertEquals("пёс", imported.get(stored.size()).source);
        assertTrue(view("пёс | собака") != null);

        click(UiLabels.EXPORT);
        Intent create = startedForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri target = Uri.parse("content://documents/export.dic");
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, exported);
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        // Exported bytes must parse back into exactly the list that is stored.
        assertEquals(imported, DicCodec.parse(exported.toByteArray()));
    }

    @Test
    public void restoreBringsBackFactoryProfileAndDictionary() {
        click(UiLabels.READ_PHONE_NUMBERS);
        click(UiLabels.TAB_DICTIONARY);
        type("кот", "котик");
        click(UiLabels.ADD);
        click(UiLabels.APPLY);
        assertTrue(profiles.load().readPhoneNumbers);

        // Restore stores the factory profile and dictionary at once, without Apply, and resets the
        // checkbox on the main tab.
        click(UiLabels.RESTORE);
        assertFalse(profiles.load().readPhoneNumbers);
        assertEquals(Defaults.dictionary(), dictionary.load());
        assertNull(view("кот | котик"));
        click(UiLabels.TAB_MAIN);
        assertFalse(((CheckBox) view(UiLabels.READ_PHONE_NUMBERS)).isChecked());
    }

    @Test
    public void addWithAnEmptyFieldKeepsNothingTheModelRefuses() {
        click(UiLabels.TAB_LATIN);
        // An empty replacement is typed on the Latin tab, and a single space is typed as the
        // dictionary replacement further down.
        type("ph", "");
        click(UiLabels.ADD);
        click(UiLabels.TAB_DICTIONARY);
        type("кот", " ");
        click(UiLabels.ADD);
        // The row with a blank replacement shows in the list until Apply, which drops it from
        // storage and from the list.
        assertTrue(view("кот |  ") != null);
        click(UiLabels.APPLY);

        assertEquals(Defaults.latinRules(), profiles.load().latinRules);
        assertFalse(profiles.load().latinRules.contains(new ReplacementRule("ph", "")));
        assertEquals(Defaults.dictionary(), dictionary.load());
        assertNull(view("кот |  "));
    }
}
