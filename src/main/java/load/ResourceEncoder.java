package load;

import resource.Resource;

/**
 * An Encoder whose input is a Resource wrapping T.
 */
public interface ResourceEncoder<T> extends Encoder<Resource<T>> {}
