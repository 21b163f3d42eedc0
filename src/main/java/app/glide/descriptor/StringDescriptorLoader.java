/*
 * Glide model loader for String models that yields ParcelFileDescriptor data, handing a Uri loader
 * to the StringModelLoader base. Its Factory makes one on each build call from the factories
 * passed in.
 */
package app.glide.descriptor;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;

import loader.LoaderFactory;
import loader.StringModelLoader;

/**
 * Loads {@link ParcelFileDescriptor}s for {@link String} models through a {@link Uri} loader.
 */
public class StringDescriptorLoader extends StringModelLoader<ParcelFileDescriptor> {
  public StringDescriptorLoader(ModelLoader<Uri, ParcelFileDescriptor> uriLoader) {
    super(uriLoader);
  }

  public static class Factory implements LoaderFactory<String, ParcelFileDescriptor> {
    @Override
    public ModelLoader<String, ParcelFileDescriptor> build(Context context, GenericLoaderFactory factories) {
      // Looks up the Uri-to-ParcelFileDescriptor loader from the factories given to build.
      return new StringDescriptorLoader(factories.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
    }

    @Override
    public void teardown() {
      // Do nothing.
    }
  }
}
