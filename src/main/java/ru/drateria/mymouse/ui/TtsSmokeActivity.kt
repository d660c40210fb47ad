/*
 * Runs an on-device check of the KingMouse engine. It binds TextToSpeech to that engine package,
 * selects Russian, and synthesizes fixed text to a cache file with a marker param. It then shows
 * OK or FAIL in a single TextView and in the log. Success needs both a non-trivial output file and
 * the marker file that MyMouseTtsService writes when it sees the param.
 */
package ru.drateria.mymouse.ui

import android.app.Activity
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.widget.TextView

import java.io.File
import java.util.Locale

class TtsSmokeActivity : Activity(), TextToSpeech.OnInitListener {
    private lateinit var status: TextView
    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status =
            TextView(this).apply {
                text = "KingMouse TTS smoke: launch"
                textSize = 20f
                setPadding(24, 24, 24, 24)
            }
        setContentView(status)
        // Passing the engine package asks for that engine instead of the default one; onInit is
        // called when binding finishes.
        tts = TextToSpeech(this, this, MYMOUSE_ENGINE)
    }

    override fun onInit(result: Int) {
        if (result != TextToSpeech.SUCCESS) {
            fail("init failed: $result")
            return
        }

        val engines = tts?.engines.orEmpty()
        val engineInfo = engines.joinToString { "${it.name}:${it.label}" }
        Log.i(TAG, "requestedEngine=$MYMOUSE_ENGINE defaultEngine=${tts?.defaultEngine} engines=$engineInfo")

        // A null tts yields TextToSpeech.ERROR, which has the same value as LANG_MISSING_DATA, so
        // that case fails here too.
        val languageResult = tts?.setLanguage(Locale("ru", "RU")) ?: TextToSpeech.ERROR
        if (languageResult == TextToSpeech.LANG_MISSING_DATA ||
            languageResult == TextToSpeech.LANG_NOT_SUPPORTED
        ) {
            fail("ru-RU unavailable: $languageResult")
            return
        }

        tts?.setSpeechRate(1.0f)
        tts?.setPitch(1.0f)
        tts?.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    Log.i(TAG, "synthesis started")
                }

                override fun onDone(utteranceId: String?) {
                    val out = outputFile()
                    val serviceMarker = serviceMarkerFile()
                    // Passes only if the output exceeds 44 bytes, the size of a canonical WAV
                    // header, and the marker exists; a missing marker takes precedence in the
                    // failure message.
                    if (out.isFile && out.length() > 44 && serviceMarker.isFile) {
                        ok(out)
                    } else {
                        if (!serviceMarker.isFile) {
                            fail("engine marker missing; KingMouse service was not used")
                        } else {
                            fail("empty output: ${out.length()}")
                        }
                    }
                }

                override fun onError(utteranceId: String?) {
                    fail("synthesis error")
                }
            },
        )

        // Old output and marker are deleted first so files from an earlier run cannot make this
        // run pass.
        val out = outputFile()
        if (out.exists()) {
            out.delete()
        }
        serviceMarkerFile().also { marker ->
            if (marker.exists()) {
                marker.delete()
            }
        }

        val params = Bundle()
        // The key and value must match what MyMouseTtsService.markSmokeRequest checks.
        params.putString(SMOKE_MARKER_PARAM, "1")

        val queueResult =
            tts?.synthesizeToFile(
                "тест 123.45 с ней",
                params,
                out,
                UTTERANCE_ID,
            ) ?: TextToSpeech.ERROR

        // Only queueing is checked here; the actual outcome arrives later through onDone or
        // onError.
        if (queueResult != TextToSpeech.SUCCESS) {
            fail("synthesizeToFile rejected: $queueResult")
        }
    }

    override fun onDestroy() {
        tts?.shutdown()
        super.onDestroy()
    }

    private fun outputFile(): File = File(cacheDir, "KingMouse-tts-smoke.wav")

    private fun serviceMarkerFile(): File = File(cacheDir, SMOKE_MARKER_FILE)

    private fun ok(out: File) {
        Log.i(TAG, "OK file=${out.absolutePath} bytes=${out.length()}")
        // Utterance callbacks can come from a background thread, so the view is updated through
        // runOnUiThread.
        runOnUiThread {
            status.text = "KingMouse TTS smoke: OK, bytes=${out.length()}"
        }
    }

    private fun fail(message: String) {
        Log.e(TAG, "FAIL $message")
        runOnUiThread {
            status.text = "KingMouse TTS smoke: FAIL $message"
        }
    }

    private companion object {
        const val TAG = "KingMouseSmoke"
        const val MYMOUSE_ENGINE = "ru.drateria.mymouse"
        /**
         * Must equal the service's marker file name, since both sides find the file in the cache
         * directory by this name alone.
         */
        const val SMOKE_MARKER_FILE = "KingMouse-tts-service-smoke.marker"
        const val SMOKE_MARKER_PARAM = "ru.drateria.mymouse:smoke_marker"
        const val UTTERANCE_ID = "kingmouse-smoke"
    }
}
