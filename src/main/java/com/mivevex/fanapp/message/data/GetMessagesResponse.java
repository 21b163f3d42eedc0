/*
 * Holds band messages as FeedStory items together with a generated value, on top of EmptyResponse.
 */
package com.mivevex.fanapp.message.data;

import com.mivevex.fanapp.feed.data.FeedStory;

import java.util.Collections;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class GetMessagesResponse extends EmptyResponse {

    private long mGenerated;
    private List<FeedStory> mMessages;

    // ------- response --------

    public long getGenerated() {
        return mGenerated;
    }

    public List<FeedStory> getMessages() {
        // An unset list is replaced once by an immutable empty list and kept, so callers can loop
        // without null checks but cannot add to it.
        if (mMessages == null) {
            mMessages = Collections.emptyList();
        }
        return mMessages;
    }

}
