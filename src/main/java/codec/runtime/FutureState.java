package codec.runtime;

/**
 * The state of a future that {@link UnsafeAccess} updates atomically: its value, the threads
 * waiting for it and the listeners to run when it completes.
 */
public class FutureState {
  public volatile Object value;
  public volatile WaiterNode waiters;
  public volatile ListenerNode listeners;

  public static ListenerNode getListeners(FutureState state) {
    return state.listeners;
  }

  public static WaiterNode getWaiters(FutureState state) {
    return state.waiters;
  }
}
