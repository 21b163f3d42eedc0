/*
 * Holds a page of message comments, a done flag and a generated value on top of EmptyResponse;
 * nothing here assigns the fields, so an unset comment list reads back as null.
 */
package com.mivevex.fanapp.message.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class GetCommentsResponse extends EmptyResponse {

    private List<MessageComment> mComments;
    private boolean mCommentsDone;
    private long mGenerated;

    // ------- response --------

    public List<MessageComment> getComments() {
        return mComments;
    }

    public boolean getCommentsDone() {
        return mCommentsDone;
    }

    public long getGenerated() {
        return mGenerated;
    }

}
