package codec.runtime;

import java.util.List;

/** The list of a repeated message field; a shared list is made unmodifiable. */
public interface ProtoList extends List<Object> {
  boolean isModifiable();
}
