/*
 * Base for card-decline failures; some subtypes override this generic re-entry message.
 */
package app.checkout;

public class CardDeclinedException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Your card was declined. Please re-enter your card details or enter a different card.";
  }
}
