package codec.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the messages. A message answers the runtime through {@link #dynamicMethod}: 1 returns
 * whether it is initialized, 3 its {@link MessageInfo}, 4 a new mutable instance, 5 a new builder
 * and 6 the default instance.
 */
public abstract class GeneratedMessageBase implements MessageLite {
  private static final Map<Class<?>, GeneratedMessageBase> defaultInstances = new ConcurrentHashMap<>();
  private static final AbstractListBase EMPTY_LIST = new AbstractListBase();

  static {
    EMPTY_LIST.makeImmutable();
  }

  public abstract Object dynamicMethod(int method, Object arg0, Object arg1);

  /** Called from each message's static block. */
  public static <T extends GeneratedMessageBase> void registerDefaultInstance(Class<T> clazz, T defaultInstance) {
    defaultInstances.put(clazz, defaultInstance);
  }

  /** Returns the default instance of a message class, initializing the class if needed. */
  public static <T extends GeneratedMessageBase> T defaultInstanceOf(Class<T> clazz) {
    GeneratedMessageBase result = defaultInstances.get(clazz);
    if (result == null) {
      try {
        Class.forName(clazz.getName(), true, clazz.getClassLoader());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException("Class initialization cannot fail.", e);
      }
      result = defaultInstances.get(clazz);
    }
    if (result == null) {
      throw new IllegalStateException("No default instance for ".concat(clazz.getName()));
    }
    return clazz.cast(result);
  }

  public static MessageInfo newMessageInfo(MessageLite defaultInstance, String info, Object[] objects) {
    return new MessageInfo(defaultInstance, info, objects);
  }

  /** The shared empty list of a repeated field; it is copied before the first change. */
  public static ProtoList emptyFieldList() {
    return EMPTY_LIST;
  }

  /** Returns the list itself if it can be changed, else a modifiable copy of it. */
  public static ProtoList modifiableList(ProtoList list) {
    if (list.isModifiable()) {
      return list;
    }
    AbstractListBase copy = new AbstractListBase();
    copy.addAll(list);
    return copy;
  }

  /** Returns a new mutable instance holding this message's field values. */
  public final GeneratedMessageBase mutableCopy() {
    GeneratedMessageBase copy = (GeneratedMessageBase) dynamicMethod(4, null, null);
    try {
      for (Class<?> c = getClass(); c != GeneratedMessageBase.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (!Modifier.isStatic(field.getModifiers())) {
            field.setAccessible(true);
            field.set(copy, field.get(this));
          }
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return copy;
  }
}
