package codec.runtime;

import java.util.logging.Logger;

/** Holds the logger of the runtime's helpers. */
public final class Platform {
  public static final Logger logger = Logger.getLogger(Platform.class.getName());
}
