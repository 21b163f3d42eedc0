/*
 * Result of submitting an order: a cart id and a signature, both reference types and so null when
 * built with the empty constructor.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class SubmitOrderResponse extends EmptyResponse {

    private Long cartId;
    private String signature;

    public SubmitOrderResponse() {

    }

    public SubmitOrderResponse (Long cartId, String signature) {
        this.cartId = cartId;
        this.signature = signature;
    }

    public Long getCartId() {
        return cartId;
    }

    public String getSignature() {
        return signature;
    }
}
