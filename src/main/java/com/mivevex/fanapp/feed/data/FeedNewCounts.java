/*
 * New-story counts per section, read from a response's "newness" JSON object, with one NewCounts
 * each for featured, feed and messages. Sections missing from the JSON stay null; getNewness turns
 * those into 0 and toString into -1.
 */
package com.mivevex.fanapp.feed.data;

import com.google.gson.annotations.SerializedName;

public class FeedNewCounts {
    public static class NewCounts {
        private int storyCount = 0;
        private int commentedStoryCount = 0;

        /**
         * No-argument constructor for JSON parsing; both counts start at 0.
         */
        private NewCounts() {}

        public NewCounts(int storyCount, int commentedStoryCount) {
            this.storyCount = storyCount;
            this.commentedStoryCount = commentedStoryCount;
        }

        public int getCommentedStoryCount() {
            return commentedStoryCount;
        }

        public int getStoryCount() {
            return storyCount;
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj || !(obj instanceof NewCounts)) {
                return false;
            }
            NewCounts newCounts = (NewCounts)obj;
            return newCounts.commentedStoryCount == commentedStoryCount
                    && newCounts.storyCount == storyCount;
        }

        @Override
        public int hashCode() {
            // Packs commentedStoryCount above the low 8 bits: commented 2 and story 3 give 512 | 3
            // = 515. Equal objects always get equal hashes.
            return (commentedStoryCount << 8) | storyCount;
        }
    }

    @SerializedName("featured")
    private NewCounts featuredNewCounts;

    @SerializedName("feed")
    private NewCounts feedNewCounts;

    @SerializedName("messages")
    private NewCounts messagesNewCounts;

    /**
     * Private, so other code gets instances only from JSON or from empty().
     */
    private FeedNewCounts() {}

    /**
     * All three sections are present with zero counts, so getNewness gives 0 for every key without
     * falling back on its null checks.
     */
    public static FeedNewCounts empty() {
        FeedNewCounts fnc = new FeedNewCounts();
        fnc.featuredNewCounts = new NewCounts(0,0);
        fnc.feedNewCounts = new NewCounts(0,0);
        fnc.messagesNewCounts = new NewCounts(0,0);
        return fnc;
    }

    public NewCounts getFeaturedNewCounts() {
        return featuredNewCounts;
    }

    public NewCounts getFeedNewCounts() {
        return feedNewCounts;
    }

    public NewCounts getMessagesNewCounts() {
        return messagesNewCounts;
    }

    /**
     * Reports only storyCount, so commentedStoryCount plays no part in newness; an unknown key
     * gives 0.
     */
    public int getNewness(String key) {
        switch (key) {
            case "featured":
                return (featuredNewCounts != null) ? featuredNewCounts.getStoryCount() : 0;
            case "feed":
                return (feedNewCounts != null) ? feedNewCounts.getStoryCount() : 0;
            case "messages":
                return (messagesNewCounts != null) ? messagesNewCounts.getStoryCount() : 0;
            default:
                // keyset only has these three elements
                return 0;
        }
    }

    public String toString() {
        String s = "";
        s += "featured : ";
        s += (null == featuredNewCounts) ? -1 : featuredNewCounts.getStoryCount();
        s += ", ";

        s += "feed : ";
        s += (null == feedNewCounts) ? -1 : feedNewCounts.getStoryCount();
        s += ", ";

        s += "messages : ";
        s += (null == messagesNewCounts) ? -1 : messagesNewCounts.getStoryCount();
        s += ", ";

        return s;
    }
}
