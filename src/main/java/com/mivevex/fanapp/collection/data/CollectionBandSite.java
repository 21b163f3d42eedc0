/*
 * Holds one site link of a band: the owning band's ID, a rank, the URL and a title, all set by the
 * constructor and never reassigned here.
 */
package com.mivevex.fanapp.collection.data;

public class CollectionBandSite {

    private long   bandID;
    private int    rank;
    private String url, title;

    private CollectionBandSite() {
    }

    public CollectionBandSite(long bandID, int rank, String url, String title) {
        this.bandID = bandID;
        this.rank   = rank;
        this.url    = url;
        this.title  = title;
    }

    public long getBandId() { return bandID; }
    public int  getRank()   { return rank;   }

    public String getTitle() { return title; }
    public String getUrl()   { return url;   }
}
