/*
 * Lookups scan the array linearly: pair i has its key at slot 2i and its value at 2i+1, so get and
 * entrySet walk i from 0 up to size. size counts pairs, not array slots, so the array needs at
 * least twice size elements.
 */
package codec.runtime;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An immutable map over an array that holds each key followed by its value. Its key set and
 * values are views of that array.
 */
public final class FrozenMap extends AbstractMap<Object, Object> {
  public final transient Object[] alternatingKeysAndValues;
  public final transient int size;

  public FrozenMap(Object[] alternatingKeysAndValues, int size) {
    this.alternatingKeysAndValues = alternatingKeysAndValues;
    this.size = size;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public Object get(Object key) {
    for (int i = 0; i < size; i++) {
      // Objects.equals lets a null key match a stored null key; if a key appears twice, the first
      // match wins.
      if (Objects.equals(alternatingKeysAndValues[i + i], key)) {
        return alternatingKeysAndValues[i + i + 1];
      }
    }
    return null;
  }

  @Override
  public Set<Entry<Object, Object>> entrySet() {
    // A LinkedHashSet keeps the entries in array order; the set is rebuilt on every call.
    Set<Entry<Object, Object>> entries = new LinkedHashSet<>();
    for (int i = 0; i < size; i++) {
      entries.add(new SimpleImmutableEntry<>(alternatingKeysAndValues[i + i], alternatingKeysAndValues[i + i + 1]));
    }
    return Collections.unmodifiableSet(entries);
  }

  @Override
  public Set<Object> keySet() {
    return new MapKeySet(this, new SlicedArrayList(alternatingKeysAndValues, 0, size));
  }

  @Override
  public Collection<Object> values() {
    return new SlicedArrayList(alternatingKeysAndValues, 1, size);
  }
}
