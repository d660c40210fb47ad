/*
 * Stand-in for the app's native speech synthesizer (libKingMouse.so), which cannot be had here.
 * It is no synthesizer: each letter of the KOI8-R text becomes a short square tone and each
 * space a stretch of silence, as 16-bit little-endian mono PCM, so that the Java side gets real
 * audio computed from its input. Tones are shorter as speechRate rises and higher as voicePitch
 * rises; silences grow with generalGapFactor. nativeStop makes a running call return early with
 * what it has made so far.
 */
#include <jni.h>
#include <stdlib.h>

#define NOMINAL_RATE 11025
#define AMPLITUDE 8000

static volatile int stop_requested;

static int is_space(unsigned char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
}

static int letter_samples(jint speechRate) {
    /* 180, the normal rate, gives about 70 ms a letter. */
    return NOMINAL_RATE * 12 / (speechRate > 0 ? speechRate : 180) + 1;
}

static int gap_samples(jint speechRate, jint gapFactor) {
    return letter_samples(speechRate) / 2 + (gapFactor > 0 ? gapFactor : 0) * NOMINAL_RATE / 200;
}

JNIEXPORT jbyteArray JNICALL Java_ru_drateria_mymouse_tts_NativeMyMouseBridge_nativeSynthesize(
        JNIEnv *env, jclass clazz, jbyteArray koi8rText, jint speechRate, jint voicePitch,
        jint intonation, jint generalGapFactor, jint flags) {
    (void) clazz;
    (void) intonation;
    (void) flags;
    stop_requested = 0;
    jsize length = koi8rText == NULL ? 0 : (*env)->GetArrayLength(env, koi8rText);
    jbyte *text = length > 0 ? (*env)->GetByteArrayElements(env, koi8rText, NULL) : NULL;

    long total = 0;
    for (jsize i = 0; i < length; i++) {
        total += is_space((unsigned char) text[i]) ? gap_samples(speechRate, generalGapFactor)
                                                   : letter_samples(speechRate);
    }
    unsigned char *pcm = malloc(total > 0 ? (size_t) total * 2 : 1);
    long written = 0;
    for (jsize i = 0; i < length && !stop_requested; i++) {
        unsigned char c = (unsigned char) text[i];
        if (is_space(c)) {
            int count = gap_samples(speechRate, generalGapFactor);
            for (int s = 0; s < count; s++, written++) pcm[2 * written] = pcm[2 * written + 1] = 0;
            continue;
        }
        /* Each letter has its own note; voicePitch 100 is the base, 200 an octave up. */
        int frequency = (110 + (c % 16) * 12) * (voicePitch > 0 ? voicePitch : 100) / 100;
        int half_period = NOMINAL_RATE / (2 * frequency) + 1;
        int count = letter_samples(speechRate);
        for (int s = 0; s < count; s++, written++) {
            int value = (s / half_period) % 2 == 0 ? AMPLITUDE : -AMPLITUDE;
            pcm[2 * written] = (unsigned char) (value & 0xFF);
            pcm[2 * written + 1] = (unsigned char) ((value >> 8) & 0xFF);
        }
    }
    if (text != NULL) (*env)->ReleaseByteArrayElements(env, koi8rText, text, JNI_ABORT);

    jbyteArray result = (*env)->NewByteArray(env, (jsize) (written * 2));
    if (result != NULL && written > 0) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) (written * 2), (const jbyte *) pcm);
    }
    free(pcm);
    return result;
}

JNIEXPORT void JNICALL Java_ru_drateria_mymouse_tts_NativeMyMouseBridge_nativeStop(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    stop_requested = 1;
}
