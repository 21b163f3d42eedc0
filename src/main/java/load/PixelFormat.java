/*
 * Pixel formats a caller may request; DEFAULT is PREFER_RGB_565.
 */
package load;

public enum PixelFormat {
  @Deprecated
  ALWAYS_ARGB_8888,
  PREFER_ARGB_8888,
  PREFER_RGB_565;

  public static final PixelFormat DEFAULT = PREFER_RGB_565;
}
