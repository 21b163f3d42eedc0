/*
 * Describes one collection entry in flat form, with its band, art, album and play details, and
 * implements CollectionOrderable so that CollectionOrderableComparers can sort it. Entries are
 * equal when their tokens match, and hashCode falls back to the type-plus-ID key only when the
 * token is null. modDate serves as the added date, the mod date and the purchase date alike. Play
 * statistics change through bumpPlayStat, and the preorder flag and track cache date change
 * through their setters; the constructor fixes every other field.
 */
package com.mivevex.fanapp.collection.data;

public class CollectionEntry implements CollectionOrderable {

    /**
     * Seconds added to modDate by isNew, which compares the sum with the current time in seconds,
     * so modDate must also be in seconds.
     */
    private static final long NEWNESS_DURATION = 259200L;

    private String  token;

    private String  talreviaType;
    private long    talreviaID;

    private String  title;

    private String  artist;
    private long    bandID;
    private Long    artID, bandGenreID;

    private Long    albumID;
    private String  albumTitle;

    private boolean isPreorder;
    private boolean isGift;

    private Long    modDate;

    private int     playCount;
    private Long    lastPlayDate;
    private Long    trackCacheDate;
    private int     uncachedAlbumTracks;

    private CollectionEntry() {
    }

    public CollectionEntry(String  token,
                           String  talreviaType,
                           long    talreviaID,
                           String  title,
                           String  artist,
                           long    bandID,
                           Long    artID,
                           Long    bandGenreID,
                           Long    albumID,
                           String  albumTitle,
                           boolean isPreorder,
                           boolean isGift,
                           Long    modDate,
                           int     playCount,
                           Long    lastPlayDate,
                           Long    trackCacheDate,
                           int     uncachedAlbumTracks ) {

        this.token               = token;
        this.talreviaType         = talreviaType;
        this.talreviaID           = talreviaID;
        this.title               = title;
        this.artist              = artist;
        this.bandID              = bandID;
        this.artID               = artID;
        this.bandGenreID         = bandGenreID;
        this.albumID             = albumID;
        this.albumTitle          = albumTitle;
        this.isPreorder          = isPreorder;
        this.isGift              = isGift;
        this.modDate             = modDate;
        this.playCount           = playCount;
        this.lastPlayDate        = lastPlayDate;
        this.trackCacheDate      = trackCacheDate;
        this.uncachedAlbumTracks = uncachedAlbumTracks;
    }

    // Picks the date an item counts as added: the gift date when it is later than the
    // default date, otherwise the default date when set, otherwise today.
    public static long selectAddedDate(Long possibleGiftDate,
                                       Long possibleDefaultDate,
                                       long today) {
        // prefer the gift date only when it is later than the default date
        if (possibleGiftDate != null    &&
            possibleDefaultDate != null && possibleGiftDate > possibleDefaultDate) {
            // For example, gift 500 with default 300 gives 500, and gift 200 with default 300
            // gives 300. Gift 500 with no default gives today, because the gift date is used only
            // when a default date is also present.
            return (long)possibleGiftDate;
        } else if (possibleDefaultDate != null)
            return (long)possibleDefaultDate;
        else
            return today;
    }

    /**
     * Counts one more play and replaces lastPlayDate with playDate; compareByPlayCount and
     * compareByPlayDate sort on both values.
     */
    public void bumpPlayStat(long playDate) {
        ++playCount;

        lastPlayDate = playDate;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal only when they are the same object or both carry the same non-null
        // token; an entry with a null token equals nothing but itself.
        return obj == this || (obj instanceof CollectionEntry && token != null
                && token.equals(((CollectionEntry)obj).getToken()));
    }

    @Override
    public Long getAddedDateForSorting() {
        return modDate;
    }

    public Long    getAlbumID()        { return albumID;        }
    public String  getAlbumTitle()     { return albumTitle;     }
    public Long    getArtID()          { return artID;          }
    @Override
    public String  getArtist()         { return artist;         }
    public Long    getBandGenreID()    { return bandGenreID;    }
    public long    getBandID()         { return bandID;         }
    /**
     * Same string as getTalreviaKey: type followed by ID, so type "a" with ID 42 gives "a42".
     */
    public String  getCollectionID()   { return talreviaType + talreviaID; }

    @Override
    public long getID() {
        // Returns talreviaID, which compareByCollectionID uses as the last tie-break.
        return getTalreviaID();
    }

    @Override
    public Long getLastPlayDate() {
        return lastPlayDate;
    }

    @Override
    public Long getModDate() {
        return modDate;
    }

    @Override
    public int getPlayCount() {
        return playCount;
    }

    public Long    getPurchaseDate()   {
        return modDate;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String  getToken()          { return token;          }
    public Long    getTrackCacheDate() { return trackCacheDate; }
    public long    getTalreviaID()      { return talreviaID;      }
    public String  getTalreviaKey()     { return "" + talreviaType + talreviaID; }

    @Override
    public String getTalreviaType() {
        return talreviaType;
    }

    public int     getUncachedAlbumTracks() {
        return uncachedAlbumTracks;
    }

    @Override
    public int hashCode() {
        // Uses the token when it is set, otherwise the type-plus-ID key; entries that are equal by
        // token always share the token's hash, so this agrees with equals.
        String tokenOrKey = token != null ? token : "" + talreviaType + talreviaID;
        return tokenOrKey.hashCode();
    }

    public boolean isAlbum() {
        // Throws if talreviaType is null. Type "a" also decides the album-first tie-break in
        // CollectionOrderableComparers.
        return talreviaType.equals("a");
    }

    public boolean isCached() {
        // Counts as cached only when a cache date is set and positive, so a stored 0 means not
        // cached.
        return trackCacheDate != null && trackCacheDate > 0;
    }

    public boolean isGift() {
        return isGift;
    }

    public boolean isNew() {
        // Compares in seconds: with modDate 1000, the entry stays new while the current time in
        // seconds is at most 1000 + 259200 = 260200.
        return modDate + NEWNESS_DURATION >= System.currentTimeMillis()/1000L;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public void setPreorder(boolean newValue) {
        isPreorder = newValue;
    }

    public void setTrackCacheDate(Long trackCacheDate) {
        this.trackCacheDate = trackCacheDate;
    }
}
