/*
 * Followable band built from only the id and name given to the constructor, whose follow actions
 * go through the band follow controller from AppServices.
 */
package com.mivevex.androix.fan.model;

import android.text.Spannable;

import com.mivevex.androix.controller.FollowController;

import services.AppServices;

public class SimpleFollowableBand implements FollowController.Followable {

    private final long mId;
    private final String mName;

    public SimpleFollowableBand(long id, String name) {
        mId = id;
        mName = name;
    }

    @Override public FollowController<FollowController.Followable> getController() {
        return AppServices.getBandFollowController();
    }

    @Override public long getID() {
        return mId;
    }

    @Override public CharSequence getName() {
        return mName;
    }

    /**
     * Does nothing, so the follow text keeps whatever formatting the caller gave it.
     */
    @Override public void postProcessFollowText(Spannable name) {

    }
}
