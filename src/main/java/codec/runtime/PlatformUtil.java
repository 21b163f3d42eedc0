package codec.runtime;

/** Probes what the running platform offers to the UTF-8 code. */
public final class PlatformUtil {

  /** True if sun.misc.Unsafe can be reached. */
  public static boolean isUnsafeAvailable() {
    try {
      Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      return true;
    } catch (ClassNotFoundException | NoSuchFieldException e) {
      return false;
    }
  }

  /** True on the 64-bit architectures whose unaligned array reads are fast. */
  public static boolean isArchSupported() {
    String arch = System.getProperty("os.arch", "");
    return arch.equals("amd64") || arch.equals("x86_64") || arch.equals("aarch64") || arch.equals("arm64");
  }
}
