package codec.runtime;

/** Describes a message type: its default instance, its encoded field info and the objects it names. */
public final class MessageInfo {
  public final MessageLite defaultInstance;
  public final String info;
  public final Object[] objects;

  public MessageInfo(MessageLite defaultInstance, String info, Object[] objects) {
    this.defaultInstance = defaultInstance;
    this.info = info;
    this.objects = objects;
  }
}
