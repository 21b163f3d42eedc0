/*
 * Holds one band's details as the collection code reads them: ID, name, optional image and genre
 * IDs, page URL, bio and its list of sites. The public constructor sets every field, and no method
 * here reassigns one, so the getters return exactly what was passed in.
 */
package com.mivevex.fanapp.collection.data;

import java.util.List;

public class CollectionBandInfo {
    private long               bandID;
    private String             name;
    private Long               imageID;
    private Long               genreID;
    private String             pageURL;
    private String             bio;
    private List<CollectionBandSite> sites;

    private CollectionBandInfo() {
    }

    public CollectionBandInfo(long   bandID,
                              String name,
                              Long   imageID,
                              Long   genreID,
                              String pageURL,
                              String bio,
                              List<CollectionBandSite> sites) {
        this.bandID  = bandID;
        this.name    = name;
        this.imageID = imageID;
        this.genreID = genreID;
        this.pageURL = pageURL;
        this.bio     = bio;
        this.sites   = sites;
    }

    public String getBio()     { return bio;     }
    public Long   getGenreID() { return genreID; }
    public long   getID()      { return bandID;  }
    public Long   getImageID() { return imageID; }
    public String getName()    { return name;    }

    /**
     * CollectionItem.getShareURL puts this URL in front of the item's own page URL to build a
     * share link.
     */
    public String                  getPageURL() { return pageURL; }
    public List<CollectionBandSite> getSites()  { return sites;   }
}
