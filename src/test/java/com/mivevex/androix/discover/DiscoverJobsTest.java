/*
 * Robolectric tests of the discover features. Each test starts a stub server, resets the model and
 * signs in. The UI tests open screens through ScreenHost and rebuild picker and editor activities
 * by hand from the intents the root starts, handing their results back with receiveResult. The
 * other tests call DiscoverController directly. Tests that change custom genres or the static page
 * limits put them back, because both are shared across tests. The helpers read titles from
 * results, read the results bound to the shown list, check the server's follow state, and turn a
 * callback search into a list.
 */
package com.mivevex.androix.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverCustomGenre;
import com.mivevex.androix.discover.model.DiscoverCustomItem;
import com.mivevex.androix.discover.model.DiscoverItem;
import com.mivevex.androix.discover.model.DiscoverResults;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.androix.view.SearchTagsActivity;
import com.mivevex.androix.view.SearchTagsFragment;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.model.FanTestSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dragsort.DragSortController;
import app.model.DataTypeRegistry;
import app.ui3.SearchTagsBaseFragment;
import services.AppServices;
import stubserver.StubServer;

/**
 * Discover and browse (jobs 4): the browse tab's genres, discover results by spec with paging,
 * the fan's custom genres, picking a tag or place, and following a listing, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    /**
     * Set up by setUp and stopped in tearDown, so each test talks to its own server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before the model is reset and the fan signs in, so the sign-in
        // runs against this test's server.
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        ScreenHost.signIn("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        // Screens opened through ScreenHost are closed before the server stops.
        ScreenHost.closeAll();
        server.stop();
    }

    /**
     * Collects the title of each item counted by getCount into a set, so the assertions ignore
     * order and duplicate titles; empty results give an empty set.
     */
    private static Set<String> titles(DiscoverResults results) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < results.getCount(); i++) {
            titles.add(results.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void browseTabOpensTheResultsOfATappedGenre() throws Exception {
        ScreenHost host = ScreenHost.open();
        // Under Robolectric the tap only records the started intent, so the test takes that intent
        // and delivers it to the root with newIntent to open the genre's results.
        host.navigate(FanApp::openBrowse);
        assertTrue(host.texts(), host.waitForText("electronic", 5000));
        host.tapRowWithText("electronic");
        Intent genre = host.takeStartedIntent();
        assertEquals("discover", genre.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertEquals("electronic", genre.getStringExtra("genre"));
        host.root.newIntent(genre);
        // the results list under the genre selectors: Glass Harbor play electronic music
        assertTrue(ScreenHost.idleUntil(() -> shownResults(host) != null, 10000));
        assertEquals(new HashSet<>(java.util.Arrays.asList("Tagus Lights", "Harbour Static")), titles(shownResults(host)));
        // each tile shows its title and artist under the art
        assertTrue(host.texts(), host.waitForText("Harbour Static\nGlass Harbor", 5000));
    }

    @Test
    public void discoverAddsAGenreByTagSearchAndEditsItAway() throws Exception {
        ScreenHost host = ScreenHost.open();
        host.navigate(app -> app.openDiscover(new DiscoverSpec()));
        Activity root = host.root.get();
        root.findViewById(R.id.add_genre).performClick();
        // Robolectric does not launch activities started for a result, so the tag picker is built
        // from the recorded intent.
        ShadowActivity.IntentForResult add = shadowOf(root).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(SearchTagsActivity.class, add.intent).setup().get();
        ((SearchView) picker.findViewById(R.id.search_search_view)).setQuery("field", true);
        RecyclerView tags = picker.findViewById(R.id.searchtags_view);
        // Tag rows arrive asynchronously; clicking child 0 before any row exists would fail.
        assertTrue(ScreenHost.idleUntil(() -> tags.getChildCount() > 0, 10000));
        tags.getChildAt(0).performClick();
        // Passes the picker's result code and intent back to the root, as the platform would after
        // the picker finishes.
        shadowOf(root).receiveResult(add.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // the picked tag is a custom genre, and discover shows its results
        assertTrue(AppServices.getDiscoverController().isCustomGenre("field-recordings"));
        // Polled because the results for the new genre load after the result is received;
        // host.texts() is shown only on failure.
        assertTrue(host.texts(), ScreenHost.idleUntil(() -> shownResults(host) != null && titles(shownResults(host)).equals(java.util.Collections.singleton("Reed Machine")), 10000));

        // editing: the genre is ticked and deleted
        root.findViewById(R.id.edit_genres).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(root).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(EditCustomGenresActivity.class, edit.intent).setup().get();
        // Lets the editor lay out its rows, so getChildAt(0) returns a row.
        ScreenHost.idleFor(300);
        RecyclerView items = editor.findViewById(R.id.items);
        items.getChildAt(0).findViewById(R.id.item).performClick();
        editor.findViewById(R.id.delete_items).performClick();
        // The editor's result is delivered before hasCustomGenres is checked.
        shadowOf(root).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertFalse(AppServices.getDiscoverController().hasCustomGenres());
    }

    @Test
    public void genreHeldStillAtTheEditorsBottomKeepsScrollingIt() throws Exception {
        DiscoverController discover = AppServices.getDiscoverController();
        // Clears the custom genres, then adds thirty (ids 200 to 229), enough rows to overflow the
        // list so it can scroll.
        discover.updateCustomGenres(new ArrayList<DiscoverCustomItem>());
        for (int i = 0; i < 30; i++) {
            discover.addCustomGenre(new DiscoverCustomGenre(200 + i, "genre-" + i, "genre " + i));
        }
        Activity editor = Robolectric.buildActivity(EditCustomGenresActivity.class).setup().get();
        ScreenHost.idleFor(300);
        RecyclerView items = editor.findViewById(R.id.items);
        View handle = items.getChildAt(0).findViewById(R.id.drag_handle);
        Rect at = new Rect();
        // The handle's rect is moved into the list's coordinates, so the touch lands on the
        // handle's centre.
        handle.getDrawingRect(at);
        items.offsetDescendantRectToMyCoords(handle, at);
        long now = SystemClock.uptimeMillis();
        // A down followed by a single move to the last pixel row (height - 1). With no later
        // moves, any scrolling during the idle must come from the drag's own repeated auto-scroll.
        items.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        items.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, at.centerX(), items.getHeight() - 1, 0));
        // no more moves: the finger rests at the bottom edge
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Read before the cleanup below, which empties the genres for later tests.
        int scrolled = items.computeVerticalScrollOffset();
        discover.updateCustomGenres(new ArrayList<DiscoverCustomItem>());
        // More than two steps shows the scroll went on repeating. With a step of 10, for example,
        // the offset must pass 20.
        assertTrue(String.valueOf(scrolled), scrolled > 2 * DragSortController.AUTO_SCROLL_STEP);
    }

    @Test
    public void followButtonOfADiscoverPageFollowsTheListing() throws Exception {
        ScreenHost host = ScreenHost.open();
        DiscoverSpec electronic = new DiscoverSpec();
        // The "g" value is the genre.
        electronic.setValue("g", "electronic");
        host.navigate(app -> app.openDiscover(electronic));
        FollowButton button = host.root.get().findViewById(com.mivevex.androix.R.id.discover_follow_button);
        // the button asks the server first: Ada doesn't follow electronic
        assertTrue(ScreenHost.idleUntil(() -> button.syncing && button.isEnabled(), 10000));
        assertFalse(button.isChecked());
        // followable is the spec the button shows; its name fills the {{name}} slot of the
        // template.
        DiscoverSpec shown = (DiscoverSpec) button.followable;
        assertEquals(button.getResources().getString(com.mivevex.androix.R.string.follow_template_lowercase)
                .replace("{{name}}", shown.getName()), button.getText().toString().trim());

        // The checked state and label flip at once on click, while the follow state reaches the
        // spec and the server later, hence the polling below.
        button.performClick();
        assertTrue(button.isChecked());
        assertEquals(button.getResources().getString(com.mivevex.androix.R.string.unfollow_template_lowercase)
                .replace("{{name}}", shown.getName()), button.getText().toString().trim());
        assertTrue(ScreenHost.idleUntil(() -> Boolean.TRUE.equals(shown.isFollowed()), 10000));
        // followedAtServer asks about a new spec, so the answer cannot come from the state held by
        // the shown spec.
        assertTrue(ScreenHost.await(followedAtServer("electronic")));
        // another listing stays unfollowed
        assertFalse(ScreenHost.await(followedAtServer("jazz")));

        button.performClick();
        assertFalse(button.isChecked());
        assertTrue(ScreenHost.idleUntil(() -> Boolean.FALSE.equals(shown.isFollowed()), 10000));
        assertFalse(ScreenHost.await(followedAtServer("electronic")));
    }

    /** A fresh spec of the genre, whose follow state only the server knows. */
    private static com.mivevex.androix.util.Promise<Boolean> followedAtServer(String genre) {
        DiscoverSpec spec = new DiscoverSpec();
        spec.setValue("g", genre);
        return AppServices.getFollowController().checkFollowed(spec);
    }

    /**
     * Returns null while the screen has no discover_view or its adapter is not a DiscoverAdapter
     * yet; otherwise returns the results the list is bound to.
     */
    private static DiscoverResults shownResults(ScreenHost host) {
        androidx.recyclerview.widget.RecyclerView list = host.root.get().findViewById(com.mivevex.androix.R.id.discover_view);
        if (list == null || !(list.getAdapter() instanceof app.discover.DiscoverAdapter)) {
            return null;
        }
        return ((app.discover.DiscoverAdapter) list.getAdapter()).results;
    }

    @Test
    public void resultsOfASpecPageUntilTheServerHasNoMore() throws Exception {
        DiscoverController discover = AppServices.getDiscoverController();
        DiscoverSpec electronic = new DiscoverSpec();
        electronic.setValue("g", "electronic");
        DiscoverResults results = ScreenHost.await(discover.fetchResults(electronic));
        assertEquals(new HashSet<>(java.util.Arrays.asList("Tagus Lights", "Harbour Static")), titles(results));
        // The controller keeps the fetched results under their id and returns the same object.
        assertSame(results, discover.getCachedResults(results.id));

        // The page limits are static and shared by every test, so they are saved here and restored
        // in finally.
        int perPage = DiscoverResults.RESULTS_PER_PAGE;
        int completeLimit = DiscoverResults.COMPLETE_LIMIT;
        try {
            // pages of six, so the six albums of "all" fill the first page exactly
            DiscoverResults.RESULTS_PER_PAGE = 6;
            DiscoverResults.COMPLETE_LIMIT = 6;
            // An empty spec asks for all results.
            DiscoverResults all = ScreenHost.await(discover.fetchResults(new DiscoverSpec()));
            assertEquals(6, all.getCount());
            // A page filled exactly (six of six) is not yet known to be the last, so mComplete
            // stays false until the next fetch.
            assertFalse(all.mComplete);
            // The next page comes back empty. The promise resolves false, the results are marked
            // complete and the count stays at 6.
            assertFalse(ScreenHost.await(discover.fetchNextPage(all)));
            assertTrue(all.mComplete);
            assertEquals(6, all.getCount());
        } finally {
            DiscoverResults.RESULTS_PER_PAGE = perPage;
            DiscoverResults.COMPLETE_LIMIT = completeLimit;
        }
    }

    @Test
    public void customGenreComesFirstIsKeptAndCanBeDeleted() throws Exception {
        DiscoverController discover = AppServices.getDiscoverController();
        discover.updateCustomGenres(new ArrayList<DiscoverCustomItem>());
        // Adding the same genre a second time returns false, so duplicates are not added.
        assertTrue(discover.addCustomGenre(new DiscoverCustomGenre(109, "dub-techno", "dub techno")));
        assertFalse(discover.addCustomGenre(new DiscoverCustomGenre(109, "dub-techno", "dub techno")));
        assertTrue(discover.getHomeGenres().get(0).isCustom());
        assertEquals("dub-techno", discover.getHomeGenres().get(0).getName());
        // kept on the device: a new controller (the next start) reads it back
        ScreenHost.idleFor(500);
        assertTrue(new DiscoverController().isCustomGenre("dub-techno"));
        // and it is sent as a tag
        DiscoverSpec spec = new DiscoverSpec("dub-techno");
        assertEquals("dub-techno", spec.toArgs(FanApp.getInstance()).get("t"));
        assertEquals(java.util.Collections.singleton("Harbour Static"), titles(ScreenHost.await(discover.fetchResults(spec))));

        List<DiscoverCustomItem> edited = new ArrayList<>(discover.getCustomGenres());
        edited.get(0).setDeleted(true);
        // updateCustomGenres applies the deleted flag; its first list holds one entry here.
        assertEquals(1, discover.updateCustomGenres(edited).first.size());
        assertFalse(discover.hasCustomGenres());
        assertFalse(discover.getHomeGenres().get(0).isCustom());
    }

    @Test
    public void pickedTagCarriesItsNormalizedNameIntoDiscover() throws Exception {
        SearchTagsFragment picker = new SearchTagsFragment();
        List<SearchTagsBaseFragment.SearchItem> tags = lookup(picker, true, "field");
        assertEquals(1, tags.size());
        Intent picked = picker.toTagIntent(tags.get(0));
        // The picked tag travels as JSON in the "tag" extra. Its normalized name is hyphenated,
        // and its display name is kept separately.
        DiscoverCustomGenre tag = new DiscoverCustomGenre(new JSONObject(picked.getStringExtra("tag")));
        assertEquals("field-recordings", tag.getNormName());
        assertEquals("field recordings", tag.getName());
        DiscoverResults results = ScreenHost.await(AppServices.getDiscoverController().fetchResults(new DiscoverSpec(tag.getNormName())));
        assertEquals(java.util.Collections.singleton("Reed Machine"), titles(results));

        List<SearchTagsBaseFragment.SearchItem> places = lookup(picker, false, "lisb");
        assertEquals("Lisbon, Portugal", places.get(0).getDisplayName());
        // The place travels as JSON in the "location" extra.
        JSONObject place = new JSONObject(picker.toLocationIntent(places.get(0)).getStringExtra("location"));
        assertEquals(9001001L, place.getLong("geoname_id"));
    }

    /**
     * Turns the callback search into a synchronous call: it waits up to ten seconds for the first
     * answer and returns it. An error throws an AssertionError inside the callback, which fails
     * the test.
     */
    private static List<SearchTagsBaseFragment.SearchItem> lookup(SearchTagsFragment picker, boolean tags, String text) throws Exception {
        // A final list, because the anonymous callback can only capture effectively final locals;
        // it works as a mutable holder for the answers.
        final List<List<SearchTagsBaseFragment.SearchItem>> found = new ArrayList<>();
        SearchTagsBaseFragment.SearchCallback callback = new SearchTagsBaseFragment.SearchCallback() {
            @Override
            public void onResults(List<SearchTagsBaseFragment.SearchItem> results) {
                found.add(results);
            }

            @Override
            public void onError(String message, Throwable t) {
                throw new AssertionError(message, t);
            }
        };
        if (tags) {
            picker.lookupTags(text, callback);
        } else {
            picker.lookupLocations(text, callback);
        }
        assertTrue(ScreenHost.idleUntil(() -> !found.isEmpty(), 10000));
        assertNotNull(found.get(0));
        return found.get(0);
    }
}
