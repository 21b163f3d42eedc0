/*
 * Makes a fan bio followable by handing back the shared fan follow controller from AppServices;
 * follow text is left unchanged, and the constructor is private.
 */
package com.mivevex.androix.fan.model;

import android.text.Spannable;

import com.mivevex.androix.controller.FollowController;

import services.AppServices;

public class FanBio extends com.mivevex.fanapp.fan.data.FanBio implements FollowController.Followable {

    private FanBio() {}

    @Override public FollowController<FollowController.Followable> getController() {
        return AppServices.getFanFollowController();
    }

    @Override public void postProcessFollowText(Spannable name) {

    }
}
