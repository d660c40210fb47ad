/*
 * Checks that DicCodec reads one dictionary text the same way from UTF-8 with a byte-order mark,
 * windows-1251 and KOI8-R bytes, and that both export encodings parse back to the entries
 * exported.
 */
package ru.drateria.mymouse.storage;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.drateria.mymouse.model.DictionaryEntry;

public class DicCodecTest {
    /**
     * Lines end in CRLF, LF or a lone CR; the blank line, the line with an empty source and the
     * line without an equals sign give no entry, leaving three numbered 0 to 2.
     */
    private static final String TEXT = "привет=здравствуй\r\nмир=вселенная\n\n=без источника\nкот=кошка\rбез знака\n";
    private static final List<DictionaryEntry> ENTRIES = Arrays.asList(
            new DictionaryEntry("привет", "здравствуй", 0),
            new DictionaryEntry("мир", "вселенная", 1),
            new DictionaryEntry("кот", "кошка", 2));

    @Test
    public void utf8WithBomWindows1251AndKoi8ParseAlike() {
        byte[] utf8 = TEXT.getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[utf8.length + 3];
        // The three bytes of the UTF-8 byte-order mark, ahead of the text.
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, withBom, 3, utf8.length);

        assertEquals(ENTRIES, DicCodec.parse(withBom));
        assertEquals(ENTRIES, DicCodec.parse(TEXT.getBytes(Charset.forName("windows-1251"))));
        assertEquals(ENTRIES, DicCodec.parse(TEXT.getBytes(Charset.forName("KOI8-R"))));
    }

    @Test
    public void exportParsesBack() {
        assertEquals(ENTRIES, DicCodec.parse(DicCodec.exportUtf8(ENTRIES)));
        assertEquals(ENTRIES, DicCodec.parse(DicCodec.exportWindows1251(ENTRIES)));
    }
}
