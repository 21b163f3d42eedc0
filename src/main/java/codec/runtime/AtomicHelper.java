package codec.runtime;

/** Atomic updates of a {@link FutureState}'s fields and of its waiter nodes. */
public abstract class AtomicHelper {

  public AtomicHelper(Marker marker) {
    // The marker only tells this constructor apart; there is nothing to set.
  }

  /** Compares and swaps the listeners. */
  public abstract boolean casNodeA(FutureState state, ListenerNode expect, ListenerNode update);

  /** Compares and swaps the waiters. */
  public abstract boolean casNodeB(FutureState state, WaiterNode expect, WaiterNode update);

  public abstract boolean casValue(FutureState state, Object expect, Object update);

  /** Sets the listeners and returns the previous ones. */
  public abstract ListenerNode casHead(FutureState state, ListenerNode update);

  /** Sets the waiters and returns the previous ones. */
  public abstract WaiterNode casTail(FutureState state, WaiterNode update);

  public abstract void putNext(WaiterNode waiter, WaiterNode next);

  public abstract void putThread(WaiterNode waiter, Thread thread);
}
