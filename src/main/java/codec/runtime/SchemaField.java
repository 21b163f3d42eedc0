package codec.runtime;

/** The element type of {@link SchemaMessage}'s two repeated fields; it has no builder of its own. */
public final class SchemaField extends GeneratedMessageBase implements MessageLite {

  private static final SchemaField DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new SchemaField();
    GeneratedMessageBase.registerDefaultInstance(SchemaField.class, DEFAULT_INSTANCE);
  }

  /** Returns the default instance. */
  public static SchemaField getDefaultInstance() {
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
        return new SchemaField();
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
