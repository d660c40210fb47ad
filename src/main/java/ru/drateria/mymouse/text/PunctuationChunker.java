/*
 * Splits text into TextChunk pieces at each char that the profile lists as a comma or point
 * symbol, dropping that char. Each piece carries the pause of the symbol that ended it, and the
 * text after the last symbol gets a pause of 0. Comma symbols are checked first, so a char in both
 * lists takes the comma delay, and a null profile yields a single chunk with no pause.
 */
package ru.drateria.mymouse.text;

import java.util.ArrayList;
import java.util.List;

import ru.drateria.mymouse.model.MyMouseProfile;

/**
 * Разбивает текст на куски с паузами после указанных пользователем знаков.
 */
public final class PunctuationChunker {

    public List<TextChunk> split(String text, MyMouseProfile profile) {
        List<TextChunk> chunks = new ArrayList<>();
        if (text == null || text.length() == 0) {
            return chunks;
        }

        StringBuilder current = new StringBuilder();
        // The loop goes over UTF-16 chars, so a pause symbol can only be a single char, not a
        // surrogate pair.
        for (int i = 0; i < text.length(); i++) {
            char symbol = text.charAt(i);
            int delay = pauseFor(symbol, profile);
            if (delay > 0) {
                addChunk(chunks, current.toString(), delay);
                current.setLength(0);
            } else {
                current.append(symbol);
            }
        }
        // The remaining text gets a pause of 0 and is dropped by addChunk if it is blank.
        addChunk(chunks, current.toString(), 0);
        return chunks;
    }

    private static void addChunk(List<TextChunk> chunks, String text, int delay) {
        String trimmed = text == null ? "" : text.trim();
        // Empty text is kept when a pause follows it, so with a comma delay of 300, "a,,b" gives
        // ("a", 300), ("", 300), ("b", 0), and each mark keeps its pause.
        if (trimmed.length() > 0 || delay > 0) {
            chunks.add(new TextChunk(trimmed, delay));
        }
    }

    private static int pauseFor(char symbol, MyMouseProfile profile) {
        if (profile == null) {
            return 0;
        }
        // A delay of zero or less turns that symbol list off, and the list is only read when its
        // delay is positive.
        if (profile.commaDelay > 0 && profile.commaSymbol.indexOf(symbol) >= 0) {
            return profile.commaDelay;
        }
        if (profile.pointDelay > 0 && profile.pointSymbol.indexOf(symbol) >= 0) {
            return profile.pointDelay;
        }
        return 0;
    }
}
