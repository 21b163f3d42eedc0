package codec.runtime;

/**
 * Base of the message builders. A builder starts on the shared default instance and copies it
 * before the first change, so the default instance is never modified.
 */
public abstract class GeneratedBuilder implements MessageLite {
  public final GeneratedMessageBase defaultInstance;
  public GeneratedMessageBase instance;

  public GeneratedBuilder(GeneratedMessageBase defaultInstance) {
    this.defaultInstance = defaultInstance;
    this.instance = defaultInstance;
  }

  /** Called by every setter before it changes the instance. */
  public final void ensureMutable() {
    if (instance == defaultInstance) {
      instance = defaultInstance.mutableCopy();
    }
  }
}
