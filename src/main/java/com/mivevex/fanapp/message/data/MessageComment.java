/*
 * Holds one comment on a story, with its author's details and seen state. Identity is the numeric
 * id: equals compares ids and hashCode combines the class with the id, so comments with the same
 * id match whatever else differs. After construction only the fan name, the relative date and the
 * seen state change, and markSeen clears the ack flag together with setting seen.
 */
package com.mivevex.fanapp.message.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;
import util.StringUtils;

public class MessageComment {

    /**
     * Gson fills this field from either the comment_id key or the fsc_id key, and writes it as
     * comment_id.
     */
    @SerializedName(value = "comment_id", alternate = "fsc_id")
    private long id;

    private String token;
    private long storyID;
    private String storyType;
    private String comment;
    private long commentDate;
    private long fanID;
    private Long fanImageID;
    private String fanName;
    private String fanUsername;
    private boolean linkedArtist;
    private boolean seen;
    private boolean ackWhenSeen;
    private String relativeDate;

    private MessageComment() {
    }

    /**
     * Every field is assigned directly; all of them are primitives, boxed values or strings.
     */
    public MessageComment(MessageComment toCopy) {
        id = toCopy.id;
        token = toCopy.token;
        storyID = toCopy.storyID;
        storyType = toCopy.storyType;
        comment = toCopy.comment;
        commentDate = toCopy.commentDate;
        fanID = toCopy.fanID;
        fanImageID = toCopy.fanImageID;
        fanName = toCopy.fanName;
        fanUsername = toCopy.fanUsername;
        linkedArtist = toCopy.linkedArtist;
        seen = toCopy.seen;
        ackWhenSeen = toCopy.ackWhenSeen;
        relativeDate = toCopy.relativeDate;
    }

    @Override
    public boolean equals(Object rhs) {
        return rhs instanceof MessageComment && ((MessageComment) rhs).getID() == getID();
    }

    public boolean getAckWhenSeen() {
        return ackWhenSeen;
    }

    public String getComment() {
        return comment;
    }

    public long getCommentDate() {
        return commentDate;
    }

    /**
     * Falls back to the username when the fan has no name.
     */
    public String getFanDisplayName() {
        // An empty or null name falls back to the username: a name of "" with username "fan1"
        // yields "fan1".
        if (StringUtils.isEmpty(getFanName())) {
            return getFanUsername();
        }
        return getFanName();
    }

    public long getFanID() {
        return fanID;
    }

    public Long getFanImageID() {
        // An image id of 0 is reported as null, like a missing one; 42 is returned as is.
        return fanImageID != null && fanImageID == 0 ? null : fanImageID;
    }

    public String getFanName() {
        return fanName;
    }

    public String getFanUsername() {
        return fanUsername;
    }

    public long getID() {
        return id;
    }

    public String getRelativeDate() {
        return relativeDate;
    }

    public long getStoryID() {
        return storyID;
    }

    public String getStoryType() {
        return storyType;
    }

    public String getToken() {
        return token;
    }

    public boolean hasBeenSeen() {
        return seen;
    }

    @Override
    public int hashCode() {
        // Equal ids give equal hashes, which keeps this consistent with equals.
        return ObjectUtils.hash(getClass(), getID());
    }

    public boolean isLinkedArtist() {
        return linkedArtist;
    }

    public void markSeen() {
        seen = true;
        // Seeing a comment clears its ack flag, as MessageBasics.markSeen does.
        ackWhenSeen = false;
    }

    /**
     * Besides setRelativeDate and markSeen, the only way to change a comment after it is built.
     */
    public void setFanName(String name) {
        fanName = name;
    }

    public void setRelativeDate(String date) {
        relativeDate = date;
    }

}
