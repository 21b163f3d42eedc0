/*
 * Models one collection item, with its band, gift, date and track details, and implements
 * CollectionOrderable so it can be sorted. Dates are stored in seconds, and the Millis getters
 * return them in milliseconds. Items built by the public constructor always have a non-null track
 * list. emptyStub items carry only a token, plus type and ID in the three-argument form, and leave
 * tracks null. Equality and hashing use the token alone. needsFullItemSync reads albumSyncDate for
 * albums and getShareURL, and through it bandInfo, for other types.
 */
package com.mivevex.fanapp.collection.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.collection.CollectionKeys;
import util.DateUtils;
import util.StringUtils;

public class CollectionItem implements CollectionOrderable {

    private String                token;
    private String                talreviaType;
    private long                  talreviaID;
    private boolean               isPreorder;
    private String                title;

    private long                  bandID;
    private String                artist;
    private Long                  artID;
    private String                pageURL;
    private String                about;
    private String                credits;

    /**
     * Boxed, so items made from a token alone leave it null; the public constructor always sets it
     * from an int.
     */
    private Integer               index;
    
    private boolean               isHidden;
    /**
     * why is set at construction or by setWhy; whyEdited starts null in every constructor and
     * changes only through setWhyEdited.
     */
    private String                why, whyEdited;

    private Long                  featuredTrackID;
    private String                giftSenderName, giftSenderNote;

    /**
     * Dates are held in seconds, as the Millis getters that multiply by 1000 show; releaseDate and
     * preorderReleaseDate may be null, while purchaseDate and modDate are primitives.
     */
    private Long                  releaseDate;
    private long                  purchaseDate;
    private long                  modDate;

    private Long                  preorderReleaseDate;

    private List<CollectionTrack> tracks;

    private CollectionBandInfo    bandInfo;

    /**
     * Set from the constructor's syncDate argument; null or 0 makes an album need a full sync.
     */
    private Long                  albumSyncDate;
    private int                   playCount;
    private Long                  lastPlayDate;

    private String                releaseDateString;

    private CollectionItem() {
    }

    /**
     * Leaves every field except token at its default, so tracks, type and bandInfo are null.
     */
    private CollectionItem(String str) {
        token = str;
    }

    public CollectionItem(String                  token,
                          String                  type,
                          long                    id,
                          boolean                 isPreorder,
                          String                  title,
                          long                    bandID,
                          String                  artist,
                          Long                    artID,
                          String                  pageURL,
                          String                  about,
                          String                  credits,
                          Long                    releaseDate,
                          long                    purchaseDate,
                          long                    modDate,
                          Long                    preorderReleaseDate,
                          int                     index,
                          boolean                 isHidden,
                          String                  why,
                          Long                    featuredTrackID,
                          String                  giftSenderName,
                          String                  giftSenderNote,
                          List<CollectionTrack>   tracks,
                          CollectionBandInfo      bandInfo,
                          Long                    syncDate,
                          int                     playCount,
                          Long                    lastPlayDate) {

        this.token               = token;
        this.talreviaType         = type;
        this.talreviaID           = id;
        this.isPreorder          = isPreorder;
        this.title               = title;
        this.bandID              = bandID;
        this.artist              = artist;
        this.artID               = artID;
        this.pageURL             = pageURL;
        this.about               = about;
        this.credits             = credits;
        this.index               = index;
        this.isHidden            = isHidden;
        this.why                 = why;
        this.whyEdited           = null;
        // A featured track ID of 0 is stored as null, so getFeaturedTrackName treats it as no
        // featured track.
        this.featuredTrackID     = featuredTrackID != null && featuredTrackID == 0 ?
                                   null : featuredTrackID;
        this.giftSenderName      = giftSenderName;
        this.giftSenderNote      = giftSenderNote;
        this.releaseDate         = releaseDate;
        this.purchaseDate        = purchaseDate;
        this.modDate             = modDate;
        this.preorderReleaseDate = preorderReleaseDate;
        // Replaces a null track list with an empty one, so the methods that loop over tracks work
        // on fully built items.
        this.tracks              = tracks != null ? tracks : new ArrayList<>(0);
        this.bandInfo            = bandInfo;
        this.albumSyncDate       = syncDate;
        this.playCount           = playCount;
        this.lastPlayDate        = lastPlayDate;
    }

    /**
     * Makes an item with only its token set, which is enough for equals, hashCode and toString
     * because they read nothing else.
     */
    static public CollectionItem emptyStub(String token) {
        return new CollectionItem(token);
    }

    /**
     * Also sets type and ID, so getTalreviaKey and getCollectionID give a real key; tracks is still
     * null.
     */
    static public CollectionItem emptyStub(String token, String type, long id) {
        CollectionItem item = new CollectionItem(token);
        item.talreviaType = type;
        item.talreviaID   = id;

        return item;
    }

    /**
     * Makes one token-only item per token, in the same order; an empty list of tokens gives an
     * empty list.
     */
    static public List<CollectionItem> emptyStubs(List<String> tokens) {
        List<CollectionItem> stubs = new ArrayList<>(tokens.size());
        for (String token : tokens)
            stubs.add(emptyStub(token));
        return stubs;
    }

    public void clearFeaturedTrackID() {
        featuredTrackID = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares tokens only, so a token-only item and a fully built item with the same token
        // are equal.
        return obj instanceof CollectionItem && ((CollectionItem)obj).getToken().equals(token);
    }

    /**
     * Returns the position of the first track that has an audio URL and a positive duration, or
     * null when none does or tracks is null. For durations 0, 0 and 185.2 with URLs set, it
     * returns 2.
     */
    public Integer firstStreamableTrackIndex() {
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); ++i) {
                CollectionTrack faveTrack = tracks.get(i);
                if (faveTrack.getAudioURL() != null && faveTrack.getDuration() > 0F)
                    return i;
            }
        }

        return null;
    }

    public String                  getAbout()               { return about;                      }

    @Override
    public Long getAddedDateForSorting() {
        return getModDate();
    }

    public Long                    getArtID()               { return artID;                   }

    @Override
    public String                  getArtist()              { return artist;                  }
    public long                    getBandID()              { return bandID;                  }
    public CollectionBandInfo      getBandInfo()            { return bandInfo;                }
    public String                  getCollectionID()        { return "" + getTalreviaType() + getTalreviaID(); }
    public String                  getCredits()             { return credits;                 }

    public Long                    getFeaturedTrackID()     { return featuredTrackID;         }

    /**
     * Looks up the featured track by ID among the tracks and returns its title, or null when no ID
     * is set or no track matches; the Long field is unboxed for the comparison.
     */
    public String                  getFeaturedTrackName() {
        if (featuredTrackID != null) {
            for (int i = 0; i < tracks.size(); ++i) {
                CollectionTrack faveTrack = tracks.get(i);
                if (faveTrack.getID() == featuredTrackID)
                    return faveTrack.getTitle();
            }
        }

        return null;
    }

    public String                  getGiftSenderName()      { return giftSenderName;          }
    public String                  getGiftSenderNote()      { return giftSenderNote;          }

    @Override
    public long getID() {
        return getTalreviaID();
    }

    public Integer                 getIndex()               { return index;                   }

    /**
     * Returns the list position of the track with this ID, or null when no track has it; it reads
     * the tracks field directly, so it needs a non-null list.
     */
    public Integer getIndexForTrackID(long trackID) {
        for (int i = 0; i < tracks.size(); ++i) {
            if (tracks.get(i).getID() == trackID)
                return i;
        }

        return null;
    }

    @Override
    public Long getLastPlayDate() {
        return lastPlayDate;
    }

    @Override
    public Long getModDate() {
        return modDate;
    }

    public long                    getModDateSeconds()      { return modDate;                }
    public String                  getPageURL()             { return pageURL;                }

    @Override
    public int                     getPlayCount() {
        return playCount;
    }

    public Long                    getPreorderReleaseDateMillis() {
        return preorderReleaseDate == null ? null : preorderReleaseDate*1000;
    }

    public Long getPreorderReleaseDateSeconds() {
        return preorderReleaseDate;
    }

    public long                    getPurchaseDateMillis()  { return purchaseDate*1000;       }
    public long                    getPurchaseDateSeconds() { return purchaseDate;            }
    public Long                    getReleaseDateMillis()   { return releaseDate == null ? null : releaseDate*1000; }
    public Long                    getReleaseDateSeconds()  { return releaseDate;                   }

    /**
     * Builds the text once and caches it, so the Released or Releases on prefix reflects the time
     * of the first call. The release date in seconds is multiplied by 1000 and compared with the
     * current time in milliseconds; a past date gives Released followed by the formatted date.
     */
    public String getReleaseDateString() {
        if (releaseDateString != null)
            return  releaseDateString;

        if (releaseDate != null) {
            long releaseMillis  = releaseDate * 1000;
            long currentMillis  = System.currentTimeMillis();

            String prefix = releaseMillis < currentMillis ? "Released " : "Releases on ";
            releaseDateString =
                prefix + DateUtils.formatDate(new Date(releaseMillis));
        } else
            releaseDateString = "Release date unknown.";

        return releaseDateString;
    }

    /**
     * Joins the band's page URL and the item's page URL, band first, so band and /album/x give
     * band/album/x. Returns null when bandInfo is missing or either URL is empty.
     */
    public String getShareURL() {
        String itemURL = pageURL;
        String bandURL = bandInfo != null ? bandInfo.getPageURL() : null;

        if (!StringUtils.isEmpty(itemURL) && !StringUtils.isEmpty(bandURL))
            return bandURL + itemURL;
        else
            return null;
    }

    @Override
    public String                  getTitle()               { return title;                   }

    public String                  getToken()               { return token;                   }

    public CollectionTrack getTrackByID(long id) {
        // Returns the first track with this ID, or null when none matches; like
        // getIndexForTrackID, it needs a non-null tracks list.
        for (CollectionTrack faveTrack : tracks) {
            if (faveTrack.getID() == id)
                return faveTrack;
        }

        return null;
    }

    public List<CollectionTrack>   getTracks()              {
        // Returns a new empty list when the tracks field is null, so callers always get a list;
        // adding to that list does not change the item.
        if (tracks == null)
            return new ArrayList<>(0);
        else
            return tracks;
    }

    public long                    getTalreviaID()           { return talreviaID;               }
    public String                  getTalreviaKey()          { return "" + talreviaType + talreviaID; }

    @Override
    public String                  getTalreviaType()         { return talreviaType;             }
    
    public String                  getWhy()                 { return why;                     }
    public String                  getWhyEdited()           { return whyEdited;               }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    public boolean isAlbum() {
        return CollectionKeys.isAlbumType(talreviaType);
    }

    public boolean isDownloadable() {
        // Returns true as soon as any track reports itself downloadable; an empty track list gives
        // false.
        for (CollectionTrack faveTrack : tracks) {
            if (faveTrack.isDownloadable())
                return true;
        }

        return false;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isPlaylistable() {
        return !isPreorder();
    }
    public boolean isPreorder() {
        return isPreorder;
    }

    public boolean isTrack() {
        return CollectionKeys.isTrackType(talreviaType);
    }

    /**
     * Albums need a full sync until albumSyncDate holds a nonzero value. Other types need one
     * while getShareURL returns null, which happens when bandInfo is missing or either page URL is
     * empty.
     */
    public boolean needsFullItemSync() {
        if (isAlbum())
            return albumSyncDate == null || albumSyncDate == 0;
        else
            return getShareURL() == null;
    }

    /**
     * Takes a primitive, so it can store 0, which the constructor would have turned into null.
     */
    public void setFeaturedTrackID(long featuredTrackID) {
        this.featuredTrackID = featuredTrackID;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public void setWhy(String newWhy) {
        why = newWhy;
    }

    public void setWhyEdited(String newWhyEdited) {
        whyEdited = newWhyEdited;
    }

    @Override
    public String toString() {
        return "CollectionItem<" + getToken() + ">";
    }
}
