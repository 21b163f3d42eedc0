/*
 * Decodes a T source into a Resource of Z at a given width and height.
 */
package load;

import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

public interface ResourceDecoder<T, Z> {

  public Resource<Z> decode(T source, int width, int height) throws IOException;

  public String getId();
}
