/*
 * Checks that without the native library a request starts and then reports an error instead of
 * audio, that onStop still returns, and that the native bridge keeps a non-empty diagnostic text.
 */
package ru.drateria.mymouse.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in its own surefire execution, without libKingMouse.so on the library path. */
@RunWith(RobolectricTestRunner.class)
public class MyMouseTtsServiceWithoutNativeLibraryTest {
    @Test
    public void requestFailsAndStopStillReturns() {
        MyMouseTtsService service = FrameworkHost.startService();
        assertEquals(Arrays.asList("start(11025, PCM16, 1)", "error"), FrameworkHost.speak("тест", null).events);
        service.onStop();
        assertFalse(NativeMyMouseBridge.diagnostic().isEmpty());
    }
}
