/*
 * Card-decline subtype whose user-facing message reports a postal code and billing address
 * mismatch.
 */
package app.checkout;

public class AddressMismatchException extends CardDeclinedException {
  @Override
  public String getLocalizedMessage() {
    return "Address mismatch. The postal code you provided doesn\u2019t match the billing address of the card. Please check it and try again.";
  }
}
