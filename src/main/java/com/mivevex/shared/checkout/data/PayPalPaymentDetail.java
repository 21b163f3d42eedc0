/*
 * Carries a PayPal payment for the PayPal order endpoint: a cart ID and a signature string. The
 * method is fixed to PAYPAL through the base constructor, and no buyer is attached.
 */
package com.mivevex.shared.checkout.data;

import app.checkout.CheckoutApi;

public class PayPalPaymentDetail extends PaymentDetail {

    /**
     * Leaves cartID and sig null until the setters fill them.
     */
    public PayPalPaymentDetail() {
        super(PaymentMethod.PAYPAL);
    }

    public PayPalPaymentDetail(Long cartID, String sig) {
        super(PaymentMethod.PAYPAL);
        this.cartID = cartID;
        this.sig = sig;
    }

    private Long cartID;
    private String sig;

    @Override
    public String getPath() {
        return CheckoutApi.buildEndpoint("submit_paypal_order");
    }

    @Override
    public Buyer getBuyer() {
        // Always null, so callers of getBuyer must handle the PayPal case.
        return null;
    }

    public Long getCartID() {
        return cartID;
    }

    public String getSig() {
        return sig;
    }

    public void setCartID(Long cartID) {
        this.cartID = cartID;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }
}
