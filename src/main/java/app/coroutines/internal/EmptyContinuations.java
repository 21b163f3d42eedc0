/*
 * One shared zero-length continuation array, usable wherever no continuations are found.
 */
package app.coroutines.internal;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

public final class EmptyContinuations {
    public static final Continuation<Unit>[] EMPTY_ARRAY = new Continuation[0];
}
