/*
 * Payment failure asking for the ZIP code tied to the saved card.
 */
package app.checkout;

public class ZipCodeRequiredException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Please enter the ZIP code associated with your saved card.";
  }
}
