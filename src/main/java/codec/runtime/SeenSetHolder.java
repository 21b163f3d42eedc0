package codec.runtime;

import java.util.LinkedHashSet;

/** Holds a {@link ViewDescriptor} with a set of seen entries. */
public final class SeenSetHolder {
  public final ViewDescriptor descriptor;

  public final LinkedHashSet seen;

  public SeenSetHolder(ViewDescriptor descriptor) {
    this.descriptor = descriptor;
    this.seen = new LinkedHashSet<>();
  }
}
