package com.mivevex.androix.root;

import static com.mivevex.androix.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.DiscoverFragment;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.band.SolroLorFragment;
import app.collection.CollectionContainerFragment;
import app.feed.FeedContainerFragment;
import app.model.DataTypeRegistry;
import app.session.UserSession;
import app.search2.SearchFragment;
import app.ui.BaseScreen;
import radio.RadioController;
import radio.RadioFragment;
import services.AppServices;
import stubserver.StubServer;

/** RootActivity's four tab stacks and the intents that open screens in them. */
@RunWith(RobolectricTestRunner.class)
public class RootNavigationTest {
    private StubServer server;
    private ActivityController<RootActivity> root;

    @Before
    public void start() throws Exception {
        server = AppStartTest.startStandIn();
        root = AppStartTest.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void tap(int switcherId) throws InterruptedException {
        root.get().findViewById(switcherId).performClick();
        idle(300);
    }

    private BaseScreen current() {
        return root.get().getCurrentFragment();
    }

    /** The app starts its own activity for what it opens; the host hands it to RootActivity. */
    private void deliverNextIntent() throws InterruptedException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        root.newIntent(next);
        idle(500);
    }

    @Test
    public void tabsSwitchStacksThatKeepTheirScreens() throws Exception {
        assertTrue(current() instanceof FeedContainerFragment);

        tap(R.id.switcher_browse);
        assertTrue(current() instanceof DiscoverFragment);
        assertEquals(root.get().getTabIndexForSwitcherId(R.id.switcher_browse), UserSession.getLastTabIndex());
        tap(R.id.switcher_collection);
        assertTrue(current() instanceof CollectionContainerFragment);
        tap(R.id.switcher_radio);
        assertTrue(current() instanceof RadioFragment);
        assertEquals(R.id.switcher_radio, root.get().getCurrentStackId());

        // a band opened on the browse tab stays there while another tab is used
        tap(R.id.switcher_browse);
        DiscoverFragment browse = (DiscoverFragment) current();
        FanApp.getInstance().openBand(2001, null);
        deliverNextIntent();
        assertTrue(current() instanceof SolroLorFragment);
        assertEquals(2001, current().getArguments().getLong("band_id"));
        tap(R.id.switcher_feed);
        assertTrue(current() instanceof FeedContainerFragment);
        tap(R.id.switcher_browse);
        assertTrue(current() instanceof SolroLorFragment);

        // tapping the shown tab again goes back to its base
        tap(R.id.switcher_browse);
        assertSame(browse, current());

        // back pops the screen pushed last
        FanApp.getInstance().openBand(2002, null);
        deliverNextIntent();
        assertEquals(2002, current().getArguments().getLong("band_id"));
        root.get().onBackPressed();
        idle(300);
        assertSame(browse, current());
        assertEquals(R.id.switcher_browse, root.get().getCurrentStackId());

        // back closes an open player first; a second back, while it still slides away, pops
        FanApp.getInstance().openBand(2002, null);
        deliverNextIntent();
        FanApp.getInstance().showPlaybackControls();
        root.get().onBackPressed();
        assertFalse(AppServices.getInstance().getNowPlayingView().isExpanded());
        root.get().onBackPressed();
        idle(300);
        assertSame(browse, current());

        // paused under a dialog the app still syncs the radio shows; hidden it stops until shown again
        root.pause();
        assertNotNull(radioSyncTimer());
        root.stop();
        assertNull(radioSyncTimer());
        root.restart().start().resume();
        assertNotNull(radioSyncTimer());
    }

    private static Object radioSyncTimer() throws Exception {
        Field timer = RadioController.class.getDeclaredField("syncTimer");
        timer.setAccessible(true);
        return timer.get(RadioController.getInstance());
    }

    @Test
    public void intentsOpenTheScreenTheyName() throws Exception {
        // a data type pushes its screen onto the named stack
        Intent band = new Intent(root.get(), RootActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra(DataTypeRegistry.DATA_TYPE_KEY, "band").putExtra("band_id", 2003L)
                .putExtra("RootActivityStackID", R.id.switcher_collection);
        root.newIntent(band);
        idle(500);
        assertEquals(R.id.switcher_collection, root.get().getCurrentStackId());
        assertTrue(current() instanceof SolroLorFragment);

        // a stack id alone switches to that tab's base; an unknown one means the feed
        root.newIntent(new Intent(root.get(), RootActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("RootActivityStackID", R.id.switcher_radio));
        idle(300);
        assertTrue(current() instanceof RadioFragment);
        root.newIntent(new Intent(root.get(), RootActivity.class).setAction(Intent.ACTION_VIEW)
                .putExtra("RootActivityStackID", R.id.toolbar));
        idle(300);
        assertTrue(current() instanceof FeedContainerFragment);

        // the system's search opens the app's search with the query
        root.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moss"));
        idle(300);
        deliverNextIntent();
        assertEquals(R.id.switcher_browse, root.get().getCurrentStackId());
        assertTrue(current() instanceof SearchFragment);
        assertEquals("moss", current().getArguments().getString("SearchFragment.query"));

        // so does a store search link
        tap(R.id.switcher_feed);
        root.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/search?q=glass")));
        idle(300);
        deliverNextIntent();
        assertEquals(R.id.switcher_browse, root.get().getCurrentStackId());
        assertTrue(current() instanceof SearchFragment);
        assertEquals("glass", current().getArguments().getString("SearchFragment.query"));
    }
}
