package codec.runtime;

/** Mixes the bits of an int hash code. */
public final class HashMixer {

  public static int mix(int key) {
    key *= 0xcc9e2d51;
    key = Integer.rotateLeft(key, 15);
    key *= 0x1b873593;
    return key;
  }
}
