/*
 * Order failure saying an item's price changed and the order needs updating.
 */
package app.checkout;

public class PriceChangedException extends OrderCheckoutException {
  @Override
  public String getLocalizedMessage() {
    return "The price of this item has changed. Please go back to update your order and try again.";
  }
}
