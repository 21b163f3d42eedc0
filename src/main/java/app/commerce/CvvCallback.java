package app.commerce;

/**
 * Callback for CVV dialog for state related callbacks
 */

public interface CvvCallback {
  /**
   * Called when the form reports a verified code.
   */
  void onVerified();
  /**
   * Called on close, cancel or an unrecognised form result.
   */
  void onCancel();
}
