/*
 * Turns a profile and a request into integer settings for the native synthesizer. from maps the
 * rate and pitch percentages onto the profile's speed range and a pitch scale, picks speed-mode
 * flags, and derives intonation from wordIntonation.
 */
package ru.drateria.mymouse.model;

/** Scalar values passed to the native synthesizer. */
public final class NativeConfig {
    public static final int BASE_VOICE_PITCH = 100;
    /**
     * These are bit flags ORed into flags. The constructor always adds RUTTS_OUTPUT_PCM16, so
     * every instance carries that bit.
     */
    public static final int RUTTS_USE_SONIC_SPEED = 1 << 29;
    public static final int RUTTS_MIXED_SONIC_SPEED = 1 << 27;
    public static final int RUTTS_OUTPUT_PCM16 = 1 << 30;

    public final int speechRate;
    public final int voicePitch;
    public final int intonation;
    public final int generalGapFactor;
    public final int flags;
    public final int sampleRate;

    public NativeConfig(int speechRate, int voicePitch, int intonation,
                        int generalGapFactor, int flags, int sampleRate) {
        this.speechRate = speechRate;
        this.voicePitch = voicePitch;
        this.intonation = intonation;
        this.generalGapFactor = generalGapFactor;
        this.flags = flags | RUTTS_OUTPUT_PCM16;
        this.sampleRate = sampleRate;
    }

    public static NativeConfig from(MyMouseProfile profile, RequestParams request) {
        int speechRate = mapSpeechRate(request.speechRatePercent, profile.minSpeed, profile.maxSpeed);
        int voicePitch = mapPitch(request.pitchPercent);
        int flags = speedFlags(profile.changeSpeedMode) | RUTTS_OUTPUT_PCM16;
        // Word intonation on gives 0, and off gives 100.
        int intonation = profile.wordIntonation ? 0 : 100;
        return new NativeConfig(speechRate, voicePitch, intonation, profile.pause, flags, profile.sampleRate);
    }

    /**
     * Anchors 100 percent at 180, clamped to the range, then scales linearly toward maxSpeed over
     * 100..400 percent or toward minSpeed over 1..100 percent. With a range of 30..1000, 250
     * percent gives 180 + 820 × 0.5 = 590, and 50 percent gives about 180 − 150 × 0.505 = 104.
     */
    public static int mapSpeechRate(int requestPercent, int minSpeed, int maxSpeed) {
        int percent = MyMouseProfile.clamp(requestPercent <= 0 ? 100 : requestPercent, 1, 400);
        int original = MyMouseProfile.clamp(180, minSpeed, maxSpeed);
        if (percent == 100) return original;
        if (percent > 100) {
            double ratio = Math.min(1.0, (percent - 100) / 300.0);
            return MyMouseProfile.clamp((int) Math.round(original + (maxSpeed - original) * ratio), minSpeed, maxSpeed);
        }
        double ratio = Math.min(1.0, (100 - percent) / 99.0);
        return MyMouseProfile.clamp((int) Math.round(original - (original - minSpeed) * ratio), minSpeed, maxSpeed);
    }

    /**
     * Treats 96 percent points as one octave around the base pitch of 100. So 196 percent gives
     * 200, 25 percent gives about 58, and results are kept within 50..300.
     */
    public static int mapPitch(int requestPercent) {
        int percent = MyMouseProfile.clamp(requestPercent <= 0 ? 100 : requestPercent, 25, 400);
        double octaves = (percent - 100) / 96.0;
        return MyMouseProfile.clamp((int) Math.round(BASE_VOICE_PITCH * Math.pow(2.0, octaves)), 50, 300);
    }

    public static int speedFlags(int changeSpeedMode) {
        int mode = MyMouseProfile.normalizeChangeSpeedMode(changeSpeedMode);
        if (mode == 1) return RUTTS_USE_SONIC_SPEED;
        if (mode == 3) return RUTTS_MIXED_SONIC_SPEED;
        return 0;
    }
}
