/*
 * Forwards Callback events to a Listener: onEvent becomes onSuccess, and onFailure passes straight
 * through.
 */
package codec.runtime;

public final class CallbackAdapter implements Callback {
  public final Listener delegate;

  public CallbackAdapter(Listener delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void onEvent() {
    delegate.onSuccess();
  }

  @Override
  public final void onFailure() {
    delegate.onFailure();
  }
}
