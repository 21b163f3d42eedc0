/*
 * Defines how something that can be followed, such as a band, is described and paired with the
 * controller that checks, follows and unfollows it, with results delivered as Promise<Boolean>. A
 * Followable supplies its name, id and controller, so callers can start a follow from the item
 * alone. FollowDialogListener acts as the login callback for a follow prompt: it builds the prompt
 * text from the controller and, once the user logs in or signs up, repeats the follow as verified.
 * FollowOrigin records a followed item's name, id and state, plus the window position, size and
 * background color of the view that started the follow.
 */
package com.mivevex.androix.controller;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.View;

import app.auth.LoginCallback;
import services.AppServices;

import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.shared.util.NamedObservable;

/**
 * Generic over the Followable subtype a controller handles, so each controller's methods take its
 * own kind of item.
 */
public interface FollowController<T extends FollowController.Followable> {

    /**
     * Adapts a BandInfo to Followable: the name and id come from the band, and the controller is
     * the shared band follow controller.
     */
    class BandFollowable implements Followable {

        public final BandInfo band;

        public BandFollowable(BandInfo bandInfo) {
            band = bandInfo;
        }

        @Override
        public String getName() {
            return band.getName();
        }

        @Override
        public FollowController<Followable> getController() {
            // Looked up from AppServices on each call rather than stored in the instance.
            return AppServices.getBandFollowController();
        }

        @Override
        public long getID() {
            return band.getID();
        }

        /**
         * Bands add nothing to the follow text, so the spannable is left as it is.
         */
        @Override
        public void postProcessFollowText(Spannable spannable) {
        }
    }

    interface Followable {

        CharSequence getName();

        FollowController<Followable> getController();

        long getID();

        void postProcessFollowText(Spannable spannable);
    }

    /**
     * Interface fields are implicitly static and final, so this single named observable is shared
     * by every controller and every caller.
     */
    NamedObservable followControllers = new NamedObservable("follow-controllers");

    Promise<Boolean> checkFollowed(T followable);

    Promise<Boolean> unfollow(T followable);

    void showFollowPrompt(Context context, T followable);

    CharSequence getFollowText(boolean isLabel);

    /**
     * btn is the view the follow started from and may be null; verified is true when the follow is
     * repeated after login or signup.
     */
    Promise<Boolean> follow(T followable, View btn, boolean verified);

    /**
     * Base for Followables that need no changes to the follow text; subclasses still supply the
     * name, controller and id.
     */
    abstract class DefaultFollowable implements Followable {
        @Override
        public void postProcessFollowText(Spannable text) {
        }
    }


    class FollowDialogListener implements LoginCallback {
        public final Followable followable;

        public FollowDialogListener(Followable followable) {
            this.followable = followable;
        }

        @Override
        public void onLoggedIn() {
            refreshFollow();
        }

        @Override
        public CharSequence getPromptText(ArtistAccountOption primaryAccount) {
            // With no primary account the prompt falls back to the non-label text, the same text
            // used for an account whose isLabel() is false.
            return primaryAccount != null ? followable.getController().getFollowText(primaryAccount.isLabel()) : followable.getController().getFollowText(false);
        }

        @Override
        public void onSignedUp() {
            refreshFollow();
        }

        /**
         * Repeats the follow with no source view and verified set to true, because by now the user
         * has logged in or signed up; the returned promise is ignored.
         */
        public final void refreshFollow() {
            followable.getController().follow(followable, null, true);
        }
    }

    class FollowOrigin {
        public int originX;
        public int originY;
        public int width;
        public int height;
        public int backgroundColor;
        public final long id;
        public final String name;
        /**
         * Tells consumers whether the geometry and color fields were captured; when false they are
         * all left at 0.
         */
        public final boolean hasView;
        public final boolean following;

        public FollowOrigin(String name, long id, boolean following) {
            this.name = name;
            this.id = id;
            this.following = following;
            // No view, so originX, originY, width, height and backgroundColor keep their default
            // of 0.
            hasView = false;
        }

        public FollowOrigin(String name, long id, boolean following, View view) {
            this.name = name;
            this.id = id;
            this.following = following;
            hasView = view != null;
            if (view != null) {
                int[] coords = new int[2];
                // getLocationInWindow fills coords with the view's left and top relative to its
                // window, not the screen.
                view.getLocationInWindow(coords);
                Drawable bg = view.getBackground();
                // The color is taken only from a plain ColorDrawable background; otherwise the
                // direct parent's background is tried, and if neither is a ColorDrawable the color
                // stays 0.
                if (bg instanceof ColorDrawable) {
                    backgroundColor = ((ColorDrawable) bg).getColor();
                } else {
                    Drawable parentBg = ((View) view.getParent()).getBackground();
                    if (parentBg instanceof ColorDrawable) {
                        backgroundColor = ((ColorDrawable) parentBg).getColor();
                    }
                }
                originX = coords[0];
                originY = coords[1];
                // Measured sizes come from the view's last measure pass, so they are 0 until it
                // has been measured.
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            }
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getOriginX() {
            return originX;
        }

        public int getOriginY() {
            return originY;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean hasView() {
            return hasView;
        }

        public boolean isFollowing() {
            return following;
        }
    }

}
