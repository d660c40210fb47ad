/*
 * Converts lists of plain strings, replacement rules, Unicode rules and dictionary entries to and
 * from a single string in which each element is a row and each field is a column. Every encoder
 * turns its objects into String[] rows and hands them to encodeRows, which escapes each field and
 * joins the rows. Every decoder calls decodeRows, which splits the string into lines, unescapes
 * each line through splitEscaped and pads it to a fixed column count, and then builds model
 * objects from those rows. escape and splitEscaped must stay exact mirror images, or values
 * containing a tab, newline or backslash will not come back unchanged.
 */
package ru.drateria.mymouse.storage;

import java.util.ArrayList;
import java.util.List;

import ru.drateria.mymouse.model.DictionaryEntry;
import ru.drateria.mymouse.model.ReplacementRule;
import ru.drateria.mymouse.model.UnicodeRule;

/**
 * Переносимый текстовый формат для хранения списков в SharedPreferences.
 * Строки разделяются переводом строки, столбцы - табуляцией; обратная косая черта,
 * перевод строки и табуляция внутри значений экранируются.
 */
public final class RecordCodec {
    /**
     * escape rewrites every newline inside a field, so the encoded string has raw newlines only
     * between rows and decodeRows can split on them directly.
     */
    private static final char RECORD_SEPARATOR = '\n';
    private static final char COLUMN_SEPARATOR = '\t';

    private RecordCodec() {
    }

    public static String encodeStrings(List<String> values) {
        List<String[]> rows = new ArrayList<>();
        if (values != null) {
            for (String value : values) rows.add(new String[]{value});
        }
        return encodeRows(rows);
    }

    public static List<String> decodeStrings(String value) {
        List<String> result = new ArrayList<>();
        for (String[] row : decodeRows(value, 1)) {
            // decodeRows pads to exactly one column, so row[0] always exists; values that are
            // blank after trim are dropped, so encoding and then decoding a list that holds "" or
            // " " loses those elements.
            if (row.length > 0 && !row[0].trim().isEmpty()) result.add(row[0]);
        }
        return result;
    }

    public static String encodeReplacementRules(List<ReplacementRule> values) {
        List<String[]> rows = new ArrayList<>();
        if (values != null) {
            for (ReplacementRule value : values) rows.add(new String[]{value.source, value.replacement});
        }
        return encodeRows(rows);
    }

    public static List<ReplacementRule> decodeReplacementRules(String value) {
        List<ReplacementRule> result = new ArrayList<>();
        // decodeRows pads short rows with "", so a row that has only one field gives a rule with
        // an empty replacement instead of failing.
        for (String[] row : decodeRows(value, 2)) result.add(new ReplacementRule(row[0], row[1]));
        return result;
    }

    public static String encodeUnicodeRules(List<UnicodeRule> values) {
        List<String[]> rows = new ArrayList<>();
        if (values != null) {
            for (UnicodeRule value : values) rows.add(new String[]{value.code, value.inWords, value.single});
        }
        return encodeRows(rows);
    }

    public static List<UnicodeRule> decodeUnicodeRules(String value) {
        List<UnicodeRule> result = new ArrayList<>();
        for (String[] row : decodeRows(value, 3)) result.add(new UnicodeRule(row[0], row[1], row[2]));
        return result;
    }

    public static String encodeDictionary(List<DictionaryEntry> values) {
        List<String[]> rows = new ArrayList<>();
        if (values != null) {
            for (DictionaryEntry value : values) {
                // The order is stored as decimal text in the third column and parsed back in
                // decodeDictionary.
                rows.add(new String[]{value.source, value.replacement, Integer.toString(value.order)});
            }
        }
        return encodeRows(rows);
    }

    public static List<DictionaryEntry> decodeDictionary(String value) {
        List<DictionaryEntry> result = new ArrayList<>();
        for (String[] row : decodeRows(value, 3)) {
            int order;
            try {
                // A third column that is not a valid int, including the "" used for padding, falls
                // back to the entry's position among the rows decoded so far; for example, the
                // third row gets order 2.
                order = Integer.parseInt(row[2]);
            } catch (NumberFormatException ignored) {
                order = result.size();
            }
            result.add(new DictionaryEntry(row[0], row[1], order));
        }
        return result;
    }

    private static String encodeRows(List<String[]> rows) {
        StringBuilder builder = new StringBuilder();
        for (String[] row : rows) {
            // The separator goes before every row except the first, so the output has no trailing
            // newline and an empty row list encodes to "".
            if (builder.length() > 0) builder.append(RECORD_SEPARATOR);
            for (int i = 0; i < row.length; i++) {
                if (i > 0) builder.append(COLUMN_SEPARATOR);
                builder.append(escape(row[i]));
            }
        }
        return builder.toString();
    }

    private static List<String[]> decodeRows(String value, int columns) {
        List<String[]> result = new ArrayList<>();
        if (value == null || value.isEmpty()) return result;
        // A limit of -1 keeps trailing empty strings, which the next check then skips.
        for (String encoded : value.split("\\n", -1)) {
            // Blank lines are skipped, so a single-column row whose only field is empty or null is
            // not restored on decode.
            if (encoded.isEmpty()) continue;
            List<String> parsed = splitEscaped(encoded);
            while (parsed.size() < columns) parsed.add("");
            String[] row = new String[columns];
            for (int i = 0; i < columns; i++) row[i] = parsed.get(i);
            result.add(row);
        }
        return result;
    }

    /**
     * Reads the line one char at a time: a backslash marks the next char as escaped, an escaped n
     * or t becomes a newline or tab, any other escaped char is taken literally, and an unescaped
     * tab ends the current field. For example, backslash, t, a real tab, c gives the fields
     * "<tab>" and "c".
     */
    private static List<String> splitEscaped(String input) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean escaped = false;
        for (int i = 0; i < input.length(); i++) {
            char value = input.charAt(i);
            if (escaped) {
                if (value == 'n') {
                    current.append('\n');
                } else if (value == 't') {
                    current.append('\t');
                } else {
                    current.append(value);
                }
                escaped = false;
            } else if (value == '\\') {
                escaped = true;
            } else if (value == COLUMN_SEPARATOR) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(value);
            }
        }
        // A lone backslash at the end of the line has nothing to escape, so it is kept as a
        // literal backslash.
        if (escaped) {
            current.append('\\');
        }
        // The last field is always added, so a line with k unescaped tabs yields k+1 fields, and
        // an empty last field is kept.
        parts.add(current.toString());
        return parts;
    }

    private static String escape(String value) {
        // A null field is written as "", so it decodes as an empty string and never as null.
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char symbol = value.charAt(i);
            if (symbol == '\\') {
                // The backslash is doubled so that splitEscaped can tell a literal backslash apart
                // from the start of a newline or tab escape.
                builder.append("\\\\");
            } else if (symbol == '\n') {
                builder.append("\\n");
            } else if (symbol == '\t') {
                builder.append("\\t");
            } else {
                builder.append(symbol);
            }
        }
        return builder.toString();
    }
}
