package com.mivevex.shared.data;

import java.util.Locale;

/**
 * The store's genres, with the ids the server gives them, their normalized name (the discover
 * slug) and the text shown for them. Declared in popularity order.
 */
public enum Genre {
    HIP_HOP_RAP(1, "hip-hop-rap", "hip-hop/rap"),
    ELECTRONIC(2, "electronic", "electronic"),
    EXPERIMENTAL(3, "experimental", "experimental"),
    JAZZ(4, "jazz", "jazz"),
    R_B_SOUL(5, "r-b-soul", "r&b/soul"),
    FUNK(6, "funk", "funk"),
    BLUES(7, "blues", "blues"),
    COUNTRY(8, "country", "country"),
    DEVOTIONAL(9, "devotional", "devotional"),
    REGGAE(10, "reggae", "reggae"),
    LATIN(11, "latin", "latin"),
    WORLD(12, "world", "world"),
    PODCASTS(13, "podcasts", "podcasts"),
    ROCK(14, "rock", "rock"),
    ALTERNATIVE(15, "alternative", "alternative"),
    METAL(16, "metal", "metal"),
    POP(17, "pop", "pop"),
    PUNK(18, "punk", "punk"),
    FOLK(19, "folk", "folk"),
    ACOUSTIC(20, "acoustic", "acoustic"),
    AMBIENT(21, "ambient", "ambient"),
    SOUNDTRACK(22, "soundtrack", "soundtrack"),
    CLASSICAL(23, "classical", "classical"),
    COMEDY(24, "comedy", "comedy"),
    AUDIOBOOKS(25, "audiobooks", "audiobooks"),
    SPOKEN_WORD(26, "spoken-word", "spoken word");

    public static final Genre[] POPULARITY_ORDER = values();

    public final int id;
    public final String normalizedName;
    public final String displayName;
    /** The text a search for this genre uses, as shown in the search hint. */
    public final String searchText;

    Genre(int id, String normalizedName, String displayName) {
        this.id = id;
        this.normalizedName = normalizedName;
        this.displayName = displayName;
        this.searchText = displayName;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSearchText() {
        return searchText;
    }

    /** Null for an unknown id. */
    public static Genre getGenre(int id) {
        for (Genre g : values()) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /**
     * The genre a search query names, ignoring case, surrounding space and the separators of the
     * normalized name ("Hip-Hop/Rap", "hip hop rap", "spoken word"); null when it names none.
     */
    public static Genre getGenre(String query) {
        if (query == null) {
            return null;
        }
        String q = simplify(query);
        if (q.isEmpty()) {
            return null;
        }
        for (Genre g : values()) {
            if (q.equals(simplify(g.normalizedName)) || q.equals(simplify(g.displayName))) {
                return g;
            }
        }
        return null;
    }

    private static String simplify(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9&]+", " ").trim();
    }

    /** Whether the genre is speech rather than music (podcasts, audiobooks, spoken word). */
    public static boolean isSpokenWord(Long genreId) {
        if (genreId == null) {
            return false;
        }
        return genreId == PODCASTS.id || genreId == AUDIOBOOKS.id || genreId == SPOKEN_WORD.id;
    }
}
