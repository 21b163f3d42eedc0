package com.mivevex.androix.view;

/**
 * A tag or location offered while searching for one: the name shown, its normalized form and its
 * id.
 */
public class SearchItem {
    private final String displayName;
    private final String normalizedName;
    private final Long id;

    public SearchItem(String displayName, String normalizedName, Long id) {
        this.displayName = displayName;
        this.normalizedName = normalizedName;
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNormalizedName() {
        return normalizedName;
    }

    public Long getId() {
        return id;
    }
}
