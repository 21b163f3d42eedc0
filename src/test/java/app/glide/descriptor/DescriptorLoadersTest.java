/*
 * Builds a Glide GenericLoaderFactory with ParcelFileDescriptor loaders for Uri, String, File and
 * Integer models. It then checks which fetcher each kind of model yields and the fetcher's id. An
 * asset URL gives an AssetDescriptorFetcher, and a bare path gives a UriDescriptorFetcher with a
 * file URI. A File becomes a file URI and a resource id an android.resource URI. A remote https
 * URL gives no fetcher at all.
 */
package app.glide.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fetcher.AssetDescriptorFetcher;
import fetcher.UriDescriptorFetcher;

@RunWith(RobolectricTestRunner.class)
public class DescriptorLoadersTest {

    @Test
    public void modelsResolveThroughTheUriLoaderTheRegistryHolds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GenericLoaderFactory factories = new GenericLoaderFactory(context);
        factories.register(Uri.class, ParcelFileDescriptor.class, new UriDescriptorLoader.Factory());
        factories.register(String.class, ParcelFileDescriptor.class, new StringDescriptorLoader.Factory());
        factories.register(File.class, ParcelFileDescriptor.class, new FileDescriptorLoader.Factory());
        factories.register(Integer.class, ParcelFileDescriptor.class, new IntegerDescriptorLoader.Factory());
        // Built after all four registrations, so this loader is made from the registry once every
        // entry is in.
        ModelLoader<String, ParcelFileDescriptor> strings = factories.buildModelLoader(String.class, ParcelFileDescriptor.class);

        DataFetcher<ParcelFileDescriptor> asset = strings.getResourceFetcher("file:///android_asset/art/cover.png", 0, 0);
        assertTrue(asset instanceof AssetDescriptorFetcher);
        // The asset prefix is stripped, leaving the path inside the assets folder: art/cover.png.
        assertEquals("art/cover.png", asset.getId());
        DataFetcher<ParcelFileDescriptor> path = strings.getResourceFetcher("/sdcard/cover.png", 0, 0);
        assertTrue(path instanceof UriDescriptorFetcher);
        assertEquals("file:///sdcard/cover.png", path.getId());
        assertEquals("file:///sdcard/cover.png", factories.buildModelLoader(File.class, ParcelFileDescriptor.class)
                .getResourceFetcher(new File("/sdcard/cover.png"), 0, 0).getId());
        // A resource id maps to a URI naming package, type and entry, here the framework's
        // ic_delete drawable.
        assertEquals("android.resource://android/drawable/ic_delete", factories.buildModelLoader(Integer.class, ParcelFileDescriptor.class)
                .getResourceFetcher(android.R.drawable.ic_delete, 0, 0).getId());
        // no url loader is registered, so nothing can fetch a remote image
        assertNull(strings.getResourceFetcher("https://img.example/cover.png", 0, 0));
    }
}
