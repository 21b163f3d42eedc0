package loader;

import android.net.Uri;

import com.bumptech.glide.load.model.FileLoader;
import com.bumptech.glide.load.model.ModelLoader;

/**
 * Loads data for {@link java.io.File}s by handing their file Uri to a Uri loader.
 */
public class FileModelLoader<T> extends FileLoader<T> {

  public FileModelLoader(ModelLoader<Uri, T> uriLoader) {
    super(uriLoader);
  }
}
