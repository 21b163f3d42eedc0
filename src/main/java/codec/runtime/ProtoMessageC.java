/*
 * Defines a message with no fields of its own. It registers its default instance during class
 * initialization so defaultInstanceOf can find it. dynamicMethod returns byte 1 for the
 * initialized check, an empty object list, a new instance, a ProtoBuilderC or the default
 * instance, and null for any other number.
 */
package codec.runtime;

/** A message without fields of its own, built by {@link ProtoBuilderC}. */
public final class ProtoMessageC extends GeneratedMessageBase implements MessageLite {

  private static final ProtoMessageC DEFAULT_INSTANCE;

  static {
    // Must be created before it is registered, since registration stores this exact object.
    DEFAULT_INSTANCE = new ProtoMessageC();
    GeneratedMessageBase.registerDefaultInstance(ProtoMessageC.class, DEFAULT_INSTANCE);
  }

  /** Returns the default instance. */
  public static ProtoMessageC getDefaultInstance() {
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
        return new ProtoMessageC();
      case 5:
        return new ProtoBuilderC(null);
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
