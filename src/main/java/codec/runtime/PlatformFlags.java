package codec.runtime;

/** Holds whether the code runs on an Android device. */
public final class PlatformFlags {
  /** 1 on an Android device (its libcore is present), else 0. */
  public static final int flag;

  static {
    int onAndroid;
    try {
      Class.forName("libcore.io.Memory");
      onAndroid = 1;
    } catch (ClassNotFoundException | LinkageError e) {
      onAndroid = 0;
    }
    flag = onAndroid;
  }
}
