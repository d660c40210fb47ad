/*
 * Picks the Ukrainian asset when the first locale in the configuration has the language "uk", and
 * the Russian asset otherwise, then parses it into a map from key to reading. If the chosen asset
 * cannot be read, it reads the Russian one instead; if that fails too, or the context is null, it
 * returns an empty map, so load itself never returns null.
 */
package ru.drateria.mymouse.text;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Загружает словник эмодзи из assets под язык интерфейса Android.
 */
public final class EmojiAssetLoader {
    private static final String RU_ASSET = "mymouse/emojis_ru";
    private static final String UK_ASSET = "mymouse/emojis_uk";

    private EmojiAssetLoader() {
    }

    public static Map<String, String> load(Context context) {
        if (context == null) return new HashMap<>();
        String asset = usesUkrainian(context) ? UK_ASSET : RU_ASSET;
        try {
            return readAsset(context, asset);
        } catch (Exception ignored) {
            try {
                return readAsset(context, RU_ASSET);
            } catch (Exception ignoredToo) {
                return new HashMap<>();
            }
        }
    }

    private static boolean usesUkrainian(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.getLocales().get(0);
        return locale != null && "uk".equalsIgnoreCase(locale.getLanguage());
    }

    private static Map<String, String> readAsset(Context context, String asset) throws Exception {
        Map<String, String> map = new HashMap<>();
        InputStream stream = context.getAssets().open(asset);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is split at its first '=', so a value may itself contain '='; lines
                // with no '=' or with '=' at the start are skipped.
                int separator = line.indexOf('=');
                if (separator <= 0) continue;
                String key = line.substring(0, separator);
                // Only the value is trimmed, so for "k = v" the key is "k " with its trailing
                // space and the value is "v".
                String value = line.substring(separator + 1).trim();
                // A later line with the same key replaces the earlier one.
                if (key.length() > 0 && value.length() > 0) map.put(key, value);
            }
            reader.close();
        } finally {
            // The finally block closes the stream even when reading throws before reader.close()
            // runs.
            stream.close();
        }
        return map;
    }
}
