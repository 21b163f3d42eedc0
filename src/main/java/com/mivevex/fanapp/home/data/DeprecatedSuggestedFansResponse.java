package com.mivevex.fanapp.home.data;

import com.mivevex.shared.network.data.EmptyResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans suggested to follow, as the older suggestions call sends them.
 */
public class DeprecatedSuggestedFansResponse extends EmptyResponse {

    private List<DeprecatedSuggestedFan> mSuggestions;

    /**
     * Never null; a response without suggestions gives an empty list.
     */
    public List<DeprecatedSuggestedFan> getSuggestions() {
        if (mSuggestions == null) {
            mSuggestions = new ArrayList<>();
        }
        return mSuggestions;
    }
}
