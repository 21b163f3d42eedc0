package app.commerce;

import com.mivevex.shared.platform.Platform;

/**
 * Whether an order can be sent right now: only with a connection.
 */
public class CheckoutState {
  public boolean canSubmit() {
    return Platform.getNetwork().isOnline();
  }
}
