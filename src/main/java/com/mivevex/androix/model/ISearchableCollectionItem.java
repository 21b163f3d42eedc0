/*
 * Read and write access to an item's searchable name and searchable band name.
 */
package com.mivevex.androix.model;

public interface ISearchableCollectionItem {
    public String getSearchableName();
    public String getSearchableBandName();

    void setSearchableName(String name);
    void setSearchableBandName(String bandName);
}
