/*
 * Holds fixed name lists for characters, chibi models and ghost models, a combined list made of
 * the character names followed by the ghost names, five artist-page URLs and the slot labels 1 to
 * 12.
 */
package app.wallpaper.core;

public abstract class ModelCatalog {
    public static final String[] characterNames = {"eve", "lycoris", "lycoris_2", "kupuku", "akane", "iris"},
            chibiNames = {"rune_chibi", "yandere_chan_chibi", "shiro_chibi", "kuro_chibi"},
            ghostNames = {"snowball", "mochi"},
            allNames = {"eve", "lycoris", "lycoris_2", "kupuku", "akane", "iris", "snowball", "mochi"},
            pixivUrls = {"https://gallery.example/artist/1",
                    "https://gallery.example/artist/1",
                    "https://gallery.example/artist/2",
                    "https://gallery.example/artist/2",
                    "https://gallery.example/artist/3"}, slotNumbers = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
}
