/*
 * Runs one synthesis request from start to finish. It takes a cached snapshot of the profile and
 * replacement dictionary, normalizes the text, and splits it at punctuation into chunks. Each
 * non-empty chunk goes to the native bridge. The sink receives, in order, the leading silence,
 * then for each chunk its PCM, the profile's chunk delay and the chunk's own pause. All silence is
 * written as zero-filled 16-bit samples. Synthesis and warm-up are synchronized, so they use the
 * cached state one at a time. Stop is not synchronized.
 */
package ru.drateria.mymouse.tts;

import java.util.List;

import ru.drateria.mymouse.model.DictionaryEntry;
import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.model.RequestParams;
import ru.drateria.mymouse.storage.DictionaryRepository;
import ru.drateria.mymouse.storage.ProfileRepository;
import ru.drateria.mymouse.text.PunctuationChunker;
import ru.drateria.mymouse.text.TextChunk;
import ru.drateria.mymouse.text.TextPreprocessor;

public final class TtsEngine {
    private final ProfileRepository profileRepository;
    private final DictionaryRepository dictionaryRepository;
    private final MyMouseNativeBridge nativeBridge;
    private final TextPreprocessor preprocessor;
    private final PunctuationChunker chunker = new PunctuationChunker();

    /**
     * The profile and dictionary are refreshed together by snapshot when a repository reports a
     * different version; -1 means no dictionary has been loaded yet.
     */
    private MyMouseProfile cachedProfile;
    private List<DictionaryEntry> cachedDictionary;
    private long cachedDictionaryVersion = -1L;

    public TtsEngine(
            ProfileRepository profileRepository,
            DictionaryRepository dictionaryRepository,
            MyMouseNativeBridge nativeBridge
    ) {
        this(profileRepository, dictionaryRepository, nativeBridge, new TextPreprocessor());
    }

    public TtsEngine(
            ProfileRepository profileRepository,
            DictionaryRepository dictionaryRepository,
            MyMouseNativeBridge nativeBridge,
            TextPreprocessor preprocessor
    ) {
        this.profileRepository = profileRepository;
        this.dictionaryRepository = dictionaryRepository;
        this.nativeBridge = nativeBridge;
        this.preprocessor = preprocessor == null ? new TextPreprocessor() : preprocessor;
    }

    public synchronized void synthesize(String text, RequestParams params, SynthesisSink sink) {
        try {
            // Loading and preprocessing run before start. If either fails, the sink gets error
            // without start ever being called.
            Snapshot snapshot = snapshot();
            String normalized = preprocessor.prepare(text, snapshot.profile, snapshot.dictionary);
            // A false return from any sink call ends the request quietly, with neither done nor
            // error.
            if (!sink.start(snapshot.profile.sampleRate)) {
                return;
            }

            if (!emitSilence(sink, snapshot.profile.sampleRate, snapshot.profile.chunkBefore)) {
                return;
            }

            List<TextChunk> chunks = chunker.split(normalized, snapshot.profile);
            // A request with no chunks still completes, after the leading silence.
            if (chunks.isEmpty()) {
                sink.done();
                return;
            }

            for (TextChunk chunk : chunks) {
                // Empty chunks skip synthesis and the chunk delay but still add their own pause.
                if (chunk.text.length() > 0) {
                    byte[] pcmBytes = nativeBridge.synthesize(chunk.text, snapshot.profile, params);
                    if (!sink.audioAvailable(pcmBytes)) {
                        return;
                    }
                    if (!emitSilence(sink, snapshot.profile.sampleRate, snapshot.profile.chunkDelay)) {
                        return;
                    }
                }
                if (!emitSilence(sink, snapshot.profile.sampleRate, chunk.pauseAfterMs)) {
                    return;
                }
            }

            sink.done();
        } catch (Exception e) {
            sink.error();
        }
    }

    public synchronized void warmUp() {
        snapshot();
    }

    /**
     * Not synchronized, so it reaches the bridge even while a synthesize call holds the engine
     * lock.
     */
    public void stop() {
        nativeBridge.stop();
    }

    private Snapshot snapshot() {
        long profileVersion = profileRepository.version();
        long dictionaryVersion = dictionaryRepository.version();
        // Any mismatch reloads both profile and dictionary. Profile staleness is judged by the
        // version stored in the loaded profile itself.
        if (cachedProfile == null
                || cachedProfile.version != profileVersion
                || cachedDictionary == null
                || cachedDictionaryVersion != dictionaryVersion) {
            cachedProfile = profileRepository.load();
            cachedDictionary = dictionaryRepository.load();
            cachedDictionaryVersion = dictionaryRepository.version();
        }
        return new Snapshot(cachedProfile, cachedDictionary);
    }

    private static boolean emitSilence(SynthesisSink sink, int sampleRate, int millis) {
        if (millis <= 0) {
            return true;
        }
        // Computed in long to avoid int overflow. For example, 16000 Hz for 250 ms gives
        // 16000*250/1000 = 4000 samples, or 8000 bytes of 16-bit silence. Very short pauses can
        // round down to zero samples and are skipped.
        int samples = (int) ((long) sampleRate * millis / 1000L);
        if (samples <= 0) {
            return true;
        }
        return sink.audioAvailable(new byte[samples * 2]);
    }

    /**
     * Pairs the profile and dictionary used by one request.
     */
    private static final class Snapshot {
        final MyMouseProfile profile;
        final List<DictionaryEntry> dictionary;

        Snapshot(MyMouseProfile profile, List<DictionaryEntry> dictionary) {
            this.profile = profile;
            this.dictionary = dictionary;
        }
    }
}
