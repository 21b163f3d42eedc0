package com.mivevex.shared.network.artistapp;

import static com.mivevex.artistapp.ArtistTestSession.BAND_ID;
import static com.mivevex.artistapp.ArtistTestSession.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mivevex.artistapp.ArtistTestSession;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * A band's stats in the artist app against the stand-in server: the 30-day graphs, the sales of a
 * period and the plays per track or album. The seed's sales of Glass Harbor: Ada's album (Sep
 * 2024), Cleo's album (3 Nov 2024) and the merch orders of 13 and 25 Nov 2024.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsModuleTest {
    private StubServer server;
    private final StatsModule stats = new StatsModule(API.getInstance());

    @Before
    public void setUp() throws Exception {
        server = ArtistTestSession.startServer();
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
    }

    @After
    public void tearDown() {
        ArtistTestSession.logout();
        server.stop();
    }

    @Test
    public void graphsCountTheSalesOfTheThirtyDaysBefore() throws Exception {
        Date end = seconds(1732600000L);
        Graphs.GsonSerialization graphs = call(stats.filteredGraphs(BAND_ID, BAND_ID, end)).getGraphs();
        assertEquals(end, graphs.getEndDate());
        assertEquals(seconds(1732600000L - 30 * 86400L), graphs.getStartDate());
        assertEquals(30, graphs.getSales().length);
        // Cleo's album and the two orders (one and two items); Ada's album is older
        assertEquals(4, Arrays.stream(graphs.getSales()).sum());
        assertEquals(2, graphs.getFollowers());

        // an artist of another label is not the band's
        try {
            call(stats.filteredGraphs(BAND_ID, 2003, end));
            fail("graphs of another label's artist");
        } catch (GsonErrorResponseException e) {
            assertEquals(404, e.getResponseCode());
        }
    }

    @Test
    public void salesAndPlaysOfAPeriod() throws Exception {
        List<Object> sales = call(stats.sales(BAND_ID, seconds(1732000000L), seconds(1730000000L))).getItems();
        assertEquals(Arrays.asList("p", "a"), field(sales, "item_type"));
        assertEquals(Arrays.asList("Cleo Varga", "Cleo Varga"), field(sales, "buyer_name"));

        List<Object> tracks = call(stats.plays(BAND_ID, seconds(0), new Date(), BandStats.StatsType.Track)).getTralbums();
        assertEquals(5, tracks.size());
        assertEquals(Arrays.asList("t", "t", "t", "t", "t"), field(tracks, "type"));
        List<Object> albums = call(stats.plays(BAND_ID, seconds(0), new Date(), BandStats.StatsType.Album)).getTralbums();
        assertEquals(Arrays.asList("Tagus Lights", "Harbour Static"), field(albums, "title"));
    }

    private static Date seconds(long unixSeconds) {
        return new Date(unixSeconds * 1000);
    }

    private static List<Object> field(List<Object> items, String name) {
        List<Object> values = new ArrayList<>();
        for (Object item : items) {
            values.add(((Map<?, ?>) item).get(name));
        }
        return values;
    }
}
