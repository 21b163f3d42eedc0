/*
 * Smooth scroller that moves to the position passed at construction and, through SNAP_TO_START,
 * aligns that item with the top of the list.
 */
package app.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class NoScrollLinearLayoutManager extends LinearSmoothScroller {

    public NoScrollLinearLayoutManager(final Context context, final int targetPosition) {
        super(context);

        setTargetPosition(targetPosition);
    }

    @Override
    public int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
