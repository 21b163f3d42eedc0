/*
 * Holds the buyer's currency, email and first and last names. The values are set once through the
 * constructor and are serializable, and no setters exist. The constructor takes the currency
 * first.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class Buyer implements Serializable {
    private String email;
    private String firstname;
    private String lastname;
    private String currency;


    public Buyer(String currency, String email, String firstname, String lastname) {
        this.currency = currency;
        this.email = email;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public String getCurrency() {
        return currency;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }
}
