package app.coroutines.internal;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public final class AbortFlowChecks {

/* Rethrows the exception unless it was raised for the given collector. */
public static final void rethrowIfForeign(AbortFlowException e, FlowCollector<?> collector) {
    // Compared by reference, not equals(); any other collector gets the same exception rethrown.
    if(e.owner != collector) throw e;
}

}
