/*
 * Payment failure with a retry message for a temporary problem.
 */
package app.checkout;

public class TemporaryProblemException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "We encountered a temporary problem. Please try again.";
  }
}
