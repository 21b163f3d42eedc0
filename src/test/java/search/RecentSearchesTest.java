/*
 * Tests the RecentSearches singleton and the JSON it writes to the app's preferences. Because the
 * singleton outlives each test, the @Before step removes every entry, iterating over a copy since
 * removeRecent changes the live list. Results are built from JSON with the app's Gson setup, so
 * they carry the same fields as stored ones.
 */
package search;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent search results: newest first, each once, at most 30, kept in the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentSearchesTest {
    private final RecentSearches recents = RecentSearches.getInstance();

    @Before
    public void clear() {
        for (SearchResult recent : new ArrayList<>(recents.getRecentResults())) {
            recents.removeRecent(recent);
        }
    }

    private static SearchResult band(long id) {
        // Type "b" with the given id and name "band " plus the id.
        return BCGson.getCustomGson().fromJson("{\"type\":\"b\",\"id\":" + id + ",\"name\":\"band " + id + "\"}", SearchResult.class);
    }

    private static List<SearchResult> stored() {
        return BCGson.getCustomGson().fromJson(Platform.getPreferences().getString("com.mivevex.Search.recent_results"),
                TypeToken.getParameterized(List.class, SearchResult.class).getType());
    }

    @Test
    public void newestFirstOnceEachAtMostThirtyAndStored() {
        // 32 inserts into a list capped at 30: ids 32 down to 3 remain, and 1 and 2 fall off the
        // end.
        for (long id = 1; id <= 32; id++) {
            recents.moveToFront(band(id));
        }
        assertEquals(30, recents.getRecentResults().size());
        assertEquals(32, recents.getRecentResults().get(0).getID());
        assertEquals(3, recents.getRecentResults().get(29).getID());

        // a result chosen again moves up instead of showing twice
        recents.moveToFront(band(10));
        assertEquals(30, recents.getRecentResults().size());
        assertEquals(10, recents.getRecentResults().get(0).getID());
        assertEquals(32, recents.getRecentResults().get(1).getID());

        // A freshly built result with id 32 removes the stored one, so removal matches by content
        // rather than by object.
        recents.removeRecent(band(32));
        assertEquals(29, recents.getRecentResults().size());
        // Reads the preferences back to check that the removal was also written.
        List<SearchResult> kept = stored();
        assertEquals(29, kept.size());
        assertEquals(10, kept.get(0).getID());
    }
}
