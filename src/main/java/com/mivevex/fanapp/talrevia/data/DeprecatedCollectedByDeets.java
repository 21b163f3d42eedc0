/*
 * Accumulates collector data for many talrevias in one CollectedByMap and tracks, per talrevia
 * key, whether its entry is shown expanded. The absorb methods merge in new entries. Collectors
 * for repeated keys are overwritten, an expanded flag that is already set is kept, and new keys
 * start collapsed. Lookups and expanded state use the same key form, type followed by id, so each
 * flag lines up with its map entry.
 */
package com.mivevex.fanapp.talrevia.data;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedCollectedByDeets extends EmptyResponse {

    private CollectedByMap mCollectedBy;
    /**
     * Transient, so JSON serialization skips it; final, so empty() clears it in place rather than
     * replacing it.
     */
    private final transient Map<String, Boolean> mExpandedState;


    @SuppressLint("UseSparseArrays")
    public DeprecatedCollectedByDeets() {
        this(new CollectedByMap());
    }

    public DeprecatedCollectedByDeets(CollectedByMap collectedBy) {
        mCollectedBy = collectedBy;
        mExpandedState = new HashMap<>();
    }

    public void absorb(CollectedByMap collectedBy) {
        mCollectedBy.putAll(collectedBy);
        for (String id : collectedBy.keySet()) {
            if (!mExpandedState.containsKey(id)) {
                mExpandedState.put(id, false);
            }
        }
    }

    public void absorb(DeprecatedCollectedByDeets collectedBy) {
        mCollectedBy.putAll(collectedBy.mCollectedBy);
        for (String id : collectedBy.mCollectedBy.keySet()) {
            if (!mExpandedState.containsKey(id)) {
                mExpandedState.put(id, false);
            }
        }
    }

    /**
     * Clears both maps together so no expanded flag outlives its collectors.
     */
    public void empty() {
        mCollectedBy.clear();
        mExpandedState.clear();
    }

    public TalreviaCollectors getCollectorsByTalrevia(String talreviaType, long talreviaId) {
        return mCollectedBy.getCollectors(talreviaType, talreviaId);
    }

    /**
     * An unknown talrevia gives an immutable empty list rather than null.
     */
    public List<TalreviaCollector> getReviewsByTalrevia(String talreviaType, long talreviaId) {
        TalreviaCollectors tc = mCollectedBy.getCollectors(talreviaType, talreviaId);
        if (tc != null) {
            return tc.getReviews();
        }
        return Collections.emptyList();
    }

    public List<TalreviaCollector> getThumbsByTalrevia(String talreviaType, long talreviaId) {
        TalreviaCollectors tc = mCollectedBy.getCollectors(talreviaType, talreviaId);
        if (tc != null) {
            return tc.getThumbs();
        }
        return Collections.emptyList();
    }

    /**
     * Unknown keys read as collapsed.
     */
    public boolean isExpanded(String talreviaType, long talreviaId) {
        String id = talreviaType + talreviaId;
        if (mExpandedState.containsKey(id)) {
            return mExpandedState.get(id);
        }
        return false;
    }

    /**
     * Overwrites any earlier state for this talrevia.
     */
    public void setExpanded(String talreviaType, long talreviaId, boolean expanded) {
        // Removing first gives the same result as a plain put; setExpanded can add keys that have
        // no collectors.
        String id = talreviaType + talreviaId;
        if (mExpandedState.containsKey(id)) {
            mExpandedState.remove(id);
        }
        mExpandedState.put(id, expanded);
    }
}
