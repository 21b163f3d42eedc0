/*
 * Holds the fields of a push notification payload for reading after deserialization; the only
 * constructor is private, so instances are not built by other code, and each field is exposed
 * through a getter with no other logic.
 */
package com.mivevex.fanapp.push.data;

import com.mivevex.shared.data.MessageToken;

import com.google.gson.annotations.JsonAdapter;

/**
 * A generic data type for a notification message received from the server.
 */
public class NotificationMessageData {

    private long mBandId;
    private long mCommentId;
    private String mMessageClass;
    private long mMessageId;

    /**
     * The message token is parsed by MessageToken's own type adapter rather than by default field
     * mapping.
     */
    @JsonAdapter(MessageToken.TokenTypeAdapter.class)
    private MessageToken mMessageToken;

    private String mMessageType;

    private NotificationMessageData() {}

    public long getBandId() {
        return mBandId;
    }

    public long getCommentId() {
        return mCommentId;
    }

    public String getMessageClass() {
        return mMessageClass;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public MessageToken getMessageToken() {
        return mMessageToken;
    }

    public String getMessageType() {
        return mMessageType;
    }
}
