/*
 * Stores two texts, inWords and single, under a code that is trimmed and uppercased, so " u+41" is
 * stored as "U+41". Null texts become empty strings.
 */
package ru.drateria.mymouse.model;

import java.util.Locale;
import java.util.Objects;

/** A Unicode symbol rule keyed by a U+ code. */
public final class UnicodeRule {
    public final String code;
    public final String inWords;
    public final String single;

    public UnicodeRule(String code, String inWords, String single) {
        this.code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        this.inWords = inWords == null ? "" : inWords;
        this.single = single == null ? "" : single;
    }

    public boolean isCodeValid() {
        // Accepts "U+" followed by one to six hex digits. Lowercase input has already been
        // uppercased by the constructor.
        return code.matches("U\\+[0-9A-F]{1,6}");
    }

    public boolean isValid() {
        // Valid when the code is well formed and at least one of the two texts is non-blank.
        return isCodeValid() && (!inWords.trim().isEmpty() || !single.trim().isEmpty());
    }

    /**
     * Parses the hex digits after "U+", so "U+41" gives 65. Returns -1 for a malformed code.
     */
    public int codePoint() {
        if (!isCodeValid()) return -1;
        try {
            return Integer.parseInt(code.substring(2), 16);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UnicodeRule)) return false;
        UnicodeRule rule = (UnicodeRule) other;
        return code.equals(rule.code) && inWords.equals(rule.inWords) && single.equals(rule.single);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, inWords, single);
    }
}
