/*
 * Payment failure saying the saved card changed or was deleted and needs re-entry.
 */
package app.checkout;

public class SavedCardChangedException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Your saved card has changed or been deleted. Please update your card details and try your payment again.";
  }
}
