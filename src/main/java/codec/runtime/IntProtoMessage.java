/*
 * Defines a message type with one shared default instance, which is created and registered with
 * GeneratedMessageBase when the class loads. dynamicMethod dispatches on an int code and returns a
 * byte, message info, a new instance, a new builder or that default.
 */
package codec.runtime;

/** A message with int fields. */
public final class IntProtoMessage extends GeneratedMessageBase implements MessageLite {

  private int fieldBits;

  private int first;

  private int second;

  private int third;

  public IntProtoMessage() {
  }

  /** Returns the default instance. */
  public static IntProtoMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }


  private static final IntProtoMessage DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new IntProtoMessage();
    GeneratedMessageBase.registerDefaultInstance(IntProtoMessage.class, IntProtoMessage.DEFAULT_INSTANCE);
  }

  @SuppressWarnings({"unchecked", "fallthrough"})
  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    switch (method) {
      case 1:
        return (byte) 1;
      // Builds message info from the default instance, a descriptor string and an object table.
      // MessageInfoFactory reaches this case by calling dynamicMethod with 3.
      case 3:
        {
          Object[] objects = new Object[] {
              "",
              "",
              "",
              FactoryHolderA.INSTANCE,
              "",
              };
          String info =
              "";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
      case 4:
        return new IntProtoMessage();
      case 5:
        return new IntProtoMessageBuilder(
            null);
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }

}
