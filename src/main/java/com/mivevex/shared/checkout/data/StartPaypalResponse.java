/*
 * Response for the start step, carrying a url, client id, cart id and token. With no setters, the
 * private fields keep whatever deserialization put there, and cartId reads 0 if absent. toString
 * prints all four fields.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

import com.mivevex.shared.network.data.EmptyResponse;

public class StartPaypalResponse extends EmptyResponse implements Serializable {

    private String url;
    private String clientId;
    private long cartId;
    private String token;

    public StartPaypalResponse() {
        super();
    }

    public long getCartId() {
        return cartId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getToken() {
        return token;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "StartPaypalResponse{" +
                "url='" + url + '\'' +
                ", clientId='" + clientId + '\'' +
                ", cartId=" + cartId +
                ", token='" + token + '\'' +
                '}';
    }
}
