/*
 * Represents one feed answer as parsed from JSON: stories grouped by section name, plus lookup
 * tables of bands, fans, tracks and talrevia collectors that the stories refer to by ID.
 * postProcess, allowed only once, resolves those references into each story, fills in display
 * fields and drops stories that fail their type's validity check. FeedController calls it on both
 * fresh and cached responses before making one current. The getters hand out the maps and lists
 * themselves, so changes through them affect this response.
 */
package com.mivevex.fanapp.feed.data;

import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.network.data.PostProcessableResponse;
import com.mivevex.shared.util.BCLog;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

public class FeedResponse extends EmptyResponse implements PostProcessableResponse {

    private long feedTimestamp;
    private int followingBandsCount;
    private int followingFansCount;
    private int followingDiscoverCount;

    /**
     * Counts from the response's "newness" object; FeedController.getNewCounts falls back to
     * these.
     */
    @SerializedName("newness")
    private FeedNewCounts newCounts;

    /**
     * Keyed by section name, as getStories(tabName) looks them up; the initial empty maps remain
     * whenever the JSON leaves a field out.
     */
    private Map<String, List<FeedStory>> stories = new LinkedHashMap<>();
    /**
     * Looked up by the band, fan and track IDs that stories carry.
     */
    private Map<Long, FeedBandInfo> bandInfo = new LinkedHashMap<>();
    private Map<Long, FeedFanInfo> fanInfo = new LinkedHashMap<>();
    private Map<Long, UnownedTalreviaTrack> tracks = new LinkedHashMap<>();
    /**
     * Maps a story's talrevia key to its collectors; processStories may shorten the shared review
     * lists in place.
     */
    private CollectedByMap collectedBy = CollectedByMap.empty();

    /**
     * Largest number of reviews kept for each collectors entry.
     */
    private static final int MAX_REVIEW_COUNT = 20;
    /**
     * Set once postProcess has run; FeedController.refresh reads it through isPostProcessed.
     */
    private transient boolean postProcessed;

    /**
     * Private constructor used by JSON parsing; it runs the field initializers, so maps the JSON
     * leaves out start empty rather than null.
     */
    private FeedResponse() {
    }

    /**
     * Walks every section's stories in order. For each story it attaches the track, fan, band,
     * selling band and collectors, fills missing names and images, applies type-specific extras,
     * builds the referrer, and marks the story for removal if it is invalid. Removal waits until
     * the walk ends, so indices stay valid during it.
     */
    private void processStories() {
        // Resolve references
        for (String key : stories.keySet()) {
            List<FeedStory> bucketStories = stories.get(key);
            List<Integer> removeFromStories = new LinkedList<>();
            for (int i = 0; i < bucketStories.size(); i++) {
                FeedStory story = bucketStories.get(i);
                // A story with no featured track ID, or with an ID absent from tracks, gets no
                // track info.
                UnownedTalreviaTrack track = story.getFeaturedTrackID() == null ? null : tracks.get(story.getFeaturedTrackID());
                if (track != null) {
                    // Subscription-only "nr" stories lose the track's streaming URL before the
                    // track is attached.
                    if ("nr".equals(story.getStoryType()) && story.isSubscriptionOnly()) {
                        BCLog.dataLog.warn("deleting sub-only streaming_url for the feed playlist, token: " + story.getStoryToken());
                        track.clearStreamingURL();
                    }

                    // The track object is the same one held in the tracks map, so these settings
                    // change that entry too; a track used by two stories ends up with the later
                    // story's album and stat name.
                    track.setAlbumID(story.getAlbumID());
                    track.setTrackType(TrackInfo.TrackType.FEED);
                    track.setStatName(FeedStory.playStatForType(story.getStoryType()));

                    story.setTrackInfo(track);
                    story.setFeaturedTrackTitle(track.getTitle());
                    story.setFeaturedTrackDuration(track.getDuration());
                    if (story.getBandName() == null) { //only if not previously set
                        story.setBandName(track.getBandName());
                    }
                }

                FeedFanInfo story_fanInfo = fanInfo.get(story.getFanID());

                /////////// all feed-story types can use these    ////////////////////////////////
                FeedBandInfo story_bandInfo = bandInfo.get(story.getBandID());
                FeedBandInfo story_sellingBandInfo = bandInfo.get(story.getSellingBandID());

                // get talrevia collectors info from maps
                TalreviaCollectors collectors = collectedBy.getCollectors(story.getTalreviaKey());

                /////////// add various info: ////////////////////////////////
                if (story_fanInfo != null) {
                    // Band-thumbnail story types take their image from the band below; all other
                    // types use the fan's image.
                    if (!story.isBandThumbnailStoryType()) {
                        story.setProfileImageID(story_fanInfo.getImageID());
                    }
                    story.setFanInfo(story_fanInfo);
                }
                if (story_bandInfo != null) {
                    if (story.isBandThumbnailStoryType()) {
                        story.setProfileImageID(story_bandInfo.getImageID());
                    }
                    // The track's band name was applied first, so when both exist the track's name
                    // wins, and bandInfo's name only fills a story that has neither.
                    if (story.getBandName() == null) {
                        story.setBandName(story_bandInfo.getName());
                    }
                    // Always the band account's name, unlike bandName, which keeps any earlier
                    // value.
                    story.setAccountBandName(story_bandInfo.getName());
                    if (story.getBandLocation() == null) {
                        story.setBandLocation(story_bandInfo.getLocation());
                    }
                    if (story.getBandURL() == null) {
                        story.setBandURL(story_bandInfo.getURL());
                    }
                    // The genre comes from the story's own genre ID, not from the band.
                    Genre genre = Genre.getGenre(story.getGenreID());
                    if (genre != null) {
                        story.setBandGenre(genre.getDisplayName());
                    }

                    story.setBandInfo(story_bandInfo);
                }
                if (story_sellingBandInfo != null) {
                    story.setSellingBandName(story_sellingBandInfo.getName());
                }
                if (collectors != null) {
                    List<TalreviaCollector> reviews = collectors.getReviews();
                    // Example: 35 reviews keeps the first 20 and drops 15; later stories sharing
                    // the same talrevia key see the already-truncated list.
                    if (reviews.size() > MAX_REVIEW_COUNT) {
                        int start = MAX_REVIEW_COUNT;
                        reviews.subList(start, reviews.size()).clear(); // caution: corrupts talrevia collectors map
                    }

                    story.setCollectors(collectors);
                }

                /////////// specialized data for feed-story type  ////////////////////////////////
                switch (story.getStoryType()) {
                    case "nr":
                        // Unless the story comes from a direct band follow, the selling band's
                        // image replaces any image set above.
                        if (!"direct_band_follow".equals(story.getFollowType())) {
                            if (story_sellingBandInfo != null && story_sellingBandInfo.getImageID() != null) {
                                story.setProfileImageID(story_sellingBandInfo.getImageID());
                            }
                        }

                        // add names to unnamed things
                        FeedStory.FollowContext context = story.getFollowContext();
                        // Fills the follow context with names looked up in bandInfo; follow types
                        // not listed pass through unchanged.
                        switch (story.getFollowType()) {
                            case "direct_band_follow":
                                break; // nothing to do here

                            case "label_band_follow":
                                FeedBandInfo followedLabel = bandInfo.get(context.getLabelID());
                                if (followedLabel != null) {
                                    context.setLabelName(followedLabel.getName());
                                }
                                break;

                            // Both types name a label and a band, each looked up separately; a
                            // missing entry leaves that name unset.
                            case "band_label_follow":
                            case "label_mate_follow":
                                followedLabel = bandInfo.get(context.getLabelID());
                                if (followedLabel != null) {
                                    context.setLabelName(followedLabel.getName());
                                }
                                FeedBandInfo followedBand = bandInfo.get(context.getBandID());
                                if (followedBand != null) {
                                    context.setBandName(followedBand.getName());
                                }
                                break;

                            case "direct_label_follow":
                                if (context.isLabelish()) {
                                    // fall back to the story's band name when no item artist is given
                                    String itemArtist = context.getItemArtist();
                                    if (itemArtist == null) {
                                        itemArtist = story.getBandName();
                                    }
                                    story.setItemArtist(itemArtist);
                                }
                                break;
                        }
                        break;

                    // The band's image doubles as the item art for "fs" stories; without band info
                    // the art is left as it was.
                    case "fs":
                        // set the story thumbnail image
                        if (story_bandInfo != null)
                            story.setItemArtID(story_bandInfo.getImageID());
                        break;
                }

                story.makeReferrer();

                // A story that fails validation is logged and queued for removal; its references
                // were already attached, but it will not stay in the list.
                if (!validateStory(story)) {
                    String issueMsg = "\uFE0FInvalid story data for type: " + story.getStoryType() + ", token: " + story.getStoryToken();
                    BCLog.dataLog.warn(issueMsg);
                    // Indices are inserted at the front, so the list runs from highest to lowest:
                    // invalid stories at 1 and 4 give [4, 1]. Removing 4 first leaves index 1
                    // pointing at the same story.
                    removeFromStories.add(0, i);
                }
            }

            if (!removeFromStories.isEmpty()) {
                String log = "DEBUG -\uFE0F " + key + ": - story count before: " + bucketStories.size();
                BCLog.dataLog.debug(log);
                for (int i = 0; i < removeFromStories.size(); i++) {
                    String msg = "DEBUG -\uFE0F " + key + " remove story at " + removeFromStories.get(i);
                    BCLog.dataLog.debug(msg);
                    // intValue() selects remove(int index); passing the Integer would call
                    // remove(Object) and search for an equal element instead.
                    bucketStories.remove(removeFromStories.get(i).intValue());
                }
                log = "DEBUG -\uFE0F " + key + ": - story count after: " + bucketStories.size();
                BCLog.dataLog.debug(log);
            }
        }
    }

    /**
     * Picks the validity check by story type code; an unknown type is logged and counted as
     * invalid, so processStories drops it.
     */
    private boolean validateStory(FeedStory story) {
        boolean valid = false;
        switch (story.getStoryType()) {
            case "ad":
            case "bu":
            case "nn":
                valid = story.isEditorialInfoValid();
                break;
            case "df":
                valid = story.isDiscoverInfoValid();
                break;
            case "fp":
            case "fs":
            case "np":
                valid = story.isFanInfoValid() && story.isBandInfoValid();
                break;
            case "im":
            case "nr":
            case "sm":
            case "st":
                valid = story.isBandInfoValid();
                break;
            case "nf":
                valid = story.isFanInfoValid();
                break;
            default:
                BCLog.dataLog.warn("DEBUG -\uFE0F Unknown feed story type: " + story.getStoryType());
        }
        return valid;
    }

    public Map<Long, FeedBandInfo> getBandInfo() {
        return bandInfo;
    }

    public CollectedByMap getCollectedBy() {
        return collectedBy;
    }

    public Map<Long, FeedFanInfo> getFanInfo() {
        return fanInfo;
    }

    public int getFollowingBandsCount() {
        return followingBandsCount;
    }

    public int getFollowingDiscoverCount() {
        return followingDiscoverCount;
    }

    public int getFollowingFansCount() {
        return followingFansCount;
    }

    public FeedNewCounts getNewCounts() {
        return newCounts;
    }

    public List<FeedStory> getStories(String tabName) {
        return stories.get(tabName);
    }

    public Map<String, List<FeedStory>> getStories() {  return stories; }

    public long getTimestamp() {
        return feedTimestamp;
    }


    /**
     * Holds each section's first-story token; sections with an empty list, or with a null or empty
     * first token, are left out, and a null stories map gives an empty result.
     */
    public Map<String, String> getTopStoryTokens() {
        Map<String, String> tokenMap = new HashMap<>();
        if (null == stories) {
            return tokenMap;
        }

        for(String key : stories.keySet()) {
            if (stories.get(key).size() > 0) {
                String token = stories.get(key).get(0).getStoryToken();
                if (token != null && !token.isEmpty()) {
                    tokenMap.put(key, token);
                }
            }
        }
        return tokenMap;
    }

    public Map<Long, UnownedTalreviaTrack> getTracks() {
        return tracks;
    }

    public boolean isPostProcessed() {
        return postProcessed;
    }

    @Override
    public void postProcess() {
        // A second call throws; FeedController.handleFeed catches that and keeps its current feed.
        if (postProcessed) {
            throw new IllegalStateException("Don't post process a FeedResponse more than once.");
        }

        // An explicit JSON null can leave stories null; it is replaced with an empty map so that
        // processStories has nothing to walk.
        if (null == stories) {
            stories = new LinkedHashMap<String, List<FeedStory>>();
        }
        processStories();

        // Set only after processStories returns, so a throw during processing leaves the flag
        // false and refresh rejects.
        postProcessed = true;
    }
}
