/*
 * Defines a message type with a string and a long value, with the string starting empty. Its one
 * default instance is created and registered when the class loads, and dynamicMethod answers int
 * codes with a byte, message info, a new instance, a SimpleProtoMessageBuilder or the default.
 */
package codec.runtime;

/** A simple message that has only three fields. */
public final class SimpleProtoMessage extends GeneratedMessageBase implements MessageLite {

  private int fieldBits;

  private String str;

  private long value;

  public SimpleProtoMessage() {
    str = "";
  }

  /** Returns the default instance. */
  public static SimpleProtoMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }


  private static final SimpleProtoMessage DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new SimpleProtoMessage();
    GeneratedMessageBase.registerDefaultInstance(SimpleProtoMessage.class, SimpleProtoMessage.DEFAULT_INSTANCE);
  }

  @SuppressWarnings({"unchecked", "fallthrough"})
  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    switch (method) {
      case 1:
        return (byte) 1;
      // Each call with code 3 calls newMessageInfo again; nothing in this class caches the result.
      case 3:
        {
          Object[] objects = new Object[] {
              "",
              "",
              "",
              };
          String info =
              "";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
      case 4:
        return new SimpleProtoMessage();
      case 5:
        return new SimpleProtoMessageBuilder(
            null);
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }

}
