package tasks;

/**
 * A value one piece of code sets and another reads, e.g. a result filled in by a database
 * callback.
 */
public class ValueHolder<T> {
    private volatile T value;

    public ValueHolder() {}

    public ValueHolder(T initial) {
        value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        value = newValue;
    }
}
