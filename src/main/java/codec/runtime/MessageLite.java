package codec.runtime;

/** Implemented by the messages and by their builders. */
public interface MessageLite {
}
