/*
 * Two lists of collectors for one talrevia, with empty() giving mutable empty lists.
 */
package com.mivevex.fanapp.talrevia.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Reviews and thumbs left by collectors of a talrevia.
 */
public class TalreviaCollectors {

    private List<TalreviaCollector> reviews = new ArrayList<>();
    private List<TalreviaCollector> thumbs = new ArrayList<>();


    private TalreviaCollectors() { }

    /**
     * Keeps the given lists themselves, so later changes by the caller show here; null lists are
     * stored as null.
     */
    public TalreviaCollectors(List<TalreviaCollector> reviews, List<TalreviaCollector> thumbs) {
        this.reviews = reviews;
        this.thumbs = thumbs;
    }

    public static TalreviaCollectors empty() {
        return new TalreviaCollectors();
    }

    public List<TalreviaCollector> getReviews() {
        return reviews;
    }

    public List<TalreviaCollector> getThumbs() {
        return thumbs;
    }
}
