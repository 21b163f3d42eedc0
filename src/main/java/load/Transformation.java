/*
 * Turns a Resource into another for a given output width and height.
 */
package load;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> {

    Resource<T> transform(Resource<T> resource, int outWidth, int outHeight);

    public String getId();
}
