package codec.runtime;

/** Holds whether the code runs on an Android device. */
public final class PlatformFlags {
  /** 1 on an Android device (its libcore is present and Robolectric is not), else 0. */
  public static final int flag = isPresent("libcore.io.Memory") && !isPresent("org.robolectric.Robolectric") ? 1 : 0;

  private static boolean isPresent(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
