/*
 * Describes an album or a track, told apart by the type codes a and t, as the server sends it,
 * with public fields filled from the response and getters over them. Helpers derive values from
 * those fields: the first streamable track, track lookup by id, merch ids from the package map
 * keys, and a release-date phrase that is built once and cached in releaseDateString.
 * postProcess() fills per-track values from talrevia-level ones, so it needs those fields set
 * first.
 */
package com.mivevex.fanapp.talrevia.data;

import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.androix.talrevia.model.PackageDetailsLite;
import com.mivevex.fanapp.discover.data.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

import util.DateUtils;

public class UnownedTalreviaDetails extends EmptyResponse {
    public long id;
    public String type;
    public Long featuredTrackId;
    public Long artId;
    public BandInfo band;
    public String title;
    public Long albumId;
    public String albumTitle;
    public String about;
    public String credits;
    public String releaseDateString;
    /**
     * In seconds: getReleaseDateString() multiplies it by 1000 to get milliseconds.
     */
    public Long releaseDate;
    public int streamingLimit;
    public String bandcampUrl;
    public int numDownloadableTracks;
    public List<UnownedTalreviaTrack> tracks;
    public List<Tag> tags;
    public String label;
    public Long labelId;
    public boolean isPreorder;
    public double price;
    public String currency;
    public boolean hasDigitalDownload;
    public boolean freeDownload;
    
    /**
     * Keyed by merch id in string form; getMerchIDs() parses these keys.
     */
    public Map<String, PackageDetailsLite> packageDetailsLite;
    public List<Long> packageArt;
    
    public boolean merchSoldOut;
    public boolean isWishlisted;
    public boolean isPurchasable;
    public String talreviaArtist;
    public boolean isSetPrice;
    public boolean requireEmail;

    private UnownedTalreviaDetails(){
    }

    public UnownedTalreviaTrack firstStreamableTrack() {
        // Reuses the index search, so null means no track is streamable. tracks must be non-null
        // here, unlike in getIndexForTrackID(), which checks.
        Integer index = firstStreamableTrackIndex();
        if (index != null) {
            return tracks.get(index);
        }
        return null;
    }

    public Integer firstStreamableTrackIndex() {
        // Returns the first match in list order as a boxed index, or null when none matches.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isStreamable()) {
                return i;
            }
        }
        return null;
    }
    
    public String getAbout() {
        return about;
    }

    public Long getAlbumId() {
        return albumId;
    }
    
    public String getAlbumTitle() {
        return albumTitle;
    }
    
    public Long getArtId() {
        return artId;
    }
    
    public BandInfo getBand() {
        return band;
    }
    
    public String getBandcampUrl() {
        return bandcampUrl;
    }
    
    public String getCredits() {
        return credits;
    }

    public String getCurrency() {
        return currency;
    }
    
    public Long getFeaturedTrackId() {
        return featuredTrackId;
    }

    public long getId() {
        return id;
    }
    
    public Integer getIndexForTrackID(long id) {
        // A null track list counts as no match.
        if(tracks == null)
            return null;
        
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getID() == id) {
                return i;
            }
        }
        return null;
    }
    
    public String getLabel() {
        return label;
    }
    
    public Long getLabelId() {
        return labelId;
    }
    
    public List<Long> getMerchIDs() {
        ArrayList<Long> merchIds = new ArrayList<Long>();
        // Each key is parsed as a decimal long, so a non-numeric key throws NumberFormatException.
        // packageDetailsLite must be non-null, and the ids follow the map's iteration order.
        for (String key : packageDetailsLite.keySet()) {
            merchIds.add(new Long(key));
        }
        return merchIds;
    }
    
    public int getNumDownloadableTracks() {
        return numDownloadableTracks;
    }
    
    public List<Long> getPackageArt() {
        return packageArt;
    }

    public Map<String, PackageDetailsLite> getPackageDetailsLite() {
        return packageDetailsLite;
    }
    
    public double getPrice() {
        return price;
    }

    public Long getReleaseDate() {
        return releaseDate;
    }
    
    public String getReleaseDateString() {
        // A value from the response, or one built by an earlier call, is returned as it is, so the
        // wording is fixed at the first call even if the release date later passes.
        if (releaseDateString != null) {
            return releaseDateString;
        }
        
        if (releaseDate != null) {
            String start;
            // For example 1000 seconds becomes 1,000,000 ms, which is before now, giving Released
            // followed by the formatted date.
            Long releaseDateMs = releaseDate*1000;
            if (releaseDateMs < System.currentTimeMillis()) {
                start = "Released ";
            } else {
                start = "Releases on ";
            }
            releaseDateString = start + DateUtils.formatDate(new Date(releaseDateMs));
        } else {
            // With neither value set, the fallback phrase is cached as well.
            releaseDateString = "Release date unknown.";
        }
        return releaseDateString;
    }
    
    public int getStreamingLimit() {
        return streamingLimit;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }
    
    public UnownedTalreviaTrack getTrackByID(long id) {
        // Returns the first track with that id, or null; unlike getIndexForTrackID() it needs a
        // non-null track list.
        for (UnownedTalreviaTrack track : tracks) {
            if (track.getID() == id) {
                return track;
            }
        }
        return null;
    }

    public List<UnownedTalreviaTrack> getTracks() {
        return tracks;
    }

    public String getTalreviaArtist() {
        return talreviaArtist;
    }

    public String getTalreviaKey() {
        // Type followed by id with no separator: for example a and 42 give a42, the same key form
        // CollectedByMap uses.
        return type + String.valueOf(id);
    }

    public String getType() {
        return type;
    }

    public boolean isAlbum() {
        // type must be non-null; any code other than a or t makes both isAlbum() and isTrack()
        // false.
        return type.equals("a");
    }

    public boolean isCustomArtist() {
        // band must be non-null. A null talreviaArtist counts as a custom artist.
        return !band.getName().equals(talreviaArtist);
    }

    public boolean isFreeDownload() {
        return freeDownload;
    }
    
    public boolean isHasDigitalDownload() {
        return hasDigitalDownload;
    }
    
    public boolean isMerchSoldOut() {
        return merchSoldOut;
    }

    public boolean isPreorder() {
        return isPreorder;
    }
    
    public boolean isPurchasable() {
        return isPurchasable;
    }
    
    public boolean isRequireEmail() {
        return requireEmail;
    }
    
    public boolean isSetPrice() {
        return isSetPrice;
    }

    public boolean isTrack() {
        return type.equals("t");
    }
    
    public boolean isWishlisted() {
        return isWishlisted;
    }
    
    /**
     * Counts only tracks that are marked streamable and have a positive duration.
     * @return the number of streamable tracks.
     */
    public Integer numStreamableTracks() {
        // tracks must be non-null here.
        Integer numStreamable = 0;
        for (int i = 0; i < tracks.size(); i++) {
            UnownedTalreviaTrack ut = tracks.get(i);
            if (ut.isStreamable() && ut.getDuration() > 0) {
                numStreamable++;
            }
        }
        return numStreamable;
    }
    
    /**
     * Fills in per-track custom artist, art id and album title from the talrevia, without
     * overwriting values a track already has. talreviaArtist must be non-null when any track has a
     * band name.
     */
    public void postProcess() {
        if(tracks == null)
            return;
        
        for (UnownedTalreviaTrack track : tracks) {
            // A track whose band name differs from the talrevia artist gets that band name as its
            // custom artist; a null band name or an equal one leaves the track unchanged.
            if (track.getBandName() != null
                    && !getTalreviaArtist().equals(track.getBandName())) {
                track.setCustomArtist(track.getBandName());
            }
            // Falls back to the talrevia's art id, which may itself be null.
            if (track.getArtID() == null) {
                track.setArtID(getArtId());
            }
            // Only albums pass their title down; for a track-type talrevia, track album titles
            // stay as they are.
            if (isAlbum() && track.getAlbumTitle() == null) {
                track.setAlbumTitle(getAlbumTitle());
            }
        }
    }

    /**
     * Changes only this object's flag.
     */
    public void setIsWishlisted(boolean state) {
        isWishlisted = state;
    }
}
