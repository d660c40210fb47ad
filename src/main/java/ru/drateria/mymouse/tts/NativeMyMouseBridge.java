/*
 * Implements the bridge over a JNI library that is loaded once, when the class initializes. A load
 * failure is recorded rather than thrown, so the class still loads. Each synthesis call encodes
 * the text as KOI8-R bytes. It turns the profile and request into integer settings through
 * NativeConfig and passes them to the native synthesizer, which returns PCM bytes. Every method
 * checks the stored load error: synthesis then throws a checked exception, stop does nothing, and
 * diagnostic reports the error.
 */
package ru.drateria.mymouse.tts;

import android.os.Build;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;

import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.model.NativeConfig;
import ru.drateria.mymouse.model.RequestParams;

public final class NativeMyMouseBridge implements MyMouseNativeBridge {
    private static final String TAG = "KingMouseNativeBridge";
    private static final Charset KOI8R = Charset.forName("KOI8-R");
    /**
     * Set only by the static initializer; null means the library loaded.
     */
    private static Throwable loadError;

    static {
        // Catching Throwable also covers UnsatisfiedLinkError, which is an Error rather than an
        // Exception.
        try {
            System.loadLibrary("KingMouse");
        } catch (Throwable t) {
            loadError = t;
            Log.e(TAG, "Cannot load libKingMouse.so, ABI=" + abiText() + ", error=" + t);
        }
    }

    @Override
    public byte[] synthesize(String text, MyMouseProfile profile, RequestParams params)
            throws NativeSynthesisException {
        if (loadError != null) {
            throw new NativeSynthesisException(
                    "libKingMouse.so is not loaded: " + loadError.getMessage(),
                    loadError
            );
        }

        NativeConfig nativeConfig = NativeConfig.from(profile, params);
        // A null text is sent as an empty array, not null. Characters KOI8-R cannot encode become
        // the charset's replacement byte.
        byte[] result = nativeSynthesize(
                text == null ? new byte[0] : text.getBytes(KOI8R),
                nativeConfig.speechRate,
                nativeConfig.voicePitch,
                nativeConfig.intonation,
                nativeConfig.generalGapFactor,
                nativeConfig.flags
        );
        if (result == null) {
            throw new NativeSynthesisException("Native synthesis returned null PCM");
        }
        return result;
    }

    @Override
    public void stop() {
        // Without the library there is no native call to stop.
        if (loadError != null) return;
        nativeStop();
    }

    /**
     * Returns an empty string when the library loaded; otherwise it returns the ABI list and the
     * load error message.
     */
    public static String diagnostic() {
        if (loadError == null) {
            return "";
        }
        return "ABI=" + abiText() + ", error=" + loadError.getMessage();
    }

    private static String abiText() {
        try {
            // The field is read through reflection. If reflection fails, the result is "unknown"
            // at once; if the value is not a String array, the code falls back to os.arch.
            Object value = Build.class.getField("SUPPORTED_ABIS").get(null);
            if (value instanceof String[]) {
                return Arrays.toString((String[]) value);
            }
        } catch (Exception e) {
            return "unknown";
        }
        String arch = System.getProperty("os.arch");
        return arch == null || arch.length() == 0 ? "unknown" : arch;
    }

    private static native byte[] nativeSynthesize(
            byte[] koi8rText,
            int speechRate,
            int voicePitch,
            int intonation,
            int generalGapFactor,
            int flags
    );

    private static native void nativeStop();
}
