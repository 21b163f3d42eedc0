/*
 * Checks that AbortFlowChecks.rethrowIfForeign returns quietly for an AbortFlowException raised by
 * the collector passed to it, and rethrows the same instance for any other collector. It also
 * checks that FailedContext keeps its cause and answers key lookups from the context it wraps.
 */
package app.coroutines.internal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineName;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

import org.junit.Test;

public class AbortFlowChecksTest {

    @Test
    public void anAbortIsSwallowedOnlyByTheCollectorThatRaisedIt() {
        FlowCollector<Object> own = (value, continuation) -> null;
        FlowCollector<Object> other = (value, continuation) -> null;
        // The abort is tied to own; other behaves identically, so only the owning collector
        // differs between the two calls.
        AbortFlowException abort = new AbortFlowException(own);

        AbortFlowChecks.rethrowIfForeign(abort, own);
        try {
            AbortFlowChecks.rethrowIfForeign(abort, other);
            fail("another collector's abort was swallowed");
        } catch (AbortFlowException e) {
            assertSame(abort, e);
        }

        // a failed context keeps its cause and answers lookups from the context it wraps
        CoroutineName name = new CoroutineName("sync");
        IllegalStateException cause = new IllegalStateException("boom");
        FailedContext failed = new FailedContext(cause, name);
        assertSame(cause, failed.cause);
        assertSame(name, failed.get(CoroutineName.Key));
        // Removing the name, the only element, leaves a context with no entry for that key.
        CoroutineContext empty = failed.minusKey(CoroutineName.Key);
        assertNull(empty.get(CoroutineName.Key));
    }
}
