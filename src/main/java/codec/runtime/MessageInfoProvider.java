package codec.runtime;

/** Provides the {@link MessageInfo} of the message classes it supports. */
public interface MessageInfoProvider {
  boolean isSupported(Class<?> clazz);

  MessageInfo messageInfoFor(Class<?> clazz);
}
