/*
 * Rewrites raw text into a normalized form in which stray markup is removed, single letters,
 * consonant-only abbreviations, digit groups, decimal points and symbols are spelled out as words,
 * and short function words are glued to their neighbours. The public prepare method runs a fixed
 * chain of static string-to-string stages, each taking the previous stage's output, so their order
 * decides what each stage can still see. Profile-derived lookup tables are built once into a
 * CompiledProfile and cached per profile instance. A private-use joiner character is inserted
 * early to glue words together and is removed only near the end.
 */
package ru.drateria.mymouse.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.drateria.mymouse.model.DictionaryEntry;
import ru.drateria.mymouse.model.MyMouseProfile;
import ru.drateria.mymouse.model.ReplacementRule;
import ru.drateria.mymouse.model.UnicodeRule;

public final class TextPreprocessor {

    /**
     * Digit runs longer than this are read digit by digit, e.g. a 16-digit run becomes 16 single
     * digits separated by spaces.
     */
    private static final int MAX_NATIVE_NUMBER_DIGITS = 15;
    // Private-use marker gluing prepositions/postpositions to the adjacent word; removed before output.
    private static final char CLITIC_JOINER = '\uE000';
    /**
     * Letters that, standing alone before another word, are left as prepositions instead of being
     * spelled by applySingleCyr; 'б' is a target letter but not listed here, so a lone 'б' is
     * always spelled.
     */
    private static final String SERVICE_PREPOSITIONS = "вкс";

    /**
     * Each tag is replaced by a space rather than removed, so words on either side of it do not
     * merge.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Matches runs of Russian and ASCII Latin letters in either case; the joiner, digits and
     * punctuation end a match, so glued clitics are seen as separate words.
     */
    private static final Pattern WORD = Pattern.compile("[\\u0430-\\u044F\\u0451a-z]+",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Includes the combining acute accent so an accent mark stays inside the matched word.
     */
    private static final Pattern RUSSIAN_ACCENT_WORD = Pattern.compile(
            "[\\u0430-\\u044F\\u0451\\u0301]+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern BRAILLE_PATTERN = Pattern.compile("[\\u2800-\\u28FF]");

    /**
     * Two name tables: the general one covers all 33 Russian letters, the abbreviation one only
     * consonants and names 'л' as "эл" instead of "эль".
     */
    private static final Map<Character, String> CYR_LETTER_NAMES = createCyrLetterNames();
    private static final Map<Character, String> ABBREVIATION_CYR_LETTER_NAMES = createAbbreviationCyrLetterNames();

    /**
     * Applied in list order, each receiving the previous rewriter's output.
     */
    private final List<OptionalRewriter> optionalRewriters;
    /**
     * The cache is keyed by object identity, so changes made to the same profile object after its
     * first use are not reflected in the compiled tables.
     */
    private CompiledProfile cachedCompiledProfile;
    private MyMouseProfile cachedCompiledSource;

    public TextPreprocessor() {
        this(Collections.emptyList());
    }

    /**
     * A null list becomes empty; otherwise the list is copied, so later changes to the caller's
     * list have no effect.
     */
    public TextPreprocessor(List<OptionalRewriter> optionalRewriters) {
        this.optionalRewriters = optionalRewriters == null
                ? Collections.emptyList()
                : new ArrayList<OptionalRewriter>(optionalRewriters);
    }

    public String prepare(String text, MyMouseProfile profile, List<DictionaryEntry> dictionary) {
        return prepare(text, profile, dictionary, false);
    }

    public String prepare(String text, MyMouseProfile profile, List<DictionaryEntry> dictionary, boolean explicitPaste) {
        // A null dictionary is allowed, but null text or profile yields an empty string.
        if (text == null || profile == null) return "";

        CompiledProfile compiled = compiledProfile(profile);
        String result = TAG.matcher(text).replaceAll(" ");
        // No-break spaces are turned into plain spaces because Character.isWhitespace is false for
        // them, and the whitespace scans in the joining stages would otherwise not cross them.
        result = result.replace('\u00A0', ' ').replace('\u202F', ' ');
        result = BRAILLE_PATTERN.matcher(result).replaceAll(" ");
        // Shortcut for a lone letter: with singleCyr mode 1 or 3, " К " returns "ка" at once and
        // skips every later stage. An explicit paste takes this path only if its trimmed text is
        // still one target letter; otherwise it falls through.
        if ((explicitPaste || isSingleVisibleLetter(result)) && (profile.singleCyr == 1 || profile.singleCyr == 3)) {
            String singleCyr = cyrNameIfTarget(result.trim());
            if (singleCyr != null) return singleCyr;
        }

        // firstDictionary decides whether the dictionary runs here, before the rewriters and
        // joining, or at the foundation step below; exactly one of the two applies it.
        String beforeFoundation = profile.firstDictionary ? applyDictionary(result, profile, dictionary) : result;
        beforeFoundation = applyOptionalRewriters(beforeFoundation, profile);
        // Prepositions are joined before applySingleCyr so that, e.g., "в доме" is already "в",
        // joiner, "доме"; the service-preposition check then skips the joiner and leaves "в"
        // unspelled.
        beforeFoundation = joinPrepositions(beforeFoundation, compiled);
        beforeFoundation = joinPostpositions(beforeFoundation, compiled);
        beforeFoundation = applySingleCyr(beforeFoundation, profile);
        // Runs after single letters have been named, and names such as "бэ" contain vowels, so
        // they are never re-spelled as abbreviations.
        beforeFoundation = applyAbbreviations(beforeFoundation, profile, compiled.singleLatinMap);

        String foundation = profile.firstDictionary ? beforeFoundation : applyDictionary(beforeFoundation, profile, dictionary);
        foundation = applyUnicodeRules(foundation, compiled);
        // Leading-zero expansion runs before separators are split, because it uses the separators
        // to decide whether a run is part of a larger number.
        foundation = expandLeadingZeroDigitGroups(foundation);
        // Decimal points are worded before splitDigitSeparators: with the setting ".", "3.5"
        // becomes "3 точка 5"; with an empty setting the later split gives "3 5".
        foundation = applyDecimalPoint(foundation, profile);
        foundation = splitDigitSeparators(foundation);
        // Symbols are read after digit separators have become spaces, so ':' ',' '.' inside
        // numbers are not read as symbols.
        foundation = applyReadableTextSymbols(foundation, compiled.textSymbolMap);
        foundation = applySingleLatin(foundation, compiled.singleLatinMap);
        foundation = splitLetterAfterNumber(foundation);
        foundation = applyLatinRules(foundation, compiled);

        result = replaceAccentInWords(foundation);
        // Removing the joiners glues words: "в доме" ends as "вдоме", because joinPreposition
        // already dropped the whitespace.
        result = stripCliticJoiners(result);

        return normalizeSpaces(result);
    }

    /**
     * Synchronized because the two cache fields are shared by all callers; a different profile
     * instance replaces the cached entry rather than adding to it.
     */
    private synchronized CompiledProfile compiledProfile(MyMouseProfile profile) {
        if (cachedCompiledSource == profile && cachedCompiledProfile != null) return cachedCompiledProfile;

        cachedCompiledSource = profile;
        cachedCompiledProfile = new CompiledProfile(profile);
        return cachedCompiledProfile;
    }

    /**
     * Null rewriters are skipped.
     */
    private String applyOptionalRewriters(String result, MyMouseProfile profile) {
        String current = result;
        for (OptionalRewriter rewriter : optionalRewriters) {
            if (rewriter != null) current = rewriter.rewrite(current, profile);
        }
        return current;
    }

    /**
     * Plain, case-sensitive literal replacement in list order, so a later entry can rewrite the
     * output of an earlier one; skipped when the dictionary is disabled or empty.
     */
    private static String applyDictionary(String result, MyMouseProfile profile, List<DictionaryEntry> dictionary) {
        if (!profile.dictionaryEnabled || dictionary == null || dictionary.isEmpty()) return result;

        for (DictionaryEntry entry : dictionary) {
            if (entry != null && entry.isValid()) {
                result = result.replace(entry.source, entry.replacement);
            }
        }
        return result;
    }

    /**
     * Only words of two or more letters made purely of consonants are spelled. StringBuffer is
     * used because Matcher.appendReplacement takes one, and quoteReplacement keeps '$' and '\' in
     * names literal.
     */
    private static String applyAbbreviations(String result, MyMouseProfile profile, Map<String, String> singleLatinMap) {
        if (profile.abbreviations == 0 || result.length() == 0) return result;

        Matcher matcher = WORD.matcher(result);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group();
            String spelled = null;
            if (word.length() > 1 && shouldSpellAbbreviation(word, profile.abbreviations)) {
                spelled = spellWord(word, singleLatinMap);
            }
            if (spelled != null) word = spelled;
            matcher.appendReplacement(output, Matcher.quoteReplacement(word));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Any non-zero mode behaves the same here: only the consonant-only test decides.
     */
    private static boolean shouldSpellAbbreviation(String word, int mode) {
        if (mode == 0) return false;
        if (isConsonantOnly(word)) return true;
        return false;
    }

    /**
     * True only when every code point is an ASCII Latin or Russian letter with no lower-case
     * letter and there is at least one letter.
     */
    private static boolean isUppercaseWord(String word) {
        boolean hasLetter = false;
        int index = 0;
        while (index < word.length()) {
            int codePoint = word.codePointAt(index);
            if (!isRuOrLatinLetter(codePoint)) return false;
            if (Character.isLowerCase(codePoint)) return false;
            hasLetter = true;
            index += Character.charCount(codePoint);
        }
        return hasLetter;
    }

    /**
     * Each letter is named from the abbreviation table, then the general table, then the
     * single-Latin map, else kept as is. A glued word joins names without spaces, e.g. "мвд" gives
     * "эмвэдэ"; with no Latin map entries "xz" gives "x z".
     */
    private static String spellWord(String word, Map<String, String> singleLatinMap) {
        StringBuilder out = new StringBuilder();
        boolean glued = isGluedAbbreviationWord(word, singleLatinMap);
        int index = 0;
        while (index < word.length()) {
            int codePoint = word.codePointAt(index);
            if (out.length() > 0 && !glued) out.append(' ');
            char ch = (char) codePoint;
            char lower = Character.toLowerCase(ch);
            String name = ABBREVIATION_CYR_LETTER_NAMES.get(lower);
            if (name == null) name = CYR_LETTER_NAMES.get(lower);
            if (name != null) {
                out.append(name);
            } else {
                String latin = singleLatinMap.get(String.valueOf(lower));
                out.append(latin == null ? new String(Character.toChars(codePoint)) : latin);
            }
            index += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /**
     * True only when every letter has an abbreviation name or a single-Latin entry; an empty word
     * returns false.
     */
    private static boolean isGluedAbbreviationWord(String word, Map<String, String> singleLatinMap) {
        boolean hasLetter = false;
        int index = 0;
        while (index < word.length()) {
            int codePoint = word.codePointAt(index);
            if (codePoint > 0xFFFF) return false;
            char lower = Character.toLowerCase((char) codePoint);
            if (!ABBREVIATION_CYR_LETTER_NAMES.containsKey(lower)
                    && !singleLatinMap.containsKey(String.valueOf(lower))) {
                return false;
            }
            hasLetter = true;
            index += Character.charCount(codePoint);
        }
        return hasLetter;
    }

    /**
     * Any vowel, 'й', 'ъ', 'ь', Latin 'y' or non-letter makes this false, so such words are never
     * spelled.
     */
    private static boolean isConsonantOnly(String word) {
        boolean hasLetter = false;
        for (int index = 0; index < word.length(); index++) {
            char ch = Character.toLowerCase(word.charAt(index));
            if (!isRuOrLatinLetter(ch)) return false;
            if (!isAbbrevConsonant(ch)) return false;
            hasLetter = true;
        }
        return hasLetter;
    }

    /**
     * Modes 1 to 3 name a standalone б, в, к or с: "витамин б" becomes "витамин бэ", while "к
     * дому" is kept. A quoted letter such as "'в' дом" is not treated as a preposition, so it is
     * spelled.
     */
    private static String applySingleCyr(String text, MyMouseProfile profile) {
        if (profile.singleCyr != 1 && profile.singleCyr != 2 && profile.singleCyr != 3) return text;

        StringBuilder out = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (isTargetCyr(ch)
                    && isBoundary(text, index - 1)
                    && isBoundary(text, index + 1)
                    && !isServicePrepositionBeforeWord(text, index)) {
                out.append(CYR_LETTER_NAMES.get(Character.toLowerCase(ch)));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * The words come longest first from CompiledProfile, and each pass works on the previous
     * pass's output.
     */
    private static String joinPrepositions(String text, CompiledProfile profile) {
        String current = text;
        for (String word : profile.prepositions) {
            current = joinPreposition(current, word);
        }
        return current;
    }

    private static String joinPostpositions(String text, CompiledProfile profile) {
        String current = text;
        for (String word : profile.postpositions) {
            current = joinPostposition(current, word);
        }
        return current;
    }

    /**
     * A symbol with a Russian or Latin letter on either side uses the in-word variant, otherwise
     * the single one; an empty choice falls back to the other variant, and if both are empty the
     * character is kept.
     */
    private static String applyUnicodeRules(String text, CompiledProfile profile) {
        if (profile.unicodeRules.isEmpty()) return text;

        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            UnicodeRule rule = profile.unicodeRules.get(codePoint);
            if (rule == null) {
                out.appendCodePoint(codePoint);
            } else {
                // The letter after is checked past the whole code point, so a supplementary-plane
                // symbol is measured correctly.
                boolean inWord = isLetterBefore(text, index) || isLetterAfter(text, index + Character.charCount(codePoint));
                String value = inWord ? rule.inWords : rule.single;
                if (value == null || value.length() == 0) value = inWord ? rule.single : rule.inWords;
                if (value == null || value.length() == 0) out.appendCodePoint(codePoint);
                else out.append(value);
            }
            index += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /**
     * An empty setting turns this stage off. Only '.' in the text is ever replaced; the setting
     * only chooses the word spoken.
     */
    private static String applyDecimalPoint(String text, MyMouseProfile profile) {
        if (profile.decimalPoint.length() == 0) return text;

        String word = decimalWord(profile.decimalPoint);
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == '.' && isDecimalPoint(text, index)) {
                appendWord(out, word);
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * "." and "," map to their Russian names; any other setting is used verbatim as the word.
     */
    private static String decimalWord(String value) {
        if (".".equals(value)) return "точка";
        if (",".equals(value)) return "запятая";
        return value;
    }

    /**
     * A run of digits not touching a letter or a digit separator is spelled digit by digit when it
     * starts with 0 and has more than one digit, or is longer than the limit: "007" gives "0 0 7",
     * while "a007" and "0.5" stay unchanged.
     */
    private static String expandLeadingZeroDigitGroups(String text) {
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            char ch = text.charAt(index);
            if (Character.isDigit(ch)) {
                boolean beforeLetter = index > 0 && Character.isLetter(text.charAt(index - 1));
                int start = index;
                while (index < text.length() && Character.isDigit(text.charAt(index))) index++;
                boolean afterLetter = index < text.length() && Character.isLetter(text.charAt(index));
                int length = index - start;
                boolean separator = isDigitSeparatorBetweenDigits(text, start - 1)
                        || isDigitSeparatorBetweenDigits(text, index);
                boolean leadingZero = length > 1 && text.charAt(start) == '0';
                boolean veryLong = length > MAX_NATIVE_NUMBER_DIGITS;
                if (!beforeLetter && !afterLetter && !separator && (leadingZero || veryLong)) {
                    int pos = start;
                    while (pos < index) {
                        if (pos > start) out.append(' ');
                        out.append(text.charAt(pos));
                        pos++;
                    }
                } else {
                    out.append(text, start, index);
                }
            } else {
                out.append(ch);
                index++;
            }
        }
        return out.toString();
    }

    /**
     * Output length equals input length: "12:30" becomes "12 30" and "1,000" becomes "1 000".
     */
    private static String splitDigitSeparators(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            out.append(isDigitSeparatorBetweenDigits(text, index) ? ' ' : text.charAt(index));
        }
        return out.toString();
    }

    /**
     * Positions at either end of the text never count, since both neighbours must be digits.
     */
    private static boolean isDigitSeparatorBetweenDigits(String text, int index) {
        if (index <= 0 || index + 1 >= text.length()) return false;
        if (!Character.isDigit(text.charAt(index - 1)) || !Character.isDigit(text.charAt(index + 1))) return false;
        char ch = text.charAt(index);
        return ch == ':' || ch == ',' || ch == '.';
    }

    /**
     * Each replaced symbol is padded with spaces by appendWord; an empty map means symbol reading
     * is off.
     */
    private static String applyReadableTextSymbols(String text, Map<Integer, String> replacements) {
        if (replacements.isEmpty()) return text;

        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            String word = readableTextSymbolWord(text, index, codePoint, replacements);
            if (word == null) out.appendCodePoint(codePoint);
            else appendWord(out, word);
            index += Character.charCount(codePoint);
        }
        return out.toString();
    }

    private static String readableTextSymbolWord(String text, int index, int codePoint, Map<Integer, String> replacements) {
        // Returning null keeps the character: '+' between Russian letters is a stress mark, '-'
        // between letters is a hyphen.
        if (codePoint == '+' && isStressMarker(text, index)) return null;
        if (codePoint == '-' && isHyphenBetweenLetters(text, index)) return null;
        return replacements.get(codePoint);
    }

    /**
     * For example, the '+' in "мол+око" is kept.
     */
    private static boolean isStressMarker(String text, int index) {
        if (index <= 0 || index + 1 >= text.length()) return false;
        return isRussianCyrillic(text.charAt(index - 1))
                && isRussianCyrillic(text.charAt(index + 1));
    }

    private static boolean isHyphenBetweenLetters(String text, int index) {
        if (index <= 0 || index + 1 >= text.length()) return false;
        return isRuOrLatinLetter(text.charAt(index - 1))
                && isRuOrLatinLetter(text.charAt(index + 1));
    }

    /**
     * Only an ASCII Latin letter with non-letters on both sides is replaced, looked up in lower
     * case; a Cyrillic neighbour also blocks it.
     */
    private static String applySingleLatin(String text, Map<String, String> singleLatinMap) {
        if (singleLatinMap.isEmpty()) return text;

        StringBuilder out = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            String replacement = null;
            if (isAsciiLatin(ch)
                    && isBoundary(text, index - 1)
                    && isBoundary(text, index + 1)) {
                replacement = singleLatinMap.get(String.valueOf(Character.toLowerCase(ch)));
            }
            if (replacement != null) out.append(replacement);
            else out.append(ch);
        }
        return out.toString();
    }

    /**
     * Rules are already ordered longest source first; each rule scans the previous rule's output,
     * so a replacement can be matched again by a later rule.
     */
    private static String applyLatinRules(String text, CompiledProfile profile) {
        String current = text;
        for (ReplacementRule rule : profile.latinRules) {
            current = replaceIgnoreCase(current, rule.source, rule.replacement);
        }
        return current;
    }

    /**
     * Only a digit followed by a letter is split, so "5кг" becomes "5 кг" but "кг5" stays.
     */
    private static String splitLetterAfterNumber(String text) {
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            out.append(ch);
            if (index + 1 < text.length()
                    && Character.isDigit(ch)
                    && isRuOrLatinLetter(text.charAt(index + 1))) {
                out.append(' ');
            }
        }
        return out.toString();
    }

    /**
     * Matches the preposition case-insensitively at a word start, requires at least one whitespace
     * after it and then a letter that is not a lone letter token. The whitespace is dropped in
     * favour of the joiner, and scanning resumes at the next word. Since whitespace must follow
     * directly, "во" never matches "в", and in "в к дому" the "в" stays apart because "к" is a
     * lone letter.
     */
    private static String joinPreposition(String text, String preposition) {
        StringBuilder out = null;
        int copyFrom = 0;
        int index = 0;
        int prepositionLength = preposition.length();
        while (index <= text.length() - prepositionLength) {
            if (isBoundary(text, index - 1)
                    && text.regionMatches(true, index, preposition, 0, prepositionLength)) {
                int wordStart = index + prepositionLength;
                int afterSpaces = wordStart;
                while (afterSpaces < text.length() && Character.isWhitespace(text.charAt(afterSpaces))) {
                    afterSpaces++;
                }
                if (afterSpaces > wordStart
                        && afterSpaces < text.length()
                        && Character.isLetter(text.codePointAt(afterSpaces))
                        && !isStandaloneLetterToken(text, afterSpaces)) {
                    if (out == null) out = new StringBuilder(text.length());
                    out.append(text, copyFrom, wordStart).append(CLITIC_JOINER);
                    copyFrom = afterSpaces;
                    index = copyFrom;
                    continue;
                }
            }
            index++;
        }
        // Without any match the original string is returned without copying.
        return out == null ? text : out.append(text, copyFrom, text.length()).toString();
    }

    /**
     * True when the letter at this position is в, к or с, is not quoted or bracketed, and the next
     * non-space, non-joiner character starts a word longer than one letter.
     */
    private static boolean isServicePrepositionBeforeWord(String text, int prepositionStart) {
        if (isQuotedLiteralSingleChar(text, prepositionStart)) return false;
        if (SERVICE_PREPOSITIONS.indexOf(Character.toLowerCase(text.charAt(prepositionStart))) < 0) return false;
        int index = prepositionStart + 1;
        while (index < text.length() && isSpaceOrCliticJoiner(text.charAt(index))) index++;
        return index < text.length()
                && Character.isLetter(text.codePointAt(index))
                && !isStandaloneLetterToken(text, index);
    }

    private static boolean isQuotedLiteralSingleChar(String text, int index) {
        return (index > 0 && isSingleQuoteOrBracket(text.charAt(index - 1)))
                || (index + 1 < text.length() && isSingleQuoteOrBracket(text.charAt(index + 1)));
    }

    /**
     * Looks for whitespace preceded by a letter and followed by the postposition ending at a word
     * boundary, then replaces that whitespace with the joiner. If the list holds "же", "кто же"
     * ends as "ктоже".
     */
    private static String joinPostposition(String text, String postposition) {
        StringBuilder out = null;
        int copyFrom = 0;
        int index = 0;
        int postpositionLength = postposition.length();
        while (index <= text.length() - postpositionLength) {
            if (index > 0 && Character.isWhitespace(text.charAt(index))) {
                int wordStart = index;
                while (wordStart < text.length() && Character.isWhitespace(text.charAt(wordStart))) {
                    wordStart++;
                }
                int wordEnd = wordStart + postpositionLength;
                if (wordStart > index
                        && wordEnd <= text.length()
                        && isLetterBefore(text, index)
                        && text.regionMatches(true, wordStart, postposition, 0, postpositionLength)
                        && isBoundary(text, wordEnd)) {
                    if (out == null) out = new StringBuilder(text.length());
                    out.append(text, copyFrom, index).append(CLITIC_JOINER).append(text, wordStart, wordEnd);
                    copyFrom = wordEnd;
                    index = copyFrom;
                    continue;
                }
            }
            index++;
        }
        return out == null ? text : out.append(text, copyFrom, text.length()).toString();
    }

    /**
     * Needs a digit after the point and a digit, whitespace or the text start before it: ".5" and
     * "3.5" qualify, "x.5" does not.
     */
    private static boolean isDecimalPoint(String text, int pointIndex) {
        if (pointIndex + 1 >= text.length() || !Character.isDigit(text.charAt(pointIndex + 1))) return false;
        if (pointIndex == 0) return true;
        char before = text.charAt(pointIndex - 1);
        return Character.isDigit(before) || Character.isWhitespace(before);
    }

    /**
     * Exactly one code point after trimming, and it is a letter of any script.
     */
    private static boolean isSingleVisibleLetter(String text) {
        String trimmed = text.trim();
        return trimmed.codePointCount(0, trimmed.length()) == 1 && Character.isLetter(trimmed.codePointAt(0));
    }

    /**
     * Gives a letter name only for a one-character string holding б, в, к or с in either case.
     */
    private static String cyrNameIfTarget(String word) {
        if (word.length() == 0) return null;
        int codePoint = word.codePointAt(0);
        if (word.codePointCount(0, word.length()) != 1) return null;
        char ch = Character.toLowerCase((char) codePoint);
        return isTargetCyr(ch) ? CYR_LETTER_NAMES.get(ch) : null;
    }

    private static boolean isTargetCyr(char ch) {
        ch = Character.toLowerCase(ch);
        return ch == 'б' || ch == 'в' || ch == 'к' || ch == 'с';
    }

    /**
     * Positions outside the text count as boundaries, as does any character that is not an ASCII
     * Latin or Russian letter, including digits, punctuation and the joiner.
     */
    private static boolean isBoundary(String text, int index) {
        return index < 0 || index >= text.length() || !isRuOrLatinLetter(text.charAt(index));
    }

    private static boolean isSpaceOrCliticJoiner(char ch) {
        return Character.isWhitespace(ch) || ch == CLITIC_JOINER;
    }

    /**
     * True for a single Russian or Latin letter with boundaries on both sides, such as the "к" in
     * "в к дому".
     */
    private static boolean isStandaloneLetterToken(String text, int start) {
        if (start < 0 || start >= text.length()) return false;
        int codePoint = text.codePointAt(start);
        if (!isRuOrLatinLetter(codePoint)) return false;
        int end = start + Character.charCount(codePoint);
        return isBoundary(text, start - 1) && isBoundary(text, end);
    }

    private static boolean isLetterBefore(String text, int index) {
        if (index <= 0) return false;
        return isRuOrLatinLetter(text.codePointBefore(index));
    }

    private static boolean isLetterAfter(String text, int index) {
        if (index >= text.length()) return false;
        return isRuOrLatinLetter(text.codePointAt(index));
    }

    /**
     * Supplementary-plane code points are never treated as letters here.
     */
    private static boolean isRuOrLatinLetter(int codePoint) {
        if (codePoint > 0xFFFF) return false;
        char ch = (char) codePoint;
        return isAsciiLatin(ch) || isRussianCyrillic(ch);
    }

    /**
     * 'ё' is checked separately because it lies outside the contiguous 'а' to 'я' range.
     */
    private static boolean isRussianCyrillic(char ch) {
        ch = Character.toLowerCase(ch);
        return (ch >= 'а' && ch <= 'я') || ch == 'ё';
    }

    private static boolean isAbbrevConsonant(char ch) {
        return ("bcdfghjklmnpqrstvwxz"
                + "бвгджзклмнпрстфхцчшщ")
                .indexOf(Character.toLowerCase(ch)) >= 0;
    }

    private static boolean isCyrVowel(char ch) {
        return "аеёиоуыэюя".indexOf(ch) >= 0;
    }

    /**
     * Adds a space before the word unless the output is empty or already ends in a space, and
     * always adds one after; normalizeSpaces later collapses any doubles.
     */
    private static void appendWord(StringBuilder out, String word) {
        if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
        out.append(word).append(' ');
    }

    /**
     * Keys are lower-cased with Locale.ROOT to match the lower-cased lookups; a later duplicate
     * source overwrites an earlier one.
     */
    private static Map<String, String> replacementMap(List<ReplacementRule> rules) {
        Map<String, String> out = new HashMap<String, String>();
        if (rules == null) return out;
        for (ReplacementRule rule : rules) {
            if (rule != null && rule.isValid()) out.put(rule.source.toLowerCase(Locale.ROOT), rule.replacement);
        }
        return out;
    }

    /**
     * Blank and null words are dropped and the rest trimmed, then sorted by descending length; the
     * sort is stable, so words of equal length keep their input order.
     */
    private static List<String> sortedByLength(Iterable<String> words) {
        List<String> out = new ArrayList<String>();
        if (words != null) {
            for (String word : words) {
                if (word != null && word.trim().length() > 0) out.add(word.trim());
            }
        }
        Collections.sort(out, new Comparator<String>() {
            @Override public int compare(String left, String right) {
                return right.length() - left.length();
            }
        });
        return out;
    }

    /**
     * в, к and с are always present, whatever the profile lists.
     */
    private static List<String> prepositionWords(MyMouseProfile profile) {
        Set<String> values = new HashSet<String>(profile.prepositionsRus);
        values.add("в");
        values.add("к");
        values.add("с");
        return sortedByLength(values);
    }

    private static List<String> postpositionWords(MyMouseProfile profile) {
        return sortedByLength(profile.postpositionsRus);
    }

    /**
     * Keyed by code point; a later valid rule for the same code point replaces an earlier one.
     */
    private static Map<Integer, UnicodeRule> unicodeRuleMap(MyMouseProfile profile) {
        Map<Integer, UnicodeRule> out = new HashMap<Integer, UnicodeRule>();
        for (UnicodeRule rule : profile.unicodeRules) {
            if (rule != null && rule.isValid()) out.put(rule.codePoint(), rule);
        }
        return out;
    }

    /**
     * Only rules whose trimmed source is a single code point are kept, with trimmed replacements;
     * the map stays empty when symbol reading is off.
     */
    private static Map<Integer, String> textSymbolMap(MyMouseProfile profile) {
        Map<Integer, String> out = new HashMap<Integer, String>();
        if (!profile.readTextSymbols) return out;
        for (ReplacementRule rule : profile.textSymbolRules) {
            if (rule == null || !rule.isValid()) continue;
            String trimmed = rule.source.trim();
            if (trimmed.codePointCount(0, trimmed.length()) != 1) continue;
            out.put(trimmed.codePointAt(0), rule.replacement.trim());
        }
        return out;
    }

    /**
     * Sorting happens before filtering and is stable, so rules with sources of equal length keep
     * their profile order.
     */
    private static List<ReplacementRule> sortedLatinRules(MyMouseProfile profile) {
        List<ReplacementRule> out = new ArrayList<ReplacementRule>(profile.latinRules);
        Collections.sort(out, new Comparator<ReplacementRule>() {
            @Override public int compare(ReplacementRule left, ReplacementRule right) {
                return right.source.length() - left.source.length();
            }
        });
        List<ReplacementRule> valid = new ArrayList<ReplacementRule>();
        for (ReplacementRule rule : out) {
            if (rule != null && rule.isValid()) valid.add(rule);
        }
        return valid;
    }

    /**
     * Non-overlapping, left-to-right and case-insensitive; scanning resumes after each inserted
     * replacement, so the replacement itself is never matched again in this pass.
     */
    private static String replaceIgnoreCase(String text, String source, String replacement) {
        if (source == null || source.length() == 0 || replacement == null || text.length() == 0) return text;

        StringBuilder out = null;
        int copyFrom = 0;
        int index = 0;
        while (index <= text.length() - source.length()) {
            if (text.regionMatches(true, index, source, 0, source.length())) {
                if (out == null) out = new StringBuilder(text.length() + replacement.length());
                out.append(text, copyFrom, index).append(replacement);
                index += source.length();
                copyFrom = index;
            } else {
                index++;
            }
        }
        return out == null ? text : out.append(text, copyFrom, text.length()).toString();
    }

    /**
     * Only tabs, CR, LF and plain spaces are collapsed; other whitespace characters stay as they
     * are.
     */
    private static String normalizeSpaces(String text) {
        return text.replaceAll("[\\t\\r\\n ]+", " ").trim();
    }

    /**
     * The first combining acute in a word becomes '+' at its position, e.g. "моло́ко" becomes
     * "моло+ко"; any further accents in the same word become spaces.
     */
    private static String replaceAccentInWords(String text) {
        Matcher matcher = RUSSIAN_ACCENT_WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String word = matcher.group();
            int accentPos = word.indexOf('\u0301');
            if (accentPos >= 0) {
                word = word.substring(0, accentPos) + '+' + word.substring(accentPos + 1).replace('\u0301', ' ');
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(word));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String stripCliticJoiners(String text) {
        if (text.indexOf(CLITIC_JOINER) < 0) return text;
        return text.replace(String.valueOf(CLITIC_JOINER), "");
    }

    private static boolean isAsciiLatin(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    private static boolean isSingleQuoteOrBracket(char ch) {
        return ch == '\'' || ch == '"' || ch == '«' || ch == '»'
                || ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '{' || ch == '}';
    }

    /**
     * The general table, used for lone letters and as the fallback when spelling.
     */
    private static Map<Character, String> createCyrLetterNames() {
        Map<Character, String> out = new HashMap<Character, String>();
        out.put('а', "а");
        out.put('б', "бэ");
        out.put('в', "вэ");
        out.put('г', "гэ");
        out.put('д', "дэ");
        out.put('е', "е");
        out.put('ё', "ё");
        out.put('ж', "жэ");
        out.put('з', "зэ");
        out.put('и', "и");
        out.put('й', "ий");
        out.put('к', "ка");
        out.put('л', "эль");
        out.put('м', "эм");
        out.put('н', "эн");
        out.put('о', "о");
        out.put('п', "пэ");
        out.put('р', "эр");
        out.put('с', "эс");
        out.put('т', "тэ");
        out.put('у', "у");
        out.put('ф', "эф");
        out.put('х', "ха");
        out.put('ц', "цэ");
        out.put('ч', "че");
        out.put('ш', "ша");
        out.put('щ', "ща");
        out.put('ъ', "твердый знак");
        out.put('ы', "ы");
        out.put('ь', "мягкий знак");
        out.put('э', "э");
        out.put('ю', "ю");
        out.put('я', "я");
        return out;
    }

    /**
     * Consulted first when spelling abbreviations, and the table that decides whether a word is
     * glued.
     */
    private static Map<Character, String> createAbbreviationCyrLetterNames() {
        Map<Character, String> out = new HashMap<Character, String>();
        out.put('б', "бэ");
        out.put('в', "вэ");
        out.put('г', "гэ");
        out.put('д', "дэ");
        out.put('ж', "жэ");
        out.put('з', "зэ");
        out.put('к', "ка");
        out.put('л', "эл");
        out.put('м', "эм");
        out.put('н', "эн");
        out.put('п', "пэ");
        out.put('р', "эр");
        out.put('с', "эс");
        out.put('т', "тэ");
        out.put('ф', "эф");
        out.put('х', "ха");
        out.put('ц', "цэ");
        out.put('ч', "че");
        out.put('ш', "ша");
        out.put('щ', "ща");
        return out;
    }

    /**
     * Hook run after the early dictionary stage and before clitic joining; it receives the current
     * text and the profile and returns the new text.
     */
    public interface OptionalRewriter {
        String rewrite(String text, MyMouseProfile profile);
    }

    /**
     * Profile lists and rules turned into lookup maps and length-sorted lists, built once per
     * cached profile instance and only read afterwards.
     */
    private static final class CompiledProfile {

        final List<String> prepositions;
        final List<String> postpositions;
        final Map<Integer, UnicodeRule> unicodeRules;
        final Map<String, String> singleLatinMap;
        final Map<Integer, String> textSymbolMap;
        final List<ReplacementRule> latinRules;

        CompiledProfile(MyMouseProfile profile) {
            prepositions = prepositionWords(profile);
            postpositions = postpositionWords(profile);
            unicodeRules = unicodeRuleMap(profile);
            singleLatinMap = replacementMap(profile.singleLatinRules);
            textSymbolMap = textSymbolMap(profile);
            latinRules = sortedLatinRules(profile);
        }
    }
}
