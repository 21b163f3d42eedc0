package com.mivevex.fanapp.purchasing.data;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * Shipping and tax quoted for a package at a quantity, in the item's currency. Either part is null
 * when it does not apply.
 */
public class ShippingAndTaxResponse extends EmptyResponse {
    private Amount shipping;
    private Amount tax;
    private String usState;

    public Amount getShipping() {
        return shipping;
    }

    public Amount getTax() {
        return tax;
    }

    /**
     * The US state the stored zip code lies in, or null outside the US.
     */
    public String getUsState() {
        return usState;
    }

    public static class Amount {
        private double amt;

        public double getAmt() {
            return amt;
        }
    }
}
