/*
 * Switcher button that adds the state_new_stories drawable state whenever the feed controller
 * reports new stories, so its drawables can style that case. It observes the feed controller's
 * observable only while attached. On a StoriesChangedEvent it posts refreshDrawableState to the
 * view's message queue, which makes the view rebuild its drawable state through
 * onCreateDrawableState.
 */
package com.mivevex.androix.home.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mivevex.androix.R;

import java.util.Observable;
import java.util.Observer;

import services.AppServices;

import app.feed.events.StoriesChangedEvent;

public class SwitcherButton extends com.mivevex.androix.shared.SwitcherButton implements Observer {
    public static final int[] NEW_STORIES_STATE = new int[] { R.attr.state_new_stories };

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean hasNewStories() {
        // In the layout editor this always returns true, so previews show the new-stories look.
        return isInEditMode() || (AppServices.getFeedController().getNewStoryCount() > 0);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        AppServices.getFeedController().observable.addObserver(this);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room for NEW_STORIES_STATE.
        int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (hasNewStories()) {
            mergeDrawableStates(drawableStates, NEW_STORIES_STATE);
        }
        return drawableStates;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        AppServices.getFeedController().observable.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        if (o instanceof StoriesChangedEvent) {
            // Events may arrive on any thread, so the refresh is posted to run on the view's own
            // thread; other event types are ignored.
            post(new Runnable() {
                @Override
                public void run() {
                    refreshDrawableState();
                }
            });
        }
    }
}
