package functions;

/** Maps one value to another. */
public interface Function2<T, R> {
  R apply(T value);
}
