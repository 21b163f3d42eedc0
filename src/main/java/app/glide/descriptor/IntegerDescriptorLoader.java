/*
 * Glide model loader for Integer models that yields ParcelFileDescriptor data, passing the Context
 * and a Uri loader to the IntegerModelLoader base. Its Factory makes a new instance on each build
 * call, using the Uri-to-ParcelFileDescriptor loader it gets from the factories passed in.
 */
package app.glide.descriptor;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;

import loader.IntegerModelLoader;
import loader.LoaderFactory;

/**
 * Loads {@link ParcelFileDescriptor}s for {@link Integer} models through a {@link Uri} loader.
 */
public class IntegerDescriptorLoader extends IntegerModelLoader<ParcelFileDescriptor> {

  public IntegerDescriptorLoader(Context context,
      ModelLoader<Uri, ParcelFileDescriptor> uriLoader) {
    super(context, uriLoader);
  }

  public static class Factory implements LoaderFactory<Integer, ParcelFileDescriptor> {
    @Override public ModelLoader<Integer, ParcelFileDescriptor> build(Context context,
                                                                      GenericLoaderFactory factories) {
      return new IntegerDescriptorLoader(context, factories.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
    }

    /**
     * The factory keeps no state, so teardown has nothing to release.
     */
    @Override public void teardown() {
      // Do nothing.
    }
  }
}
