/*
 * A shared no-op continuation: INSTANCE reports the empty coroutine context and ignores whatever
 * result resumeWith receives, success or failure alike.
 */
package app.coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation<Object> {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    public static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
    @Override
    public CoroutineContext getContext() { return emptyContext; }
    @Override
    public void resumeWith(Object result) {
    }
}
