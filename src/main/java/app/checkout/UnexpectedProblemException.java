/*
 * Payment failure asking the user to check the details they entered.
 */
package app.checkout;

public class UnexpectedProblemException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "We encountered an unexpected problem. Please make sure the details you entered are correct.";
  }
}
