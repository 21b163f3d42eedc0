/*
 * Runs the search screen inside ScreenHost against a stub server: a query is entered through
 * navigate, the filter tabs are switched and an artist row is tapped. Results arrive
 * asynchronously, so each check polls the rendered texts with a timeout. Each check passes
 * host.texts() as the failure message, so a miss shows what was on screen. Recent searches are
 * emptied in setUp so the tapped result can be expected first.
 */
package app.search2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.search.data.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.DataTypeRegistry;
import search.RecentSearches;
import stubserver.StubServer;

/**
 * Site search (jobs 5): the search screen asks the stand-in as the fan types, narrows by the
 * filter tabs, and opens a tapped result, which joins the recent searches.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteSearchJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        ScreenHost.signIn("ada", "tidepool-42");
        // Iterates over a copy because removeRecent changes the list being read, and emptying it
        // lets the test expect the tapped result at index 0.
        for (SearchResult recent : new ArrayList<>(RecentSearches.getInstance().getRecentResults())) {
            RecentSearches.getInstance().removeRecent(recent);
        }
    }

    @After
    public void tearDown() {
        ScreenHost.closeAll();
        server.stop();
    }

    @Test
    public void searchFiltersAndOpensAResult() throws Exception {
        ScreenHost host = ScreenHost.open();
        host.navigate(app -> app.openSearchResults(null, "harbor"));
        assertTrue(host.texts(), host.waitForText("Glass Harbor", 10000));
        assertTrue(host.texts(), host.waitForText("Tagus Lights", 1000));

        // the albums tab asks again with the album filter: the artist goes
        TabLayout tabs = host.root.get().findViewById(R.id.tabs);
        // The wait polls until the artist type label leaves the screen, rather than sleeping a
        // fixed time, and then the album result must still be shown.
        tabs.getTabAt(2).select();
        assertTrue(host.texts(), ScreenHost.idleUntil(() -> !host.texts().contains(
                host.root.get().getString(R.string.search_result_type_artist)), 10000));
        assertTrue(host.texts(), host.texts().contains("Tagus Lights"));

        // all again, then the artist is opened and remembered
        tabs.getTabAt(0).select();
        // Back on tab 0 the artist label must return before its row can be tapped.
        assertTrue(host.texts(), ScreenHost.idleUntil(() -> host.texts().contains(
                host.root.get().getString(R.string.search_result_type_artist)), 10000));
        host.tapRowWithText(host.root.get().getString(R.string.search_result_type_artist));
        // The tap starts an intent whose extras carry the band data type and band id 2001, taken
        // here without launching anything.
        Intent band = host.takeStartedIntent();
        assertEquals("band", band.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertEquals(2001L, band.getLongExtra("band_id", 0));
        // The opened result becomes the newest recent search.
        assertEquals("Glass Harbor", RecentSearches.getInstance().getRecentResults().get(0).getName());
    }
}
