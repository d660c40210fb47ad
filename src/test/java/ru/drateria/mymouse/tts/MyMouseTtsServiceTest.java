/*
 * Drives the text-to-speech service under Robolectric by calling its synthesis, language and voice
 * entry points directly, as the platform would. Each test gets a service started by FrameworkHost.
 * The speak helper builds a SynthesisRequest, sets its rate and voice, and passes a
 * RecordingCallback that keeps the event sequence and the PCM bytes. Assertions compare event
 * lists and audio sizes, never exact samples.
 */
package ru.drateria.mymouse.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.drateria.mymouse.storage.ProfileRepository;
import ru.drateria.mymouse.storage.SharedPreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class MyMouseTtsServiceTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own started
     * service.
     */
    private final MyMouseTtsService service = FrameworkHost.startService();

    private FrameworkHost.RecordingCallback speak(String text, int rate, String voice) {
        SynthesisRequest request = new SynthesisRequest(text, new Bundle());
        // These setters are not public on SynthesisRequest, so they are invoked by reflection; on
        // the platform's scale 100 is normal speed.
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, rate));
        ReflectionHelpers.callInstanceMethod(request, "setVoiceName", ClassParameter.from(String.class, voice));
        FrameworkHost.RecordingCallback callback = new FrameworkHost.RecordingCallback(null);
        // Caps each audio piece the service may hand over at 1000 bytes, which the first test
        // checks through largestPiece.
        callback.maxBufferSize = 1000;
        service.onSynthesizeText(request, callback);
        return callback;
    }

    @Test
    public void speaksInPiecesThatGrowWithTextAndShrinkWithRate() {
        FrameworkHost.RecordingCallback shortText = speak("Привет, мир.", 100, null);
        // The default profile gives 11025 Hz, 16-bit, mono output.
        assertEquals(Arrays.asList("start(11025, PCM16, 1)", "audio", "done"), shortText.events);
        assertTrue(shortText.largestPiece <= 1000);
        FrameworkHost.RecordingCallback longText = speak("Привет, мир. Как дела у тебя сегодня?", 100, "ru-RU");
        // Audio length must follow the text: the longer text gives more PCM at rate 100, and the
        // same text at rate 300 gives less than at 100.
        assertTrue(longText.pcm.size() > shortText.pcm.size());
        assertTrue(speak("Привет, мир.", 300, null).pcm.size() < shortText.pcm.size());
    }

    @Test
    public void profileSavedInPreferencesChangesTheNextRequest() {
        speak("тест", 100, null);
        // The earlier request has already run synthesis once, so this shows that a profile change
        // reaches a service that is already in use.
        SharedPreferences preferences = service.getSharedPreferences("mymouse_profile", Context.MODE_PRIVATE);
        preferences.edit().putInt("SampleRate", 22050).commit();
        ProfileRepository repository = new ProfileRepository(new SharedPreferencesStore(preferences));
        // Loading and saving through ProfileRepository writes the edited profile back in the
        // repository's own stored form.
        repository.save(repository.load());
        assertEquals("start(22050, PCM16, 1)", speak("тест", 100, null).events.get(0));
    }

    @Test
    public void languageAndVoiceAnswers() {
        // Three-letter and two-letter codes are both accepted, in any case; an unmatched country
        // such as UA falls back to language-level availability, and English is refused.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("rus", "RUS", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onIsLanguageAvailable("ru", "", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("RU", "UA", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("eng", "USA", ""));
        assertEquals(Arrays.asList("rus", "RUS", ""), Arrays.asList(service.onGetLanguage()));
        // The first listed voice is the Russian default, German has no default, and "rus-RUS"
        // counts as a valid voice name while "en-US" cannot be loaded.
        String voice = service.onGetVoices().get(0).getName();
        assertEquals(voice, service.onGetDefaultVoiceNameFor("rus", "RUS", ""));
        assertNull(service.onGetDefaultVoiceNameFor("deu", "DEU", ""));
        assertEquals(TextToSpeech.SUCCESS, service.onLoadVoice(voice));
        assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName("rus-RUS"));
        assertEquals(TextToSpeech.ERROR, service.onLoadVoice("en-US"));
    }

    @Test
    public void unsupportedVoiceGivesErrorAndStopGivesNoDone() {
        FrameworkHost.RecordingCallback rejected = speak("тест", 100, "en-US");
        // A refused voice yields only an error, with no start event before it.
        assertEquals(Arrays.asList("error"), rejected.events);

        SynthesisRequest request = new SynthesisRequest("Раз, два, три, четыре, пять.", new Bundle());
        FrameworkHost.RecordingCallback stopped = new FrameworkHost.RecordingCallback(null);
        // onStop runs right after the first audio piece arrives, so synthesis is cut off mid-text:
        // the callback never sees done and hasFinished stays false.
        stopped.afterFirstAudio = service::onStop;
        service.onSynthesizeText(request, stopped);
        assertEquals(Arrays.asList("start(11025, PCM16, 1)", "audio"), stopped.events);
        assertFalse(stopped.hasFinished());
        // A later request still reaches done as its third event, so a stop does not block the next
        // synthesis.
        assertEquals("done", speak("тест", 100, null).events.get(2));
    }

    @Test
    public void smokeActivityReachesOk() throws Exception {
        String status = FrameworkHost.smoke();
        // (?s) lets .* cross newlines; the status must contain "OK, bytes=" with a number, then a
        // line starting "wav: ".
        assertTrue(status, status.matches("(?s).*OK, bytes=\\d+\\nwav: .*"));
    }
}
