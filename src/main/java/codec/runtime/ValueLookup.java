package codec.runtime;

/** Looks up an enum's values by number. */
public interface ValueLookup {
}
