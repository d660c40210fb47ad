/*
 * Finds phone numbers with libphonenumber's findNumbers, using region RU and VALID leniency, and
 * replaces the raw text of each match with its digits spoken one by one as Russian words, set off
 * by spaces. Text between matches is copied unchanged, and when nothing is replaced the input
 * string itself is returned.
 */
package ru.drateria.mymouse.text;

import android.content.Context;

import io.michaelrocks.libphonenumber.android.PhoneNumberMatch;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import ru.drateria.mymouse.model.MyMouseProfile;

/**
 * Заменяет телефонные номера, найденные libphonenumber, и проговаривает каждую цифру отдельно.
 */
public final class PhoneNumberTextRewriter implements TextPreprocessor.OptionalRewriter {

    /**
     * The region findNumbers uses to read numbers written without a country code.
     */
    private static final String DEFAULT_REGION = "RU";
    /**
     * Indexed by the digit value 0 to 9 that Character.digit returns.
     */
    private static final String[] DIGIT_WORDS = {
            "ноль", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"
    };

    private final PhoneNumberUtil phoneNumberUtil;

    public PhoneNumberTextRewriter(PhoneNumberUtil phoneNumberUtil) {
        this.phoneNumberUtil = phoneNumberUtil;
    }

    public static PhoneNumberTextRewriter create(Context context) {
        return new PhoneNumberTextRewriter(PhoneNumberUtil.createInstance(context));
    }

    @Override
    public String rewrite(String text, MyMouseProfile profile) {
        if (text == null || text.length() == 0 || profile == null
                || !profile.readPhoneNumbers || phoneNumberUtil == null) {
            return text;
        }

        StringBuilder rewritten = null;
        int last = 0;
        // Passing Long.MAX_VALUE as maxTries puts no practical limit on how many candidates
        // findNumbers checks.
        Iterable<PhoneNumberMatch> matches = phoneNumberUtil.findNumbers(
                text, DEFAULT_REGION, PhoneNumberUtil.Leniency.VALID, Long.MAX_VALUE);

        for (PhoneNumberMatch match : matches) {
            // A match that starts before the end of the previous replacement is skipped, so
            // overlapping matches never copy or replace the same text twice.
            if (match.start() < last) {
                continue;
            }

            String spoken = speakRawPhoneNumber(match.rawString());
            // A match whose raw text produces no words stays in the output as it was, because the
            // next copy of text begins at the unchanged last.
            if (spoken.length() == 0) {
                continue;
            }

            if (rewritten == null) {
                // The builder is created only on the first replacement, so text without numbers
                // allocates nothing and the original string is returned; the extra 32 is only a
                // size hint.
                rewritten = new StringBuilder(text.length() + 32);
            }
            rewritten.append(text, last, match.start());

            appendReadable(rewritten, spoken);
            last = match.end();
        }

        // Appends whatever text follows the last replacement.
        return rewritten == null ? text : rewritten.append(text, last, text.length()).toString();
    }

    /**
     * Произносит каждую цифру номера отдельным словом; плюс в начале номера читается как «плюс»,
     * остальные знаки пропускаются.
     */
    static String speakRawPhoneNumber(String phoneNumber) {
        StringBuilder speech = new StringBuilder();
        boolean digitFound = false;

        for (int i = 0; phoneNumber != null && i < phoneNumber.length();) {
            int codePoint = phoneNumber.codePointAt(i);
            // The plus sign counts only before any word has been written, so "++7" gives "плюс
            // семь" and a plus after a digit is skipped; for example, "+7 (912) 0" gives "плюс
            // семь девять один два ноль", and null gives "".
            if (codePoint == '+' && !digitFound && speech.length() == 0) {
                appendWord(speech, "плюс");
            } else {
                int digit = Character.digit(codePoint, 10);
                if (digit >= 0) {
                    appendWord(speech, DIGIT_WORDS[digit]);
                    digitFound = true;
                }
            }
            i += Character.charCount(codePoint);
        }
        return speech.toString();
    }

    /**
     * Uses the same spacing rule as the emoji rewriter: a space before the number only when the
     * previous char is not whitespace, and always a space after it.
     */
    private static void appendReadable(StringBuilder builder, String spoken) {
        if (builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            builder.append(' ');
        }
        builder.append(spoken).append(' ');
    }

    private static void appendWord(StringBuilder builder, String word) {
        // Words are separated by single spaces, with none at the start or end.
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(word);
    }
}
