/*
 * Glide fetcher that opens an app asset as a ParcelFileDescriptor by passing the AssetManager and
 * path to Glide's asset fetcher.
 */
package fetcher;

import android.content.res.AssetManager;

import com.bumptech.glide.load.data.FileDescriptorAssetPathFetcher;

/**
 * Opens an asset as a {@link android.os.ParcelFileDescriptor}.
 */
public class AssetDescriptorFetcher extends FileDescriptorAssetPathFetcher {

  public AssetDescriptorFetcher(AssetManager assetManager, String assetPath) {
    super(assetManager, assetPath);
  }
}
