/*
 * Followable fan built from only the id and name given to the constructor, whose follow actions go
 * through the fan follow controller from AppServices rather than the band one.
 */
package com.mivevex.androix.fan.model;

import android.text.Spannable;

import com.mivevex.androix.controller.FollowController;

import services.AppServices;

public class SimpleFollowableFan implements FollowController.Followable {

    private final long mId;
    private final String mName;

    public SimpleFollowableFan(long id, String name) {
        mId = id;
        mName = name;
    }

    @Override public FollowController<FollowController.Followable> getController() {
        return AppServices.getFanFollowController();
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
