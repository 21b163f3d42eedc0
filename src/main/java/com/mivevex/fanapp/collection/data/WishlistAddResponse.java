/*
 * Read-only result of adding an item to the wishlist, describing the added item and its band. No
 * constructor is declared, so the public default one leaves the object and string fields null and
 * the numeric fields 0 until they are filled.
 */
package com.mivevex.fanapp.collection.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class WishlistAddResponse extends EmptyResponse
{
    private Long	artID;
    private String	artist;
    private long	bandID;
    private boolean	isPreorder;
    private long	modDate;
    private String	title;
    private String	token;
    private long	talreviaID;
    private String	talreviaType;

    /**
     * Boxed, so it may be null, unlike bandID and talreviaID, which default to 0.
     */
    public Long getArtID()
    {
        return this.artID;
    }

    public String getArtist()
    {
        return this.artist;
    }

    public long getBandID()
    {
        return this.bandID;
    }

    public long getModDate()
    {
        return this.modDate;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getToken()
    {
        return this.token;
    }

    public long getTalreviaID()
    {
        return this.talreviaID;
    }

    public String getTalreviaType()
    {
        return this.talreviaType;
    }

    public boolean isPreorder()
    {
        return this.isPreorder;
    }
}
