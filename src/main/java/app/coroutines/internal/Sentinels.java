/*
 * Three shared Symbol instances used as markers; each is a single object, so it can be told apart
 * from ordinary values by reference.
 */
package app.coroutines.internal;

import kotlinx.coroutines.internal.Symbol;

public final class Sentinels {
    public static final Symbol nullSentinel = new Symbol("NULL");
    public static final Symbol uninitializedSentinel = new Symbol("UNINITIALIZED");
    public static final Symbol doneSentinel = new Symbol("DONE");
}
