package codec.runtime;

/** Holds a shared size constant. */
public final class BufferConstants {
  public static final int MAX_CHUNK_SIZE;

  static {
    MAX_CHUNK_SIZE = 1 << 26;
  }
}
