/*
 * Holds one ValueLookup instance in INSTANCE, created when the class initializes.
 */
package codec.runtime;

public final class SingletonFactoryA implements ValueLookup {
  public static final ValueLookup INSTANCE = new SingletonFactoryA();
}
