/*
 * Holds a message with a timestamp, a byte payload and four repeated fields, set through static
 * helpers that take the message as an argument. Each repeated field starts as the shared immutable
 * empty list. The addAll helpers swap in a modifiable copy before the first append, so the shared
 * list is never changed. dynamicMethod answers the runtime's numbered requests: initialized check,
 * field names, new instance, builder and default instance.
 */
package codec.runtime;

/** A message with a timestamp, a payload and four repeated fields. */
public final class ListMessage extends GeneratedMessageBase implements MessageLite {

  private long timestamp;

  private ByteString payload;

  private ProtoList items = emptyFieldList();

  private ProtoList entries = emptyFieldList();

  private ProtoList keys = emptyFieldList();

  private ProtoList values = emptyFieldList();

  private static final ListMessage DEFAULT_INSTANCE;

  static {
    DEFAULT_INSTANCE = new ListMessage();
    GeneratedMessageBase.registerDefaultInstance(ListMessage.class, DEFAULT_INSTANCE);
  }

  /** Returns the default instance. */
  public static ListMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  public static void setTimestamp(ListMessage message, long value) {
    message.timestamp = value;
  }

  public static void setPayload(ListMessage message, ByteString value) {
    // Throws NullPointerException on a null payload before the field is touched.
    value.getClass();
    message.payload = value;
  }

  public static void addAllItems(ListMessage message, Iterable values) {
    // Stored back because addAll may return a new copy rather than change the old list.
    message.items = addAll(message.items, values);
  }

  public static void addAllEntries(ListMessage message, Iterable values) {
    message.entries = addAll(message.entries, values);
  }

  public static void addAllKeys(ListMessage message, Iterable values) {
    message.keys = addAll(message.keys, values);
  }

  public static void addAllValues(ListMessage message, Iterable values) {
    message.values = addAll(message.values, values);
  }

  /** Appends the values to a modifiable copy of a shared list; null elements are rejected. */
  private static ProtoList addAll(ProtoList list, Iterable<?> values) {
    ProtoList result = modifiableList(list);
    for (Object value : values) {
      // A null element throws NullPointerException; if the list was already modifiable, the
      // elements added before it stay in it.
      value.getClass();
      result.add(value);
    }
    return result;
  }

  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    switch (method) {
      case 1:
        // The byte 1 reports the message as initialized, whatever its field values.
        return (byte) 1;
      case 3:
        {
          Object[] objects = new Object[] {"timestamp", "payload", "items", "entries", "keys", "values"};
          // The field names are listed in declaration order, next to an empty info string.
          return newMessageInfo(DEFAULT_INSTANCE, "", objects);
        }
      case 4:
        return new ListMessage();
      case 5:
        return new ListBuilder();
      case 6:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
