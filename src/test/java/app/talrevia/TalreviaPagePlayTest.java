/*
 * Drives the owned item page's queue and download buttons on a tall screen against a StubServer.
 * setUp signs in, waits for the band cache to sync, binds the player service and opens a
 * ScreenHost, in that order; tearDown pauses the player before closing the screens and stopping
 * the server. openPage navigates to an album and waits for a known text, and shown finds a view in
 * the root activity and fails if it is missing. The queue test follows the player's queue size and
 * track ids through playing, appending and a confirmed second append; the download test points the
 * audio cache at the data directory, sets the disk's space with ShadowStatFs and checks the cache
 * files and button labels through download and removal.
 */
package app.talrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.androix.talrevia.view.TalreviaPlayerView;
import com.mivevex.androix.talrevia.widget.DownloadButton;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.api.collection.BandCache;
import stubserver.StubServer;

/**
 * The owned item page's actions: its queue button plays the item or adds it to what
 * plays, asking first when it is queued already, the first visit points at that button once, and
 * its download button keeps the item for offline and removes it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // the page's rows down to its tracks on the screen
public class TalreviaPagePlayTest {
    private StubServer server;
    private ScreenHost host;
    /**
     * Held as a field so tearDown can pause whatever a test left playing.
     */
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        ScreenHost.signIn("ada", "tidepool-42");
        boolean[] synced = new boolean[1];
        BandCache.getInstance().sync(e -> synced[0] = true);
        assertTrue(ScreenHost.idleUntil(() -> synced[0], 20000));
        PlayerTestHost.bindPlayerService();
        host = ScreenHost.open();
    }

    @After
    public void tearDown() {
        controller.pause();
        ScreenHost.closeAll();
        server.stop();
    }

    private void openPage(long albumId, String shows) throws Exception {
        host.navigate(app -> app.newTalreviaBuilder("a", albumId).launch());
        assertTrue(host.texts(), host.waitForText(shows, 10000));
    }

    /**
     * The cast is unchecked: the type comes from the caller's assignment, and a wrong type fails
     * there with a ClassCastException.
     */
    private <T extends View> T shown(int id) {
        View found = host.root.get().findViewById(id);
        assertNotNull(found);
        return (T) found;
    }

    @Test
    public void queueButtonPlaysAddsAndAsksBeforeAddingTwice() throws Exception {
        // Clearing the stored flag makes the one-time tip show again in this test.
        QueueOnboardingDialog.clearQueueOnboardingShown();
        openPage(3001, "Ferry Horn");
        // a second after the page shows, a one-time tip points at the queue button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(ShadowDialog.getLatestDialog() instanceof QueueOnboardingDialog);
        assertTrue(QueueOnboardingDialog.isQueueOnboardingShown());
        // Tapping the tip's background closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.background).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // nothing queued: the button plays the album, and the page's player names the track
        ((Button) shown(R.id.queue_button)).performClick();
        assertTrue(PlayerTestHost.waitForPlaying(4001));
        TalreviaPlayerView pagePlayer = shown(R.id.player_view);
        // The page's player numbers the track, so its title reads "1. " followed by the track
        // title.
        assertTrue(ScreenHost.idleUntil(() -> pagePlayer.titleText.getText().toString().startsWith("1. ")
                && pagePlayer.titleText.getText().toString().endsWith("Ferry Horn"), 5000));

        // another album's button adds it after what plays
        openPage(3003, "Tin Roof");
        ((Button) shown(R.id.queue_button)).performClick();
        // Album 3001's three tracks plus album 3003's two make five, in that order, and the active
        // track stays 4001, so appending does not change what plays.
        assertTrue(ScreenHost.idleUntil(() -> controller.getQueue().size() == 5, 10000));
        assertEquals(List.of(4001L, 4002L, 4003L, 4011L, 4012L), controller.getQueue().getTrackIds());
        assertEquals(4001, controller.getActiveTrack().getTrackID());

        // a second time it asks first
        ((Button) shown(R.id.queue_button)).performClick();
        assertTrue(ScreenHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // While the question is open the queue must still hold five tracks; confirming adds album
        // 3003's two tracks again, making seven.
        assertEquals(5, controller.getQueue().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenHost.idleUntil(() -> controller.getQueue().size() == 7, 10000));
    }

    @Test
    public void downloadButtonKeepsTheItemOfflineAndRemovesIt() throws Exception {
        AudioCache cache = AudioCache.getInstance();
        cache.setupDirectory(new File(Platform.getConfiguration().getDataDirectory(), "AudioCache").getPath());
        // Gives the data directory's file system known space figures so the download has room to
        // write.
        ShadowStatFs.registerStats(Platform.getConfiguration().getDataDirectory(), 100000000, 100000000, 12500000);
        openPage(3003, "Tin Roof");
        DownloadButton download = shown(R.id.download_button);
        assertEquals(host.root.get().getString(R.string.label_download), download.button.getText().toString());

        download.button.performClick();
        ModelController model = ModelController.getInstance();
        // Downloading album 3003 must cache both of its tracks, 4011 and 4012, within 30 s.
        assertTrue(ScreenHost.idleUntil(() -> model.isTrackCached(4011) && model.isTrackCached(4012), 30000));
        assertTrue(ScreenHost.idleUntil(() -> host.root.get().getString(R.string.label_downloaded)
                .equals(((DownloadButton) shown(R.id.download_button)).button.getText().toString()), 10000));
        assertTrue(cache.fileForTrack(4011).length() > 0);

        // tapped again, it offers the removal
        ((DownloadButton) shown(R.id.download_button)).button.performClick();
        ScreenHost.idleFor(200);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(host.root.get().getString(R.string.talrevia_label_remove_download_title),
                ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The file is taken before the removal so its existence can be checked afterwards.
        File audio = cache.fileForTrack(4011);
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Removal must delete the audio file and clear the model's cached flag, after which the
        // button shows the download label again.
        assertTrue(ScreenHost.idleUntil(() -> !audio.exists() && !model.isTrackCached(4011), 10000));
        assertTrue(ScreenHost.idleUntil(() -> host.root.get().getString(R.string.label_download)
                .equals(((DownloadButton) shown(R.id.download_button)).button.getText().toString()), 10000));
    }
}
