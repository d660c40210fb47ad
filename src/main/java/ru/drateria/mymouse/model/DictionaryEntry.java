/*
 * Holds a source string, its replacement and an order number. Null inputs are stored as empty
 * strings, so no field is ever null.
 */
package ru.drateria.mymouse.model;

import java.util.Objects;

/** One dictionary entry: a source, its replacement and its order. */
public final class DictionaryEntry {
    public final String source;
    public final String replacement;
    public final int order;

    public DictionaryEntry(String source, String replacement) {
        this(source, replacement, 0);
    }

    public DictionaryEntry(String source, String replacement, int order) {
        this.source = source == null ? "" : source;
        this.replacement = replacement == null ? "" : replacement;
        this.order = order;
    }

    /**
     * An entry is valid only when both the source and the replacement contain a non-whitespace
     * character. The strings themselves are kept untrimmed.
     */
    public boolean isValid() {
        return !source.trim().isEmpty() && !replacement.trim().isEmpty();
    }

    /**
     * Equality covers all three fields, so two entries that differ only in order are distinct.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DictionaryEntry)) return false;
        DictionaryEntry entry = (DictionaryEntry) other;
        return source.equals(entry.source) && replacement.equals(entry.replacement) && order == entry.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, replacement, order);
    }
}
