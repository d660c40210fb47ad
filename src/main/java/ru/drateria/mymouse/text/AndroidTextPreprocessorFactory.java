/*
 * Builds a TextPreprocessor that holds two optional rewriters, one for emoji and then one for
 * phone numbers. Each one is wrapped so that its costly delegate is created only on the first call
 * in which the profile enables that feature. Both wrappers keep the application context when there
 * is one, skip all work for null or empty text, and create their delegate under double-checked
 * locking so it is built once.
 */
package ru.drateria.mymouse.text;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.drateria.mymouse.model.MyMouseProfile;

public final class AndroidTextPreprocessorFactory {
    private AndroidTextPreprocessorFactory() {
    }

    public static TextPreprocessor create(Context context) {
        // The emoji wrapper is added before the phone-number wrapper, and TextPreprocessor
        // receives the list in that order.
        List<TextPreprocessor.OptionalRewriter> rewriters = new ArrayList<>();
        rewriters.add(new LazyEmojiRewriter(context));
        rewriters.add(new LazyPhoneNumberRewriter(context));
        return new TextPreprocessor(rewriters);
    }

    private static final class LazyEmojiRewriter implements TextPreprocessor.OptionalRewriter {
        private final Context context;
        private EmojiTextRewriter delegate;

        LazyEmojiRewriter(Context context) {
            // Keeps the application context when the given context has one, and otherwise falls
            // back to the given context, even if it is null.
            Context applicationContext = context == null ? null : context.getApplicationContext();
            this.context = applicationContext != null ? applicationContext : context;
        }

        @Override
        public String rewrite(String text, MyMouseProfile profile) {
            // This check runs before the delegate is touched, so the emoji asset is never loaded
            // while readEmojis is off.
            if (text == null || text.length() == 0 || profile == null || !profile.readEmojis) return text;
            EmojiTextRewriter rewriter = delegate;
            if (rewriter == null) {
                // delegate is read again inside the lock, so threads that arrive at the same time
                // build only one EmojiTextRewriter.
                synchronized (this) {
                    rewriter = delegate;
                    if (rewriter == null) {
                        rewriter = new EmojiTextRewriter(EmojiAssetLoader.load(context));
                        delegate = rewriter;
                    }
                }
            }
            return rewriter.rewrite(text, profile);
        }
    }

    private static final class LazyPhoneNumberRewriter implements TextPreprocessor.OptionalRewriter {
        private final Context context;
        private PhoneNumberTextRewriter delegate;
        /**
         * Set once creation throws a RuntimeException; after that this wrapper returns text
         * unchanged and never tries to create the delegate again.
         */
        private boolean unavailable;

        LazyPhoneNumberRewriter(Context context) {
            Context applicationContext = context == null ? null : context.getApplicationContext();
            this.context = applicationContext != null ? applicationContext : context;
        }

        @Override
        public String rewrite(String text, MyMouseProfile profile) {
            if (text == null || text.length() == 0 || profile == null
                    || !profile.readPhoneNumbers || unavailable || !mayContainPhoneNumber(text)) {
                return text;
            }
            PhoneNumberTextRewriter rewriter = delegate;
            if (rewriter == null) {
                synchronized (this) {
                    rewriter = delegate;
                    if (rewriter == null && !unavailable) {
                        try {
                            rewriter = PhoneNumberTextRewriter.create(context);
                            delegate = rewriter;
                        } catch (RuntimeException exception) {
                            unavailable = true;
                        }
                    }
                }
            }
            return rewriter == null ? text : rewriter.rewrite(text, profile);
        }

        /**
         * Walks the text by code point and returns true at the first '+' or at any char that
         * Character.digit accepts as a decimal digit, which includes digits from scripts other
         * than ASCII.
         */
        private static boolean mayContainPhoneNumber(String text) {
            for (int i = 0; i < text.length();) {
                int codePoint = text.codePointAt(i);
                if (codePoint == '+' || Character.digit(codePoint, 10) >= 0) return true;
                i += Character.charCount(codePoint);
            }
            return false;
        }
    }
}
