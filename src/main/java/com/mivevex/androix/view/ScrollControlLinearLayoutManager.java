package com.mivevex.androix.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * An extension of LinearLayoutManager that allows enable/disable of vertical scrolling
 */

public class ScrollControlLinearLayoutManager extends LinearLayoutManager {
    public boolean scrollEnabled = true;

    public ScrollControlLinearLayoutManager(Context context) {
        super(context);
    }
    @Override
    public boolean canScrollVertically() {
        // When false, the RecyclerView does not scroll vertically through this manager. Toggle
        // scrollEnabled to switch it.
        return scrollEnabled;
    }
}
