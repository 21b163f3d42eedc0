/*
 * Lists three kinds of unfinished checkout step: shipping address, items and payment info.
 */
package com.mivevex.shared.checkout.data;

public enum CheckoutConstants {
    UNFINISHED_SHIPPING_ADDRESS,
    UNFINISHED_ITEMS,
    UNFINISHED_PAYMENT_INFO
}
