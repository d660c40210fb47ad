/*
 * Holds one speech configuration whose full constructor normalizes every input. Numeric settings
 * are clamped to fixed ranges, null symbol strings get defaults, and each list is copied into an
 * unmodifiable list with null, blank or invalid items dropped. The two shorter constructors
 * delegate to the full one, filling in the flags they lack and the default text-symbol rules.
 * Because the fields are final and lists are copies, later changes to a caller's list do not reach
 * the profile. withVersion yields a copy that differs only in version.
 */
package ru.drateria.mymouse.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable speech profile with its values clamped to their valid ranges. */
public final class MyMouseProfile {
    public final int chunkBefore;
    public final int chunkDelay;
    public final int sampleRate;
    public final int commaDelay;
    public final String commaSymbol;
    public final int pointDelay;
    public final String pointSymbol;
    public final String decimalPoint;
    public final int maxSpeed;
    public final int minSpeed;
    public final int changeSpeedMode;
    public final int pause;
    public final int singleCyr;
    public final List<String> prepositionsRus;
    public final List<String> postpositionsRus;
    public final boolean firstDictionary;
    public final int abbreviations;
    public final boolean wordIntonation;
    public final boolean dictionaryEnabled;
    public final boolean readEmojis;
    public final boolean readPhoneNumbers;
    public final boolean readTextSymbols;
    public final List<ReplacementRule> textSymbolRules;
    public final List<UnicodeRule> unicodeRules;
    public final List<ReplacementRule> latinRules;
    public final List<ReplacementRule> singleLatinRules;
    public final long version;

    /**
     * This shorter form sets readEmojis and readPhoneNumbers to false and readTextSymbols to true.
     * It sets textSymbolRules to the four default symbol rules.
     */
    public MyMouseProfile(
            int chunkBefore,
            int chunkDelay,
            int sampleRate,
            int commaDelay,
            String commaSymbol,
            int pointDelay,
            String pointSymbol,
            String decimalPoint,
            int maxSpeed,
            int minSpeed,
            int changeSpeedMode,
            int pause,
            int singleCyr,
            List<String> prepositionsRus,
            List<String> postpositionsRus,
            boolean firstDictionary,
            int abbreviations,
            boolean wordIntonation,
            boolean dictionaryEnabled,
            List<UnicodeRule> unicodeRules,
            List<ReplacementRule> latinRules,
            List<ReplacementRule> singleLatinRules,
            long version) {
        this(chunkBefore, chunkDelay, sampleRate, commaDelay, commaSymbol, pointDelay, pointSymbol, decimalPoint,
                maxSpeed, minSpeed, changeSpeedMode, pause, singleCyr, prepositionsRus, postpositionsRus,
                firstDictionary, abbreviations, wordIntonation, dictionaryEnabled, false, false, true, defaultTextSymbolRules(), unicodeRules,
                latinRules, singleLatinRules, version);
    }

    /**
     * Like the full constructor, but readTextSymbols is fixed to true and textSymbolRules to the
     * default symbol rules.
     */
    public MyMouseProfile(
            int chunkBefore,
            int chunkDelay,
            int sampleRate,
            int commaDelay,
            String commaSymbol,
            int pointDelay,
            String pointSymbol,
            String decimalPoint,
            int maxSpeed,
            int minSpeed,
            int changeSpeedMode,
            int pause,
            int singleCyr,
            List<String> prepositionsRus,
            List<String> postpositionsRus,
            boolean firstDictionary,
            int abbreviations,
            boolean wordIntonation,
            boolean dictionaryEnabled,
            boolean readEmojis,
            boolean readPhoneNumbers,
            List<UnicodeRule> unicodeRules,
            List<ReplacementRule> latinRules,
            List<ReplacementRule> singleLatinRules,
            long version) {
        this(chunkBefore, chunkDelay, sampleRate, commaDelay, commaSymbol, pointDelay, pointSymbol, decimalPoint,
                maxSpeed, minSpeed, changeSpeedMode, pause, singleCyr, prepositionsRus, postpositionsRus,
                firstDictionary, abbreviations, wordIntonation, dictionaryEnabled, readEmojis, readPhoneNumbers, true,
                defaultTextSymbolRules(), unicodeRules, latinRules, singleLatinRules, version);
    }

    public MyMouseProfile(
            int chunkBefore,
            int chunkDelay,
            int sampleRate,
            int commaDelay,
            String commaSymbol,
            int pointDelay,
            String pointSymbol,
            String decimalPoint,
            int maxSpeed,
            int minSpeed,
            int changeSpeedMode,
            int pause,
            int singleCyr,
            List<String> prepositionsRus,
            List<String> postpositionsRus,
            boolean firstDictionary,
            int abbreviations,
            boolean wordIntonation,
            boolean dictionaryEnabled,
            boolean readEmojis,
            boolean readPhoneNumbers,
            boolean readTextSymbols,
            List<ReplacementRule> textSymbolRules,
            List<UnicodeRule> unicodeRules,
            List<ReplacementRule> latinRules,
            List<ReplacementRule> singleLatinRules,
            long version) {
        // Clamp bounds are inclusive. For example, a chunkDelay of 1500 is stored as 1000, and a
        // sampleRate of 4000 is stored as 8000.
        this.chunkBefore = clamp(chunkBefore, 0, 100);
        this.chunkDelay = clamp(chunkDelay, 0, 1000);
        this.sampleRate = clamp(sampleRate, 8000, 48000);
        this.commaDelay = clamp(commaDelay, 0, 1000);
        // Only null falls back to the default punctuation set. An empty string is kept as given
        // and is not trimmed, unlike decimalPoint below.
        this.commaSymbol = commaSymbol == null ? ",:;-" : commaSymbol;
        this.pointDelay = clamp(pointDelay, 0, 1000);
        this.pointSymbol = pointSymbol == null ? ".!?" : pointSymbol;
        this.decimalPoint = decimalPoint == null ? "" : decimalPoint.trim();
        this.maxSpeed = clamp(maxSpeed, 30, 1000);
        // maxSpeed must be assigned first because it is the upper bound here, which keeps minSpeed
        // no greater than maxSpeed. For example, a maxSpeed of 20 becomes 30, and then a minSpeed
        // of 500 also becomes 30.
        this.minSpeed = clamp(minSpeed, 30, this.maxSpeed);
        // Any mode other than 1 or 3 is stored as 0.
        this.changeSpeedMode = normalizeChangeSpeedMode(changeSpeedMode);
        this.pause = clamp(pause, 0, 5500);
        this.singleCyr = clamp(singleCyr, 0, 3);
        this.prepositionsRus = immutableStrings(prepositionsRus);
        this.postpositionsRus = immutableStrings(postpositionsRus);
        this.firstDictionary = firstDictionary;
        // Acts as a 0/1 switch: negatives become 0 and anything above 1 becomes 1.
        this.abbreviations = clamp(abbreviations, 0, 1);
        this.wordIntonation = wordIntonation;
        this.dictionaryEnabled = dictionaryEnabled;
        this.readEmojis = readEmojis;
        this.readPhoneNumbers = readPhoneNumbers;
        this.readTextSymbols = readTextSymbols;
        // The default rules supplied by the shorter constructors pass through the same validity
        // filter and copy as caller-supplied rules.
        this.textSymbolRules = immutableRules(textSymbolRules);
        this.unicodeRules = immutableUnicode(unicodeRules);
        this.latinRules = immutableRules(latinRules);
        this.singleLatinRules = immutableRules(singleLatinRules);
        this.version = version;
    }

    /**
     * Re-runs the full constructor with the current values. Since they are already in range,
     * clamping leaves them unchanged and only the version differs, while each list is copied
     * again.
     */
    public MyMouseProfile withVersion(long newVersion) {
        return new MyMouseProfile(chunkBefore, chunkDelay, sampleRate, commaDelay, commaSymbol, pointDelay,
                pointSymbol, decimalPoint, maxSpeed, minSpeed, changeSpeedMode, pause, singleCyr, prepositionsRus,
                postpositionsRus, firstDictionary, abbreviations, wordIntonation, dictionaryEnabled, readEmojis,
                readPhoneNumbers, readTextSymbols, textSymbolRules, unicodeRules, latinRules, singleLatinRules, newVersion);
    }

    /**
     * Checks the lower bound first, so if min exceeds max the result is min. For example, clamp(5,
     * 10, 3) returns 10. NativeConfig reuses this method for its own ranges.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        return Math.min(value, max);
    }

    /**
     * Each kept string is trimmed before it is stored, so " a " becomes "a". Null and
     * all-whitespace items are dropped, order is preserved, and a null list gives an empty list.
     */
    private static List<String> immutableStrings(List<String> values) {
        List<String> copy = new ArrayList<>();
        if (values != null) {
            for (String value : values) if (value != null && !value.trim().isEmpty()) copy.add(value.trim());
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Keeps the rule objects themselves, in their original order. Null rules and rules failing
     * isValid are skipped, and a null list gives an empty list.
     */
    private static List<ReplacementRule> immutableRules(List<ReplacementRule> values) {
        List<ReplacementRule> copy = new ArrayList<>();
        if (values != null) {
            for (ReplacementRule value : values) if (value != null && value.isValid()) copy.add(value);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Returns a fresh mutable list on each call, and the full constructor then filters and wraps
     * it.
     */
    private static List<ReplacementRule> defaultTextSymbolRules() {
        List<ReplacementRule> defaults = new ArrayList<>();
        defaults.add(new ReplacementRule("+", "плюс"));
        defaults.add(new ReplacementRule("-", "минус"));
        defaults.add(new ReplacementRule("*", "звезда"));
        defaults.add(new ReplacementRule("/", "слэш"));
        return defaults;
    }

    /**
     * Applies the same filtering as for replacement rules, but with UnicodeRule.isValid. Rules
     * with a malformed code, or with both texts blank, are dropped.
     */
    private static List<UnicodeRule> immutableUnicode(List<UnicodeRule> values) {
        List<UnicodeRule> copy = new ArrayList<>();
        if (values != null) {
            for (UnicodeRule value : values) if (value != null && value.isValid()) copy.add(value);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Public so that NativeConfig maps the mode to flags by the same rule. For example, 2 or -1
     * become 0, while 1 and 3 pass through.
     */
    public static int normalizeChangeSpeedMode(int value) {
        return value == 1 || value == 3 ? value : 0;
    }
}
