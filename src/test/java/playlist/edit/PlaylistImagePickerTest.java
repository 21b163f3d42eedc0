/*
 * Drives the playlist edit screen through Robolectric against a stub server, with a fresh model
 * and a logged-in user for each test. The first test follows the whole path: pick an image from a
 * registered gallery, answer the cropper, wait for the upload to set the image id, save, and read
 * the playlist back from the server. The second test registers both a camera and a gallery, so a
 * source dialog appears, and checks that recreating the activity removes it. Both tests open the
 * playlist by feeding the started route intent back to the root activity.
 */
package playlist.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import addtoplaylist.PlaylistEditFragment;
import app.api.collection.BandCache;
import app.playlist.PlaylistApi;
import stubserver.StubServer;

/**
 * A playlist's cover image: on the edit screen the fan picks a picture from the
 * gallery, the cropper hands back its crop, the app uploads it to the upload host and makes it
 * the playlist's image, which the saved playlist then carries on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistImagePickerTest {
    /**
     * Started in setUp and handed to FanTestSession.end in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        // FileProvider keeps the folders of the test that used it first; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    /** A gallery app on the device, as the system lists it for a "get content" of images. */
    private static void installGallery() throws Exception {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        ShadowPackageManager packages = shadowOf(FanApp.getInstance().getPackageManager());
        packages.addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(gallery, filter);
    }

    @Test
    public void pickedAndCroppedImageBecomesThePlaylistCover() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        // The collection item "a3003" used below is read from synced data, so the band cache has
        // to finish syncing first.
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        ModelController model = ModelController.getInstance();
        Playlist playlist = Playlist.empty();
        playlist.addTracks(model.getCollectionItem("a3003").getTracks());
        // The local id returned here is what openPlaylist takes after a "q" prefix, and later what
        // maps to the server id.
        long localId = model.savePlaylist(playlist);
        FanApp.getInstance().openPlaylist("q" + localId, true);
        // openPlaylist starts an activity; Robolectric only records that, so the intent is handed
        // to the running root as a new intent.
        root.newIntent(shadowOf(root.get()).getNextStartedActivity());
        // Polls for up to 20 s until the current fragment is the edit fragment and it is in edit
        // mode.
        assertTrue(FanTestSession.idleUntil(() -> root.get().getCurrentFragment() instanceof PlaylistEditFragment
                && ((PlaylistEditFragment) root.get().getCurrentFragment()).editMode, 20000));
        PlaylistEditFragment edit = (PlaylistEditFragment) root.get().getCurrentFragment();
        installGallery();

        ShadowActivity activity = shadowOf(root.get());
        // Drains the for-result intents already queued, so the next one read after the click
        // belongs to the image button.
        while (activity.getNextStartedActivityForResult() != null) {
            // the route intents that opened the screen
        }

        // the fan taps the image: with only a gallery, it opens at once
        root.get().findViewById(R.id.change_image_button).performClick();
        ShadowActivity.IntentForResult gallery = activity.getNextStartedActivityForResult();
        // Even with one gallery the picker is sent as a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        File picture = new File(root.get().getCacheDir(), "harbour.png");
        // A real 640x480 PNG on disk, so the file Uri returned as the picked image can be read.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", picture);
        activity.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // the cropper opens on the picture and hands back its crop
        ShadowActivity.IntentForResult cropper = activity.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), cropper.intent.getComponent().getClassName());
        File cropped = new File(root.get().getCacheDir(), "cropped.png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", cropped);
        // The cropper result carries the original Uri and the 400x300 cropped file's Uri, which
        // the app uploads.
        Intent crop = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(
                Uri.fromFile(picture), Uri.fromFile(cropped), null, new float[0], null, 0, null, 1));
        activity.receiveResult(cropper.intent, Activity.RESULT_OK, crop);

        // The image id is set only once the upload has returned.
        assertTrue("the upload never finished", FanTestSession.idleUntil(() -> edit.playlist.getUserImageID() != null, 15000));
        assertTrue(edit.hasChanges);
        // A title is set before saving, then the save button is clicked.
        edit.actionListener.onTitleChanged("Harbour covers");
        edit.binding.saveArtButton.performClick();
        // The server id appears for the local id once the save reached the server.
        assertTrue(FanTestSession.idleUntil(() -> model.lookupPlaylistServerID(localId) != null, 10000));
        long serverId = model.lookupPlaylistServerID(localId);
        // Reads the saved playlist back from the stub server off the main thread; its image id
        // must be the uploaded one.
        assertEquals(edit.playlist.getUserImageID(),
                FanTestSession.offMain(() -> PlaylistApi.getInstance().getPlaylistDetails(serverId).call()).getUserImageID());
    }

    @Test
    public void sourceChoiceClosesWhenTheScreenIsRecreated() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        Playlist playlist = Playlist.empty();
        playlist.addTracks(ModelController.getInstance().getCollectionItem("a3003").getTracks());
        FanApp.getInstance().openPlaylist("q" + ModelController.getInstance().savePlaylist(playlist), true);
        root.newIntent(shadowOf(root.get()).getNextStartedActivity());
        assertTrue(FanTestSession.idleUntil(() -> root.get().getCurrentFragment() instanceof PlaylistEditFragment
                && ((PlaylistEditFragment) root.get().getCurrentFragment()).editMode, 20000));
        installGallery();
        // A camera for IMAGE_CAPTURE alongside the gallery gives two sources, which makes the
        // screen ask the user to choose.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(FanApp.getInstance().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(FanApp.getInstance().getPackageManager()).addIntentFilterForActivity(camera, capture);

        // with a camera and a gallery the fan is asked which; the screen is recreated meanwhile
        root.get().findViewById(R.id.change_image_button).performClick();
        // The condition is never true, so this just runs the main looper for 100 ms so the dialog
        // can be added.
        FanTestSession.idleUntil(() -> false, 100);
        assertNotNull(root.get().getFragmentManager().findFragmentByTag("ImageSourcePickerDialog"));
        // Recreating the activity brings up a new fragment manager; after 300 ms of idling the tag
        // must no longer be found.
        root.recreate();
        FanTestSession.idleUntil(() -> false, 300);
        assertNull(root.get().getFragmentManager().findFragmentByTag("ImageSourcePickerDialog"));
    }
}
