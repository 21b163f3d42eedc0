package com.mivevex.artistapp.data;

import static com.mivevex.artistapp.ArtistTestSession.BAND_ID;
import static com.mivevex.artistapp.ArtistTestSession.call;
import static com.mivevex.artistapp.ArtistTestSession.idleUntil;
import static com.mivevex.artistapp.ArtistTestSession.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivevex.artistapp.ArtistData;
import com.mivevex.artistapp.ArtistTestSession;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import stubserver.StubServer;

/**
 * The artist app's login and periodic sync against the stand-in server: the login sync selects
 * the member's band and fills its sections, the band sync refreshes them, failures reach the
 * observers, and logging out clears it all.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {
    private StubServer server;
    private final SyncController sync = SyncController.getInstance();
    private final List<SyncController.SyncResult> results = new ArrayList<>();
    private final Observer observer = (o, arg) -> results.add((SyncController.SyncResult) arg);

    @Before
    public void setUp() throws Exception {
        server = ArtistTestSession.startServer();
    }

    @After
    public void tearDown() {
        sync.syncObservable.deleteObserver(observer);
        ArtistTestSession.logout();
        server.stop();
    }

    @Test
    public void loginSyncSelectsTheBandAndSchedulesTheRepeatedSync() throws Exception {
        assertTrue(Platform.getPreferences().getBoolean("com.mivevex.first_time_login", true));
        ArtistTestSession.loginArtist();

        assertEquals("Dev Moreau", User.current().getName());
        Band band = User.current().getSelectedBand();
        assertEquals(BAND_ID, band.getId());
        assertEquals("Glass Harbor", band.getName());
        // the unshipped order of the seed, the merch kinds and the graphs
        assertEquals(1, band.getOutstandingOrders().getItems().size());
        assertEquals(8801, band.getOutstandingOrders().getItems().get(0).getPaymentID());
        assertFalse(MerchType.getTypes().isEmpty());
        assertEquals(30, band.getStats().getGraphs().data.getSales().length);
        assertNull(sync.lastResult.error);
        assertTrue(sync.lastResult.dataChanged);
        assertNotNull(sync.syncFuture);
        assertFalse(Platform.getPreferences().getBoolean("com.mivevex.first_time_login", true));
        assertTrue(idleUntil(() -> sync.getSyncFile().length() > 0, 5000));

        // a second login sync while one is scheduled is refused
        try {
            sync.doLoginSync();
            fail("login sync ran while a sync was scheduled");
        } catch (RuntimeException expected) {
        }

        sync.onLogout();
        assertNull(User.current());
        assertNull(sync.syncFuture);
        assertTrue(idleUntil(() -> !sync.getSyncFile().exists(), 5000));
    }

    @Test
    public void bandSyncTakesChangesAndReportsFailures() throws Exception {
        ArtistTestSession.loginArtist();
        sync.syncObservable.addObserver(observer);

        // nothing changed since the login sync
        runSync();
        assertEquals(1, results.size());
        assertNull(results.get(0).error);
        assertFalse(results.get(0).dataChanged);

        // the order ships elsewhere; the next sync drops it from the outstanding orders
        call(new MerchOrdersModule(API.getInstance()).markAsShipped(BAND_ID, 8801, new long[] {88011}, new Date(), null));
        runSync();
        assertTrue(results.get(1).dataChanged);
        assertTrue(User.current().getSelectedBand().getOutstandingOrders().getItems().isEmpty());

        // the server is gone: the observers get the error, which counts as a change
        Date lastGood = sync.lastSuccessfulSyncDate;
        server.stop();
        runSync();
        assertNotNull(results.get(2).error);
        assertTrue(results.get(2).dataChanged);
        assertSame(lastGood, sync.lastSuccessfulSyncDate);
    }

    @Test
    public void theLastSyncIsRestoredAtTheNextStart() throws Exception {
        ArtistTestSession.loginArtist();
        assertTrue(idleUntil(() -> sync.getSyncFile().length() > 0, 5000));
        // a restart: the user and band exist only in the file
        User.setLoggedIn(null);
        ArtistData.refreshAll();
        assertEquals("Dev Moreau", User.current().getName());
        Band band = User.current().getSelectedBand();
        assertEquals("Glass Harbor", band.getName());
        assertEquals(8801, band.getOutstandingOrders().getItems().get(0).getPaymentID());
        assertEquals(2, band.getStats().getGraphs().data.getFollowers());

        // nothing is restored for a logged-out app
        User.setLoggedIn(null);
        Login.getInstance().logout();
        ArtistData.refreshAll();
        assertNull(User.current());
    }

    @Test
    public void fanWithoutBandIsTheWrongAccountType() throws Exception {
        ArtistTestSession.login("ada", "tidepool-42");
        try {
            offMain(() -> {
                sync.doLoginSync();
                return null;
            });
            fail("a fan without a band logged in to the artist app");
        } catch (Login.LoginException e) {
            assertEquals(Login.ErrorType.WrongAccountType, e.getReason());
        }
        assertNull(User.current());
    }

    /** One run of the scheduled sync, as the executor makes it, and the wait for its result. */
    private void runSync() throws Exception {
        SyncController.SyncResult before = sync.lastResult;
        offMain(() -> {
            sync.new ScheduledSyncTask().runSync(null);
            return null;
        });
        assertTrue(idleUntil(() -> sync.lastResult != before, 5000));
    }
}
