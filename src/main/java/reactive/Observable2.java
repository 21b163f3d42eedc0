package reactive;

import functions.Consumer;
import functions.Function2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source of values that emits them, synchronously and in order, to each subscriber.
 */
public abstract class Observable2<T> {

  public abstract void subscribe(Consumer<T> consumer);

  /** Emits each item of the iterable. */
  public static <T> Observable2<T> fromIterable(final Iterable<T> items) {
    return new Observable2<T>() {
      @Override
      public void subscribe(Consumer<T> consumer) {
        for (T item : items) {
          consumer.accept(item);
        }
      }
    };
  }

  /**
   * Collects every value of this source under its key, in emission order, and emits the map once
   * the source is done.
   */
  public <K, V> Observable2<Map<K, Collection<V>>> toMultimap(final Function2<T, K> keyMapper,
      final Function2<T, V> valueMapper) {
    final Observable2<T> source = this;
    return new Observable2<Map<K, Collection<V>>>() {
      @Override
      public void subscribe(Consumer<Map<K, Collection<V>>> consumer) {
        final Map<K, Collection<V>> map = new LinkedHashMap<>();
        source.subscribe(new Consumer<T>() {
          @Override
          public void accept(T value) {
            K key = keyMapper.apply(value);
            Collection<V> values = map.get(key);
            if (values == null) {
              values = new ArrayList<>();
              map.put(key, values);
            }
            values.add(valueMapper.apply(value));
          }
        });
        consumer.accept(map);
      }
    };
  }
}
