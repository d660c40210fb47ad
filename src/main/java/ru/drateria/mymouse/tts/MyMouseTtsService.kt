/*
 * Serves Android text-to-speech requests for Russian only, with a single named voice. The actual
 * work goes to a TtsEngine that onCreate builds from preference-backed profile and dictionary
 * repositories, a native bridge and a text preprocessor. The framework calls the language and
 * voice queries to choose this engine, then calls onSynthesizeText. That method validates the
 * request and passes the text plus rate and pitch to the engine, with a sink that forwards PCM to
 * the SynthesisCallback. A shared stopRequested flag is set by onStop and cleared at the start of
 * each synthesis; while set, the sink drops audio and the final callbacks.
 */
package ru.drateria.mymouse.tts

import android.content.Context
import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import android.speech.tts.Voice
import android.util.Log

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import ru.drateria.mymouse.model.RequestParams
import ru.drateria.mymouse.storage.DictionaryRepository
import ru.drateria.mymouse.storage.ProfileRepository
import ru.drateria.mymouse.storage.SharedPreferencesStore
import ru.drateria.mymouse.text.AndroidTextPreprocessorFactory

class MyMouseTtsService : TextToSpeechService() {
    private var engine: TtsEngine? = null
    /**
     * Atomic because onStop can run on a different thread from synthesis, and the sink inside
     * engine.synthesize polls this flag between chunks.
     */
    private val stopRequested = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        val preferences =
            SharedPreferencesStore(getSharedPreferences("mymouse_profile", Context.MODE_PRIVATE))
        val createdEngine =
            TtsEngine(
                ProfileRepository(preferences),
                DictionaryRepository(preferences),
                NativeMyMouseBridge(),
                AndroidTextPreprocessorFactory.create(this),
            )
        // The engine is stored before warm-up starts, so requests can use it while warm-up is
        // still running or after it has failed.
        engine = createdEngine
        // Warm-up runs on its own thread so onCreate returns at once; only RuntimeException is
        // caught and logged, and the engine stays in place either way.
        Thread(
            {
                try {
                    createdEngine.warmUp()
                } catch (cause: RuntimeException) {
                    Log.w(TAG, "Unable to warm up TTS profile", cause)
                }
            },
            "KingMouseTtsWarmUp",
        ).start()
    }

    override fun onIsLanguageAvailable(
        lang: String?,
        country: String?,
        variant: String?,
    ): Int {
        // Accepts the two- or three-letter Russian code in any case; a null lang compares unequal
        // and is rejected, and variant is never consulted.
        if (!lang.equals("rus", ignoreCase = true) && !lang.equals("ru", ignoreCase = true)) {
            return TextToSpeech.LANG_NOT_SUPPORTED
        }
        // Example: ("ru", "") gives LANG_AVAILABLE, ("RUS", "ru") gives LANG_COUNTRY_AVAILABLE,
        // and ("ru", "BY") falls through to LANG_AVAILABLE.
        if (country.isNullOrEmpty()) {
            return TextToSpeech.LANG_AVAILABLE
        }
        if (country.equals("RUS", ignoreCase = true) || country.equals("RU", ignoreCase = true)) {
            return TextToSpeech.LANG_COUNTRY_AVAILABLE
        }
        return TextToSpeech.LANG_AVAILABLE
    }

    /**
     * Nothing is loaded here; the result is exactly what the availability check reports.
     */
    override fun onLoadLanguage(
        lang: String?,
        country: String?,
        variant: String?,
    ): Int = onIsLanguageAvailable(lang, country, variant)

    /**
     * Reports Russian/Russia in the three-letter form, with an empty variant.
     */
    override fun onGetLanguage(): Array<String> = arrayOf("rus", "RUS", "")

    override fun onGetVoices(): MutableList<Voice> =
        mutableListOf(
            Voice(
                VOICE_NAME,
                VOICE_LOCALE,
                Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL,
                false,
                emptySet(),
            ),
        )

    override fun onGetDefaultVoiceNameFor(
        lang: String,
        country: String,
        variant: String,
    ): String? {
        // Every language the availability check accepts maps to the one voice.
        if (onIsLanguageAvailable(lang, country, variant) == TextToSpeech.LANG_NOT_SUPPORTED) {
            return null
        }
        return VOICE_NAME
    }

    /**
     * Success only for the names isSupportedVoice accepts; nothing is loaded.
     */
    override fun onLoadVoice(voiceName: String): Int =
        if (isSupportedVoice(voiceName)) {
            TextToSpeech.SUCCESS
        } else {
            TextToSpeech.ERROR
        }

    override fun onIsValidVoiceName(voiceName: String): Int = onLoadVoice(voiceName)

    override fun onSynthesizeText(
        request: SynthesisRequest?,
        callback: SynthesisCallback,
    ) {
        // Cleared first so a stop left over from an earlier request does not silence this one; a
        // stop arriving after this point applies to the current request.
        stopRequested.set(false)
        // The marker is written before the engine and request checks, so a smoke request leaves it
        // even when synthesis then reports an error.
        markSmokeRequest(request)

        val activeEngine = engine
        if (activeEngine == null) {
            callback.error()
            return
        }

        if (!isRequestSupported(request)) {
            callback.error()
            return
        }

        // A missing rate or pitch falls back to 100, the platform's value for normal speed and
        // pitch.
        val params = RequestParams(request?.speechRate ?: 100, request?.pitch ?: 100)
        // Null text becomes an empty string handed to the engine rather than an error.
        val text = request?.charSequenceText?.toString().orEmpty()
        activeEngine.synthesize(
            text,
            params,
            object : SynthesisSink {
                override fun start(sampleRate: Int): Boolean {
                    if (stopRequested.get()) {
                        return false
                    }
                    // Output is always declared as mono 16-bit PCM at the engine's sample rate; a
                    // failed start is reported back to the engine as false.
                    return callback.start(
                        sampleRate,
                        AudioFormat.ENCODING_PCM_16BIT,
                        1,
                    ) == TextToSpeech.SUCCESS
                }

                override fun audioAvailable(pcm: ByteArray?): Boolean {
                    if (pcm == null || stopRequested.get()) {
                        return false
                    }

                    // coerceAtLeast(1) keeps chunkSize positive so the loop always advances even
                    // if the callback reports zero. Example: with maxBufferSize 4096, a 10000-byte
                    // buffer goes out as 4096, 4096 and 1808 bytes.
                    val maxChunkSize = callback.maxBufferSize.coerceAtLeast(1)
                    var offset = 0
                    while (offset < pcm.size) {
                        // Checked before each chunk so a stop can interrupt a long buffer partway
                        // through.
                        if (stopRequested.get()) {
                            return false
                        }
                        val chunkSize = minOf(maxChunkSize, pcm.size - offset)
                        val accepted = callback.audioAvailable(pcm, offset, chunkSize)
                        // Any non-success from the callback abandons the rest of the buffer and
                        // returns false.
                        if (accepted != TextToSpeech.SUCCESS) {
                            return false
                        }
                        offset += chunkSize
                    }
                    return true
                }

                override fun done() {
                    // Once a stop is requested, neither done nor error reaches the callback.
                    if (!stopRequested.get()) {
                        callback.done()
                    }
                }

                override fun error() {
                    if (!stopRequested.get()) {
                        callback.error()
                    }
                }
            },
        )
    }

    override fun onStop() {
        // The flag is set before engine.stop, so the sink already rejects any audio the engine
        // emits while stopping.
        stopRequested.set(true)
        engine?.stop()
    }

    private fun isRequestSupported(request: SynthesisRequest?): Boolean {
        // A blank voice or language counts as unspecified and is accepted; only a named but
        // unknown one causes rejection.
        val requestedVoice = request?.voiceName?.takeIf { it.isNotBlank() }
        if (requestedVoice != null && !isSupportedVoice(requestedVoice)) {
            return false
        }

        val requestedLanguage = request?.language?.takeIf { it.isNotBlank() }
        if (requestedLanguage != null &&
            onIsLanguageAvailable(
                requestedLanguage,
                request?.country,
                request?.variant,
            ) == TextToSpeech.LANG_NOT_SUPPORTED
        ) {
            return false
        }

        return true
    }

    /**
     * Accepts the engine's own voice name plus the plain rus-RUS and ru-RU forms.
     */
    private fun isSupportedVoice(voiceName: String): Boolean =
        voiceName == VOICE_NAME || voiceName == "rus-RUS" || voiceName == "ru-RU"

    // Leaves a marker file so the smoke test can tell this engine handled the request.
    private fun markSmokeRequest(request: SynthesisRequest?) {
        // Only the exact string "1" triggers the marker; the key and file name must match those
        // used by TtsSmokeActivity.
        val marker = request?.params?.getString(SMOKE_MARKER_PARAM)
        if (marker != "1") {
            return
        }

        // A write failure is only logged, so it does not stop synthesis.
        try {
            File(cacheDir, SMOKE_MARKER_FILE).writeText(System.currentTimeMillis().toString())
        } catch (cause: Exception) {
            Log.w(TAG, "Unable to write smoke marker", cause)
        }
    }

    private companion object {
        const val TAG = "KingMouseTtsService"
        const val SMOKE_MARKER_FILE = "KingMouse-tts-service-smoke.marker"
        const val SMOKE_MARKER_PARAM = "ru.drateria.mymouse:smoke_marker"
        const val VOICE_NAME = "kingmouse-rus-RUS"
        val VOICE_LOCALE = Locale("ru", "RU")
    }
}
