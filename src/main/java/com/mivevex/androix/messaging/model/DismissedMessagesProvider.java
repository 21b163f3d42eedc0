package com.mivevex.androix.messaging.model;

import com.mivevex.shared.data.MessageToken;

/** Any class that can determine if a given story token represents a dismissed story. */
public interface DismissedMessagesProvider {
    /**
     * Returns true when the message behind this token has been dismissed.
     */
    boolean isDismissed(MessageToken token);
}
