package fetcher;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;

/**
 * Opens a local file, content or resource Uri as a {@link android.os.ParcelFileDescriptor}.
 */
public class UriDescriptorFetcher extends FileDescriptorLocalUriFetcher {

  public UriDescriptorFetcher(Context context, Uri uri) {
    super(context, uri);
  }
}
