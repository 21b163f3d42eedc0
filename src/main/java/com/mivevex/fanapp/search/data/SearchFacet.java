package com.mivevex.fanapp.search.data;

/**
 * One searchable text of a result (its title, band name ...), which part of the result it is, and
 * how much a match on it weighs.
 */
public class SearchFacet {

    /** Weights of a match by what it matched: items the fan owns and main names rank higher. */
    public enum MatchBonus {
        ALBUM_BONUS(1.5f),
        ARTIST_BONUS(1.5f),
        ALBUM_ARTIST_BONUS(1.2f),
        COLLECTION_BONUS(1.0f),
        WISHLIST_BONUS(0.8f);

        private final float weight;

        MatchBonus(float weight) {
            this.weight = weight;
        }
    }

    private String matchPart;
    private String text;
    private MatchBonus bonus;

    public SearchFacet(String matchPart, String text, MatchBonus bonus) {
        this.matchPart = matchPart;
        this.text = text;
        this.bonus = bonus;
    }

    public String getMatchPart() {
        return matchPart;
    }

    public String getText() {
        return text;
    }

    /** The score multiplier; 1 when none was given. */
    public float getBonus() {
        return bonus != null ? bonus.weight : 1.0f;
    }
}
