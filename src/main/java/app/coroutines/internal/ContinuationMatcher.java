package app.coroutines.internal;

import coroutines.Continuation;
import runtime.Subscriber;

/**
 * Subclasses decide for one argument of type F whether it matches and which continuations it
 * yields.
 */
public abstract class ContinuationMatcher<F> {
    public abstract Continuation<Subscriber>[] findContinuations(F arg);
    public abstract boolean matches(F arg);
}
