/*
 * Pairs a source string with its replacement. Null inputs are stored as empty strings, so the
 * fields are never null.
 */
package ru.drateria.mymouse.model;

import java.util.Objects;

/** One source-to-replacement rule. */
public final class ReplacementRule {
    public final String source;
    public final String replacement;

    public ReplacementRule(String source, String replacement) {
        this.source = source == null ? "" : source;
        this.replacement = replacement == null ? "" : replacement;
    }

    /**
     * A rule is valid only if both sides contain non-whitespace, and MyMouseProfile drops rules
     * that are not.
     */
    public boolean isValid() {
        return !source.trim().isEmpty() && !replacement.trim().isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ReplacementRule)) return false;
        ReplacementRule rule = (ReplacementRule) other;
        return source.equals(rule.source) && replacement.equals(rule.replacement);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, replacement);
    }
}
