package codec.runtime;

public final class FactoryHolderB {
  public static final ValueVerifier INSTANCE = new DefaultVerifierB();

  /**
   * Returns the shared lookup instance.
   */
  public static ValueLookup getFactory() {
    return DefaultLookupB.INSTANCE;
  }
}
