/*
 * Collapses or re-expands the app bar with animation when a nested scroll ends, using state
 * recorded during the scroll. onNestedPreScroll stores the scroll direction and whether the list
 * sits at its top, and onStopNestedScroll acts on those two fields. The decision therefore
 * reflects only the last pre-scroll seen before the stop.
 */
package com.mivevex.androix.collection.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.google.android.material.appbar.AppBarLayout;

import androidx.core.view.ScrollingView;

/**
 * Reacts to nested scrolls of a collection list. When a scroll stops it calls setExpanded(false, true) if
 * the last pre-scroll moved upward with collapsing enabled, otherwise setExpanded(true, true) if the list
 * was at its top.
 */
public class CollectionContainerAppBarLayoutBehavior extends DisableableAppBarLayoutBehavior {

    /**
     * Overwritten on every pre-scroll, and it is checked before atTop, so a collapse wins even
     * when the list is also at its top.
     */
    public boolean shouldCollapse;
    public boolean atTop;
    public boolean collapseEnabled = true;

    public CollectionContainerAppBarLayoutBehavior() {}

    public CollectionContainerAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollapseEnabled(boolean collapseEnabled) {
        this.collapseEnabled = collapseEnabled;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // The list is looked up inside the scrolling target by id; when it is absent or not a
        // RecyclerView, atTop keeps whatever value it had before.
        View collectionItems = target.findViewById(R.id.collection_items);
        if (collectionItems instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) collectionItems).getLayoutManager();
            // A scrolling parent's offset is preferred, where 0 means the top. Otherwise position
            // 0 being fully visible counts as the top. Any other layout manager leaves atTop
            // unchanged.
            if (collectionItems.getParent() instanceof ScrollingView) {
                atTop = ((ScrollingView) collectionItems.getParent()).computeVerticalScrollOffset() == 0;
            } else if (layoutManager instanceof LinearLayoutManager) {
                atTop = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() == 0;
            }
        }
        // A positive dy means the content is being pushed upward, e.g. dy = 12 with
        // collapseEnabled true sets true, while dy = 0 or dy = -5 sets false.
        shouldCollapse = dy > 0 && collapseEnabled;
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, @NonNull View target, int type) {
        super.onStopNestedScroll(coordinatorLayout,child, target, type);
        // Neither field is reset here, so if a stop arrives without a new pre-scroll, it repeats
        // the previous decision.
        if (shouldCollapse) {
            child.setExpanded(false, true);
        } else if (atTop) {
            child.setExpanded(true, true);
        }
    }

}
