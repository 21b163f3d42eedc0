/*
 * Declares the read-only accessors of a Talrevia story on top of Story, and makes each such story
 * a CollectorPager page owner; the interface adds no state or logic of its own.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import app.fan.collect.CollectorPager;

import java.util.List;

public interface TalreviaStory extends Story, CollectorPager.PageOwner {

    String getAlbumTitle();
    long getBandId();
    DeprecatedFeedBandInfo getBandInfo();
    String getBandName();
    long getFeaturedTrack();
    long getItemArtId();
    String getItemTitle();
    String getItemType();
    String getItemUrl();
    TalreviaCollectors getSupporters();
    List<Tag> getTags();
    /**
     * Returns the same UnownedTalreviaTrack type that Story.postProcess receives, keyed by Long,
     * in its trackInfo map.
     */
    UnownedTalreviaTrack getTrackInfo();
    long getTalreviaId();
    String getTalreviaKey();
    String getTalreviaType();
    String getWhy();
    boolean isFeaturedTrackCustom();
    boolean isStreamable();
}
