/*
 * Checked exception for native synthesis failures, with an optional underlying cause.
 */
package ru.drateria.mymouse.tts;

public final class NativeSynthesisException extends Exception {
    public NativeSynthesisException(String message) {
        super(message);
    }

    public NativeSynthesisException(String message, Throwable cause) {
        super(message, cause);
    }
}
