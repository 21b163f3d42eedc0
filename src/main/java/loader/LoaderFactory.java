package loader;

import com.bumptech.glide.load.model.ModelLoaderFactory;

/**
 * Builds the model loader for models of type T and data of type Y; Glide's registry calls it.
 */
public interface LoaderFactory<T, Y> extends ModelLoaderFactory<T, Y> {
}
