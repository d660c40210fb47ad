/*
 * Converts dictionary files between bytes and DictionaryEntry lists, using a plain text form with
 * one "source=replacement" entry per line. Reading runs decode, which picks an encoding, then
 * parseText, which splits lines and keeps entries that pass isValid. Writing runs exportText and
 * then encodes with a fixed charset.
 */
package ru.drateria.mymouse.storage;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import ru.drateria.mymouse.model.DictionaryEntry;

public final class DicCodec {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final Charset KOI8R = Charset.forName("KOI8-R");

    private DicCodec() {
    }

    public static List<DictionaryEntry> parse(byte[] bytes) {
        return parseText(decode(bytes));
    }

    public static List<DictionaryEntry> parseText(String text) {
        List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
        if (text == null) {
            return entries;
        }
        // Converting CRLF first and then lone CR makes all line endings split on \n.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        int order = 0;
        for (String line : normalized.split("\n")) {
            if (line == null || line.trim().length() == 0) {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" gives replacement "b=c". Lines with no '=' or
            // starting with '=' are dropped.
            int separator = line.indexOf('=');
            if (separator <= 0) {
                continue;
            }
            // order++ runs before isValid is checked, so a rejected line still uses up a number.
            // Kept entries can therefore have gaps, such as 0 and 2.
            DictionaryEntry entry = new DictionaryEntry(
                line.substring(0, separator),
                line.substring(separator + 1),
                order++);
            if (entry.isValid()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    public static byte[] exportWindows1251(List<DictionaryEntry> entries) {
        // String.getBytes replaces characters that windows-1251 cannot encode with the charset's
        // replacement byte instead of throwing.
        return exportText(entries).getBytes(CP1251);
    }

    public static byte[] exportUtf8(List<DictionaryEntry> entries) {
        return exportText(entries).getBytes(UTF8);
    }

    public static String exportText(List<DictionaryEntry> entries) {
        StringBuilder builder = new StringBuilder();
        if (entries != null) {
            for (DictionaryEntry entry : entries) {
                if (entry != null && entry.isValid()) {
                    // Each valid entry becomes one line ending in \n, with no escaping, in the
                    // form parseText reads.
                    builder.append(entry.source).append('=').append(entry.replacement).append('\n');
                }
            }
        }
        return builder.toString();
    }

    public static String decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // The three-byte UTF-8 mark is stripped. This path decodes leniently, so malformed
        // sequences after the mark become replacement characters rather than causing a fallback.
        if (hasUtf8Bom(bytes)) {
            byte[] clean = new byte[bytes.length - 3];
            System.arraycopy(bytes, 3, clean, 0, clean.length);
            return new String(clean, UTF8);
        }

        // Strict decoding returns null on any malformed sequence. Only input that is fully valid
        // UTF-8, plain ASCII included, is returned here.
        String utf8 = decodeStrict(bytes, UTF8);
        if (utf8 != null) {
            return utf8;
        }

        // Both single-byte decodings always succeed, so scoreRussian makes the choice. On a tie,
        // including text with no lowercase Cyrillic at all, windows-1251 wins because the
        // comparison is strict.
        String windows1251 = new String(bytes, CP1251);
        String koi8 = new String(bytes, KOI8R);
        return scoreRussian(koi8) > scoreRussian(windows1251) ? koi8 : windows1251;
    }

    private static boolean hasUtf8Bom(byte[] bytes) {
        return bytes.length >= 3
            && (bytes[0] & 0xFF) == 0xEF
            && (bytes[1] & 0xFF) == 0xBB
            && (bytes[2] & 0xFF) == 0xBF;
    }

    private static String decodeStrict(byte[] bytes, Charset charset) {
        CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ignored) {
            return null;
        }
    }

    /**
     * Counts characters from 'а' to 'я' plus 'ё'. 'ё' lies outside that range, hence the separate
     * test.
     */
    private static int scoreRussian(String text) {
        int score = 0;
        for (int i = 0; i < text.length(); i++) {
            // Only lowercase letters count, since the wrong charset reads lowercase as uppercase.
            char value = text.charAt(i);
            if ((value >= 'а' && value <= 'я') || value == 'ё') {
                score++;
            }
        }
        return score;
    }
}
