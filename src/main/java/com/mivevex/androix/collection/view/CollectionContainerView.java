/*
 * A CoordinatorLayout that calls its fragment's markDirty for each touch event it is offered, then
 * intercepts as usual.
 */
package com.mivevex.androix.collection.view;

import app.collection.CollectionContainerFragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class CollectionContainerView extends CoordinatorLayout {

    public CollectionContainerFragment collectionContainer;

    public CollectionContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // collectionContainer must be set through setCollectionContainer before the first touch
        // arrives, since it is used without a check. This runs for every event offered to the
        // layout, including those its children go on to handle.
        collectionContainer.markDirty();
        return super.onInterceptTouchEvent(ev);
    }

    public void setCollectionContainer(CollectionContainerFragment collectionContainer) {
        this.collectionContainer = collectionContainer;
    }
}
