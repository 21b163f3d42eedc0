/*
 * Order failure whose message simply says the item is sold out.
 */
package app.checkout;

public class SoldOutException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "This item is sold out.";
  }
}
