/*
 * Exercises the album and track pages against a StubServer: pages opened through ScreenHost,
 * repository fetches of lyrics, tags and supporters, saving the fan's note and featured track,
 * hiding an item, sharing, the more menu and the wishlist. setUp signs in and waits for the band
 * cache to report a sync, so each test starts with collection data loaded, and tearDown closes the
 * screens and stops the server. Callbacks write into one-element arrays or lists, which
 * ScreenHost.idleUntil polls until they change or time runs out. The helpers adasItem, saveWhy and
 * hide read an item back from the server or run a model update to completion, so tests can compare
 * the local model with what the server holds.
 */
package app.talrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.androix.talrevia.model.TalreviaInfo;
import com.mivevex.androix.talrevia.widget.SupporterCommentView;
import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.FaveUpdateTask;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.shared.util.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.api.collection.BandCache;
import app.fan.collect.TalreviaRepository;
import app.fan.profile.TagsViewHolder;
import app.model.DataTypeRegistry;
import services.AppServices;
import stubserver.StubServer;

/**
 * The album and track pages (jobs 8): owned and preview pages from the stand-in, lyrics, tags,
 * supporters, the fan's "why" and favourite track, hiding, sharing and the wishlist.
 */
@RunWith(RobolectricTestRunner.class)
public class TalreviaPageJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        ScreenHost.signIn("ada", "tidepool-42");
        // The lambda ignores its argument and sets the flag on any call, so a failed sync also
        // ends the wait.
        boolean[] synced = new boolean[1];
        BandCache.getInstance().sync(e -> synced[0] = true);
        assertTrue(ScreenHost.idleUntil(() -> synced[0], 20000));
    }

    @After
    public void tearDown() {
        ScreenHost.closeAll();
        server.stop();
    }

    /**
     * Fetches fan 1001's collection from the server and returns the first item with the given id,
     * or null when none matches, so callers that read from the result fail with a
     * NullPointerException on a missing item.
     */
    private static FanCollectionItem adasItem(long id) throws Exception {
        for (FanCollectionItem item : ScreenHost.await(AppServices.fans().fetchCollectionItems(1001, null)).getItems()) {
            if (item.getTalreviaID() == id) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void ownedItemPageShowsTheRelease() throws Exception {
        ScreenHost host = ScreenHost.open();
        host.navigate(app -> app.newTalreviaBuilder("a", 3001).launch());
        // Passing host.texts() as the message shows what was on screen if the text never appears.
        assertTrue(host.texts(), host.waitForText("Ferry Horn", 10000));
        assertTrue(host.texts(), host.texts().contains("Tagus Lights"));
        assertTrue(host.texts(), host.texts().contains("Glass Harbor"));
    }

    @Test
    public void clearingTheWhyOfAnItemWithoutOneLeavesSaveOff() throws Exception {
        ScreenHost host = ScreenHost.open();
        host.navigate(app -> app.newTalreviaBuilder("a", 3003).launch());
        assertTrue(host.texts(), host.waitForText("Pump Organ Hymns", 10000));
        // Scrolling to the last row makes the list bind the supporter comment row at the page's
        // bottom.
        RecyclerView list = host.first(RecyclerView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(host.texts(), ScreenHost.idleUntil(() -> host.first(SupporterCommentView.class) != null, 10000));
        SupporterCommentView comment = host.first(SupporterCommentView.class);
        // One character turns save on and clearing the text turns it off again, since this item
        // has no saved note to differ from.
        comment.commentInput.setText("x");
        assertTrue(comment.saveButton.isEnabled());
        comment.commentInput.setText("");
        assertFalse(comment.saveButton.isEnabled());
    }

    @Test
    public void previewPageOffersTheItemAndAddsItToTheWishlist() throws Exception {
        ScreenHost host = ScreenHost.open();
        // The preview page takes the band id, 2001, as well as the item type and id.
        host.navigate(app -> app.newPreviewBuilder("a", 3002, 2001).launch());
        assertTrue(host.texts(), host.waitForText("Name your price", 10000));
        assertTrue(host.texts(), host.texts().contains("Harbour Static"));

        host.tapText("Add to wishlist");
        // The controller's local state is checked first; the server's wishlist is then fetched and
        // checked by title.
        assertTrue(ScreenHost.idleUntil(() -> AppServices.getWishlistController().contains("a", 3002), 10000));
        List<String> wished = new ArrayList<>();
        for (FanCollectionItem item : ScreenHost.await(AppServices.fans().fetchWishlistItems(1001, null)).getItems()) {
            wished.add(item.getTitle());
        }
        assertTrue(wished.toString(), wished.contains("Harbour Static"));
    }

    @Test
    public void lyricsComeForTheTracksThatHaveThem() throws Exception {
        final List<Map<String, String>> loaded = new ArrayList<>();
        // One track key and one album key; their callbacks may arrive in either order.
        TalreviaRepository.getInstance().fetchLyrics("t4001", (lyrics, error) -> loaded.add(lyrics));
        TalreviaRepository.getInstance().fetchLyrics("a3002", (lyrics, error) -> loaded.add(lyrics));
        assertTrue(ScreenHost.idleUntil(() -> loaded.size() == 2, 10000));
        // Every non-empty result must map track id "4001" to its lyrics.
        for (Map<String, String> lyrics : loaded) {
            if (!lyrics.isEmpty()) {
                assertEquals("Out past the cranes\nthe lights come on", lyrics.get("4001"));
            }
        }
        // Exactly one of the two results is empty; the != works as an exclusive or, because the
        // callback order does not say which.
        assertTrue(loaded.get(0).isEmpty() != loaded.get(1).isEmpty());
    }

    @Test
    public void tagOfAnItemOpensItsDiscoverPage() throws Exception {
        final List<List<Tag>> loaded = new ArrayList<>();
        TalreviaRepository.getInstance().fetchTags("a3001", 2001, (tags, error) -> loaded.add(tags));
        assertTrue(ScreenHost.idleUntil(() -> !loaded.isEmpty(), 10000));
        Set<String> names = new HashSet<>();
        for (Tag tag : loaded.get(0)) {
            names.add(tag.getNormName());
        }
        // Comparing sets ignores the order of the tags.
        assertEquals(new HashSet<>(java.util.Arrays.asList("synthwave", "ambient")), names);

        ScreenHost host = ScreenHost.open();
        // The holder is inflated with a null parent, outside any list, only to bind and click a
        // tag.
        TagsViewHolder holder = new TagsViewHolder(LayoutInflater.from(host.root.get())
                .inflate(R.layout.owned_talrevia_tags_view, null, false));
        holder.bindTags(loaded.get(0));
        // Which tag comes first is not fixed, so the started intent is checked only for a tag name
        // from the set.
        holder.tagsLayout.getChildAt(0).performClick();
        Intent discover = host.takeStartedIntent();
        assertEquals("discover", discover.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertTrue(names.contains(discover.getStringExtra("tagNormName")));
    }

    @Test
    public void supportersListTheFansWhoCollectedTheItem() throws Exception {
        final List<TalreviaCollectors> loaded = new ArrayList<>();
        TalreviaRepository.getInstance().fetchCollectors("a3003", (collectors, error) -> loaded.add(collectors));
        assertTrue(ScreenHost.idleUntil(() -> !loaded.isEmpty(), 10000));
        List<String> whys = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // Reviews give both a name and a note, thumbs only a name; both feed the set of names.
        for (TalreviaCollector fan : loaded.get(0).getReviews()) {
            names.add(fan.getName());
            whys.add(fan.getWhy());
        }
        for (TalreviaCollector fan : loaded.get(0).getThumbs()) {
            names.add(fan.getName());
        }
        assertTrue(names.toString(), names.contains("Bram Okafor"));
        assertTrue(whys.toString(), whys.contains("Best fiddle tone in years."));
        // asked again, the answer comes from the cache at once
        TalreviaRepository.getInstance().fetchCollectors("a3003", (collectors, error) -> loaded.add(collectors));
        assertEquals(2, loaded.size());
    }

    /**
     * Runs a FaveUpdateTask for album 3001 on the thread pool and waits up to 10 s for either
     * callback; returns the error, or null on success, so the wait fails if neither callback runs.
     */
    private static Throwable saveWhy(String why, Long featuredTrackId) throws Exception {
        final Throwable[] result = new Throwable[1];
        final boolean[] done = new boolean[1];
        new FaveUpdateTask(ModelController.getInstance(), "a", 3001, why, featuredTrackId, new ModelController.ResultCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(Throwable error) {
                result[0] = error;
                done[0] = true;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(ScreenHost.idleUntil(() -> done[0], 10000));
        return result[0];
    }

    @Test
    public void whyAndFavouriteTrackAreSavedOrRolledBack() throws Exception {
        // A null result means the server accepted the note and featured track 4002.
        assertNull(saveWhy("Night walks, headphones.", 4002L));
        assertEquals("Night walks, headphones.", ModelController.getInstance().getCollectionItem("a3001").getWhy());
        assertEquals(Long.valueOf(4002), ModelController.getInstance().getCollectionItem("a3001").getFeaturedTrackID());
        // adasItem reads the server's copy, so the note is checked both locally and remotely.
        assertEquals("Night walks, headphones.", adasItem(3001).getWhy());
        assertEquals(Long.valueOf(4002), adasItem(3001).getFeaturedTrackID());

        // a note over 1000 characters is refused, and the old one comes back
        StringBuilder tooLong = new StringBuilder();
        // The 23-character phrase is appended until the text passes 1000 characters: 43 appends
        // give 989, so 44 appends give 1012.
        while (tooLong.length() <= 1000) {
            tooLong.append("rain on a ferry window ");
        }
        // The refused save must leave the earlier note and track 4002 in place locally rather than
        // the new text and 4003.
        assertNotNull(saveWhy(tooLong.toString(), 4003L));
        assertEquals("Night walks, headphones.", ModelController.getInstance().getCollectionItem("a3001").getWhy());
        assertEquals(Long.valueOf(4002), ModelController.getInstance().getCollectionItem("a3001").getFeaturedTrackID());
        assertEquals("Night walks, headphones.", adasItem(3001).getWhy());
    }

    @Test
    public void hiddenItemIsMarkedHiddenUntilShownAgain() throws Exception {
        // Hiding and showing again are each checked in the model and in the server's copy.
        hide(3003, true);
        assertTrue(ModelController.getInstance().getCollectionItem("a3003").isHidden());
        assertTrue(adasItem(3003).isHidden());
        hide(3003, false);
        assertFalse(ModelController.getInstance().getCollectionItem("a3003").isHidden());
        assertFalse(adasItem(3003).isHidden());
    }

    @Test
    public void ownedItemLinksItsPageAndAFailedHideLeavesItShown() throws Exception {
        ScreenHost host = ScreenHost.open();
        host.navigate(app -> app.newTalreviaBuilder("a", 3003).launch());
        assertTrue(host.texts(), host.waitForText("Pump Organ Hymns", 10000));
        RecyclerView list = host.first(RecyclerView.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The fan URL view appears only after the scrolled-to rows are bound.
        assertTrue(host.texts(), ScreenHost.idleUntil(() -> host.root.get().findViewById(R.id.talrevia_fan_url) != null, 10000));
        String url = ((TextView) host.root.get().findViewById(R.id.talrevia_fan_url)).getText().toString();
        assertTrue(url, url.endsWith("/album/3003"));

        // the hide request fails: the item stays shown, and so do its public controls
        server.stop();
        host.root.get().findViewById(R.id.talrevia_fan_controls_set_hidden).performClick();
        // The wait ends once the public options are visible, then the hidden options and the model
        // flag are checked.
        View shown = host.root.get().findViewById(R.id.public_collection_options);
        assertTrue(ScreenHost.idleUntil(() -> shown.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, host.root.get().findViewById(R.id.hidden_collection_options).getVisibility());
        assertFalse(ModelController.getInstance().getCollectionItem("a3003").isHidden());
    }

    /**
     * Sets the hidden flag of album id through the model and waits up to 10 s; onError throws on
     * the callback's thread and leaves the flag unset, so a failure also fails the wait.
     */
    private static void hide(long id, boolean hidden) throws Exception {
        final boolean[] done = new boolean[1];
        ModelController.getInstance().setCollectionItemHidden("a", id, hidden, new ModelController.ResultCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        assertTrue(ScreenHost.idleUntil(() -> done[0], 10000));
    }

    @Test
    public void sharingAnItemOffersItsPageLink() throws Exception {
        ScreenHost host = ScreenHost.open();
        // The share action starts a chooser whose wrapped SEND intent holds the page link.
        TalreviaActions.shareTalrevia("a3001", null, host.root.get());
        Intent chooser = host.takeStartedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the page link between two newlines, built from the server's host and
        // port, the band's path and /album/3001.
        assertEquals("\nhttp://127.0.0.1:" + server.getPort() + "/glassharbor/album/3001\n", send.getStringExtra(Intent.EXTRA_TEXT));
        // a link to it opens its page
        host.root.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://127.0.0.1/glassharbor/album/3001/")));
        host.root.newIntent(host.takeStartedIntent());
        ScreenHost.idleFor(300);
        assertEquals("a3001", ((TalreviaFragment) host.root.get().getCurrentFragment()).talreviaKey);
    }

    @Test
    public void moreMenuOfAnOwnedItemOffersItsActionsAndGoesToTheArtist() throws Exception {
        ScreenHost host = ScreenHost.open();
        // The menu is built for owned item a3001, opened from an owned page.
        TalreviaMoreMenu menu = new TalreviaMoreMenu(ModelController.getInstance().getCollectionItem("a3001"),
                new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.OWNED_TALREVIA, null));
        menu.show(host.root.get().getSupportFragmentManager(), "more");
        // Idling lets the sheet create its view before the rows are read.
        ScreenHost.idleFor(300);
        android.view.View sheet = menu.getView();
        assertEquals(android.view.View.VISIBLE, sheet.findViewById(R.id.more_add_to_playlist_action).getVisibility());
        assertEquals(android.view.View.VISIBLE, sheet.findViewById(R.id.more_queue_action).getVisibility());
        // The artist row must start the band page carrying band id 2001, the item's band.
        sheet.findViewById(R.id.more_artist_profile_action).performClick();
        Intent band = host.takeStartedIntent();
        assertEquals("band", band.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertEquals(2001L, band.getLongExtra("band_id", 0));

        // a sheet still showing when a rotation recreates the screen closes instead of crashing
        new TalreviaMoreMenu(ModelController.getInstance().getCollectionItem("a3001"), null)
                .show(host.root.get().getSupportFragmentManager(), "more");
        // This second sheet has no action context; it is shown under the same tag, so the lookup
        // after recreation finds it if it survived.
        ScreenHost.idleFor(300);
        host.root.recreate();
        ScreenHost.idleFor(300);
        assertNull(host.root.get().getSupportFragmentManager().findFragmentByTag("more"));
    }

    @Test
    public void wishlistAddRemoveAndTheBuyInfoOfAnItem() throws Exception {
        // The add is for album 3005 of band 2003, and each call is awaited before its result is
        // checked.
        ScreenHost.await(AppServices.getWishlistController().addToWishlist("a", 3005, 2003, null));
        assertTrue(AppServices.getWishlistController().contains("a", 3005));
        // Two wishlist items after the add and one, "Crossing", after the removal: the fan starts
        // with one item.
        assertEquals(2, ScreenHost.await(AppServices.fans().fetchWishlistItems(1001, null)).getItems().size());
        ScreenHost.await(AppServices.getWishlistController().removeFromWishlist("a", 3005, 2003));
        assertFalse(AppServices.getWishlistController().contains("a", 3005));
        List<FanCollectionItem> left = ScreenHost.await(AppServices.fans().fetchWishlistItems(1001, null)).getItems();
        assertEquals(1, left.size());
        assertEquals("Crossing", left.get(0).getTitle());

        // Fetches album 3001 of band 2001; its info must have three tracks and be purchasable.
        TalreviaInfo info = ScreenHost.await(AppServices.getTalreviaController().fetch(2001, "a", 3001));
        assertEquals("Tagus Lights", info.getTitle());
        assertEquals(3, info.getTracks().length);
        assertTrue(info.isPurchasable());
        // the next page view takes it from the cache
        assertTrue(info == ScreenHost.await(AppServices.getTalreviaController().fetch(2001, "a", 3001)));
    }
}
