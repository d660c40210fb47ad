/*
 * Receives audio; a false return from start or audioAvailable ends synthesis.
 */
package ru.drateria.mymouse.tts;

public interface SynthesisSink {
    boolean start(int sampleRateHz);

    boolean audioAvailable(byte[] pcm);

    void done();

    void error();
}
