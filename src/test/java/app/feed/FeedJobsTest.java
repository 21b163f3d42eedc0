/*
 * Tests the feed end to end against a local StubServer: stories per group, paging, newness counts,
 * seen marks, suggested fans, inbox messages, collector pagers and the feed screen. Because the
 * feed singletons outlive each test, setup clears FeedController's feed, counts and newness tokens
 * and invalidates every story group, so the first read in a test fetches again from that test's
 * server. Tests read stories through GroupStorySource and ScreenHost.await, trigger newness calls
 * with ConnectionManager.refresh, and poll the story store's counts until they match. Screens
 * opened with ScreenHost.open are closed in tearDown before the server stops.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFan;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.FolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.NewFollowerStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.model.FanTestSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.api.ApiClient;
import app.connectivity.ConnectionManager;
import app.fan.collect.CollectorPager;
import app.feed3.StoryPaginationListener;
import app.model.DataTypeRegistry;
import services.AppServices;
import stubserver.StubServer;

/**
 * The feed (jobs 3): ada's stories from the stand-in through the app's StoryStore, FeedController
 * and HomeController, and the feed screen of RootActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        // the feed singletons outlive Robolectric's application between tests
        FeedController feed = FeedController.getInstance();
        // Clearing the feed, its counts and its tokens keeps seen marks and counts from an earlier
        // test out of this one.
        feed.setFeed(null, false);
        feed.newCounts = null;
        feed.newnessTokens.clear();
        ScreenHost.signIn("ada", "tidepool-42");
        // Invalidating all groups makes the next read fetch again from this test's server.
        AppServices.getStoryStore().invalidate(FeedController.allGroups());
    }

    @After
    public void tearDown() {
        // Closes every screen opened through ScreenHost before the server stops.
        ScreenHost.closeAll();
        server.stop();
    }

    private static List<Story> stories(StoryGroup group) throws Exception {
        // Waits for the group's stories and copies them into a new list.
        return new ArrayList<>(ScreenHost.await(new GroupStorySource(group).getStories()));
    }

    @Test
    public void feedScreenShowsTheStoriesOfFollowedFansAndBands() throws Exception {
        List<Story> feed = stories(StoryGroup.FEED);
        Set<Class<?>> kinds = new HashSet<>();
        // Each story is compared with the one before it, so dates must not increase down the list;
        // equal dates pass because of >=.
        for (int i = 0; i < feed.size(); i++) {
            kinds.add(feed.get(i).getClass());
            if (i > 0) {
                assertTrue("newest first", feed.get(i - 1).getStoryDateMillis() >= feed.get(i).getStoryDateMillis());
            }
        }
        // new releases of followed bands and label, bram's purchases, bram's and cleo's follows
        assertTrue(kinds.toString(), kinds.contains(NewReleaseStory.class));
        assertTrue(kinds.toString(), kinds.contains(FolloweePurchaseStory.class));
        assertTrue(kinds.toString(), kinds.contains(NewFollowerStory.class));
        // Every message-group story must be an inbox message; an empty group passes this loop.
        for (Story story : stories(StoryGroup.MESSAGES)) {
            assertTrue(story instanceof InboxMessageStory);
        }

        ScreenHost host = ScreenHost.open();
        assertTrue(host.texts(), host.waitForText("Thanks for buying the record, Ada.", 10000));
        assertTrue(host.texts(), host.waitForText("Crossing is here", 1000));
    }

    @Test
    public void olderPageAddsNothingPastTheLastStory() throws Exception {
        GroupStorySource source = new GroupStorySource(StoryGroup.FEED);
        int shown = stories(StoryGroup.FEED).size();
        // fetchOlderStories resolves with the number of stories it added; 0 means the first page
        // already held every story.
        assertEquals(Integer.valueOf(0), ScreenHost.await(source.fetchOlderStories()));
        assertEquals(shown, stories(StoryGroup.FEED).size());

        // two failed pages stop the paging until the stories change
        StoryPaginationListener paging = new StoryPaginationListener(
                new LinearLayoutManager(RuntimeEnvironment.getApplication()), new StoryFeedAdapter(source, null, null));
        paging.onLoadFailed(new IOException());
        paging.onLoadFailed(new IOException());
        // Even an invalidation naming no groups resets the failure counter to 0.
        AppServices.getStoryStore().invalidate(Collections.emptySet());
        assertEquals(0, paging.failureCount);
    }

    @Test
    public void newnessCountsTheStoriesAboveTheLastSeenOne() throws Exception {
        List<Story> feed = stories(StoryGroup.FEED);
        GroupStorySource source = new GroupStorySource(StoryGroup.FEED);
        // Marking the story at index 2 as seen leaves indices 0 and 1 above it, so the expected
        // count is 2.
        source.storyHasBeenSeen(feed.get(2));
        // refresh makes a newness call; the count only updates once that call returns, hence the
        // polling.
        ConnectionManager.getInstance().refresh();
        assertTrue(ScreenHost.idleUntil(() -> newInFeed() == 2, 10000));
        assertEquals(2, FeedController.FeedTab.MUSIC_FEED.getNewStoryCount());

        // With the newest story seen, nothing sits above it and the count drops to 0.
        source.storyHasBeenSeen(feed.get(0));
        ConnectionManager.getInstance().refresh();
        assertTrue(ScreenHost.idleUntil(() -> newInFeed() == 0, 10000));
    }

    @Test
    public void storiesShownOnTheFeedScreenCountAsSeenOnTheNextNewnessCall() throws Exception {
        List<Story> feed = stories(StoryGroup.FEED);
        // seen up to the oldest story: the rest are new
        new GroupStorySource(StoryGroup.FEED).storyHasBeenSeen(feed.get(feed.size() - 1));
        ConnectionManager.getInstance().refresh();
        assertTrue(ScreenHost.idleUntil(() -> newInFeed() == feed.size() - 1, 10000));

        // the fan looks through the feed: rows shown, and the scroll settling at the end
        ScreenHost host = ScreenHost.open();
        assertTrue(host.texts(), host.waitForText("Crossing is here", 10000));
        RecyclerView list = host.root.get().findViewById(R.id.recycler_view);
        // Smooth-scrolls to the last row so every row passes through the screen.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(ScreenHost.idleUntil(() -> {
            // Each poll advances the main looper by 50 ms so the scroll animation makes progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Done once scrolling has stopped and the list cannot move further down.
            return list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !list.canScrollVertically(1);
        }, 10000));
        // Every story now counts as seen, the one marked earlier included.
        assertEquals(feed.size(), stories(StoryGroup.FEED).stream().filter(Story::hasBeenSeen).count());
        ConnectionManager.getInstance().refresh();
        assertTrue(ScreenHost.idleUntil(() -> newInFeed() == 0, 10000));
    }

    private static int newInFeed() {
        // Asks the store for the FEED group's counts; first is the new-story count.
        return AppServices.getStoryStore().getNewStoryCounts(java.util.Collections.singleton(StoryGroup.FEED)).first;
    }

    @Test
    public void seenStoryKeepsTheNewestTokenOfItsGroup() throws Exception {
        List<Story> feed = stories(StoryGroup.FEED);
        Story newer = feed.get(1);
        Story older = feed.get(feed.size() - 1);
        GroupStorySource source = new GroupStorySource(StoryGroup.FEED);
        // Marking a story seen stores its token as the group's newness token.
        source.storyHasBeenSeen(newer);
        assertTrue(newer.hasBeenSeen());
        assertEquals(newer.getStoryToken().toString(), FeedController.getInstance().getNewnessTokens().get("feed"));
        // an older story seen later doesn't move the mark back
        source.storyHasBeenSeen(older);
        assertTrue(older.hasBeenSeen());
        assertEquals(newer.getStoryToken().toString(), FeedController.getInstance().getNewnessTokens().get("feed"));
        // The newness parameter pairs the group key and its token with a colon.
        assertEquals("feed:" + newer.getStoryToken(), FeedController.getInstance().buildNewnessParam());
    }

    @Test
    public void suggestedFansCanBeDismissedAndFollowed() throws Exception {
        HomeController home = AppServices.getHomeController();
        // Suggestions have to be loaded before getHomeData holds them.
        ScreenHost.await(home.loadSuggestions());
        // bram is followed already; cleo and dev are suggested
        assertEquals(new HashSet<>(java.util.Arrays.asList(1003L, 1004L)), suggested(home));

        // A dismissed fan drops out of the next suggestions load.
        ScreenHost.await(ApiClient.getInstance().dismissSuggestedFan(1003));
        ScreenHost.await(home.loadSuggestions());
        assertEquals(java.util.Collections.singleton(1004L), suggested(home));

        // Following the last suggested fan leaves the suggestions empty.
        ScreenHost.await(AppServices.getFanFollowController().follow(
                new fan.profile.FanFollowController.FanFollowTarget(1004), null, false));
        ScreenHost.await(home.loadSuggestions());
        assertTrue(suggested(home).isEmpty());
        // the feed group's stories then come without a suggestions story
        List<Story> plain = new ArrayList<>();
        for (Story story : stories(StoryGroup.FEED)) {
            // Pseudo stories are dropped so inject works on the fetched stories only.
            if (!(story instanceof com.mivevex.fanapp.home.data.story.PseudoStory)) {
                plain.add(story);
            }
        }
        // With no suggestions left, inject must add no suggested-fans story.
        for (Story story : home.inject(StoryGroup.FEED, plain)) {
            assertFalse(story instanceof com.mivevex.fanapp.home.data.story.SuggestedFansStory);
        }
    }

    /**
     * Collects the fan ids of the loaded suggestions.
     */
    private static Set<Long> suggested(HomeController home) {
        Set<Long> ids = new HashSet<>();
        for (DeprecatedSuggestedFan fan : home.getHomeData().getSuggestions()) {
            ids.add(fan.getFanId());
        }
        return ids;
    }

    @Test
    public void tappingANewReleaseStoryOpensTheBand() throws Exception {
        ScreenHost host = ScreenHost.open();
        assertTrue(host.texts(), host.waitForText("New release from", 10000));
        // Tapping the row starts an intent; the test takes it instead of following it.
        host.tapRowWithText("New release from");
        Intent intent = host.takeStartedIntent();
        assertEquals("band", intent.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        // A band id above 0 shows a real id came with the story.
        assertTrue(intent.getLongExtra("band_id", 0) > 0);
    }

    @Test
    public void dismissedInboxMessageLeavesTheFeedAndTheServer() throws Exception {
        List<Story> messages = stories(StoryGroup.MESSAGES);
        InboxMessageStory first = (InboxMessageStory) messages.get(0);
        app.messaging.MessageRepository inbox = AppServices.getInboxController();

        // The message is unseen before it is opened, and seen after markOpened.
        assertFalse(ScreenHost.await(inbox.isMessageSeen(first.getMessageToken().toString(), false)));
        inbox.markOpened(first, true);
        assertTrue(ScreenHost.await(inbox.isMessageSeen(first.getMessageToken().toString(), false)));

        // Dismissing removes the message locally, so the group shrinks by one.
        ScreenHost.await(inbox.dismissMessage(first));
        assertTrue(inbox.isDismissed(first.getMessageToken()));
        assertEquals(messages.size() - 1, stories(StoryGroup.MESSAGES).size());
        // loaded again from the server, it stays gone
        ScreenHost.await(AppServices.getStoryStore().refreshGroups(java.util.Collections.singleton(StoryGroup.MESSAGES)));
        for (Story story : stories(StoryGroup.MESSAGES)) {
            assertFalse(first.getStoryToken().equals(story.getStoryToken()));
        }
    }

    @Test
    public void purchaseStoryCarriesItsOtherCollectors() throws Exception {
        // Keeps the last purchase story in the feed.
        FolloweePurchaseStory purchase = null;
        for (Story story : stories(StoryGroup.FEED)) {
            if (story instanceof FolloweePurchaseStory) {
                purchase = (FolloweePurchaseStory) story;
            }
        }
        assertNotNull(purchase);
        CollectorPager pager = AppServices.getCollectorService().getCollectorPager(purchase);
        assertNotNull(pager);
        assertTrue(pager.getTotalCount() > 0);
        // the same story keeps its pager, so an expanded strip stays expanded
        assertTrue(pager == AppServices.getCollectorService().getCollectorPager(purchase));
    }

    @Test
    public void unreachableServerShowsTheOfflineFeed() throws Exception {
        // Stopping the server first makes the screen's first load fail.
        server.stop();
        ScreenHost host = ScreenHost.open();
        assertTrue(host.texts(), host.waitForText(host.root.get().getString(com.mivevex.androix.R.string.util_label_offline_alert), 10000));
    }
}
