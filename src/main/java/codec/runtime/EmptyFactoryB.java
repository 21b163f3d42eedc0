/*
 * Memberless ValueVerifier; FactoryHolderB keeps a shared instance in INSTANCE.
 */
package codec.runtime;

public final class EmptyFactoryB implements ValueVerifier {}
