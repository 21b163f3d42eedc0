package codec.runtime;

/**
 * Allows an ordered set of {@link MessageInfoProvider}s to be used as a single {@link
 * MessageInfoProvider}. Only the first two providers are consulted.
 */
public final class CompositeMessageInfoFactory implements MessageInfoProvider {

  public final MessageInfoProvider[] factories;

  public CompositeMessageInfoFactory(MessageInfoProvider... factories) {
    this.factories = factories;
  }

  @Override
  public final boolean isSupported(Class<?> clazz) {
    for (int i = 0; i < 2; i++) {
      if (factories[i].isSupported(clazz)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final MessageInfo messageInfoFor(Class<?> clazz) {
    for (int i = 0; i < 2; i++) {
      MessageInfoProvider factory = factories[i];
      if (factory.isSupported(clazz)) {
        return factory.messageInfoFor(clazz);
      }
    }
    throw new UnsupportedOperationException(
        "No factory is available for message type: ".concat(clazz.getName()));
  }
}
