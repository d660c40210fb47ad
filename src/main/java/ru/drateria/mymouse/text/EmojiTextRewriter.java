/*
 * Loads the emoji-to-reading map into a trie keyed by code points. rewrite then walks the text
 * and, at each position, replaces the longest key that starts there with its reading set off by
 * spaces. A code point with no entry that falls in one of two emoji-like ranges is kept but
 * surrounded by spaces; all other text is copied unchanged. The trie is filled only in the
 * constructor, and rewrite only reads it.
 */
package ru.drateria.mymouse.text;

import java.util.HashMap;
import java.util.Map;

import ru.drateria.mymouse.model.MyMouseProfile;

/**
 * Заменяет эмодзи их прочтением, жадно ища самую длинную последовательность Unicode code point.
 */
public final class EmojiTextRewriter implements TextPreprocessor.OptionalRewriter {
    /**
     * The root node never holds a value, because add rejects empty keys.
     */
    private final Node root = new Node();

    public EmojiTextRewriter(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String rewrite(String text, MyMouseProfile profile) {
        if (text == null || text.length() == 0 || profile == null || !profile.readEmojis) return text;
        StringBuilder builder = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            Match match = find(text, index);
            if (match != null) {
                appendReadable(builder, match.value);
                // The index moves past the whole matched sequence, so a key made of several code
                // points is replaced as one unit.
                index = match.end;
                continue;
            }

            int codePoint = text.codePointAt(index);
            if (isEmojiLike(codePoint)) {
                appendSeparatedCodePoint(builder, codePoint);
            } else {
                builder.appendCodePoint(codePoint);
            }
            // When there is no match, the index advances by one code point, so both chars of a
            // surrogate pair are consumed together.
            index += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    private void add(String emoji, String reading) {
        // Entries with an empty key or a blank reading are ignored; keys that share a prefix share
        // nodes in the trie.
        if (emoji == null || emoji.length() == 0 || reading == null || reading.trim().length() == 0) return;
        Node node = root;
        for (int i = 0; i < emoji.length();) {
            int codePoint = emoji.codePointAt(i);
            Node child = node.children.get(codePoint);
            if (child == null) {
                child = new Node();
                node.children.put(codePoint, child);
            }
            node = child;
            i += Character.charCount(codePoint);
        }
        node.value = reading.trim();
    }

    private Match find(String text, int start) {
        Node node = root;
        int index = start;
        // Holds the end of the last node passed that has a value; the walk continues past it in
        // case a longer key exists. With keys A and ABC and text ABD, the walk records the end
        // after A, passes B, stops at D, and returns A.
        int endOfLongest = -1;
        String value = null;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            node = node.children.get(codePoint);
            if (node == null) break;
            index += Character.charCount(codePoint);
            if (node.value != null) {
                endOfLongest = index;
                value = node.value;
            }
        }
        return value == null ? null : new Match(endOfLongest, value);
    }

    private static void appendReadable(StringBuilder builder, String text) {
        // A space goes in front only when the previous char is not whitespace, and a space always
        // follows, so "hi" then an emoji then "!" gives "hi <reading> !".
        if (builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            builder.append(' ');
        }
        builder.append(text).append(' ');
    }

    private static void appendSeparatedCodePoint(StringBuilder builder, int codePoint) {
        if (builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            builder.append(' ');
        }
        builder.appendCodePoint(codePoint).append(' ');
    }

    private static boolean isEmojiLike(int codePoint) {
        // The ranges are U+1F000 to U+1FAFF and U+2600 to U+27BF; a code point outside them that
        // has no map entry is copied without spacing.
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }

    private static final class Match {
        final int end;
        final String value;

        Match(int end, String value) {
            this.end = end;
            this.value = value;
        }
    }

    private static final class Node {
        /**
         * children maps each next code point to its node; value is non-null only where a complete
         * key ends.
         */
        final Map<Integer, Node> children = new HashMap<>();
        String value;
    }
}
