package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFan;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFansResponse;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;

import java.util.List;
import java.util.Map;

/**
 * A `Pseudo-Story` holding a list of suggested fans.
 */
public class SuggestedFansStory implements PseudoStory {

    /**
     * The only mutable field. It starts false and markAsSeen is the only thing that sets it.
     */
    private boolean hasBeenSeen = false;
    private final boolean mOpenEnded;
    private final int mIndex;
    private final List<DeprecatedSuggestedFan> mSuggestedFans;
    /**
     * Also the source of the token's time, which uses it in whole seconds.
     */
    private final long mCreateTimeMillis; // when this story was created

    /**
     * Open-ended version, built from a server response.
     *
     * @param index             index when this story is generated
     * @param suggestedFansResp response from server holding the suggested fans
     */
    public SuggestedFansStory(int index, DeprecatedSuggestedFansResponse suggestedFansResp) {
        mOpenEnded = true;
        mIndex = index;
        mSuggestedFans = suggestedFansResp.getSuggestions();
        mCreateTimeMillis = System.currentTimeMillis();
    }

    /**
     * Version built from a fixed list of suggested fans.
     *
     * @param index           index when this story is generated
     * @param suggestedFanIds the suggested fans of this story
     */
    public SuggestedFansStory(int index, List<DeprecatedSuggestedFan> suggestedFanIds) {
        mOpenEnded = false;
        mIndex = index;
        mSuggestedFans = suggestedFanIds;
        mCreateTimeMillis = System.currentTimeMillis();
    }

    @Override
    public Token getStoryToken() {
        // Milliseconds become whole seconds by integer division, e.g. 12,345 ms gives 12. Two
        // stories made in the same second differ only by mIndex.
        return FeedToken.emptyAtTimeWithIndex(mCreateTimeMillis / 1000, mIndex);
    }

    @Override
    public long getStoryDateMillis() {
        return mCreateTimeMillis;
    }

    @Override
    public boolean hasBeenSeen() {
        return hasBeenSeen;
    }

    @Override
    public void markAsSeen() {
        hasBeenSeen = true;
    }

    @Override
    public String getStoryType() {
        // Fixed type code for both constructors.
        return "sf";
    }

    @Override
    public boolean hasAckWhenSeenFlag() {
        // Never asks for an acknowledgement when seen, so markAsSeen only flips the local flag.
        return false;
    }

    @Override
    public void postProcess(Map<Long, DeprecatedFeedBandInfo> bands, Map<Long, DeprecatedFeedFanInfo> fans, CollectedByMap collectedBy, Map<Long, UnownedTalreviaTrack> trackInfo) {
        // no op
    }

    @Override
    public String getFromValue() {
        return null;
    }

    // true when built from a server response, false when built from a fixed list
    public boolean isOpenEnded() {
        return mOpenEnded;
    }

    // ------- story-specific ---------

    public List<DeprecatedSuggestedFan> getSuggestedFans() {
        return mSuggestedFans;
    }
}
