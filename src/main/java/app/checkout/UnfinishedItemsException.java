/*
 * Checkout exception carrying every code that findUnfinishedItems reported; submitOrder throws it
 * before any request is sent, so callers can show all missing steps at once.
 */
package app.checkout;

import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.CheckoutConstants;

import java.util.ArrayList;

public class UnfinishedItemsException extends CheckoutClientException {
  public ArrayList<CheckoutConstants> unfinishedItems;

  @SuppressWarnings("WeakerAccess")
  public UnfinishedItemsException(String message, ArrayList<CheckoutConstants> items) {
    super(message);
    unfinishedItems = items;
  }
}
