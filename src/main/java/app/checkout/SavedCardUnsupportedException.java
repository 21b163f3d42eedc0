/*
 * Payment failure saying saved cards can't be processed from the user's location, suggesting
 * re-entry or PayPal.
 */
package app.checkout;

public class SavedCardUnsupportedException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "We\u2019re sorry. Due to regulatory concerns we are currently unable to process saved cards from your location. You can re-enter card details or use a saved card by checking out through PayPal.";
  }
}
