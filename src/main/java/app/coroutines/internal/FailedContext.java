/*
 * Pairs a failure cause with a coroutine context. Since plus and minusKey return the delegate's
 * result directly, the context they produce is a plain delegate-derived context and no longer
 * carries cause; only this wrapper object itself exposes it.
 */
package app.coroutines.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/* Context that keeps the failure cause and delegates all lookups to the wrapped context. */
public final class FailedContext implements CoroutineContext {
    public final Throwable cause;
    public final CoroutineContext delegate;
    public FailedContext(Throwable cause, CoroutineContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }
    @Override
    public CoroutineContext plus(CoroutineContext context) { return delegate.plus(context); }
    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) { return delegate.minusKey(key); }
    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) { return delegate.get(key); }
    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return delegate.fold(initial, operation);
    }
}
