/*
 * Maps story groups to a pair of counts, new stories and stories with new comments, for the older
 * feed newness format. Instances come from the Gson adapter, an org.json object, the newer
 * FeedNewCounts, a single group, a map or another instance. Each constructor builds its own
 * HashMap. setCounts works copy-on-write and returns a new instance, while clearNewCounts changes
 * the current one. Lookups return 0 for groups that are absent, and the total sums only story
 * counts.
 */
package com.mivevex.fanapp.sync.data;

import com.mivevex.fanapp.feed.data.FeedNewCounts;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import java.io.IOException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class DeprecatedFeedNewCounts {

    private static final String JSON_ATTR_COMMENTED_STORY_COUNT = "commented_story_count";
    private static final String JSON_ATTR_STORY_COUNT = "story_count";
    /**
     * Each constructor assigns a fresh map, so no two instances share one.
     */
    private final Map<StoryGroup, Counts> mCounts;

    /**
     * Immutable pair of counts, because its fields are set only in constructors.
     */
    public static class Counts {

        private int mCommentedStoryCount;
        private int mStoryCount;

        public Counts() {}

        /**
         * The argument order is story count first, which is the reverse of the field order above.
         */
        public Counts(int storyCount, int commentedStoryCount) {
            mStoryCount = storyCount;
            mCommentedStoryCount = commentedStoryCount;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when both counts match.
            if (o != null && o instanceof Counts) {
                Counts other = (Counts)o;
                return (other.mCommentedStoryCount == mCommentedStoryCount
                    && other.mStoryCount == mStoryCount);
            }
            else {
                return false;
            }
        }

        public int getCommentedStoryCount() {
            return mCommentedStoryCount;
        }

        public int getStoryCount() {
            return mStoryCount;
        }

        @Override
        public int hashCode() {
            // Shifts the commented count up 8 bits and ORs in the story count, so commented 1 and
            // story 2 give 256|2 = 258. Equal pairs always hash equally.
            return (mCommentedStoryCount << 8) | mStoryCount;
        }
    }

    public static class GsonTypeAdapter extends TypeAdapter<DeprecatedFeedNewCounts> {
        private static final String COMMENTED_STORY_COUNT_NAME = "commented_story_count";
        private static final String STORY_COUNT_NAME = "story_count";

        /**
         * A JSON null is consumed and counted as 0, and any other value is read as an int.
         */
        private static int readCount(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return 0;
            }
            return reader.nextInt();
        }

        @Override
        public DeprecatedFeedNewCounts read(JsonReader reader) throws IOException {
            Map<StoryGroup, Counts> storyCounts = new HashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String groupID = reader.nextName();
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    // Accepts the two count fields in either order, and only the first two names
                    // are examined. {"story_count":3,"commented_story_count":1} gives Counts(3,1),
                    // and {"commented_story_count":2} gives Counts(0,2).
                    if (reader.peek() == JsonToken.NAME) {
                        // first may be either story_count or commented_story_count
                        String firstName = reader.nextName();
                        if (STORY_COUNT_NAME.equals(firstName)) {
                            int storyCount =
                                readCount(reader);
                            int commentedStoryCount = 0;
                            // A second field with another name has its value skipped, and the
                            // commented count stays 0.
                            if (reader.peek() == JsonToken.NAME) {
                                // second might be commented count, might not be
                                String secondName = reader.nextName();
                                if (COMMENTED_STORY_COUNT_NAME.equals(secondName)) {
                                    commentedStoryCount = readCount(reader);
                                }
                                else {
                                    reader.skipValue();
                                }
                            }
                            // Keys carry only the group ID, with null as the second StoryGroup
                            // argument.
                            storyCounts.put(
                                new StoryGroup(groupID, null),
                                new Counts(storyCount, commentedStoryCount));
                        }
                        else if (COMMENTED_STORY_COUNT_NAME.equals(firstName)) {
                            int commentedStoryCount =
                                readCount(reader);
                            int storyCount = 0;
                            if (reader.peek() == JsonToken.NAME) {
                                // second might be story count, might not be
                                String secondName = reader.nextName();
                                if (STORY_COUNT_NAME.equals(secondName)) {
                                    storyCount = readCount(reader);
                                }
                                else {
                                    reader.skipValue();
                                }
                            }
                            storyCounts.put(
                                new StoryGroup(groupID, null),
                                new Counts(storyCount, commentedStoryCount));
                        }
                        else {
                            // When the first field is neither count, the group gets no entry at
                            // all, even if a count follows. {"x":1,"story_count":5} adds nothing.
                            reader.skipValue();
                        }
                    }
                    // Drains any remaining fields so that endObject finds the closing brace.
                    while (reader.hasNext()) {
                        reader.nextName();
                        reader.skipValue();
                    }
                    reader.endObject();
                }
            }
            reader.endObject();
            return new DeprecatedFeedNewCounts(storyCounts);
        }

        @Override
        public void write(JsonWriter out, DeprecatedFeedNewCounts value) {
            // Read-only adapter, so serializing a value throws.
            throw new UnsupportedOperationException("Serialization of FeedNewCounts is not supported...");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts() {
        mCounts = new HashMap<>();
    }

    /**
     * Null input gives an empty map. Otherwise each of the three sections is added under
     * "featured", "feed" or "messages" only when it is non-null.
     */
    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts(FeedNewCounts feedNewCounts) {

        if (feedNewCounts != null) {
            mCounts = new HashMap<>(10);

            FeedNewCounts.NewCounts featuredCounts = feedNewCounts.getFeaturedNewCounts();
            if (featuredCounts != null) {
                mCounts.put(
                    new StoryGroup("featured", null),
                    new Counts(featuredCounts.getStoryCount(), featuredCounts.getCommentedStoryCount()));
            }

            FeedNewCounts.NewCounts feedCounts = feedNewCounts.getFeedNewCounts();
            if (feedCounts != null) {
                mCounts.put(
                    new StoryGroup("feed", null),
                    new Counts(feedCounts.getStoryCount(), feedCounts.getCommentedStoryCount()));
            }

            FeedNewCounts.NewCounts messagesCounts =
                feedNewCounts.getMessagesNewCounts();
            if (messagesCounts != null) {
                mCounts.put(
                    new StoryGroup("messages", null),
                    new Counts(messagesCounts.getStoryCount(), messagesCounts.getCommentedStoryCount()));
            }
        }
        else {
            mCounts = new HashMap<>();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts(DeprecatedFeedNewCounts other) {
        // Goes through the map constructor, so the copy gets its own map. The Counts values are
        // shared, which is harmless because they cannot change.
        this(other.mCounts);
    }

    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts(String groupID, int storyCount, int commentedStoryCount) {
        mCounts = new HashMap<>();
        mCounts.put(
            new StoryGroup(groupID, null),
            new Counts(storyCount, commentedStoryCount));
    }

    /**
     * The map must be non-null because its size is read. Its entries are copied, so later changes
     * to the argument are not seen.
     */
    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts(Map<StoryGroup, Counts> storyCounts) {
        mCounts = new HashMap<>(storyCounts.size());
        mCounts.putAll(storyCounts);
    }

    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts(JSONObject feedNewCountsJson) {
        mCounts = new HashMap<>(10);
        Iterator<String> keys = feedNewCountsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject json = feedNewCountsJson.optJSONObject(key);
            // Only groups whose object has story_count are kept, and commented_story_count
            // defaults to 0. A group with only a commented count is dropped here, unlike in the
            // Gson adapter.
            if (json.has(JSON_ATTR_STORY_COUNT)) {
                int storyCount = json.optInt(JSON_ATTR_STORY_COUNT, 0);
                int commentCount = json.optInt(JSON_ATTR_COMMENTED_STORY_COUNT, 0);
                mCounts.put(
                    new StoryGroup(key, null),
                    new Counts(storyCount, commentCount));
            }
        }
    }

    @SuppressWarnings({"WeakerAccess"})
    public static DeprecatedFeedNewCounts empty() {
        // Each setCounts call returns a new copy, so the chain yields three groups, each with
        // Counts(0,0).
        return new DeprecatedFeedNewCounts()
            .setCounts(StoryGroup.FEATURED, new Counts(0, 0))
            .setCounts(StoryGroup.FEED, new Counts(0, 0))
            .setCounts(StoryGroup.MESSAGES, new Counts(0, 0));
    }

    /**
     * Clear new counts for a group
     *
     * @param groupId group id to remove new counts for
     */
    public void clearNewCounts(StoryGroup groupId) {
        // Unlike setCounts, this changes the current instance.
        mCounts.remove(groupId);
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when they have the same number of groups and every group maps to
        // equal Counts.
        if (o != null && o instanceof DeprecatedFeedNewCounts) {
            DeprecatedFeedNewCounts other = (DeprecatedFeedNewCounts)o;
            if (mCounts.size() != other.mCounts.size()) {
                return false;
            }
            else {
                for (Map.Entry<StoryGroup, Counts> kv : mCounts.entrySet()) {
                    // Checked separately because get returns null for a missing key.
                    if (!other.mCounts.containsKey(kv.getKey())) {
                        return false;
                    }
                    if (!kv.getValue().equals(other.mCounts.get(kv.getKey()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Get the count of new items which may have new comments for a group ID
     *
     * @param groupID group's ID
     */
    @SuppressWarnings("WeakerAccess")
    public int getNewCommentedStoryCount(StoryGroup groupID) {
        // Returns 0 for a group that is absent.
        if (mCounts.containsKey(groupID)) {
            return mCounts.get(groupID).getCommentedStoryCount();
        }
        else {
            return 0;
        }
    }

    /**
     * Get the number of new stories for the given group ID.
     *
     * @param groupID the group being queried
     * @return the number of new items for that group, zero if the specified group ID is not in this map
     */
    public int getNewItemCount(StoryGroup groupID) {
        if (mCounts.containsKey(groupID)) {
            return mCounts.get(groupID).getStoryCount();
        }
        else {
            return 0;
        }
    }

    /**
     * Get the total number of new stories in this instance.
     *
     * @return the number of new items across all the groups in the map. Will be zero if this is empty
     */
    public int getTotalNewStoryCount() {
        int result = 0;
        // Adds only story counts, so feed (3,1) and messages (2,4) give 5.
        for (Counts g : mCounts.values()) {
            result += g.getStoryCount();
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public DeprecatedFeedNewCounts setCounts(StoryGroup groupID, Counts counts) {
        // Copies first, so the receiver is left unchanged and the caller must use the returned
        // instance.
        DeprecatedFeedNewCounts newCounts = new DeprecatedFeedNewCounts(this);
        newCounts.mCounts.put(groupID, counts);
        return newCounts;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);
        builder.append("{ ");
        boolean first = true;
        // Order follows HashMap iteration, so the output looks like "{ g1(3,1), g2(2,0) }", with
        // each group printed by its own toString.
        for (StoryGroup group : mCounts.keySet()) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(group);
            builder.append("(")
                .append(mCounts.get(group).getStoryCount())
                .append(",").append(mCounts.get(group).getCommentedStoryCount())
                .append(")");
            first = false;
        }
        builder.append(" }");
        return builder.toString();
    }
}
