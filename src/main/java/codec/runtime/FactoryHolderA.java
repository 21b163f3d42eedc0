package codec.runtime;

public final class FactoryHolderA {
  public static final ValueVerifier INSTANCE = new EmptyFactoryA();

  /**
   * Returns the shared lookup instance.
   */
  public static ValueLookup getFactory() {
    return SingletonFactoryA.INSTANCE;
  }
}
