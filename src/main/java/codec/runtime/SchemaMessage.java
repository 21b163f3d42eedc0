/*
 * Defines a message type holding a flag, a label, two ints, two lists and a second flag. One
 * default instance is built and registered with GeneratedMessageBase when the class loads, and
 * dynamicMethod hands out that instance, new instances, ConfigMessage builders or message info by
 * int code.
 */
package codec.runtime;

/** A message that holds two lists of {@link SchemaField} messages. */
public final class SchemaMessage extends GeneratedMessageBase implements MessageLite {

  private int fieldBits;

  private boolean active;

  private String label;

  private int first;

  private int second;

  private ProtoList fieldsA;

  private ProtoList fieldsB;

  private boolean enabled;

  /**
   * The label starts empty and both lists come from emptyFieldList, so a new message has no null
   * reference fields.
   */
  public SchemaMessage() {
    label = "";
    fieldsA = emptyFieldList();
    fieldsB = emptyFieldList();
  }

  /** Returns the default instance. */
  public static SchemaMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }


  private static final SchemaMessage DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new SchemaMessage();
    GeneratedMessageBase.registerDefaultInstance(SchemaMessage.class, SchemaMessage.DEFAULT_INSTANCE);
  }

  @SuppressWarnings({"unchecked", "fallthrough"})
  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    switch (method) {
      case 1:
        return (byte) 1;
      // Pairs the default instance with a descriptor string and an object table that includes two
      // factory holders and SchemaField.class twice.
      case 3:
        {
          Object[] objects = new Object[] {
              "",
              "",
              FactoryHolderA.INSTANCE,
              "",
              "",
              FactoryHolderB.INSTANCE,
              "",
              "",
              SchemaField.class,
              "",
              SchemaField.class,
              "",
              };
          String info =
              "";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
      case 4:
        return new SchemaMessage();
      case 5:
        return new ConfigMessage(
            null);
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }

}
