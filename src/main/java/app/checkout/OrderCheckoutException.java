/*
 * Common base for order-content failures such as price or stock changes.
 */
package app.checkout;

import com.mivevex.shared.checkout.CheckoutClientException;

public class OrderCheckoutException extends CheckoutClientException {
}
