/*
 * Payment failure telling the user to wait for an emailed receipt before paying again.
 */
package app.checkout;

public class PaymentErrorException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "Payment error. Please check your email and if you haven\u2019t received a receipt in a few minutes, try your payment again.";
  }
}
