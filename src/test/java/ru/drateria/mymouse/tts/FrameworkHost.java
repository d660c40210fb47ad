/*
 * Drives MyMouseTtsService under Robolectric without the real framework. Every request goes to a
 * service freshly built by startService, with a RecordingCallback gathering event strings and PCM
 * bytes. smoke chains the steps in a fixed order: the activity's init result triggers its
 * synthesizeToFile call, the capturing shadow keeps that call's arguments, a new service
 * synthesizes them into the captured file, and only then does the activity's listener hear start
 * and done or error.
 */
package ru.drateria.mymouse.tts;

import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import ru.drateria.mymouse.ui.TtsSmokeActivity;

/**
 * Plays the Android TTS framework's part, and no more, for the tests and TtsExample: it starts
 * MyMouseTtsService as the framework binds it, hands it synthesis requests and, for
 * TtsSmokeActivity, carries the activity's synthesizeToFile call to the service and reports back
 * to the activity's listener.
 */
public final class FrameworkHost {
    /**
     * Only static helpers; no instances.
     */
    private FrameworkHost() {
    }

    public static MyMouseTtsService startService() {
        // create() runs the service's onCreate, as binding would, before any request arrives.
        return Robolectric.buildService(MyMouseTtsService.class).create().get();
    }

    /** Speaks the text through a new service, as the framework hands on a request; with a file, into that WAV. */
    public static RecordingCallback speak(String text, File wav) {
        RecordingCallback callback = new RecordingCallback(wav);
        // A new service for each call and an empty parameter Bundle, so the request carries no
        // rate or pitch extras.
        startService().onSynthesizeText(new SynthesisRequest(text, new Bundle()), callback);
        return callback;
    }

    /** Launches the smoke activity and runs its file synthesis through the service; returns its status line. */
    public static String smoke() throws IOException {
        // Registers ru-RU as available with the shadowed TextToSpeech before the activity starts.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        TtsSmokeActivity activity = Robolectric.buildActivity(TtsSmokeActivity.class).setup().get();
        // The init result is delivered by hand; the captured call read next must have been made by
        // then.
        activity.onInit(TextToSpeech.SUCCESS);
        // The cast holds only when the running test installs CapturingTextToSpeech as the
        // TextToSpeech shadow.
        CapturingTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        RecordingCallback callback = new RecordingCallback(tts.file);
        // The captured text, parameters and file go to a new service, so the WAV is written where
        // the activity asked.
        startService().onSynthesizeText(new SynthesisRequest(tts.text, tts.params), callback);
        UtteranceProgressListener listener = tts.getUtteranceProgressListener();
        // The listener hears onStart, then onDone if the callback recorded "done" and onError
        // otherwise, all after synthesis has finished.
        listener.onStart(tts.utteranceId);
        if (callback.events.contains("done")) listener.onDone(tts.utteranceId);
        else listener.onError(tts.utteranceId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects a TextView as the first child of the content view and appends the WAV path to
        // its text.
        return ((TextView) content.getChildAt(0)).getText() + "\nwav: " + tts.file.getAbsolutePath();
    }

    /** Keeps what TextToSpeech.synthesizeToFile was given, which ShadowTextToSpeech drops. */
    @Implements(TextToSpeech.class)
    public static class CapturingTextToSpeech extends ShadowTextToSpeech {
        /**
         * Package-private so smoke can read them; they stay null until synthesizeToFile runs.
         */
        CharSequence text;
        Bundle params;
        File file;
        String utteranceId;

        @Implementation
        @Override
        protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
            this.text = text;
            this.params = params;
            this.file = file;
            this.utteranceId = utteranceId;
            // Reports success without producing audio; in smoke the audio comes from the service.
            return TextToSpeech.SUCCESS;
        }
    }

    /** Records the service's answers; with a file, writes the audio there as a WAV on done. */
    public static final class RecordingCallback implements SynthesisCallback {
        /**
         * Callback names in call order, e.g. "start(11025, PCM16, 1)", then "audio" once, then
         * "done".
         */
        public final List<String> events = new ArrayList<>();
        public final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        /**
         * Returned by getMaxBufferSize; a test can change it before the request, and largestPiece
         * keeps the longest single audioAvailable length to compare with it.
         */
        public int maxBufferSize = 4096;
        public int largestPiece;
        /**
         * 0 until start runs, which hasStarted relies on.
         */
        public int sampleRate;
        /**
         * Runs once, inside the first audioAvailable call, before that call returns.
         */
        public Runnable afterFirstAudio;
        private final File wav;

        public RecordingCallback(File wav) {
            this.wav = wav;
        }

        @Override
        public int getMaxBufferSize() {
            return maxBufferSize;
        }

        @Override
        public int start(int sampleRateInHz, int audioFormat, int channelCount) {
            sampleRate = sampleRateInHz;
            // A format other than 16-bit PCM is recorded as its number.
            events.add("start(" + sampleRateInHz + ", "
                    + (audioFormat == AudioFormat.ENCODING_PCM_16BIT ? "PCM16" : audioFormat) + ", " + channelCount + ")");
            return TextToSpeech.SUCCESS;
        }

        @Override
        public int audioAvailable(byte[] buffer, int offset, int length) {
            pcm.write(buffer, offset, length);
            largestPiece = Math.max(largestPiece, length);
            // Later pieces only add bytes; "audio" is recorded once.
            if (!events.contains("audio")) {
                events.add("audio");
                if (afterFirstAudio != null) afterFirstAudio.run();
            }
            return TextToSpeech.SUCCESS;
        }

        @Override
        public int done() {
            events.add("done");
            // Without a file only the event is kept; with one, the header and all bytes received
            // so far are written, and a write failure surfaces as IllegalStateException.
            if (wav != null) {
                try (FileOutputStream out = new FileOutputStream(wav)) {
                    out.write(wavHeader());
                    pcm.writeTo(out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return TextToSpeech.SUCCESS;
        }

        @Override
        public void error() {
            events.add("error");
        }

        @Override
        public void error(int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public boolean hasStarted() {
            return sampleRate > 0;
        }

        @Override
        public boolean hasFinished() {
            // True after done or after the no-argument error.
            return events.contains("done") || events.contains("error");
        }

        private byte[] wavHeader() {
            // 44-byte little-endian RIFF header for mono 16-bit PCM, whatever channel count start
            // received: RIFF size 36 plus data, a 16-byte fmt chunk with format 1 and one channel,
            // byte rate twice the sample rate (22050 at 11025 Hz), block align 2, 16 bits, then
            // the data size.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes())
                    .putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(pcm.size());
            return header.array();
        }
    }
}
