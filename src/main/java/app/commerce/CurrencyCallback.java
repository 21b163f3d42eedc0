package app.commerce;

/**
 * Host callbacks shared by the purchase screens: a step finished, or it failed and the flow falls
 * back (e.g. to the offline view).
 */
public interface CurrencyCallback {
  /**
   * The step is done; the host tidies up (e.g. hides the keyboard).
   */
  void onLoaded();

  /**
   * The step could not go on.
   */
  void onError();
}
