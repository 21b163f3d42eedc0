/*
 * Empty type whose argument the builders and UnsafeAccess constructors ignore.
 */
package codec.runtime;

public interface Marker {
}
