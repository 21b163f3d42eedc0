/*
 * Feeds hand-built feed JSON through the app's custom Gson and FeedResponse.postProcess. It then
 * checks three things: how FeedStories splits the result into featured, feed and message groups,
 * which stories the band and fan filters remove, and the registration rules of
 * StoryTypeAdapterFactory. The response carries fan info only for 1002 and 1003 and band info only
 * for 2001 and 2003, so a story naming band 9999 has nothing to resolve against. sample builds the
 * fixture the first two tests share, and each call parses it afresh.
 */
package com.mivevex.fanapp.home.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.reflect.TypeToken;
import com.mivevex.androix.home.model.RemoveBandStoriesFilter;
import com.mivevex.androix.home.model.RemoveFanStoriesFilter;
import com.mivevex.fanapp.feed.data.FeedResponse;
import com.mivevex.fanapp.home.data.story.FolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.NewFollowerStory;
import com.mivevex.fanapp.home.data.story.NewNotableStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.StoryTypeAdapterFactory;
import com.mivevex.shared.util.BCGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.filter.StoryFilters;

/**
 * How the feed's story lists become story objects per group, and which stories the feed's
 * filters keep.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryMappingTest {

    /**
     * The token is date:type:marker:0:0, which the head and tail token checks read back. extra is
     * spliced right after the token, so it must be empty or start with a comma.
     */
    private static String story(String type, long date, String marker, String extra) {
        return "{\"story_type\":\"" + type + "\",\"story_date\":" + date + ",\"story_token\":\"" + date + ":" + type + ":"
                + marker + ":0:0\"" + extra + "}";
    }

    // a feed answer as the server sends it, post-processed as FeedController does
    private static FeedStories parse(String featured, String feed, String messages) {
        // The stories have to come out as their story subclasses, since every assertion compares
        // lists by class.
        FeedResponse response = BCGson.getCustomGson().fromJson(
                "{\"stories\":{\"featured\":[" + featured + "],\"feed\":[" + feed + "],\"messages\":[" + messages + "]},"
                        + "\"fan_info\":{\"1002\":{\"fan_id\":1002,\"username\":\"bram\"},\"1003\":{\"fan_id\":1003,\"username\":\"cleo\"}},"
                        + "\"band_info\":{\"2001\":{\"band_id\":2001,\"name\":\"Glass Harbor\"},\"2003\":{\"band_id\":2003,\"name\":\"Night Ferry\"}}}",
                FeedResponse.class);
        response.postProcess();
        // FeedStories is built from the post-processed stories, so it sees the response after fan
        // and band info are applied.
        return new FeedStories(response.getStories());
    }

    private static List<Class<?>> classes(List<Story> stories) {
        // Reducing stories to their classes lets whole lists be compared in order with one
        // assertEquals.
        List<Class<?>> classes = new ArrayList<>();
        for (Story story : stories) {
            classes.add(story.getClass());
        }
        return classes;
    }

    private static FeedStories sample() {
        // Both release stories carry this same follow type and an empty context.
        String release = ",\"follow_type\":\"direct_band_follow\",\"context\":{}";
        // Featured holds one nn and one fp story. The feed holds, newest first: a Night Ferry
        // release, bram's purchase of a Night Ferry record, an unknown zz type, a release from
        // band 9999, an np purchase and cleo's follow. Messages hold one im story.
        return parse(
                story("nn", 1733100000, "e1", ",\"title\":\"New and notable\",\"description\":\"Tape delay.\"") + ","
                        + story("fp", 1733000000, "f1", ",\"fan_id\":1002,\"band_id\":2001"),
                story("nr", 1732000000, "a3004", ",\"band_id\":2003" + release) + ","
                        + story("fp", 1730100000, "f1002-a3005", ",\"fan_id\":1002,\"band_id\":2003") + ","
                        + story("zz", 1729500000, "x1", ",\"band_id\":2003") + ","
                        + story("nr", 1729000000, "a9", ",\"band_id\":9999" + release) + ","
                        + story("np", 1728000000, "p1", ",\"fan_id\":1002,\"band_id\":2001") + ","
                        + story("nf", 1727500000, "n1003", ",\"fan_id\":1003"),
                story("im", 1731000500, "m7001", ",\"band_id\":2001,\"message_token\":\"1:b:7001\""));
    }

    @Test
    public void eachGroupKeepsTheStoryTypesItShows() {
        FeedStories stories = sample();
        // featured shows only album-of-the-day and new & notable stories
        assertEquals(java.util.Collections.singletonList(NewNotableStory.class), classes(stories.getFeaturedStories()));
        // the feed drops types it doesn't know and stories whose band it wasn't told about,
        // keeping the order
        assertEquals(java.util.Arrays.asList(NewReleaseStory.class, FolloweePurchaseStory.class,
                NonFolloweePurchaseStory.class, NewFollowerStory.class), classes(stories.getMusicFeedStories()));
        // every message is an inbox message, whatever its type
        assertEquals(java.util.Collections.singletonList(InboxMessageStory.class), classes(stories.getMessageInboxStories()));
        // Head of the messages is their only story. Tail of the feed is its oldest kept story,
        // cleo's follow, and toString returns the exact token string.
        assertEquals("1731000500:im:m7001:0:0", stories.getHeadToken(StoryGroup.MESSAGES).toString());
        assertEquals("1727500000:nf:n1003:0:0", stories.getTailToken(StoryGroup.FEED).toString());
    }

    @Test
    public void filtersDropAFollowedBandOrFansStories() {
        // The second filter still sees the release the first one dropped, so filterStories returns
        // a new list and leaves feed as it was.
        List<Story> feed = sample().getMusicFeedStories();
        // unfollowing Night Ferry drops its release, not bram's purchase of its record
        assertEquals(java.util.Arrays.asList(FolloweePurchaseStory.class, NonFolloweePurchaseStory.class, NewFollowerStory.class),
                classes(StoryFilters.filterStories(feed, new RemoveBandStoriesFilter(2003))));
        // unfollowing bram drops his purchases, but not a purchase story of a fan not followed
        assertEquals(java.util.Arrays.asList(NewReleaseStory.class, NonFolloweePurchaseStory.class, NewFollowerStory.class),
                classes(StoryFilters.filterStories(feed, new RemoveFanStoriesFilter(1002))));
        // the whole feed filtered: cleo's follow goes, the other groups stay
        FeedStories withoutCleo = sample().filter(new RemoveFanStoriesFilter(1003));
        // FeedStories.filter applies the filter group by group. Featured and messages lose nothing
        // because neither holds a story of fan 1003.
        assertEquals(java.util.Arrays.asList(NewReleaseStory.class, FolloweePurchaseStory.class, NonFolloweePurchaseStory.class),
                classes(withoutCleo.getMusicFeedStories()));
        assertEquals(1, withoutCleo.getFeaturedStories().size());
        assertEquals(1, withoutCleo.getMessageInboxStories().size());
    }

    @Test
    public void storyTypesRegisterOnceAndBeforeUse() {
        // registerStoryClass returns the factory, so a registration can be chained right off the
        // constructor.
        StoryTypeAdapterFactory factory = new StoryTypeAdapterFactory().registerStoryClass(NewReleaseStory.class);
        try {
            // A class already registered is refused with IllegalArgumentException.
            factory.registerStoryClass(NewReleaseStory.class);
            fail("a story type registers once");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // A Gson built from the custom one with only this factory added reads a two-story list.
        // Only nr is registered, so the fp story is skipped instead of failing the parse.
        List<Story> read = BCGson.getCustomGson().newBuilder().registerTypeAdapterFactory(factory).create().fromJson(
                "[" + story("nr", 1732000000, "a3004", "") + "," + story("fp", 1730100000, "f1", "") + "]",
                new TypeToken<List<Story>>() {}.getType());
        // unregistered types are skipped
        assertEquals(1, read.size());
        assertTrue(read.get(0) instanceof NewReleaseStory);
        try {
            // Once the factory has been used to read, any later registration throws
            // IllegalStateException, so every story type has to be registered before the Gson's
            // first use.
            factory.registerStoryClass(FolloweePurchaseStory.class);
            fail("no story type registers after the factory is in use");
        } catch (IllegalStateException expected) {
            // refused
        }
    }
}
