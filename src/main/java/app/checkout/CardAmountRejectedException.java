/*
 * Payment failure whose message says the issuer refuses this transaction amount.
 */
package app.checkout;

public class CardAmountRejectedException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Your card issuer won\u2019t process this transaction amount. Please use another card.";
  }
}
