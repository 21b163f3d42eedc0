/*
 * Single-method interface returning a value as an Object.
 */
package codec.runtime;

public interface ValueSupplier {
   Object getValue();
}
