/*
 * Interface for native speech synthesis: it turns text, a profile and request settings into PCM
 * bytes, and can stop.
 */
package ru.drateria.mymouse.tts;

import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.model.RequestParams;

public interface MyMouseNativeBridge {
    byte[] synthesize(
            String text,
            MyMouseProfile profile,
            RequestParams params
    ) throws NativeSynthesisException;

    void stop();
}
