/*
 * An Encoder specialised to Resource values holding T.
 */
package load;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.engine.Resource;

public interface ResourceEncoder<T> extends Encoder<Resource<T>> {}
