/*
 * Memberless ValueVerifier; FactoryHolderA keeps a shared instance in INSTANCE.
 */
package codec.runtime;

public final class EmptyFactoryA implements ValueVerifier {}
