/*
 * Glide model loader that turns File models into ParcelFileDescriptor data through the
 * FileModelLoader base, which is handed the loader Glide has for Uri models. The nested Factory
 * builds it from the GenericLoaderFactory and holds nothing that needs releasing.
 */
package app.glide.descriptor;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;

import loader.FileModelLoader;
import loader.LoaderFactory;

import java.io.File;

/** Loads {@link ParcelFileDescriptor}s for {@link File}s through a {@link Uri} loader. */
public class FileDescriptorLoader extends FileModelLoader<ParcelFileDescriptor> {

  public FileDescriptorLoader(ModelLoader<Uri, ParcelFileDescriptor> uriLoader) {
    super(uriLoader);
  }

  /**
   * Factory for {@link FileDescriptorLoader}s.
   */
  public static class Factory implements LoaderFactory<File, ParcelFileDescriptor> {
    @Override public ModelLoader<java.io.File, ParcelFileDescriptor> build(Context context,
        GenericLoaderFactory factories) {
      return new FileDescriptorLoader(factories.buildModelLoader(Uri.class, ParcelFileDescriptor.class));
    }

    @Override public void teardown() {
      // Do nothing.
    }
  }
}
