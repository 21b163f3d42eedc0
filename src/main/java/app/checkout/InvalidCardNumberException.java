/*
 * Payment failure asking the user to recheck the card number.
 */
package app.checkout;

public class InvalidCardNumberException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Invalid card number. Please check it and try again.";
  }
}
