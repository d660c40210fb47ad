/*
 * Builds the factory settings: a profile assembled from fixed values, two Russian word lists and
 * the four rule lists made by the other static methods, plus a built-in dictionary parsed from
 * "source=replacement" strings. Each call constructs new objects, so the repositories can store or
 * change a result without affecting later calls. The lists made with Arrays.asList are fixed-size
 * and reject add or remove.
 */
package ru.drateria.mymouse.storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.drateria.mymouse.model.DictionaryEntry;
import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.model.ReplacementRule;
import ru.drateria.mymouse.model.UnicodeRule;

public final class Defaults {
    private Defaults() {
    }

    /**
     * Arguments are positional and follow the order in which ProfileRepository.load passes stored
     * values. For example, 11025 lands in sampleRate and ",:;-" in commaSymbol. The trailing 1L is
     * the starting version, which ProfileRepository.save raises before writing.
     */
    public static MyMouseProfile profile() {
        return new MyMouseProfile(
            0, 15, 11025, 25, ",:;-", 35, ".!?", "", 350, 50, 0, 10, 1,
            Arrays.asList("до", "во", "в", "для", "за", "из", "к", "на", "не", "об", "от", "о", "под", "про", "по", "с", "со", "у"),
            Arrays.asList("ли", "ль", "ка", "ж", "же"),
            false, 1, false, true, false, false, true,
            textSymbolRules(), unicodeRules(), latinRules(), singleLatinRules(), 1L);
    }

    /**
     * Each rule holds a code point written as text, a reading and a name. The list comes from
     * Arrays.asList, so it cannot grow or shrink in place.
     */
    public static List<UnicodeRule> unicodeRules() {
        return Arrays.asList(
            new UnicodeRule("U+0463", "е", "ять"),
            new UnicodeRule("U+0473", "ф", "фита"),
            new UnicodeRule("U+0474", "и", "ижица"),
            new UnicodeRule("U+00FC", "ю", "уумлаут"),
            new UnicodeRule("U+00D6", "йо", "оумлаут"),
            new UnicodeRule("U+00E4", "э", "аумлаут"),
            new UnicodeRule("U+00DF", "сс", "эсцет")
        );
    }

    /**
     * Maps each Latin letter from a to z to a Cyrillic spelling, one row per letter. Some letters
     * map to two-character strings, such as j to "дж" and x to "кс".
     */
    public static List<ReplacementRule> latinRules() {
        return replacementRows(new String[][]{
            {"a", "а"}, {"b", "б"}, {"c", "ц"}, {"d", "д"}, {"e", "е"}, {"f", "ф"}, {"g", "г"}, {"h", "х"},
            {"i", "и"}, {"j", "дж"}, {"k", "к"}, {"l", "л"}, {"m", "м"}, {"n", "н"}, {"o", "о"},
            {"p", "п"}, {"q", "ку"}, {"r", "р"}, {"s", "с"}, {"t", "т"}, {"u", "у"}, {"v", "в"},
            {"w", "в"}, {"x", "кс"}, {"y", "и"}, {"z", "з"}
        });
    }

    /**
     * Covers the same 26 letters as latinRules, but each maps to the spelled-out letter name, as
     * in b to "би" and w to "даблъю".
     */
    public static List<ReplacementRule> singleLatinRules() {
        return replacementRows(new String[][]{
            {"a", "эй"}, {"b", "би"}, {"c", "си"}, {"d", "ди"}, {"e", "и"}, {"f", "эф"}, {"g", "джи"},
            {"h", "эйтч"}, {"i", "ай"}, {"j", "джэй"}, {"k", "кэй"}, {"l", "эл"}, {"m", "эм"},
            {"n", "эн"}, {"o", "оу"}, {"p", "пи"}, {"q", "къю"}, {"r", "ар"}, {"s", "эс"},
            {"t", "ти"}, {"u", "ю"}, {"v", "ви"}, {"w", "даблъю"}, {"x", "экс"}, {"y", "уай"}, {"z", "зэт"}
        });
    }

    /**
     * Symbol-to-word rows that fill the profile's textSymbolRules slot.
     */
    public static List<ReplacementRule> textSymbolRules() {
        return replacementRows(new String[][]{
            {"+", "плюс"}, {"-", "минус"}, {"*", "звезда"}, {"/", "слэш"}
        });
    }

    public static List<DictionaryEntry> dictionary() {
        List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
        String[] records = new String[]{
            " gmail = джимэйл ",
            " жмоться = жмотьъся ",
            " даблъюдаблъюдаблъю = вэвэвэ ",
            " eax = иэйэкс ",
            " ebx = ибиэкс ",
            " ecx = исиэкс ",
            " edx = идиэкс ",
            " esi = иэсай ",
            " edi = идиай ",
            " esp = иэспи ",
            " ebp = ибипи ",
            " svchost = эсвисихост ",
            "%=процент",
            " copyright = копирайт ",
            " отметься = отметьъся ",
            " много = мноъго ",
            " лого = лоъго ",
            "oo=у",
            "ations =эйшэнс ",
            "ation =эйшэн ",
            "ay=эй",
            "ai=эй",
            "oy=ой",
            "ck=к",
            "ing =ин ",
            "ch=ч",
            "sh=ш",
            "th=д",
            "ee=и",
            "ow=o\u0443",
            "ew=ью",
            "aw=ау",
            " my = май ",
            "yes=йес",
            "you=ю",
            "your=ё",
            "ou=ау",
            " file= файл",
            " space = спэйс ",
            " edit= эдит",
            "fine=файн",
            "menu=менью",
            "escape=эскейп"
        };
        // index counts only records that were added, so it equals list position. Every record here
        // has its '=' after the first character, so all 43 are kept, with indices 0 to 42.
        int index = 0;
        for (String record : records) {
            // Nothing is trimmed, so " gmail = джимэйл " yields source " gmail " and replacement "
            // джимэйл ", spaces included. A record such as "oo=у" carries no spaces.
            int equals = record.indexOf('=');
            // A record with no '=' (indexOf gives -1) or a leading '=' (0) is skipped.
            if (equals > 0) {
                entries.add(new DictionaryEntry(record.substring(0, equals), record.substring(equals + 1), index++));
            }
        }
        return entries;
    }

    /**
     * Each row needs at least two elements. row[0] and row[1] become the first and second
     * constructor arguments, and list order follows row order.
     */
    private static List<ReplacementRule> replacementRows(String[][] rows) {
        List<ReplacementRule> list = new ArrayList<ReplacementRule>();
        for (String[] row : rows) {
            list.add(new ReplacementRule(row[0], row[1]));
        }
        return list;
    }
}
