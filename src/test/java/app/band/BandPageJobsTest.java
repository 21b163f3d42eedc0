package app.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.model.FanTestSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.collection.BandCache;
import app.model.DataTypeRegistry;
import app.ui2.GalleryDialog;
import services.AppServices;
import stubserver.StubServer;

/**
 * The artist page (jobs 6): header, bio and tabs of a band or label from the stand-in, what its
 * music, merch and artists tabs open, and following the band from its page.
 */
@RunWith(RobolectricTestRunner.class)
public class BandPageJobsTest {
    private StubServer server;
    /**
     * Host of the open screens, set by openBand; closeAll in tearDown closes it.
     */
    private ScreenHost host;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        // The sign-in happens before any screen is opened, so pages load for a logged-in fan.
        ScreenHost.signIn("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        ScreenHost.closeAll();
        server.stop();
    }

    private void openBand(long bandId, String shows) throws Exception {
        host = ScreenHost.open();
        host.navigate(app -> app.openBand(bandId, null));
        // The page is read only once the given text appears, within ten seconds. On a timeout, the
        // assertion message holds every text on screen.
        assertTrue(host.texts(), host.waitForText(shows, 10000));
    }

    private void selectTab(int index) throws Exception {
        TabLayout tabs = host.root.get().findViewById(R.id.tabs);
        // Tabs are selected by position; the 300 ms idle lets the new tab's content appear before
        // it is searched.
        tabs.getTabAt(index).select();
        ScreenHost.idleFor(300);
    }

    @Test
    public void bandPageShowsHeaderBioSitesAndTabs() throws Exception {
        // Waiting for the bio text means the remaining checks run on a loaded header.
        openBand(2001, "Synth duo recording at the edge of the Tagus.");
        String screen = host.texts();
        assertTrue(screen, screen.contains("Glass Harbor"));
        assertTrue(screen, screen.contains("Lisbon, Portugal"));
        assertTrue(screen, screen.contains("Video diary"));
        assertTrue(screen, screen.contains("music"));
        assertTrue(screen, screen.contains("merch"));
        assertTrue(screen, screen.contains("Tagus Lights"));
    }

    @Test
    public void discographyOpensOwnedItemsWholeAndOthersAsPreview() throws Exception {
        // A one-element array lets the callback set a flag that the poll can read. The flag is set
        // however the sync ends, and the page is opened only after that.
        boolean[] synced = new boolean[1];
        BandCache.getInstance().sync(e -> synced[0] = true);
        assertTrue(ScreenHost.idleUntil(() -> synced[0], 20000));
        openBand(2001, "Harbour Static");

        // ada owns Tagus Lights
        host.tapRowWithText("Tagus Lights");
        Intent owned = host.takeStartedIntent();
        // An owned release opens with the full data type; one that is not owned opens with the
        // preview type plus its band id.
        assertEquals("talrevia", owned.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));

        host.tapRowWithText("Harbour Static");
        Intent preview = host.takeStartedIntent();
        assertEquals("talrevia_preview", preview.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertEquals(2001L, preview.getLongExtra("bandID", 0));
    }

    @Test
    public void merchTabOpensTheMerchPage() throws Exception {
        openBand(2001, "merch");
        // Tab 1 is the merch tab on this band's page.
        selectTab(1);
        assertTrue(host.texts(), host.waitForText("Tagus Lights 12\" vinyl", 5000));
        host.tapRowWithText("Tagus Lights 12\" vinyl");
        Intent merch = host.takeStartedIntent();
        assertEquals("merch", merch.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertEquals(5001L, merch.getLongExtra("merch_id", 0));
        // The merch intent is fed back to the root activity so that the merch page itself loads
        // and can be checked.
        host.root.newIntent(merch);
        assertTrue(host.texts(), host.waitForText("from Glass Harbor", 10000));
        assertTrue(host.texts(), host.texts().contains("Vinyl LP"));

        // the merch images' gallery: its dots follow the page swiped to
        GalleryDialog gallery = new GalleryDialog(host.root.get(), new long[] {1, 2}, false, 1);
        // Moving the pager to page 1 must move the indicator's current page to 1 as well.
        gallery.viewPager.setCurrentItem(1);
        assertEquals(1, gallery.indicator.currentPage);
    }

    @Test
    public void labelPageListsItsArtists() throws Exception {
        openBand(2100, "A small label for music about water.");
        assertTrue(host.texts(), host.waitForText("Night Ferry", 5000));
        // A label page lists its artists; tapping one starts a band intent whose band_id extra is
        // that artist's id.
        host.tapRowWithText("Night Ferry");
        Intent band = host.takeStartedIntent();
        assertEquals("band", band.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        assertEquals(2003L, band.getLongExtra("band_id", 0));
    }

    @Test
    public void followButtonFollowsAndUnfollowsTheBand() throws Exception {
        openBand(2002, "Three voices, a fiddle and a pump organ.");
        FollowButton follow = host.first(FollowButton.class);
        // the button shows the band's follow state once it has asked for it
        assertTrue(ScreenHost.idleUntil(() -> follow.syncing && follow.isEnabled(), 5000));
        assertFalse(follow.isChecked());

        follow.performClick();
        // Each click is checked first against the server's follow list and then against the
        // controller's own state.
        assertTrue(ScreenHost.idleUntil(() -> followsBand(2002), 10000));
        assertTrue(ScreenHost.await(AppServices.getBandFollowController().isBandFollowed(2002)));

        follow.performClick();
        assertTrue(ScreenHost.idleUntil(() -> !followsBand(2002), 10000));
        assertTrue(AppServices.getBandFollowController().isUnfollowed(2002));
    }

    // read back from the server: the bands on ada's following list
    private static boolean followsBand(long bandId) {
        // Blocks on the follows fetch for fan 1001 and scans its following bands for the id. An
        // interrupt is rethrown as an AssertionError, so callers in idleUntil lambdas need not
        // handle a checked exception.
        try {
            FanFollows follows = ScreenHost.await(AppServices.fans().fetchFollows(1001));
            for (com.mivevex.fanapp.fan.data.BandFollow band : follows.getFollowingBands()) {
                if (band.getID() == bandId) {
                    return true;
                }
            }
            return false;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
