package ru.drateria.mymouse.tts;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README), not part of the default test run. Without -Dtext it launches
 * TtsSmokeActivity and prints its status line; with -Dtext it speaks that text into
 * target/speak.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsExample {
    @Test
    public void run() throws Exception {
        String text = System.getProperty("text");
        if (text == null) {
            System.out.println(FrameworkHost.smoke());
            return;
        }
        File wav = new File("target/speak.wav");
        FrameworkHost.RecordingCallback callback = FrameworkHost.speak(text, wav);
        System.out.println(String.join(" ", callback.events) + "; bytes=" + callback.pcm.size());
        if (wav.isFile()) System.out.println("wav: " + wav.getAbsolutePath() + " (" + Files.size(wav.toPath()) + " bytes)");
    }
}
