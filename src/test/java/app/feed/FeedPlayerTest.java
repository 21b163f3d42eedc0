/*
 * Drives the feed's inline player under Robolectric against a local StubServer. setUp resets the
 * model, the player and the feed's caches, then signs in. The test polls the window for the first
 * feed row whose embedded player is visible and taps that row's art. It then checks that the
 * shared PlayerController plays the row's track with feed metadata and that the row's bar follows
 * it. Last, it rebinds the same holder to another streamable story and checks that the shown title
 * is cleared.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.holder2.PlayerHolder;
import services.AppServices;
import stubserver.StubServer;

/**
 * The feed's inline player (its embedded mini players): a tap on a story's art plays its
 * featured track, and the story's player bar names the track and follows the player.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedPlayerTest {
    private StubServer server;
    /**
     * Shared instance from getInstance, used both to check what is playing and to pause it in
     * tearDown.
     */
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        FeedController feed = FeedController.getInstance();
        // Resetting the feed and its newness tokens, then invalidating every story group after
        // sign-in, makes the feed load its stories again for this session rather than reuse an
        // earlier test's.
        feed.setFeed(null, false);
        feed.newnessTokens.clear();
        ScreenHost.signIn("ada", "tidepool-42");
        AppServices.getStoryStore().invalidate(FeedController.allGroups());
        PlayerTestHost.bindPlayerService();
    }

    @After
    public void tearDown() {
        // Pausing comes first so playback on the shared controller doesn't run on into the next
        // test.
        controller.pause();
        ScreenHost.closeAll();
        server.stop();
    }

    /**
     * Depth-first search of the view tree: a row is checked before its children, and null comes
     * back when no row qualifies yet, which lets the caller poll it until the feed has bound one.
     */
    private static PlayerHolder firstPlayer(View view) {
        if (view.getParent() instanceof RecyclerView) {
            RecyclerView.ViewHolder holder = ((RecyclerView) view.getParent()).getChildViewHolder(view);
            // A PlayerHolder whose player view is hidden or gone doesn't count; the search goes on
            // into its children and then its siblings.
            if (holder instanceof PlayerHolder && ((PlayerHolder) holder).player.getVisibility() == View.VISIBLE) {
                return (PlayerHolder) holder;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PlayerHolder found = firstPlayer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingAStoryPlaysItsFeaturedTrackInline() throws Exception {
        ScreenHost host = ScreenHost.open();
        // One-element array so the lambda can hand back the holder it found, since a lambda may
        // only capture effectively final locals.
        PlayerHolder[] found = new PlayerHolder[1];
        // Polls for up to 10 seconds; on timeout the failure message lists the screen's texts.
        assertTrue(host.texts(), ScreenHost.idleUntil(
                () -> (found[0] = firstPlayer(host.root.get().getWindow().getDecorView())) != null, 10000));
        PlayerHolder story = found[0];
        // The cast assumes the first visible inline player belongs to a TalreviaStory; any other
        // story type fails here with ClassCastException.
        TalreviaStory talrevia = (TalreviaStory) story.getStory();
        long trackId = talrevia.getTrackInfo().getID();
        String title = talrevia.getTrackInfo().getTitle();
        // An empty title before any tap is also the state the rebind check at the end expects.
        assertEquals("nothing plays yet", "", story.player.trackTitleView.getText().toString());

        // the player bar lies over the art: a tap there goes to the art
        story.artwork.performClick();
        assertTrue("the story's track plays", PlayerTestHost.waitForPlaying(trackId));
        assertTrue(controller.getActiveTrack().isFeed());
        assertEquals(story.getStory().getStoryToken().toString(), controller.getActiveTrack().getFeedMetadata().getStoryToken());
        // The title is set asynchronously, so it is polled for up to 5 seconds rather than read
        // once.
        assertTrue(ScreenHost.idleUntil(() -> title.equals(story.player.trackTitleView.getText().toString()), 5000));
        assertTrue(story.player.expanded);

        // the test host holds the player paused once it plays: the next tap plays it on
        assertEquals(host.root.get().getString(R.string.player_play_paused_content_descr), story.player.getContentDescription());
        // A second tap on the same art resumes the held track, which waitForPlaying confirms by
        // the same track id.
        story.artwork.performClick();
        assertTrue(PlayerTestHost.waitForPlaying(trackId));

        // the row, rebound to another story after a bind that hid its player, shows that story's state
        for (Story other : ((StoryFeedAdapter) ((RecyclerView) story.itemView.getParent()).getAdapter()).stories) {
            if (other instanceof TalreviaStory && ((TalreviaStory) other).isStreamable() && other != talrevia) {
                // Binding the playing story first sets up the row that the next bind must reset.
                story.bind(0, 1, 0, talrevia, false, null);
                story.bind(0, 1, 0, other, true, null);
                // An empty title shows the bind reset the bar for a story that isn't playing
                // instead of keeping the playing track's title.
                assertEquals("", story.player.trackTitleView.getText().toString());
                return;
            }
        }
        // Reached only when the adapter holds no other streamable TalreviaStory, so the feed data
        // must hold at least two.
        throw new AssertionError("the feed has no second playable story");
    }
}
