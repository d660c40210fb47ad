/*
 * Pins NativeConfig's conversions with fixed numbers: request rate mapped onto a profile's speed
 * range, request pitch onto a bounded value, speed modes onto flag bits, and the default profile
 * with a 100/100 request onto complete native settings.
 */
package ru.drateria.mymouse.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.drateria.mymouse.storage.Defaults;

public class NativeConfigTest {
    @Test
    public void rateMapsPercentOntoProfileSpeeds() {
        // With speeds 30..480, a rate of 100 gives 180, 0 gives the same, 900 stops at the 480
        // maximum and 1 at the 30 minimum; with a minimum of 200, rate 100 is raised to it.
        assertEquals(180, NativeConfig.mapSpeechRate(100, 30, 480));
        assertEquals(180, NativeConfig.mapSpeechRate(0, 30, 480));
        assertEquals(330, NativeConfig.mapSpeechRate(250, 30, 480));
        assertEquals(480, NativeConfig.mapSpeechRate(900, 30, 480));
        assertEquals(104, NativeConfig.mapSpeechRate(50, 30, 480));
        assertEquals(30, NativeConfig.mapSpeechRate(1, 30, 480));
        assertEquals(200, NativeConfig.mapSpeechRate(100, 200, 480));
    }

    @Test
    public void pitchDoublesEvery96PercentWithinBounds() {
        // Pitch stays within 100..300 here: -3 gives 100 and 400 gives 300.
        assertEquals(100, NativeConfig.mapPitch(-3));
        assertEquals(200, NativeConfig.mapPitch(196));
        assertEquals(300, NativeConfig.mapPitch(400));
        assertEquals(58, NativeConfig.mapPitch(10));
    }

    @Test
    public void speedModesGiveFlagsAlongsidePcm16() {
        assertEquals(NativeConfig.RUTTS_USE_SONIC_SPEED, NativeConfig.speedFlags(1));
        assertEquals(NativeConfig.RUTTS_MIXED_SONIC_SPEED, NativeConfig.speedFlags(3));
        // Mode 2 sets no speed flag.
        assertEquals(0, NativeConfig.speedFlags(2));

        NativeConfig config = NativeConfig.from(Defaults.profile(), new RequestParams(100, 100));
        // The default profile adds no speed flag, so only the PCM16 output bit is set.
        assertEquals(NativeConfig.RUTTS_OUTPUT_PCM16, config.flags);
        assertEquals(180, config.speechRate);
        assertEquals(100, config.intonation);
        assertEquals(10, config.generalGapFactor);
        assertEquals(11025, config.sampleRate);
    }
}
