package ru.drateria.mymouse.text;

/**
 * Неизменяемый фрагмент текста. После фрагмента выполняется пауза.
 */
public final class TextChunk {
    public final String text;
    public final int pauseAfterMs;

    public TextChunk(String text, int pauseAfterMs) {
        // Null text becomes "", and a negative pause is clamped to 0.
        this.text = text == null ? "" : text;
        this.pauseAfterMs = Math.max(0, pauseAfterMs);
    }
}
