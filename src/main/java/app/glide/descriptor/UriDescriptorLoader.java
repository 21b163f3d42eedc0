/*
 * Glide model loader for Uri models that produces ParcelFileDescriptor data. It gives the
 * UriModelLoader base two kinds of fetcher: one reads a named asset through the application's
 * AssetManager, and one opens a Uri through the given context. A UrlModel loader, built by the
 * nested Factory from the factories passed in, goes to the base as well.
 */
package app.glide.descriptor;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;

import fetcher.AssetDescriptorFetcher;
import fetcher.UriDescriptorFetcher;
import loader.LoaderFactory;
import loader.UriModelLoader;
import loader.UrlModel;

/**
 * Loads {@link ParcelFileDescriptor}s for {@link Uri}s.
 */
public class UriDescriptorLoader extends UriModelLoader<ParcelFileDescriptor> {
  /**
   * @param context    The context handed to the fetchers.
   * @param uriLoader A {@link ModelLoader} for {@link UrlModel}s.
   */
  public UriDescriptorLoader(Context context, ModelLoader<UrlModel, ParcelFileDescriptor> uriLoader) {
    super(context, uriLoader);
  }

  @Override public DataFetcher<ParcelFileDescriptor> getAssetFetcher(Context context, String model) {
    // Uses the application context's assets, so the AssetManager is not tied to whatever context
    // the caller passed.
    return new AssetDescriptorFetcher(context.getApplicationContext().getAssets(), model);
  }

  @Override public DataFetcher<ParcelFileDescriptor> getUriFetcher(Context context, Uri model) {
    return new UriDescriptorFetcher(context, model);
  }

  /**
   * Unlike the other descriptor factories, this one asks for a UrlModel loader rather than a Uri
   * loader.
   */
  public static class Factory implements LoaderFactory<Uri, ParcelFileDescriptor> {
    @Override public ModelLoader<Uri, ParcelFileDescriptor> build(Context context,
                                                                  GenericLoaderFactory factories) {
      return new UriDescriptorLoader(context,
          factories.buildModelLoader(UrlModel.class, ParcelFileDescriptor.class));
    }

    @Override public void teardown() {
      // Do nothing.
    }
  }
}
