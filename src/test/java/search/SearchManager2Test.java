/*
 * Tests the collection screen's local search against data synced from a stub server. Each test
 * starts with a logged-in user, a synced collection (syncCollection returns null on success), a
 * saved "Harbour mix" playlist and one wishlist album. The search helper waits for the
 * asynchronous callback, and keys reduces each result to its type letter plus id so the tests can
 * compare lists. A null filter searches every source; a letter filter limits results to one
 * source.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.fanapp.wishlist.data.WishlistItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Search own collection (jobs 5): the collection screen's fuzzy search over the synced items,
 * their tracks and bands, the fan's playlists and wishlist, with the screen's filters.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchManager2Test {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        assertNull(FanTestSession.syncCollection());
        ModelController model = ModelController.getInstance();
        Playlist playlist = Playlist.empty();
        playlist.setTitle("Harbour mix");
        // The playlist takes its tracks from collection item t4021 and is titled so that "harbour"
        // finds it.
        playlist.addTracks(model.getCollectionItem("t4021").getTracks());
        model.savePlaylist(playlist);
        // A wishlist-only album, id 3004, titled "Crossing" by "Night Ferry", which the "w" and
        // "b" filters find below.
        model.storeWishlistItem(new WishlistItem("1729500000:a:3004", "a", 3004, "Crossing", "Night Ferry", 2003, null, false, 1729500000));
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    private static List<SearchResult> search(String query, String filter) throws Exception {
        // A one-element array, because the lambda can't assign to a local variable; the raw array
        // creation is an unchecked generic array.
        final List<SearchResult>[] found = new List[1];
        SearchManager2.getInstance().search(query, filter, (results, error) -> {
            assertNull(error);
            found[0] = results;
        });
        // A null slot means no callback yet; a result list, even an empty one, ends the wait.
        assertTrue(FanTestSession.idleUntil(() -> found[0] != null, 10000));
        return found[0];
    }

    private static List<String> keys(List<SearchResult> results) {
        List<String> keys = new ArrayList<>();
        for (SearchResult result : results) {
            keys.add(result.getType() + result.getID());
        }
        return keys;
    }

    @Test
    public void findsItemsTracksAndBandsBestFirst() throws Exception {
        List<SearchResult> results = search("Ferry Horn", null);
        // The track whose name matches both words ranks first.
        assertEquals("t4001", keys(results).get(0));
        assertEquals("Ferry Horn", results.get(0).getName());
        assertEquals(Arrays.asList(1, 1, 1, 1, 1, 0, 1, 1, 1, 1), results.get(0).getMatchDetails());

        // the band, and the album through its band name
        List<String> harbor = keys(search("glass harbor", null));
        assertTrue(harbor.toString(), harbor.containsAll(Arrays.asList("b2001", "a3001")));
        // The query has a different spelling, so the test relies on fuzzy matching; the band ranks
        // above its album.
        assertEquals("b2001", harbor.get(0));

        assertTrue(search("zzzz", null).isEmpty());
    }

    @Test
    public void filtersNarrowTheSources() throws Exception {
        // Playlists come back with type "q", not "p".
        assertEquals(1, search("harbour", "p").size());
        assertEquals("q", search("harbour", "p").get(0).getType());
        assertEquals(Arrays.asList("a3004"), keys(search("crossing", "w")));
        // The wishlist album doesn't count as a collection album under the "a" filter.
        assertTrue(search("crossing", "a").isEmpty());
        // Passes trivially if nothing matches "o".
        for (SearchResult result : search("o", "a")) {
            assertEquals("a", result.getType());
        }
        assertEquals(Arrays.asList("b2003"), keys(search("night ferry", "b")));
    }
}
