package loader;

import android.net.Uri;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.StringLoader;

/**
 * Loads data for Strings (a Uri or a file path) through a Uri loader.
 */
public class StringModelLoader<T> extends StringLoader<T> {

  public StringModelLoader(ModelLoader<Uri, T> uriLoader) {
    super(uriLoader);
  }
}
