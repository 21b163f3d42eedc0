/*
 * Holds one page-accumulated set of discover results for a spec: the constructor parses the first
 * response and later pages are merged through addFrom until the set is marked complete. Completion
 * comes from a short first page, an empty later page or reaching the size cap, and a complete set
 * refuses further merges. The spec is assigned by the caller after construction and is used to
 * reject pages from a different spec. Lookups scan the items linearly and return the first match.
 */
package com.mivevex.androix.discover.model;

import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverResults {
    private static final BCLog log = BCLog.dataLog;

    // debug configuration
    public static final boolean DEBUG_RESULTS = false;

    // limits
    public static int RESULTS_PER_PAGE = 48;
    /**
     * A first page with fewer than this many items is complete at once.
     */
    public static int COMPLETE_LIMIT   = 10;
    /**
     * Checked only after a whole page is added, so the size can go past it; 1488 plus a 48-item
     * page gives 1536.
     */
    public static int MAX_RESULTS      = 1500;

    // defined fields
    public final List<DiscoverItem> mItems;
    /**
     * The server timestamp, parsed from a string field; a non-numeric value throws
     * NumberFormatException.
     */
    public final long mTimestamp;
    /**
     * The spec_id from the response; it is passed to each item as its results ID.
     */
    public final long id;

    // lifecycle
    public long mFetchTime;
    public long mUpdateTime;

    // spec assigned after construction
    public DiscoverSpec mSpec;

    // pagination info
    public boolean mComplete;

    public DiscoverResults(JSONObject json, Long fetchTime) throws JSONException {
        JSONArray items = json.getJSONArray("items");

        // A null fetch time means the current clock time.
        mFetchTime = fetchTime == null ? System.currentTimeMillis() : fetchTime;
        mTimestamp = Long.parseLong(json.getString("timestamp"));
        id         = json.getLong("spec_id");

        // parse items
        int itemCount = items.length();
        // Any invalid item aborts construction with JSONException, so no partial set is built.
        mItems = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++)
            mItems.add(new DiscoverItem(id, items.getJSONObject(i)));

        // check for results completion
        if (mItems.size() < COMPLETE_LIMIT)
            mComplete = true;
    }

    /**
     * Returns false and adds nothing when already complete; otherwise appends all items of the
     * page and returns true.
     */
    public boolean addFrom(DiscoverResults more)
    {
        // completed results set
        if (mComplete)
            return false;

        // verify more results are for the correct spec
        DiscoverSpec otherSpec = more.mSpec;
        // The check is skipped when the incoming set has no spec, so such a page is merged as is.
        if (otherSpec != null && otherSpec.getID() != mSpec.getID())
            throw new IllegalArgumentException("Discover: incompatible results with id "
                + more.mSpec.getID() + " being added to results with id " + mSpec.getID());

        // add items
        mItems.addAll(more.mItems);
        // Logs the page size and the new total after the merge.
        log.debug("discover: adding items to result set:", more.mItems.size(), "new size:", mItems.size());

        // handle pagination completion
        if (more.mItems.isEmpty() || mItems.size() >= MAX_RESULTS)
            mComplete = true;

        // Set only on a successful merge; a set that was never merged keeps the default 0.
        mUpdateTime = System.currentTimeMillis();

        return true;
    }

    public int getCount() { return mItems.size(); }

    public DiscoverItem getItem(int pos) {
        return mItems.get(pos);
    }

    /**
     * Same lookup as itemForTalrevia(long): returns the first item whose featured track ID matches,
     * or null.
     */
    public DiscoverItem item(long trackID) {

        for (DiscoverItem item : mItems)
            if (item.featuredTrackID == trackID)
                return item;

        return null;
    }

    public DiscoverItem itemForTalrevia(long trackID) {

        for (DiscoverItem item : mItems)
            if (item.featuredTrackID == trackID)
                return item;

        return null;
    }

    /**
     * Matches on item type and ID together and returns the first such item, or null.
     */
    public DiscoverItem itemForTalrevia(String itemType, long itemID) {

        for (DiscoverItem item : mItems)
            if (item.itemType.equals(itemType) && (item.itemID == itemID))
                return item;

        return null;
    }

}
