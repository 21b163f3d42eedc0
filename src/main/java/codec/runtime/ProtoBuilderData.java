/*
 * Holds a message with two string fields, label and description, each empty by default and set
 * through static helpers that reject null. The default instance is registered while the class
 * initializes. dynamicMethod serves the runtime's numbered requests, with a ProtoBuilder as its
 * builder.
 */
package codec.runtime;

/** A message with a label and a description. */
public final class ProtoBuilderData extends GeneratedMessageBase implements MessageLite {

  private String label = "";

  private String description = "";

  private static final ProtoBuilderData DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new ProtoBuilderData();
    GeneratedMessageBase.registerDefaultInstance(ProtoBuilderData.class, DEFAULT_INSTANCE);
  }

  /** Returns the default instance. */
  public static ProtoBuilderData getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static void setLabel(ProtoBuilderData message, String value) {
    // Throws NullPointerException on null, so the field never holds null.
    value.getClass();
    message.label = value;
  }

  public static void setDescription(ProtoBuilderData message, String value) {
    value.getClass();
    message.description = value;
  }

  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    switch (method) {
      case 1:
        return (byte) 1;
      case 3:
        return newMessageInfo(DEFAULT_INSTANCE, "", new Object[] {"label", "description"});
      case 4:
        return new ProtoBuilderData();
      case 5:
        return new ProtoBuilder();
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
