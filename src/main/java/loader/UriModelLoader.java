package loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

/**
 * Loads data for {@link Uri}s: assets and local (file, content, resource) Uris through the
 * subclass's fetchers, http and https ones through the url loader.
 */
public abstract class UriModelLoader<T> implements ModelLoader<Uri, T> {
  private static final String ASSET_PREFIX = "file:///android_asset/";

  private final Context context;
  private final ModelLoader<UrlModel, T> urlLoader;

  public UriModelLoader(Context context, ModelLoader<UrlModel, T> urlLoader) {
    this.context = context;
    this.urlLoader = urlLoader;
  }

  /**
   * Returns null for a scheme nothing here can load, or for a remote Uri without a url loader,
   * which Glide reports as a failed load.
   */
  @Override
  public final DataFetcher<T> getResourceFetcher(Uri model, int width, int height) {
    String scheme = model.getScheme();
    if (ContentResolver.SCHEME_FILE.equals(scheme) && model.toString().startsWith(ASSET_PREFIX)) {
      return getAssetFetcher(context, model.toString().substring(ASSET_PREFIX.length()));
    }
    if (ContentResolver.SCHEME_FILE.equals(scheme) || ContentResolver.SCHEME_CONTENT.equals(scheme)
        || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
      return getUriFetcher(context, model);
    }
    if (urlLoader != null && ("http".equals(scheme) || "https".equals(scheme))) {
      return urlLoader.getResourceFetcher(new UrlModel(model.toString()), width, height);
    }
    return null;
  }

  /** Returns a fetcher for the asset at the given path. */
  public abstract DataFetcher<T> getAssetFetcher(Context context, String model);

  /** Returns a fetcher for a local file, content or resource Uri. */
  public abstract DataFetcher<T> getUriFetcher(Context context, Uri model);
}
