package com.zenrevel.e1.livelyanimelive2dwallpaper;

/**
 * Text helpers for model ids.
 */
public abstract class AppUtils {

    /**
     * Turns a model id into a title: underscores become spaces and each word starts upper case,
     * e.g. "yandere_chan_chibi" gives "Yandere Chan Chibi".
     */
    public static String formatModelName(String modelId) {
        char[] chars = modelId.replace('_', ' ').toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Only a space starts a word: "a__b" gives "A  B" and "x-y" gives "X-y". An empty id
            // gives "".
            if (i == 0 || chars[i - 1] == ' ') {
                chars[i] = Character.toUpperCase(chars[i]);
            }
        }
        return new String(chars);
    }
}
