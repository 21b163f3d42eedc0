/*
 * Supplies message info for GeneratedMessageBase subclasses by calling dynamicMethod with code 3
 * on the instance that GeneratedMessageBase.defaultInstanceOf returns.
 */
package codec.runtime;

/**
 * Default implementation of the {@link MessageInfoProvider} that loads the message info
 * directly from the default instance of the message.
 */
public final class MessageInfoFactory implements MessageInfoProvider {
  public static final MessageInfoFactory INSTANCE = new MessageInfoFactory();

  public static MessageInfoFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public final boolean isSupported(Class<?> clazz) {
    return GeneratedMessageBase.class.isAssignableFrom(clazz);
  }

  @Override
  public final MessageInfo messageInfoFor(Class<?> clazz) {
    // Checking the type first makes an unsupported class fail with IllegalArgumentException
    // instead of a ClassCastException from asSubclass.
    if (!GeneratedMessageBase.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException("Unsupported message type: ".concat(clazz.getName()));
    }
    // Any exception from the lookup, the call or the cast is rethrown as a RuntimeException that
    // names the class.
    try {
      return (MessageInfo)
          GeneratedMessageBase.defaultInstanceOf(clazz.asSubclass(GeneratedMessageBase.class))
              .dynamicMethod(3, null, null);
    } catch (Exception e) {
      throw new RuntimeException("Unable to get message info for ".concat(clazz.getName()), e);
    }
  }
}
