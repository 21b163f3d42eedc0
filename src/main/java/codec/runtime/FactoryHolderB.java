package codec.runtime;

public final class FactoryHolderB {
  public static final ValueVerifier INSTANCE = new EmptyFactoryB();

  /**
   * Returns the shared lookup instance.
   */
  public static ValueLookup getFactory() {
    return SingletonFactoryB.INSTANCE;
  }
}
