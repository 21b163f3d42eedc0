/*
 * Response to storing a card: a success flag and the stored CreditCard, though only the card has a
 * getter.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class StoreCardResponse extends EmptyResponse {
    boolean success;
    CreditCard card;

    public CreditCard getCard() {
        return card;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("success = " + success);
        sb.append(card);
        return sb.toString();
    }
}
