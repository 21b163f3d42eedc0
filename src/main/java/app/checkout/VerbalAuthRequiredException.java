/*
 * Payment failure telling the user to contact their card company for verbal authentication.
 */
package app.checkout;

public class VerbalAuthRequiredException extends PaymentException {
  @Override
  public String getLocalizedMessage() {
    return "This transaction requires verbal authentication. Please contact your credit card company.";
  }
}
