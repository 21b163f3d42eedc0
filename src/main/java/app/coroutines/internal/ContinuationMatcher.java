/*
 * Abstract contract with two operations on an argument: test whether it matches, and find the
 * continuations associated with it.
 */
package app.coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

public abstract class ContinuationMatcher<F> {
    public abstract Continuation<Unit>[] findContinuations(F arg);
    public abstract boolean matches(F arg);
}
