/*
 * Defines a fieldless message whose default instance is registered while the class initializes.
 * dynamicMethod hands out a fresh ProtoMessageDData for request 4 and a ProtoMessageD built with a
 * null argument for request 5. Any number without a case, such as 2, yields null.
 */
package codec.runtime;

/** A message without fields of its own, built by {@link ProtoMessageD}. */
public final class ProtoMessageDData extends GeneratedMessageBase implements MessageLite {

  private static final ProtoMessageDData DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new ProtoMessageDData();
    GeneratedMessageBase.registerDefaultInstance(ProtoMessageDData.class, DEFAULT_INSTANCE);
  }

  /** Returns the default instance. */
  public static ProtoMessageDData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    switch (method) {
      case 1:
        return (byte) 1;
      case 3:
        return newMessageInfo(DEFAULT_INSTANCE, "", new Object[0]);
      case 4:
        return new ProtoMessageDData();
      case 5:
        return new ProtoMessageD(null);
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
