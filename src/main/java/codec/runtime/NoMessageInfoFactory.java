package codec.runtime;

/** A {@link MessageInfoProvider} that never supports any types. */
public final class NoMessageInfoFactory implements MessageInfoProvider {

  @Override
  public final MessageInfo messageInfoFor(Class<?> clazz) {
    throw new IllegalStateException("This should never be called.");
  }

  @Override
  public final boolean isSupported(Class<?> clazz) {
    return false;
  }
}
