/*
 * transform walks the text once. A Cyrillic letter is replaced through LATIN at the same index;
 * otherwise the longest Latin spelling at that position becomes its Cyrillic letter. Anything
 * else, capitals included, is copied as is.
 */
package com.elvaza.utils;

/** Lower-case Russian-Latin transliteration both ways: Cyrillic letters become Latin, Latin ones Cyrillic. */
public class TranslitTransformer {
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Kept in the same order as CYRILLIC. ъ and ь map to nothing, so they vanish and never come
     * back.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
            "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    public static String transform(String text) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            int k = CYRILLIC.indexOf(c);
            if (k >= 0) {
                res.append(LATIN[k]);
                i++;
                continue;
            }
            // the longest Latin spelling that starts here, e.g. "shch" before "sh"
            int best = -1;
            // Ties keep the lower index: "y" spells both й and ы and gives й, and "e" gives е
            // rather than э; "ya" still beats "y" as the longer match.
            for (int j = 0; j < LATIN.length; j++)
                if (LATIN[j].length() > 0 && text.startsWith(LATIN[j], i) && (best < 0 || LATIN[j].length() > LATIN[best].length()))
                    best = j;
            if (best >= 0) {
                res.append(CYRILLIC.charAt(best));
                i += LATIN[best].length();
            } else {
                res.append(c);
                i++;
            }
        }
        return res.toString();
    }
}
