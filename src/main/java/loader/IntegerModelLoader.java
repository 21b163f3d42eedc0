package loader;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ResourceLoader;

/**
 * Loads data for Android resource ids by handing their resource Uri to a Uri loader.
 */
public class IntegerModelLoader<T> extends ResourceLoader<T> {

  public IntegerModelLoader(Context context, ModelLoader<Uri, T> uriLoader) {
    super(context, uriLoader);
  }
}
