package com.mivevex.fanapp.purchasing.data;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * Account extras the buy screen shows for a logged-in fan.
 */
public class ExtrasResponse extends EmptyResponse {
    private double giftCardBalance;

    public boolean hasGiftCardBalance() {
        return giftCardBalance > 0;
    }
}
