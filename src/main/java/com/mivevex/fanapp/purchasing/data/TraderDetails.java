package com.mivevex.fanapp.purchasing.data;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * Who sells an item (the label, or else the band): the legal details shown under "sold by" and
 * the return policy page.
 */
public class TraderDetails extends EmptyResponse {
    private String name;
    private String address;
    private String phoneNumber;
    private String email;
    private String registrationNumber;
    private String policyURL;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    /**
     * Null or empty when the trader has no return policy.
     */
    public String getPolicyURL() {
        return policyURL;
    }
}
