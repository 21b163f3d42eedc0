/*
 * Payment failure whose message asks the user for another card.
 */
package app.checkout;

public class InsufficientFundsException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Insufficient funds. Please use a different card.";
  }
}
