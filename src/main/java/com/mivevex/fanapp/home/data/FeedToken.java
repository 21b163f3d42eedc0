package com.mivevex.fanapp.home.data;

import com.mivevex.shared.data.Token;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paging token for feed stories.
 *
 * A FeedToken holds a timestamp, a story type, a story marker, a rank and a rank marker.
 * Tokens are ordered by rank, then rank marker, then timestamp, then story type precedence,
 * then marker.
 */
public class FeedToken implements Token, Comparable<Token> {
    // For any given news story, its precedence is determined by its order in this list.
    private final static String EMPTY_STORY_TYPE = "-";
    /**
     * compareTo uses the index here. An unlisted type gets -1 and sorts after all listed ones, and
     * two unlisted types tie. Reordering entries changes token order.
     */
    private final static String[] STORY_PRECEDENCE = {
        EMPTY_STORY_TYPE,
        "ad",
        "bu",
        "nn",
        "fw",
        "fp",
        "df",
        "np",
        "nr",
        "nf",
        "sf",
        "fs",
        "st",
        "sm"
    };

    /**
     * Reading goes through parse, so unparseable text becomes null; writing uses toString, the
     * colon-separated form parse reads.
     */
    public static class TokenTypeAdapter extends TypeAdapter<Token> {
        @Override
        public Token read(JsonReader in) throws IOException {
            return FeedToken.parse(in.nextString());
        }

        @Override
        public void write(JsonWriter out, Token token) throws IOException {
            out.value(token.toString());
        }
    }

    private final long mRank;
    private final long mRankMarker;
    private final String mMarker;
    private final long mTimestamp;
    private final String mStoryType;

    private FeedToken(long timestamp, String storyType, String marker, long rank, long rankMarker) {
        mTimestamp = timestamp;
        mStoryType = storyType;
        mMarker = marker;
        mRank = rank;
        mRankMarker = rankMarker;
    }

    /**
     * The empty type "-" has precedence 0. Because the marker is empty, this token's string form
     * does not match the parse pattern, so parsing it returns null.
     */
    public static FeedToken emptyAtTime(long utcSeconds) {
        return new FeedToken(utcSeconds, EMPTY_STORY_TYPE, "", 0, 0L);
    }

    /**
     * Builds an empty token at the given time whose rank is the given index.
     *
     * @param utcSeconds An epoch time, in UTC
     * @param index Index of the request in the pagination session
     * @return empty token
     */
    public static FeedToken emptyAtTimeWithIndex(long utcSeconds, int index) {
        return new FeedToken(utcSeconds, EMPTY_STORY_TYPE, "", index, 0L);
    }

    public static FeedToken emptyNow() {
        // Milliseconds are truncated to whole seconds: 1234567 ms gives 1234.
        return emptyAtTime(System.currentTimeMillis() / 1000);
    }

    static private int getStoryPrecedence(String type) {
        for (int i = 0; i < STORY_PRECEDENCE.length; ++i) {
            if (STORY_PRECEDENCE[i].equals(type)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * String form is:
     * timestamp : story type : story marker : rank : rank marker
     */
    private static final Pattern sTokenPattern = Pattern.compile("([-+]?\\d+):([-a-z]+):([^:]+):([-+]?\\d+):([-+]?\\d+)");
    /**
     * The literal "null" gives null, and so does text that fails the pattern; a null argument
     * throws NullPointerException from the matcher. The story type may use only lowercase letters
     * and hyphens, and the marker needs at least one non-colon character.
     */
    public static FeedToken parse(String tokenString) {
        FeedToken token = null;
        if ("null".equals(tokenString)) {
            return null;
        }

        final Matcher matcher = sTokenPattern.matcher(tokenString);
        if (matcher.matches()) {
            // Digit runs too large for a long throw NumberFormatException instead of yielding
            // null.
            token = new FeedToken(Long.valueOf(matcher.group(1)), matcher.group(2), matcher.group(3), Long.valueOf(matcher.group(4)), Long.valueOf(matcher.group(5)));
        }

        return token;
    }

    /**
     * Every field sorts descending, so larger values come first. Rank 2 sorts before rank 1, and a
     * later timestamp before an earlier one. A later entry in STORY_PRECEDENCE sorts before an
     * earlier one, and markers go in reverse string order.
     */
    @Override
    public int compareTo(Token o) {
        if (!(o instanceof FeedToken)) {
            throw new UnsupportedOperationException("FeedTokens can only be compared to other FeedTokens");
        }

        FeedToken other = (FeedToken) o;
        int result = 0;

        if (other.mRank != mRank) {
            result = other.mRank < mRank ? -1 : 1;
        } else if (other.mRankMarker != mRankMarker) {
            result = other.mRankMarker < mRankMarker ? -1 : 1;
        } else if (other.mTimestamp != mTimestamp) {
            result = other.mTimestamp < mTimestamp ? -1 : 1;
        } else {
            int otherPrecedence = getStoryPrecedence(other.mStoryType);
            int thisPrecedence = getStoryPrecedence(mStoryType);
            if (otherPrecedence != thisPrecedence) {
                result = otherPrecedence < thisPrecedence ? -1 : 1;
            } else {
                result = other.mMarker.compareTo(mMarker);
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return ((obj instanceof FeedToken) && (0 == compareTo((FeedToken) obj)));
    }

    @Override
    public int getVersion() {
        return 20;
    }

    @Override
    public int hashCode() {
        return (mTimestamp + ":" + getStoryPrecedence(mStoryType) + ":" + mMarker + ":" + mRank + ":" + mRankMarker).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder bob = new StringBuilder();

        bob.append(mTimestamp);
        bob.append(':');
        bob.append(mStoryType);
        bob.append(':');
        bob.append(mMarker);
        bob.append(':');
        bob.append(mRank);
        bob.append(':');
        bob.append(mRankMarker);

        return bob.toString();
    }
}
