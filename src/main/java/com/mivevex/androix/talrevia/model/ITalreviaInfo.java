/*
 * Declares what a purchasable item exposes: artist, title, art, album, band and Talrevia ids,
 * type, URL and package summaries.
 */
package com.mivevex.androix.talrevia.model;

import com.mivevex.androix.purchasing.model.Purchasable;

public interface ITalreviaInfo extends Purchasable {
    String getTalreviaArtist();

    String getTitle();

    Long getArtId();

    Long getAlbumId();

    String getAlbumTitle();

    PackageDetailsLite[] getPackageDetails();

    long getTalreviaId();

    String getTalreviaType();

    String getUrl();

    long getBandId();
}
