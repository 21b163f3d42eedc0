/*
 * A response carrying a suggested first name, last name, full name and email, exposed only through
 * getters. Nothing in this class assigns the fields, so they stay null unless something outside it
 * sets them.
 */
package com.mivevex.androix.settings.model;

import com.mivevex.shared.network.data.EmptyResponse;

public class SuggestedProfileResponse extends EmptyResponse {
    private String mFirstname;
    private String mLastname;
    private String mFullname;
    private String mEmail;

    public String getEmail() {
        return mEmail;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public String getFullname() {
        return mFullname;
    }

    public String getLastname() {
        return mLastname;
    }

}
