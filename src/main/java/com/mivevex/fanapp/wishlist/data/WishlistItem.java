/*
 * Describes one wishlist entry, which is identified solely by its token. The full constructor
 * fills every field except bandName. emptyStub builds an item holding only a token, so that item
 * can serve as a lookup key in hashed collections. equals and hashCode both rely on the token
 * alone.
 */
package com.mivevex.fanapp.wishlist.data;

public class WishlistItem {

    private WishlistItem() {}

    /**
     * Leaves every field other than token at its default, so title, artist and type are null and
     * the numeric IDs are 0.
     */
    private WishlistItem(String token) { this.token = token; }

    public WishlistItem(String token,
                        String talreviaType,
                        long talreviaID,
                        String title,
                        String artist,
                        long bandID,
                        Long artID,
                        boolean isPreorder,
                        long modDate) {
        this.token = token;
        this.talreviaType = talreviaType;
        this.talreviaID = talreviaID;
        this.artist = artist;
        this.title = title;
        this.bandID = bandID;
        this.artID = artID;
        this.isPreorder = isPreorder;
        this.modDate = modDate;
    }



    private long bandID;

    private String artist;

    private long talreviaID;

    private String token;

    private String talreviaType;





    private String bandName;

    private Long artID;

    private String title;

    private long modDate;

    private boolean isPreorder;





    /**
     * Creates a token-only item that is equal to any full item with the same token, because equals
     * ignores every other field.
     */
    public static WishlistItem emptyStub(String token) {
        return new WishlistItem(token);
    }


    /**
     * Two items are equal when their tokens match, even if their titles, dates or preorder flags
     * differ.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof WishlistItem && ((WishlistItem) obj).getToken().equals(getToken());
    }

    @Override
    public int hashCode() {
        // Needs a non-null token. It hashes the same field that equals compares, so equal items
        // land in the same bucket.
        return token.hashCode();
    }

    /**
     * Joins the type and the ID with no separator, so type "t" with ID 42 gives "t42".
     */
    public String getTalreviaKey() { return talreviaType + talreviaID; }

    public String getToken() { return token; }

    public String getTalreviaType() { return talreviaType; }

    public long getTalreviaID() { return talreviaID; }

    public String getTitle() { return title; }

    public String getArtist() { return artist; }

    public long getBandID() { return bandID; }

    public String getBandName() { return bandName; }

    public Long getArtID() { return artID; }

    public long getModDate() { return modDate; }

    public boolean isPreorder() { return isPreorder; }
}
