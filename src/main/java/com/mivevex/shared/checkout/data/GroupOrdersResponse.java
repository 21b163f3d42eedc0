/*
 * Wraps a response that holds a list of orders and the user's info. Both fields are read-only
 * after deserialization. toString labels its output "GroupOrdersReponse".
 */
package com.mivevex.shared.checkout.data;

import java.util.ArrayList;

import com.mivevex.shared.network.data.EmptyResponse;

public class GroupOrdersResponse extends EmptyResponse {

    private ArrayList<Order> orders;
    private UserInfo userInfo;

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "GroupOrdersReponse{" +
                "orders=" + orders +
                ", userInfo=" + userInfo +
                '}';
    }
}
