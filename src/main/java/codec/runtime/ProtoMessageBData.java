package codec.runtime;

/** A message without fields of its own, built by {@link ProtoMessageB} and {@link ProtoBuilderB}. */
public final class ProtoMessageBData extends GeneratedMessageBase implements MessageLite {

  private static final ProtoMessageBData DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new ProtoMessageBData();
    GeneratedMessageBase.registerDefaultInstance(ProtoMessageBData.class, DEFAULT_INSTANCE);
  }

  /** Returns the default instance. */
  public static ProtoMessageBData getDefaultInstance() {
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
        return new ProtoMessageBData();
      case 5:
        return new ProtoMessageB(null);
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
