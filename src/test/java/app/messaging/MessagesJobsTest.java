/*
 * Exercises artist messages and comments against a local StubServer. It covers a band's message
 * page and screen, a bulk message opened with its comments and marked seen, and a comment posted
 * on a direct thread. It also covers deleting, hiding and reporting comments, MessageApiClient
 * listing, counting and deletion, and opening the inbox from a notification. setUp resets the
 * model and feed, signs in and invalidates every story group. ScreenHost.await blocks on each
 * asynchronous call, so every assertion sees its finished result.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.shared.data.MessageToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.filter.CommentFilters;
import app.messaging2.MessageApiClient;
import services.AppServices;
import stubserver.StubServer;

/**
 * Messages from artists and their comments (jobs 13): a band's message feed, a message with its
 * comments, a direct message thread the fan comments on, comment moderation, the message API
 * client, and opening the inbox from a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        // Clearing the feed and invalidating all groups after sign-in makes the inbox load again
        // for this session rather than reuse an earlier test's stories.
        FeedController.getInstance().setFeed(null, false);
        ScreenHost.signIn("ada", "tidepool-42");
        AppServices.getStoryStore().invalidate(FeedController.allGroups());
    }

    @After
    public void tearDown() {
        ScreenHost.closeAll();
        server.stop();
    }

    /** The token of the band's message in ada's inbox, as the feed gives it. */
    private static MessageToken inboxToken(long bandId) throws Exception {
        // Every story in the messages group is cast to InboxMessageStory, and the first with a
        // matching band id gives the token; a band with no message fails with AssertionError
        // instead of returning null.
        for (Story story : ScreenHost.await(AppServices.getStoryStore().getStories(StoryGroup.MESSAGES))) {
            if (((InboxMessageStory) story).getBandId() == bandId) {
                return ((InboxMessageStory) story).getMessageToken();
            }
        }
        throw new AssertionError("no message of band " + bandId);
    }

    private static List<DeprecatedComment> comments(MessageToken token) throws Exception {
        // The call yields a pair, and only its second part, the comment list, is used.
        return ScreenHost.await(AppServices.messages().loadComments(token, null)).second;
    }

    @Test
    public void bandMessageFeedShowsThatBandsMessages() throws Exception {
        // The null token asks for the newest page, which holds a single message.
        List<Story> page = ScreenHost.await(AppServices.messages().loadBandMessages(2001, null, 22001, "Glass Harbor"));
        assertEquals(1, page.size());
        DeprecatedMessageStory message = (DeprecatedMessageStory) page.get(0);
        assertEquals("Harbour Static is out today. Thank you for listening!", message.getMessage());
        assertEquals("Glass Harbor", message.getBandName());
        // nothing older
        assertTrue(ScreenHost.await(AppServices.messages().loadBandMessages(2001, (MessageToken) message.getStoryToken(), 22001, "Glass Harbor")).isEmpty());

        ScreenHost host = ScreenHost.open();
        // launch only starts an intent, so it is taken from the host and passed back as a new
        // intent for the root activity to show the screen.
        BulkMessageFeedFragment.launch(host.root.get(), 2001, "Glass Harbor", 22001);
        host.root.newIntent(host.takeStartedIntent());
        assertTrue(host.texts(), host.waitForText("Harbour Static is out today.", 10000));
    }

    @Test
    public void bulkMessageOpensWithItsCommentsAndCountsAsRead() throws Exception {
        MessageToken token = inboxToken(2001);
        // A seen date of 0 means the message is unread before its screen opens.
        assertEquals(0, ScreenHost.await(AppServices.messages().loadMessageDetails(token)).getSeenDateMillis());

        ScreenHost host = ScreenHost.open();
        // With "b" the shown screen is a BulkMessageDetailFragment, which the cast below relies
        // on; the direct thread test passes "d".
        FanApp.getInstance().showMessage(token.toString(), "b", 2001);
        // Idling half a second lets the intent be started before the host takes it.
        ScreenHost.idleFor(500);
        host.root.newIntent(host.takeStartedIntent());
        assertTrue(host.texts(), host.waitForText("Harbour Static is out today.", 10000));
        // the comments follow the message
        BulkMessageDetailFragment detail = (BulkMessageDetailFragment) host.root.get().getCurrentFragment();
        // More than two items means the comments have arrived after the message's own rows.
        assertTrue(ScreenHost.idleUntil(() -> detail.adapter.getItemCount() > 2, 5000));
        // Scrolling to the last item lays out the fan's comment so its text can be found.
        host.first(androidx.recyclerview.widget.RecyclerView.class).scrollToPosition(detail.adapter.getItemCount() - 1);
        assertTrue(host.texts(), host.waitForText("Low Water is lovely.", 5000));
        // A fresh load now reports a seen date above 0, so viewing the message counted as reading
        // it.
        assertTrue(ScreenHost.await(AppServices.messages().loadMessageDetails(token)).getSeenDateMillis() > 0);
    }

    @Test
    public void directMessageCommentIsPostedAndShown() throws Exception {
        MessageToken token = inboxToken(2002);
        ScreenHost host = ScreenHost.open();
        FanApp.getInstance().showMessage(token.toString(), "d", 2002);
        ScreenHost.idleFor(500);
        host.root.newIntent(host.takeStartedIntent());
        // the thread is the artist's and the fan's comments
        DirectMessageFragment thread = (DirectMessageFragment) host.root.get().getCurrentFragment();
        // Polls until the thread's adapter has its details, so the texts below have loaded.
        assertTrue(ScreenHost.idleUntil(() -> DirectMessageFragment.getAdapter(thread).getDetails() != null, 10000));
        assertTrue(host.texts(), host.waitForText("Moss & Tin", 5000));
        assertTrue(host.texts(), host.waitForText("Thanks for buying the record, Ada.", 5000));
        // await returns only once the post has finished, so the screen and stored list checked
        // below already include it.
        ScreenHost.await(thread.submitComment("The postcard came today."));
        assertTrue(host.texts(), host.waitForText("The postcard came today.", 5000));
        List<DeprecatedComment> stored = comments(token);
        assertEquals("The postcard came today.", stored.get(stored.size() - 1).getCommentText());
        // The new last comment belongs to the signed-in fan, id 1001, the same id whose messages
        // the API client lists below.
        assertEquals(1001, stored.get(stored.size() - 1).getFanId());
    }

    @Test
    public void ownCommentsCanBeDeletedOthersHiddenOrReported() throws Exception {
        MessageToken token = inboxToken(2001);
        DeprecatedComment mine = null;
        DeprecatedComment cleos = null;
        // Comments are sorted by author with CommentFilters; if several match one kind, the last
        // one wins.
        for (DeprecatedComment comment : comments(token)) {
            if (CommentFilters.isByCurrentFan(comment)) {
                mine = comment;
            } else if (CommentFilters.isByOtherFan(comment)) {
                cleos = comment;
            }
        }
        // Both comments must be found, or these reads fail with NullPointerException.
        assertEquals("Low Water is lovely.", mine.getCommentText());
        assertEquals("Played it twice already.", cleos.getCommentText());

        // another fan's comment can't be deleted, only hidden for oneself or reported
        assertNotNull(ScreenHost.awaitError(AppServices.messages().deleteComment(token, cleos.getToken())));
        // After hiding the other fan's comment and deleting the own one, this fan sees no comments
        // at all.
        ScreenHost.await(new MessageApiClient().hideComment(token, cleos.getToken()));
        ScreenHost.await(AppServices.messages().deleteComment(token, mine.getToken()));
        assertTrue(comments(token).isEmpty());

        ScreenHost host = ScreenHost.open();
        // Reporting starts a chooser, and the send intent itself rides in its EXTRA_INTENT.
        AppServices.messages().reportComment(host.root.get(), cleos);
        Intent chooser = host.takeStartedIntent();
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Played it twice already."));
        assertEquals(host.root.get().getString(R.string.report_comment_title), report.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void messageApiClientListsCountsAndDeletes() throws Exception {
        MessageApiClient api = new MessageApiClient();
        // The signed-in fan 1001 has three messages.
        List<DeprecatedMessageStory> messages = ScreenHost.await(api.fetchMessages(1001, null, 0, null));
        assertEquals(3, messages.size());
        // only the fan's own messages
        assertNotNull(ScreenHost.awaitError(api.fetchMessages(1002, null, 0, null)));

        MessageToken token = inboxToken(2003);
        // Whitespace-only text is rejected, so a comment needs non-blank content.
        assertNotNull(ScreenHost.awaitError(api.postComment(token, "   ")));
        DeprecatedComment first = ScreenHost.await(api.postComment(token, "Long songs, short ferry."));
        // Counts relative to the first comment: 0 right after posting it, 1 once another follows.
        assertEquals(Integer.valueOf(0), ScreenHost.await(api.countComments(token, first.getToken())));
        ScreenHost.await(api.postComment(token, "Played it on the boat."));
        assertEquals(Integer.valueOf(1), ScreenHost.await(api.countComments(token, first.getToken())));

        // Deleting the message drops it from the server's list, 3 to 2, and marks it dismissed on
        // this device.
        ScreenHost.await(AppServices.messages().deleteMessage(token));
        assertTrue(AppServices.messages().isDismissed(token));
        assertEquals(2, ScreenHost.await(api.fetchMessages(1001, null, 0, null)).size());
        // what this device remembers as dismissed goes with the account; the server keeps it
        ScreenHost.signIn("ada", "tidepool-42");
        assertFalse(AppServices.messages().isDismissed(token));
        assertEquals(2, ScreenHost.await(api.fetchMessages(1001, null, 0, null)).size());
    }

    @Test
    public void notificationOpensTheInboxTab() throws Exception {
        ScreenHost host = ScreenHost.open();
        // Opening the inbox starts an intent for the feed stack and records the messages group as
        // requested.
        FanApp.getInstance().showMessagesInbox();
        Intent feed = host.takeStartedIntent();
        assertEquals(R.id.switcher_feed, feed.getIntExtra("RootActivityStackID", 0));
        // Reading the requested groups consumes them, as the null check that follows shows.
        List<StoryGroup> groups = new ArrayList<>(AppServices.getInstance().getRequestedGroups());
        assertEquals(1, groups.size());
        assertEquals(StoryGroup.TYPE_MESSAGES, groups.get(0).getName());
        // asked once: the feed then opens on its default tab again
        assertNull(AppServices.getInstance().getRequestedGroups());
        // The default is true, so reading false proves the extra was set and the now playing
        // screen isn't shown.
        assertFalse(feed.getBooleanExtra("com.mivevex.androix.root.RootActivity.SHOW_NOW_PLAYING", true));
    }
}
