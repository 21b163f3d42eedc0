/*
 * Holds one ValueLookup instance in INSTANCE, created when the class initializes.
 */
package codec.runtime;

public final class SingletonFactoryB implements ValueLookup {
  public static final ValueLookup INSTANCE = new SingletonFactoryB();
}
