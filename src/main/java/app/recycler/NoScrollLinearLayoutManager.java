package app.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class NoScrollLinearLayoutManager extends LinearSmoothScroller {

    public NoScrollLinearLayoutManager(final Context context, final int orientation) {
        super(context);

        setTargetPosition(orientation);
    }

    /**
     * Always returns -1, whatever the state.
     */
    @Override
    public int getVerticalSnapPreference() {
        return -1;
    }
}
